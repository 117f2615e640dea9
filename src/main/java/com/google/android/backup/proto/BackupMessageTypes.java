/*
 * Declares the message schemas for a backup exchange as static ProtoBufType descriptors: a
 * request, a response, a setting, its metadata and a white/black list configuration. Nested
 * ProtoBufType instances passed as the third argument of addElement describe the contents of
 * sub-elements. BACKUP_SETTING is reused inside both the request and the response.
 */
package com.google.android.backup.proto;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

public class BackupMessageTypes {

  /**
   * Must stay declared above BACKUP_REQUEST and BACKUP_RESPONSE, because static fields initialize
   * in textual order and a later declaration would leave it null when they embed it.
   */
  public static final ProtoBufType BACKUP_SETTING = new ProtoBufType()
      .addElement(284, 1, null)
      .addElement(537, 2, null);

  public static final ProtoBufType BACKUP_SETTING_META_DATA = new ProtoBufType()
      .addElement(285, 1, null)
      .addElement(278, 2, null)
      .addElement(540, 4, null);

  public static final ProtoBufType BACKUP_REQUEST = new ProtoBufType()
      .addElement(275, 1, null)
      .addElement(531, 16, null)
      .addElement(284, 14, null)
      .addElement(533, 15, null)
      .addElement(533, 19, new Long(1))

      .addElement(536, 22, null)
      .addElement(1050, 2, new ProtoBufType("APPLICATION")
          .addElement(284, 3, null)
          .addElement(540, 20, null)
          .addElement(538, 4, new ProtoBufType("APPLICATION_GET_SETTINGS")
              .addElement(540, 5, null))
          .addElement(1050, 7, new ProtoBufType("APPLICATION_MOVE_SETTING")
              .addElement(284, 8, null)
              .addElement(284, 9, null))
          .addElement(1050, 10, new ProtoBufType("APPLICATION_DELETE_SETTING")
              .addElement(1052, 11, null)
              .addElement(540, 12, null))
          .addElement(1051, 6, BACKUP_SETTING))
      .addElement(538, 13, new ProtoBufType("GET_DEVICES"))
      .addElement(538, 17, new ProtoBufType("CLEAR_DEVICE")
          .addElement(536, 18, ProtoBuf.TRUE));

  public static final ProtoBufType BACKUP_RESPONSE = new ProtoBufType()
      .addElement(541, 1, null)
      .addElement(277, 11, null)

      .addElement(1050, 2, new ProtoBufType("APPLICATION")
          .addElement(284, 3, null)
          .addElement(532, 12, null)
          .addElement(1051, 4, BACKUP_SETTING)
          .addElement(540, 18, null)
          .addElement(277, 5, null)
          .addElement(1052, 6, null))

      .addElement(1050, 7, new ProtoBufType("DEVICE")
          .addElement(275, 8, null)
          .addElement(276, 9, null)
          .addElement(276, 10, null)
          .addElement(540, 13, null)
          .addElement(534, 14, null)
          .addElement(532, 15, null)
          .addElement(541, 16, null)
          .addElement(540, 17, null)
          .addElement(532, 19, null));

  /**
   * Holds two nested lists, WHITE_LIST and BLACK_LIST, each described by one element.
   */
  public static final ProtoBufType BACKUP_CONFIG = new ProtoBufType()
      .addElement(538, 1, new ProtoBufType("WHITE_LIST")
          .addElement(1052, 2, null))
      .addElement(538, 3, new ProtoBufType("BLACK_LIST")
          .addElement(1052, 4, null));
}
