package com.google.android.backup;

import android.app.backup.BackupDataInput;

import java.io.IOException;

/**
 * Moves an app's backup data into its pending request, a bounded amount at a time. A value longer
 * than the bound goes out in pieces, each under the key, the piece marker, the piece's index and the
 * value's total size, so that the pieces can travel in separate requests.
 */
public class BackupDataFragmenter {
    private final BackupDataInput mInput;
    private final BackupRequestGenerator.Application mApplication;

    /** The value being sent in pieces, or null between entities. */
    private String mKey = null;
    private int mSize;
    private int mOffset;
    private int mPiece;

    public BackupDataFragmenter(BackupDataInput input,
            BackupRequestGenerator.Application application) {
        mInput = input;
        mApplication = application;
    }

    /** The key of a value's piece; the zero-padded index keeps the pieces in order by key. */
    static String pieceKey(String key, int index, int totalSize) {
        // For example, pieceKey("photo", 2, 600000) is "photo", the marker, then
        // "00000002:600000". Every piece repeats the total size, so any one piece gives the length
        // of the whole value.
        return String.format("%s%c%08d:%d", key, BackupRequestGenerator.PIECE_MARKER, index,
                totalSize);
    }

    /**
     * Reads one entity, or one piece of a long one, of at most max bytes.
     *
     * @return true while the input may hold more
     */
    public boolean readSomeData(int max) throws IOException {
        if (mKey == null) {
            if (!mInput.readNextHeader()) {
                return false;
            }
            String key = mInput.getKey();
            int size = mInput.getDataSize();
            // A new value replaces the old one and any pieces of it; a negative size deletes.
            mApplication.delete(key);
            if (size < 0) {
                return true;
            }
            if (size <= max) {
                byte[] value = new byte[size];
                readFully(value);
                mApplication.setValue(key, value);
                return true;
            }
            // The value is too long for one piece. It is remembered here and execution falls
            // through, so this call already sends its first piece.
            mKey = key;
            mSize = size;
            mOffset = 0;
            mPiece = 0;
        }
        // Every piece is max bytes except the last, which takes the rest. For example, 600,000
        // bytes with max 250,000 go as 250,000, 250,000 and 100,000.
        byte[] piece = new byte[Math.min(max, mSize - mOffset)];
        readFully(piece);
        mApplication.setValue(pieceKey(mKey, mPiece++, mSize), piece);
        mOffset += piece.length;
        // No new header is read until the whole value is out; until then each call continues this
        // value.
        if (mOffset == mSize) {
            mKey = null;
        }
        return true;
    }

    private void readFully(byte[] buffer) throws IOException {
        // readEntityData may return fewer bytes than asked, so this loops until the buffer is
        // full. A return of zero or less throws instead of looping forever.
        for (int n = 0, r; n < buffer.length; n += r) {
            r = mInput.readEntityData(buffer, n, buffer.length - n);
            if (r <= 0) {
                throw new IOException("Backup data ended inside an entity");
            }
        }
    }
}
