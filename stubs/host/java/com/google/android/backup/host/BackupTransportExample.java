// The example: plays the backup manager's part against the server stand-in and runs every
// operation of the transport through its binder, printing what comes back. Run by the README's
// start command.
package com.google.android.backup.host;

import static com.google.android.backup.host.TransportHost.get;
import static com.google.android.backup.host.TransportHost.status;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.app.backup.RestoreSet;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;

import com.android.internal.backup.IBackupTransport;
import com.google.android.backup.BackupEnabler;
import com.google.android.backup.BeginBackupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BackupTransportExample {
    @Test
    public void runEveryOperation() throws Exception {
        TransportHost host = new TransportHost(4_000_000, TransportHost.TOKEN,
                TransportHost.DRIVE_TOKEN);
        IBackupTransport t = host.bind();
        host.saveAccount();
        PackageInfo notes = host.install("com.example.notes", "notes-api-key", false);

        print("name", get(t::name));
        print("destination", get(t::currentDestinationString));
        print("data management label", get(t::dataManagementIntentLabel));
        print("configuration intent", get(t::configurationIntent).getAction());
        print("directory", get(t::transportDirName));
        print("requestBackupTime (ms)", get(t::requestBackupTime));
        print("initializeDevice", status(t::initializeDevice) + ", then finishBackup "
                + status(t::finishBackup));

        Map<String, byte[]> first = new LinkedHashMap<>();
        first.put("draft", "an old draft".getBytes());
        print("backup with key draft", host.backup(notes, first));
        byte[] photo = new byte[600_000];
        new Random(1).nextBytes(photo);
        Map<String, byte[]> second = new LinkedHashMap<>();
        second.put("title", "Shopping".getBytes());
        second.put("body", "milk, eggs, bread".getBytes());
        second.put("photo", photo);
        second.put("draft", null);
        print("backup of title, body, a 600000-byte photo and draft deleted",
                host.backup(notes, second));

        List<RestoreSet> sets = get(t::getAvailableRestoreSets);
        for (RestoreSet set : sets) {
            print("restore set", set.name + " token " + set.token);
        }
        print("current restore set", get(t::getCurrentRestoreSet));
        Map<String, Object> restored = host.restore(TransportHost.ANDROID_ID, notes);
        @SuppressWarnings("unchecked")
        Map<String, byte[]> values = (Map<String, byte[]>) restored.get("com.example.notes");
        print("restored keys", values.keySet());
        print("restored equal to the backup", Arrays.equals(values.get("title"), second.get("title"))
                && Arrays.equals(values.get("body"), second.get("body"))
                && Arrays.equals(values.get("photo"), photo));

        print("clearBackupData", status(c -> t.clearBackupData(notes, c)) + ", then finishBackup "
                + status(t::finishBackup));
        print("restored after clearing", host.restore(TransportHost.ANDROID_ID, notes).keySet());

        PackageInfo game = host.install("com.example.game", "game-api-key", false);
        byte[] archive = new byte[200_000];
        new Random(2).nextBytes(archive);
        print("requestFullBackupTime (ms)", get(t::requestFullBackupTime));
        print("full backup: perform, 4 pieces sent, finish", host.fullBackup(game, archive, 50_000));
        Object full = host.restore(TransportHost.ANDROID_ID, game).get("com.example.game");
        print("full restore equal to the backup", Arrays.equals((byte[]) full, archive));

        PackageInfo album = host.install("com.example.album", "album-api-key", false);
        File file = File.createTempFile("cancel", ".data");
        print("full backup to cancel", status(c -> t.performFullBackup(album,
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, c)));
        print("cancelFullBackup", status(t::cancelFullBackup));

        BackupManager backupManager = new BackupManager(host.app);
        startEnabler(false);
        print("BackupEnabler off: backup enabled", backupManager.isBackupEnabled());
        startEnabler(true);
        print("BackupEnabler on: backup enabled", backupManager.isBackupEnabled());

        shadowOf(backupManager).addAvailableRestoreSets(TransportHost.ANDROID_ID,
                Arrays.asList("com.example.notes"));
        Robolectric.buildService(BeginBackupService.class,
                new Intent().putExtra("restoreToken", TransportHost.ANDROID_ID))
                .create().startCommand(0, 1);
        print("BeginBackupService restored com.example.notes from token",
                shadowOf(backupManager).getPackageRestoreToken("com.example.notes"));

        AccountManager.get(host.app).removeAccountExplicitly(host.account);
        print("account removed: requestBackupTime (ms)", get(t::requestBackupTime));
        print("account removed: notification posted", shadowOf(host.app.getSystemService(
                NotificationManager.class)).getAllNotifications().size());
        host.server.stop();
    }

    private static void startEnabler(boolean enable) {
        Robolectric.buildService(BackupEnabler.class, new Intent().putExtra("BACKUP_ENABLE", enable))
                .create().startCommand(0, 1);
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
