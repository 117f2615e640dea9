// Stand-in for the outside message library's ProtoBuf: a message of a ProtoBufType, written to and
// read from the standard protocol buffer wire format.
package com.google.common.io.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProtoBuf {
  public static final Boolean TRUE = Boolean.TRUE;

  private final ProtoBufType type;
  private final Map<Integer, List<Object>> values = new TreeMap<Integer, List<Object>>();

  public ProtoBuf(ProtoBufType type) {
    this.type = type;
  }

  public boolean has(int tag) {
    return getCount(tag) > 0;
  }

  public int getCount(int tag) {
    List<Object> list = values.get(tag);
    return list == null ? 0 : list.size();
  }

  /** The value at an index, or the schema's default when the tag is unset. */
  private Object get(int tag, int index) {
    List<Object> list = values.get(tag);
    return list == null ? type.getData(tag) : list.get(index);
  }

  public String getString(int tag) {
    return getString(tag, 0);
  }

  public String getString(int tag, int index) {
    return (String) get(tag, index);
  }

  public byte[] getBytes(int tag) {
    return (byte[]) get(tag, 0);
  }

  public long getLong(int tag) {
    return ((Number) get(tag, 0)).longValue();
  }

  public int getInt(int tag) {
    return (int) getLong(tag);
  }

  public boolean getBool(int tag) {
    return (Boolean) get(tag, 0);
  }

  public ProtoBuf getProtoBuf(int tag) {
    return getProtoBuf(tag, 0);
  }

  public ProtoBuf getProtoBuf(int tag, int index) {
    return (ProtoBuf) get(tag, index);
  }

  private ProtoBuf set(int tag, Object value) {
    values.remove(tag);
    return add(tag, value);
  }

  private ProtoBuf add(int tag, Object value) {
    List<Object> list = values.get(tag);
    if (list == null) {
      values.put(tag, list = new ArrayList<Object>());
    }
    list.add(value);
    return this;
  }

  public ProtoBuf setString(int tag, String value) {
    return set(tag, value);
  }

  public ProtoBuf setBytes(int tag, byte[] value) {
    return set(tag, value);
  }

  public ProtoBuf setLong(int tag, long value) {
    return set(tag, value);
  }

  public ProtoBuf setInt(int tag, int value) {
    return set(tag, (long) value);
  }

  public ProtoBuf setBool(int tag, boolean value) {
    return set(tag, value);
  }

  public ProtoBuf addString(int tag, String value) {
    return add(tag, value);
  }

  public ProtoBuf addProtoBuf(int tag, ProtoBuf value) {
    return add(tag, value);
  }

  /** Adds a new message of the tag's nested type and returns it. */
  public ProtoBuf addNewProtoBuf(int tag) {
    ProtoBuf child = new ProtoBuf((ProtoBufType) type.getData(tag));
    add(tag, child);
    return child;
  }

  public void remove(int tag, int index) {
    List<Object> list = values.get(tag);
    list.remove(index);
    if (list.isEmpty()) {
      values.remove(tag);
    }
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out);
    return out.toByteArray();
  }

  private void write(ByteArrayOutputStream out) {
    for (Map.Entry<Integer, List<Object>> entry : values.entrySet()) {
      int tag = entry.getKey();
      int valueType = type.getType(tag);
      for (Object value : entry.getValue()) {
        switch (valueType) {
          case ProtoBufType.FIXED64:
            writeVarint(out, tag << 3 | 1);
            for (int i = 0; i < 8; i++) {
              out.write((int) ((Long) value >>> (8 * i)));
            }
            break;
          case ProtoBufType.GROUP:
            writeVarint(out, tag << 3 | 3);
            ((ProtoBuf) value).write(out);
            writeVarint(out, tag << 3 | 4);
            break;
          case ProtoBufType.BYTES:
          case ProtoBufType.TEXT:
          case ProtoBufType.MESSAGE:
            byte[] bytes = value instanceof String
                ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : value instanceof ProtoBuf ? ((ProtoBuf) value).toByteArray() : (byte[]) value;
            writeVarint(out, tag << 3 | 2);
            writeVarint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
            break;
          default:
            writeVarint(out, tag << 3);
            writeVarint(out, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Long) value);
        }
      }
    }
  }

  private static void writeVarint(ByteArrayOutputStream out, long value) {
    while ((value & ~0x7fL) != 0) {
      out.write((int) (value & 0x7f) | 0x80);
      value >>>= 7;
    }
    out.write((int) value);
  }

  public ProtoBuf parse(byte[] data) throws IOException {
    return parse(new ByteArrayInputStream(data));
  }

  public ProtoBuf parse(InputStream in) throws IOException {
    parseFields(in, -1);
    return this;
  }

  /** Reads fields until the end of the stream or, inside a group, until its end tag. */
  private void parseFields(InputStream in, int endTag) throws IOException {
    while (true) {
      long key = readVarint(in, endTag < 0);
      if (key < 0 || key == (endTag << 3 | 4)) {
        return;
      }
      int tag = (int) (key >>> 3);
      int valueType = type.getType(tag);
      Object value;
      switch ((int) key & 7) {
        case 0:
          long number = readVarint(in, false);
          value = valueType == ProtoBufType.BOOL ? (Object) (number != 0) : (Object) number;
          break;
        case 1:
          long fixed = 0;
          for (int i = 0; i < 8; i++) {
            fixed |= (long) readByte(in) << (8 * i);
          }
          value = fixed;
          break;
        case 2:
          byte[] bytes = new byte[(int) readVarint(in, false)];
          for (int n = 0, r; n < bytes.length; n += r) {
            if ((r = in.read(bytes, n, bytes.length - n)) < 0) {
              throw new EOFException();
            }
          }
          value = valueType == ProtoBufType.TEXT ? new String(bytes, StandardCharsets.UTF_8)
              : valueType == ProtoBufType.MESSAGE
                  ? new ProtoBuf((ProtoBufType) type.getData(tag)).parse(bytes) : bytes;
          break;
        case 3:
          ProtoBuf group = new ProtoBuf(valueType == ProtoBufType.GROUP
              ? (ProtoBufType) type.getData(tag) : new ProtoBufType());
          group.parseFields(in, tag);
          value = group;
          break;
        // In the protocol buffer wire format, wire type 5 carries a 32-bit fixed value, but this
        // stub only reads past its four bytes and stores nothing, so such a field never shows up
        // in has, getCount or the getters.
        case 5:
          for (int i = 0; i < 4; i++) {
            readByte(in);
          }
          continue;
        default:
          throw new IOException("Bad wire type in key " + key);
      }
      if (valueType != 0) {
        add(tag, value);
      }
    }
  }

  private static int readByte(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException();
    }
    return b;
  }

  /** Reads a varint; -1 at a clean end of the stream where that is allowed. */
  private static long readVarint(InputStream in, boolean endAllowed) throws IOException {
    int b = in.read();
    if (b < 0 && endAllowed) {
      return -1;
    }
    long value = 0;
    for (int shift = 0; ; shift += 7) {
      if (b < 0) {
        throw new EOFException();
      }
      value |= (long) (b & 0x7f) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
      b = in.read();
    }
  }
}
