/*
 * Runs key/value backups and restores of installed apps against the host's test server. Most tests
 * first initialize the device, since a backup before that reports TRANSPORT_NOT_INITIALIZED. The
 * tests check the names the transport reports and that a large value plus a deletion restore as
 * expected. They also cover restore sets keyed by the android ID, clearing an app's keys, and a
 * pass dropped when the server refuses an app. The last test checks that data of a non-system app
 * without an API key does not reach the server.
 */
package com.google.android.backup;

import static android.app.backup.BackupTransport.TRANSPORT_NOT_INITIALIZED;
import static android.app.backup.BackupTransport.TRANSPORT_OK;
import static com.google.android.backup.host.TransportHost.ANDROID_ID;
import static com.google.android.backup.host.TransportHost.get;
import static com.google.android.backup.host.TransportHost.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.backup.RestoreSet;
import android.content.pm.PackageInfo;

import com.android.internal.backup.IBackupTransport;
import com.google.android.backup.host.TransportHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class KeyValueBackupTest {
    private TransportHost host;
    private IBackupTransport t;
    private PackageInfo notes;

    @Before
    public void setUp() throws Exception {
        host = new TransportHost(1_000_000, TransportHost.TOKEN, TransportHost.DRIVE_TOKEN);
        t = host.bind();
        host.saveAccount();
        notes = host.install("com.example.notes", "notes-key", false);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Builds an ordered map from alternating keys and values; a null value marks the key for
     * deletion, as the second backup below uses it.
     */
    private static Map<String, byte[]> entities(Object... keysAndValues) {
        Map<String, byte[]> entities = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            entities.put((String) keysAndValues[i], (byte[]) keysAndValues[i + 1]);
        }
        return entities;
    }

    /**
     * Initializes the device on the server through one pass, with both steps reporting OK.
     */
    private void initialize() throws Exception {
        assertEquals(TRANSPORT_OK, status(t::initializeDevice));
        assertEquals(TRANSPORT_OK, status(t::finishBackup));
    }

    @Test
    public void describesItself() throws Exception {
        assertEquals("com.google.android.backup/.BackupTransportService", get(t::name));
        assertEquals("Backing up to owner@example.com", get(t::currentDestinationString));
        assertEquals("Manage backup data", get(t::dataManagementIntentLabel).toString());
        assertEquals(0L, (long) get(t::requestBackupTime));
    }

    @Test
    public void backupInPiecesAndDeletionRestoreWhole() throws Exception {
        initialize();
        // A fixed seed keeps the 600,000 bytes the same on every run, and they must restore byte
        // for byte.
        byte[] photo = new byte[600_000];
        new Random(1).nextBytes(photo);
        assertEquals(TRANSPORT_OK, host.backup(notes, entities("title", "a".getBytes(),
                "photo", photo, "draft", "b".getBytes())));
        assertEquals(TRANSPORT_OK, host.backup(notes, entities("draft", null)));

        @SuppressWarnings("unchecked")
        Map<String, byte[]> restored =
                (Map<String, byte[]>) host.restore(ANDROID_ID, notes).get(notes.packageName);
        // draft was deleted by the second pass, which leaves only photo and title.
        assertEquals(List.of("photo", "title"), List.copyOf(restored.keySet()));
        assertArrayEquals(photo, restored.get("photo"));
    }

    @Test
    public void restoreSetsNameTheDevicesWithData() throws Exception {
        initialize();
        host.backup(notes, entities("title", "a".getBytes()));
        List<RestoreSet> sets = get(t::getAvailableRestoreSets);
        assertEquals(1, sets.size());
        // The restore set's token is the device's android ID, as processDeviceResponse builds it.
        assertEquals(ANDROID_ID, sets.get(0).token);
        assertEquals(ANDROID_ID, (long) get(t::getCurrentRestoreSet));
    }

    @Test
    public void clearBackupDataDeletesTheAppsKeys() throws Exception {
        initialize();
        host.backup(notes, entities("title", "a".getBytes()));
        assertEquals(TRANSPORT_OK, status(c -> t.clearBackupData(notes, c)));
        // The server is checked only after finishBackup ends the pass.
        assertEquals(TRANSPORT_OK, status(t::finishBackup));
        assertNull(host.server.getValue(ANDROID_ID, notes.packageName, "title"));
    }

    @Test
    public void uninitializedDeviceIsReported() throws Exception {
        assertEquals(TRANSPORT_NOT_INITIALIZED, host.backup(notes, entities("title", "a".getBytes())));
    }

    @Test
    public void appOverQuotaAbortsThePass() throws Exception {
        initialize();
        assertEquals(TRANSPORT_OK, host.backup(notes, entities("title", "a".getBytes(),
                "photo", new byte[1_100_000])));
        // The backup still reports OK, but the server then holds no title, so the whole pass was
        // dropped; a smaller backup afterwards does store it.
        assertNull(host.server.getValue(ANDROID_ID, notes.packageName, "title"));
        assertEquals(TRANSPORT_OK, host.backup(notes, entities("title", "a".getBytes())));
        assertNotNull(host.server.getValue(ANDROID_ID, notes.packageName, "title"));
    }

    @Test
    public void onlySystemAppsGoWithoutApiKey() throws Exception {
        initialize();
        // Both installs pass no API key and differ only in the last argument, and only the second
        // app's value reaches the server.
        PackageInfo keyless = host.install("com.example.keyless", null, false);
        PackageInfo system = host.install("com.android.system", null, true);
        assertEquals(TRANSPORT_OK, host.backup(keyless, entities("k", "v".getBytes())));
        assertEquals(TRANSPORT_OK, host.backup(system, entities("k", "v".getBytes())));
        assertNull(host.server.getValue(ANDROID_ID, keyless.packageName, "k"));
        assertNotNull(host.server.getValue(ANDROID_ID, system.packageName, "k"));
    }
}
