// Stand-in for the outside message library's ProtoBufType: a message schema, one element a tag.
package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

public class ProtoBufType {
  /** Low byte of an element's kind: its value type. */
  static final int INT64 = 19, UINT64 = 20, INT32 = 21, FIXED64 = 22, BOOL = 24, BYTES = 25,
      GROUP = 26, MESSAGE = 27, TEXT = 28, UINT32 = 29;
  /** Kind bit of a repeated element. */
  static final int REPEATED = 0x400;

  private final Map<Integer, Integer> kinds = new HashMap<Integer, Integer>();
  private final Map<Integer, Object> data = new HashMap<Integer, Object>();

  public ProtoBufType() {
  }

  public ProtoBufType(String name) {
  }

  /** Adds an element: its kind, its tag and its default value or, for a group or message, its type. */
  public ProtoBufType addElement(int kind, int tag, Object defaultOrType) {
    kinds.put(tag, kind);
    data.put(tag, defaultOrType);
    return this;
  }

  /** The value type of a tag, or 0 when the schema lacks it. */
  int getType(int tag) {
    Integer kind = kinds.get(tag);
    return kind == null ? 0 : kind & 0xff;
  }

  boolean isRepeated(int tag) {
    Integer kind = kinds.get(tag);
    return kind != null && (kind & REPEATED) != 0;
  }

  Object getData(int tag) {
    return data.get(tag);
  }
}
