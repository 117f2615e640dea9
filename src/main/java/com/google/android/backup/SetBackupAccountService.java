/*
 * Handles a request to set the backup account. When the GMS backup service component is installed
 * and enabled, it forwards the account and user-handle extras there. Otherwise it saves the
 * account itself, through the transport instance when one is returned, or through this service's
 * own saveBackupAccount. In every case it stops itself for this start id and asks not to be
 * restarted.
 */
package com.google.android.backup;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Parcelable;
import android.os.UserHandle;
import android.util.Log;

public class SetBackupAccountService extends BackupTransportService {
    private static final String TAG = "SetBackupAccountService";

    private static final ComponentName GMS_COMPONENT_NAME =
            new ComponentName("com.google.android.gms",
                    "com.google.android.gms.backup.SetBackupAccountService");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with any other action do nothing and go straight to stopping the service.
        if ("com.google.android.backup.SetBackupAccount".equals(intent.getAction())) {
            boolean proxiedToGms = tryProxyToGmsSetBackupAccountService(intent);
            if (!proxiedToGms) {
                Account account = intent.getParcelableExtra("backupAccount");
                UserHandle userHandle = intent.getParcelableExtra("backupUserHandle");
                // The account is saved only when one is present and the user handle belongs to the
                // device owner.
                if (account != null && userHandle.isOwner()) {
                    BackupTransportService bts = getTransportInstance();
                    if (bts != null) {
                        Log.d(TAG, "Setting backup account");
                        bts.saveBackupAccount(account);
                    } else {
                        // Hrm. We don't have a transport, but try the account setting
                        // anyway
                        Log.w(TAG, "No BackupTransportService; setting account directly");
                        saveBackupAccount(account);
                    }
                }
            }
        }

        // stopSelf(startId) stops the service only if no later start request has arrived since
        // this one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Returns true only after startService has been called on the GMS component. It returns false
     * when the component is missing or disabled, or when any exception is thrown.
     */
    private boolean tryProxyToGmsSetBackupAccountService(Intent intent) {
        try {
            try {
                ServiceInfo gmsServiceInfo =
                        getPackageManager().getServiceInfo(GMS_COMPONENT_NAME, 0);
                if (!gmsServiceInfo.isEnabled()) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "GMS backup not enabled");
                    }
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "GMS backup not found");
                }
                return false;
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "GMS backup enabled");
            }

            // Builds a new explicit intent that carries only the two extras and not the original
            // action.
            intent = new Intent()
                    .setComponent(GMS_COMPONENT_NAME)
                    .putExtra("backupAccount",
                            (Parcelable) intent.getParcelableExtra("backupAccount"))
                    .putExtra("backupUserHandle",
                            (Parcelable) intent.getParcelableExtra("backupUserHandle"));

            startService(intent);
            return true;
        } catch(Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }
}
