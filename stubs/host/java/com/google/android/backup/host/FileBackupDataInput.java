// Stand-in shadow for BackupDataInput: reads entities from its file descriptor as
// FileBackupDataOutput writes them (a UTF key, an int size, then the data; -1 for a deletion).
package com.google.android.backup.host;

import android.app.backup.BackupDataInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a format of its own, a writeUTF key and then an int size before each value, unlike
 * Android's BackupDataInput, which parses the platform's native backup data format.
 */
@Implements(BackupDataInput.class)
public class FileBackupDataInput {
    private DataInputStream in;
    private String key;
    private int size;
    private int remaining;

    @Implementation
    protected void __constructor__(FileDescriptor fd) {
        in = new DataInputStream(new FileInputStream(fd));
    }

    @Implementation
    protected boolean readNextHeader() throws IOException {
        skipEntityData();
        try {
            key = in.readUTF();
        } catch (EOFException e) {
            return false;
        }
        size = in.readInt();
        remaining = Math.max(size, 0);
        return true;
    }

    @Implementation
    protected String getKey() {
        return key;
    }

    @Implementation
    protected int getDataSize() {
        return size;
    }

    @Implementation
    protected int readEntityData(byte[] data, int offset, int length) throws IOException {
        int n = in.read(data, offset, Math.min(length, remaining));
        remaining -= Math.max(n, 0);
        return n;
    }

    @Implementation
    protected void skipEntityData() throws IOException {
        in.skipBytes(remaining);
        remaining = 0;
    }
}
