/*
 * Feeds BackupDataReassembler maps of pieceKey entries and reads the written file back. Pieces
 * spread over two calls must become one entity. A missing first piece, an overlong piece or an
 * interrupted value must each throw InvalidDataException.
 */
package com.google.android.backup;

import static com.google.android.backup.BackupDataFragmenter.pieceKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.google.android.backup.host.TransportHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupDataReassemblerTest {
    /**
     * Each reassembler() call reopens this file truncated, so every case starts from an empty
     * output.
     */
    private final File file = new File(System.getProperty("java.io.tmpdir"), "reassembled.data");

    private BackupDataReassembler reassembler() throws Exception {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        return new BackupDataReassembler(new BackupDataOutput(fd.getFileDescriptor()));
    }

    @Test
    public void piecesAcrossCallsBecomeOneEntity() throws Exception {
        BackupDataReassembler reassembler = reassembler();
        reassembler.writeSomeData(Map.of(pieceKey("photo", 0, 6), "abc".getBytes()));
        // Once sorted, the photo piece comes before title, so the value is complete by the time
        // title is written.
        reassembler.writeSomeData(Map.of(pieceKey("photo", 1, 6), "def".getBytes(),
                "title", "t".getBytes()));
        Map<String, byte[]> written = TransportHost.readData(file);
        assertEquals("abcdef", new String(written.get("photo")));
        assertEquals("t", new String(written.get("title")));
    }

    @Test
    public void piecesThatDoNotFitAreRefused() throws Exception {
        assertThrows(BackupDataReassembler.InvalidDataException.class, () -> reassembler()
                .writeSomeData(Map.of(pieceKey("photo", 1, 6), "def".getBytes())));
        // Pieces of 3 and 2 bytes exceed the declared total of 4.
        assertThrows(BackupDataReassembler.InvalidDataException.class, () -> reassembler()
                .writeSomeData(Map.of(pieceKey("photo", 0, 4), "abc".getBytes(),
                        pieceKey("photo", 1, 4), "de".getBytes())));
        // title sorts after the open photo value, whose remaining three bytes never come.
        assertThrows(BackupDataReassembler.InvalidDataException.class, () -> reassembler()
                .writeSomeData(Map.of(pieceKey("photo", 0, 6), "abc".getBytes(),
                        "title", "t".getBytes())));
    }
}
