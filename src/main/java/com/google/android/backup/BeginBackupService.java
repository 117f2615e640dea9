package com.google.android.backup;

import android.app.Service;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.RestoreSession;
import android.app.backup.RestoreSet;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Started service that asks BackupManager for restore sets and restores one of them; it stops
 * itself when the restore ends or any step fails.
 */
public class BeginBackupService extends Service {
    /**
     * Used by log messages to identify this codebase.
     */
    protected static final String TAG = "BackupTransportService";

    /**
     * Controlled by Android system logging infrastructure.
     */
    protected static final boolean LOCAL_LOGV = Log.isLoggable(TAG, Log.VERBOSE);

    private RestoreSession mRestoreSession;
    /**
     * Zero means no token was supplied, so performRestore falls back to the first restore set.
     */
    private long mSpecifiedToken = 0;

    private Binder binder = new Binder();

    /**
     * Set once the first start command has begun a restore; later starts of the same instance do
     * nothing.
     */
    private AtomicBoolean mBackupStarted = new AtomicBoolean(false);

    @Override
    public IBinder onBind(Intent intent) {
        // Bare Binder with no interface; binding gives clients nothing to call.
        return binder;
    }


    /**
     * Observes BackupManager progress. Mostly logging. Tries to shutdown the service when it's done.
     */
    private RestoreObserver mRestoreObserver = new RestoreObserver() {
        @Override
        public void restoreSetsAvailable(RestoreSet[] result) {
            if (LOCAL_LOGV) Log.d(TAG, "restoreSetsAvailable: " + result);
            // The restore is chained from inside the callback, so listing and restoring share one
            // session.
            performRestore(result);
        }

        @Override
        public void restoreStarting(int numPackages) {
            if (LOCAL_LOGV) Log.d(TAG, "restoreStarting: " + numPackages + " packages");
        }

        @Override
        public void onUpdate(int nowBeingRestored, String currentPackage) {
            if (LOCAL_LOGV) Log.d(TAG, "onUpdate: " + nowBeingRestored + " = " + currentPackage);
        }

        @Override
        public void restoreFinished(int error) {
            if (LOCAL_LOGV) Log.d(TAG, "restoreFinished: " + error);

            // Null only if prepareRestore never got a session; then there is nothing to end and
            // the service is left running.
            if (mRestoreSession != null) {
                mRestoreSession.endRestoreSession();
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (LOCAL_LOGV) Log.i(TAG, "BeginBackupService.onBind to: " + intent);
        // The lock makes check-then-set atomic so concurrent starts cannot both begin a session.
        synchronized (mBackupStarted ){
            if (! mBackupStarted.get()){
                // Read once, before prepareRestore, because performRestore uses it from a later
                // callback.
                mSpecifiedToken = intent.getLongExtra("restoreToken", 0);
                prepareRestore(this);
                // Set even when prepareRestore fails, so a failed attempt is never retried in this
                // instance.
                mBackupStarted.set(true);
            }
        }


        return Service.START_NOT_STICKY;
    }





    /**
     * Starts the restore process. Does the necessary setup and then requests the
     * list of restore sets.
     *
     * @return false on error (no session, or error listing restore sets)
     */
    boolean prepareRestore(Context context) {
        boolean startedList = false;
        // Cleared first so the finally block never ends a session left from an earlier call.
        mRestoreSession = null;
        try {
            BackupManager bm = new BackupManager(context);
            mRestoreSession = bm.beginRestoreSession();
            if (mRestoreSession == null) {
                if (LOCAL_LOGV) Log.d(TAG, "No restore session");
                return false;
            }

            int err = mRestoreSession.getAvailableRestoreSets(mRestoreObserver);
            // A zero return means the request was accepted; the sets arrive later through
            // restoreSetsAvailable.
            if (err == 0) {
                startedList = true;
                return true;
            } else {
                if (LOCAL_LOGV) Log.d(TAG, "Unable to contact server for restore");
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "error starting restore", e);
            return false;
        } finally {
            // Any path that did not start the listing, including exceptions, ends the session and
            // stops the service.
            if (!startedList) {
                if (mRestoreSession != null) {
                    mRestoreSession.endRestoreSession();
                }
                stopSelf();
            }
        }
    }

    /**
     * Chooses a restore set to restore from (the specified token, or else the
     * first in the list provided) and begins restoring.
     * @return false if no restore sets were found
     */
    boolean performRestore(RestoreSet[] sets) {
        boolean startedRestore = false;
        try {
            if (sets == null || sets.length == 0) {
                if (LOCAL_LOGV) Log.d(TAG, "No restore sets found");
                return false;
            }

            // Log the available restore sets (candidates).
            if (LOCAL_LOGV) {
                Log.d(TAG, "Found " + sets.length + " available restores");
                for (RestoreSet s : sets) {
                    Log.d(TAG, "Available restore: " + s.name + " / " + s.token);
                }
            }

            // Without a specified token, take the first one as a reasonable-ish default.
            long token = (mSpecifiedToken != 0) ? mSpecifiedToken : sets[0].token;
            // A nonzero result still returns true; the finally block then ends the session and
            // stops.
            if (mRestoreSession.restoreAll(token, mRestoreObserver) == 0) {
                startedRestore = true;
            }
            return true;
        } finally {
            // Covers empty or null sets and a refused restore, so the service never outlives a
            // dead session.
            if (!startedRestore) {
                if (mRestoreSession != null) {
                    mRestoreSession.endRestoreSession();
                }
                stopSelf();
            }
        }
    }

}
