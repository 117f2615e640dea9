// Stand-in shadow for BackupDataOutput: writes entities to its file descriptor in the form that
// FileBackupDataInput reads.
package com.google.android.backup.host;

import android.app.backup.BackupDataOutput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(BackupDataOutput.class)
public class FileBackupDataOutput {
    private DataOutputStream out;

    /** The one-argument constructor hands on to this one. */
    @Implementation
    protected void __constructor__(FileDescriptor fd, long quota, int transportFlags) {
        // Quota and flags are dropped; Android keeps them for getQuota.
        out = new DataOutputStream(new FileOutputStream(fd));
    }

    @Implementation
    protected int writeEntityHeader(String key, int dataSize) throws IOException {
        out.writeUTF(key);
        out.writeInt(dataSize);
        return 0;
    }

    @Implementation
    protected int writeEntityData(byte[] data, int size) throws IOException {
        out.write(data, 0, size);
        return size;
    }
}
