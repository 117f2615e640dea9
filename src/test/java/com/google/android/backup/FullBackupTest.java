/*
 * Runs full backups and restores of one installed app against the host's test server. It covers a
 * round trip of random bytes, and a second start that is rejected while one is open until
 * cancelFullBackup. It also checks settings that reject a package or turn full backup off, server
 * refusals that reject or fail, and a restore blocked on a mobile network unless a setting allows
 * it. Finally, a restore must succeed after a stale token is replaced.
 */
package com.google.android.backup;

import static android.app.backup.BackupTransport.TRANSPORT_ERROR;
import static android.app.backup.BackupTransport.TRANSPORT_OK;
import static android.app.backup.BackupTransport.TRANSPORT_PACKAGE_REJECTED;
import static com.google.android.backup.host.TransportHost.ANDROID_ID;
import static com.google.android.backup.host.TransportHost.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;

import com.android.internal.backup.IBackupTransport;
import com.google.android.backup.host.TransportHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FullBackupTest {
    private TransportHost host;
    private IBackupTransport t;
    private PackageInfo game;
    /**
     * Filled from a fixed seed in setUp, so every run sends the same bytes.
     */
    private final byte[] archive = new byte[200_000];

    @Before
    public void setUp() throws Exception {
        host = new TransportHost(1_000_000, TransportHost.TOKEN, TransportHost.DRIVE_TOKEN);
        t = host.bind();
        host.saveAccount();
        game = host.install("com.example.game", "game-key", false);
        new Random(2).nextBytes(archive);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Starts a full backup of pkg with an empty temp file as its socket and returns the status it
     * reports.
     */
    private int perform(PackageInfo pkg) throws Exception {
        File file = File.createTempFile("full", ".data");
        ParcelFileDescriptor socket =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return status(c -> t.performFullBackup(pkg, socket, 0, c));
    }

    @Test
    public void fullBackupRestoresTheSameBytes() throws Exception {
        // The host returns its step statuses as a space-separated string; here every step reports
        // 0.
        assertEquals("0 0 0 0 0 0", host.fullBackup(game, archive, 50_000));
        assertArrayEquals(archive, (byte[]) host.restore(ANDROID_ID, game).get(game.packageName));
    }

    @Test
    public void cancelledFullBackupStoresNothingAndAllowsTheNext() throws Exception {
        assertEquals(TRANSPORT_OK, perform(game));
        // A second start while the first is still open is rejected; cancelling frees the slot
        // without storing anything.
        assertEquals(TRANSPORT_PACKAGE_REJECTED, perform(game));
        assertEquals(TRANSPORT_OK, status(t::cancelFullBackup));
        assertFalse(host.restore(ANDROID_ID, game).containsKey(game.packageName));
        assertEquals(TRANSPORT_OK, perform(game));
    }

    @Test
    public void gservicesSettingsGateFullBackup() throws Exception {
        // The package is one entry of the comma-separated list, so it is rejected; switching full
        // backup off fails with an error instead.
        host.setting("backup_restore_blacklist", "com.example.other,com.example.game");
        assertEquals(TRANSPORT_PACKAGE_REJECTED, perform(game));
        host.setting("enable_full_backup", "false");
        assertEquals(TRANSPORT_ERROR, perform(game));
    }

    @Test
    public void serverRefusalsRejectOrFail() throws Exception {
        // With 1,100,000 bytes only the last status is a rejection, while an unavailable server
        // turns the last one into an error.
        assertEquals("0 0 0 0 " + TRANSPORT_PACKAGE_REJECTED,
                host.fullBackup(game, new byte[1_100_000], 512_000));
        host.server.setUnavailable(true, null);
        assertEquals("0 0 0 " + TRANSPORT_ERROR, host.fullBackup(game, archive, 100_000));
    }

    @Test
    public void meteredNetworkStopsFullRestore() throws Exception {
        host.fullBackup(game, archive, 100_000);
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network the full data is not restored until full_restore_require_wifi is
        // false.
        assertFalse(host.restore(ANDROID_ID, game).containsKey(game.packageName));
        host.setting("full_restore_require_wifi", "false");
        assertArrayEquals(archive, (byte[]) host.restore(ANDROID_ID, game).get(game.packageName));
    }

    @Test
    public void fullRestoreRetriesWithAFreshTokenAfterUnauthorized() throws Exception {
        host.fullBackup(game, archive, 100_000);
        AccountManager accounts = AccountManager.get(host.app);
        accounts.setAuthToken(host.account, TransportHost.DRIVE_SCOPE, "stale-token");
        // The server answers the stale token with 401 and the transport waits 10 s before it asks
        // for a new token, which is issued in the meantime.
        ScheduledExecutorService renewal = Executors.newSingleThreadScheduledExecutor();
        renewal.schedule(() -> accounts.setAuthToken(host.account, TransportHost.DRIVE_SCOPE,
                TransportHost.DRIVE_TOKEN), 5, TimeUnit.SECONDS);
        assertArrayEquals(archive, (byte[]) host.restore(ANDROID_ID, game).get(game.packageName));
        // Stops the executor's thread once the restore has returned.
        renewal.shutdown();
    }
}
