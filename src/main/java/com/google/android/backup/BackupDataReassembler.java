/*
 * Turns restore pages into app backup entities. Plain keys are written at once. A pieced value
 * becomes one entity whose header carries the total size, with each piece's bytes appended as they
 * arrive. The value in progress is kept in fields between calls, so its pieces may span several
 * maps. A page that breaks the order or the size throws InvalidDataException.
 */
package com.google.android.backup;

import android.app.backup.BackupDataOutput;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes restored key/value data to the app's backup data, joining a value that was stored in
 * pieces back into one entity. The pieces of a value may arrive across several calls.
 */
public class BackupDataReassembler {
    /** The restore data does not fit together. */
    public static class InvalidDataException extends Exception {
        public InvalidDataException(String message) {
            super(message);
        }
    }

    private final BackupDataOutput mOutput;

    /** The value being joined, or null between entities. */
    private String mKey = null;
    private int mSize;
    private int mWritten;
    private int mNextPiece;

    public BackupDataReassembler(BackupDataOutput output) {
        mOutput = output;
    }

    public void writeSomeData(Map<String, byte[]> data) throws IOException, InvalidDataException {
        // Sorting puts a value's pieces right after its plain key, since the marker is the lowest
        // char, and orders them by their zero-padded index.
        for (Map.Entry<String, byte[]> entry : new TreeMap<String, byte[]>(data).entrySet()) {
            String key = entry.getKey();
            byte[] value = entry.getValue();
            int marker = key.indexOf(BackupRequestGenerator.PIECE_MARKER);
            if (marker < 0) {
                // A plain key while a value is still open means its remaining pieces are lost; for
                // example, piece 0 of 6 followed by title.
                if (mKey != null) {
                    throw new InvalidDataException("Value of " + mKey + " is incomplete");
                }
                mOutput.writeEntityHeader(key, value.length);
                mOutput.writeEntityData(value, value.length);
                continue;
            }
            String baseKey = key.substring(0, marker);
            String[] indexAndSize = key.substring(marker + 1).split(":");
            int index = Integer.parseInt(indexAndSize[0]);
            int size = Integer.parseInt(indexAndSize[1]);
            if (index == 0 && mKey == null) {
                mKey = baseKey;
                mSize = size;
                mWritten = 0;
                mNextPiece = 0;
                mOutput.writeEntityHeader(baseKey, size);
            }
            // For example, a total of 4 with pieces of 3 and 2 bytes fails here, because 3 + 2 >
            // 4.
            if (!baseKey.equals(mKey) || index != mNextPiece || size != mSize
                    || mWritten + value.length > mSize) {
                throw new InvalidDataException("Piece " + index + " of " + baseKey
                        + " is out of order");
            }
            mOutput.writeEntityData(value, value.length);
            mWritten += value.length;
            mNextPiece++;
            if (mWritten == mSize) {
                mKey = null;
            }
        }
    }
}
