/*
 * Defines two protocol buffer message schemas and fills in their fields once, in a static
 * initializer, when the class loads.
 */
package com.google.uploader.client.ClientProto;

import com.google.common.io.protocol.ProtoBufType;

public class ClientMessageTypes {
  public static final ProtoBufType HEADER = new ProtoBufType();
  public static final ProtoBufType TRANSFER_HANDLE = new ProtoBufType();

  static {
    // Field 8 nests HEADER by reference, so it can appear here before HEADER's own fields are
    // added below.
    TRANSFER_HANDLE.addElement(540, 9, null).addElement(540, 1, null).addElement(540, 2, null)
        .addElement(1051, 8, HEADER).addElement(533, 3, null).addElement(531, 4, new Long(0))
        .addElement(531, 5, null).addElement(531, 6, new Long(0)).addElement(531, 7, null);

    HEADER.addElement(284, 1, null).addElement(540, 2, null);
  }
}
