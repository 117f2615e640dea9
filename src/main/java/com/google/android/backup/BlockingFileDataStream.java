package com.google.android.backup;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The full backup data on its way from the framework's socket to the upload: each
 * pushAvailableData call reads what the framework wrote and hands it to the reader, blocking until
 * the reader has taken the previous piece. Cancelling or a failed transfer unblocks both sides.
 */
public class BlockingFileDataStream extends InputStream {
    private final FileInputStream mSource;

    /** The piece the reader has not yet taken, or null. */
    private byte[] mPiece = null;
    private int mPosition;
    private boolean mFinished = false;
    private boolean mCancelled = false;
    private boolean mTransferFailed = false;

    public BlockingFileDataStream(FileInputStream source) {
        mSource = source;
    }

    /**
     * Reads n bytes from the socket and hands them to the reader.
     *
     * @return 0 when they were handed on, nonzero when the socket or the transfer failed
     */
    public int pushAvailableData(int n) {
        // The socket is read before taking the lock, so a slow socket never holds up the reader, a
        // cancel or a failure signal.
        byte[] piece = new byte[n];
        try {
            for (int done = 0, r; done < n; done += r) {
                // If the socket ends before n bytes, the call fails and the bytes already read are
                // dropped.
                if ((r = mSource.read(piece, done, n - done)) < 0) {
                    return -1;
                }
            }
        } catch (IOException e) {
            return -1;
        }
        synchronized (this) {
            // Only one piece is held at a time, so this waits until the reader has taken all of
            // the previous one.
            while (mPiece != null && !mCancelled && !mTransferFailed) {
                waitQuietly();
            }
            // A cancel or failure while waiting drops this piece.
            if (mCancelled || mTransferFailed) {
                return -1;
            }
            mPiece = piece;
            mPosition = 0;
            notifyAll();
            return 0;
        }
    }

    /** No more data follows; the reader sees the end once it has taken the last piece. */
    public synchronized void finishDataStream() {
        mFinished = true;
        notifyAll();
    }

    public synchronized void signalTransferException() {
        mTransferFailed = true;
        notifyAll();
    }

    public synchronized void signalTransferCancelled() {
        mCancelled = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask gives 0 to 255, so a byte of 0xFF is not taken for the end.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        while (mPiece == null && !mFinished && !mCancelled && !mTransferFailed) {
            waitQuietly();
        }
        // A cancel or failure wins over data still unread, even the rest of a piece.
        if (mCancelled || mTransferFailed) {
            throw new IOException(mCancelled ? "Full backup cancelled" : "Transfer failed");
        }
        // The end shows only after the last piece has been taken, since a pending piece is served
        // first.
        if (mPiece == null) {
            return -1;
        }
        // One read never spans two pieces and may return less than length.
        int n = Math.min(length, mPiece.length - mPosition);
        System.arraycopy(mPiece, mPosition, buffer, offset, n);
        mPosition += n;
        if (mPosition == mPiece.length) {
            mPiece = null;
            // Wakes the pusher waiting to hand over its next piece.
            notifyAll();
        }
        return n;
    }

    private void waitQuietly() {
        try {
            wait();
        } catch (InterruptedException e) {
            // Only the stream's own state ends a wait.
        }
    }
}
