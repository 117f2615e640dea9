/*
 * Robolectric tests that start BackupEnabler, BeginBackupService and SetBackupAccountService with
 * a crafted intent, then check the result through shadows of BackupManager, NotificationManager,
 * the application or the service. For every test, setUp builds a TransportHost, which starts a
 * local backup server with a 1,000,000-byte quota and one accepted token and turns backup on.
 * tearDown stops that server.
 */
package com.google.android.backup;

import static com.google.android.backup.host.TransportHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;

import com.android.internal.backup.IBackupTransport;
import com.google.android.backup.host.TransportHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private TransportHost host;
    private BackupManager backupManager;

    @Before
    public void setUp() throws Exception {
        // The host's constructor calls setBackupEnabled(true), so each test begins with backup on.
        host = new TransportHost(1_000_000, TransportHost.TOKEN);
        backupManager = new BackupManager(host.app);
    }

    @After
    public void tearDown() {
        // Stops the HTTP and HTTPS listeners that the host started, so a test does not leave them
        // running for the next one.
        host.server.stop();
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1. It returns the instance
     * so that a test can check its shadow, for example whether the service stopped itself.
     */
    private static <T extends Service> T start(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void backupEnablerTurnsBackupOffAndOn() {
        // Backup is switched off first because setup already enabled it, so the later true check
        // shows a real change.
        start(BackupEnabler.class, new Intent().putExtra("BACKUP_ENABLE", false));
        assertFalse(backupManager.isBackupEnabled());
        start(BackupEnabler.class, new Intent().putExtra("BACKUP_ENABLE", true));
        assertTrue(backupManager.isBackupEnabled());
    }

    @Test
    public void backupEnablerWithoutExtraChangesNothing() {
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The notification is posted with this tag and id 1 beforehand, so the test can see that a
        // start without the extra leaves it in place.
        nm.notify("com.google.android.backup.notification.tag", 1, new Notification());
        start(BackupEnabler.class, new Intent());
        assertTrue(backupManager.isBackupEnabled());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void beginBackupServiceRestoresTheGivenToken() {
        // Both sets hold the same package, so the service has to follow the intent's token, 222,
        // and not take 111, the set added first.
        shadowOf(backupManager).addAvailableRestoreSets(111L, List.of("com.example.notes"));
        shadowOf(backupManager).addAvailableRestoreSets(222L, List.of("com.example.notes"));
        BeginBackupService service = start(BeginBackupService.class,
                new Intent().putExtra("restoreToken", 222L));
        assertEquals(222L, shadowOf(backupManager).getPackageRestoreToken("com.example.notes"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void beginBackupServiceStopsWithoutRestoreSets() {
        BeginBackupService service = start(BeginBackupService.class, new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With no restore set and no token, the shadow reports 0 for the package, so no restore
        // was requested.
        assertEquals(0L, shadowOf(backupManager).getPackageRestoreToken("com.example.notes"));
    }

    @Test
    public void setBackupAccountForwardsToAnEnabledGmsService() throws Exception {
        IBackupTransport t = host.bind();
        ComponentName gms = new ComponentName("com.google.android.gms",
                "com.google.android.gms.backup.SetBackupAccountService");
        ServiceInfo info = new ServiceInfo();
        info.packageName = gms.getPackageName();
        info.name = gms.getClassName();
        // The app is installed as a system app with no API key, then registered as a service so
        // that the package manager can resolve the component the forward targets.
        PackageInfo pkg = host.install(gms.getPackageName(), null, true);
        info.applicationInfo = pkg.applicationInfo;
        shadowOf(host.app.getPackageManager()).addOrUpdateService(info);

        start(SetBackupAccountService.class, new Intent("com.google.android.backup.SetBackupAccount")
                .putExtra("backupAccount", host.account)
                .putExtra("backupUserHandle", Process.myUserHandle()));
        Intent forwarded = shadowOf(host.app).getNextStartedService();
        assertEquals(gms, forwarded.getComponent());
        assertEquals(host.account, forwarded.getParcelableExtra("backupAccount"));
        assertEquals("Choose an account to back up to", get(t::currentDestinationString));
    }
}
