/*
 * Checks how the transport reacts to the account and to server refusals. With no account it asks
 * for a backup in a week and posts one notification, and saving or removing an account changes
 * that. A refused auth token fails finishBackup and is dropped from the account manager. An
 * unavailable server pushes the next backup out by the delay it gave.
 */
package com.google.android.backup;

import static android.app.backup.BackupTransport.TRANSPORT_ERROR;
import static android.app.backup.BackupTransport.TRANSPORT_OK;
import static com.google.android.backup.host.TransportHost.get;
import static com.google.android.backup.host.TransportHost.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.text.format.DateUtils;

import com.android.internal.backup.IBackupTransport;
import com.google.android.backup.host.TransportHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAndRequestTest {
    private TransportHost host;
    private IBackupTransport t;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new TransportHost(1_000_000, TransportHost.TOKEN);
        t = host.bind();
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Counts the notifications currently posted, through Robolectric's shadow of the manager.
     */
    private int posted() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    @Test
    public void noAccountWaitsAWeekAndSavingOneCancelsThePrompt() throws Exception {
        assertEquals(DateUtils.WEEK_IN_MILLIS, (long) get(t::requestBackupTime));
        assertEquals(1, posted());
        host.saveAccount();
        assertEquals(0, posted());
        assertEquals(0L, (long) get(t::requestBackupTime));
    }

    @Test
    public void missingAccountIsPromptedOnce() throws Exception {
        get(t::requestBackupTime);
        // Clearing the first prompt makes a second post visible, and none is expected.
        notifications.cancelAll();
        get(t::requestBackupTime);
        assertEquals(0, posted());
    }

    @Test
    public void removedAccountIsPromptedAgain() throws Exception {
        host.saveAccount();
        AccountManager.get(host.app).removeAccountExplicitly(host.account);
        assertEquals(DateUtils.WEEK_IN_MILLIS, (long) get(t::requestBackupTime));
        assertEquals(1, posted());
    }

    @Test
    public void refusedTokenFailsTheRequestAndIsInvalidated() throws Exception {
        host.saveAccount();
        AccountManager accounts = AccountManager.get(host.app);
        accounts.setAuthToken(host.account, "android", "stale-token");
        // initializeDevice still reports OK; the refused token shows only at finishBackup.
        assertEquals(TRANSPORT_OK, status(t::initializeDevice));
        assertEquals(TRANSPORT_ERROR, status(t::finishBackup));
        // A null peek means the refused token was invalidated in the account manager.
        assertNull(accounts.peekAuthToken(host.account, "android"));
    }

    @Test
    public void retryAfterSetsTheMoratorium() throws Exception {
        host.saveAccount();
        // 86400 is the number of seconds in a day, matching the DAY_IN_MILLIS bound below.
        host.server.setUnavailable(true, "86400");
        assertEquals(TRANSPORT_OK, status(t::initializeDevice));
        assertEquals(TRANSPORT_ERROR, status(t::finishBackup));
        // The bound is a day less a minute, which leaves room for time spent before the query.
        assertTrue(get(t::requestBackupTime) > DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS);
    }
}
