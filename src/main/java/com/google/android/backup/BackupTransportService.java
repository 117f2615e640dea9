/*
 * Runs a bound Android service whose BackupTransport binder sends key/value backups as protobuf
 * POSTs to a backup server, streams full backups through the scotty upload client, and pulls
 * restore data back. Key/value backup runs performBackup, which feeds BackupRequestGenerator and
 * flushes partial requests through sendRequestLocked, then finishBackup, which sends the final
 * request. Full backup runs performFullBackup, then repeated sendBackupData calls that feed a
 * BlockingFileDataStream, then finishBackup or cancelFullBackup, which wait for the upload's HTTP
 * status. Restore runs startRestore, then nextRestorePackage alternating with getRestoreData or
 * getNextFullRestoreDataChunk, then finishRestore, while RestoreRequestProcessor fetches pages of
 * data. Three OperationSchedulers gate network use, a broadcast receiver turns backup triggers on
 * and off as network and sync settings change, and the chosen account is kept in
 * SharedPreferences, with a notification posted while it is missing.
 */
package com.google.android.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.BackupTransport;
import android.app.backup.RestoreDescription;
import android.app.backup.RestoreSet;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.EventLog;
import android.util.Log;

import com.android.common.OperationScheduler;
import com.google.android.backup.proto.BackupMessageTypes;
import com.google.android.backuptransport.R;
import com.google.android.collect.Sets;
import com.google.android.common.http.GoogleHttpClient;
import com.google.android.gsf.Gservices;
import com.google.api.client.http.HttpHeaders;
import com.google.common.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;
import com.google.uploader.client.HttpClient;
import com.google.uploader.client.HttpResponse;
import com.google.uploader.client.HttpUrlConnectionHttpClient;
import com.google.uploader.client.Transfer;
import com.google.uploader.client.TransferException;
import com.google.uploader.client.TransferListener;
import com.google.uploader.client.TransferOptions;
import com.google.uploader.client.UploadClient;
import com.google.uploader.client.UploadClientImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import libcore.io.IoUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class BackupTransportService extends Service {

    static final String TAG = "BackupTransportService";

    /**
     * Gservices key whose value, when set, replaces DEFAULT_BACKUP_SERVER_URL as the POST target
     * in sendRequestLocked.
     */
    private static final String BACKUP_SERVER_URL = "backup_server_url";
    private static final String DEFAULT_BACKUP_SERVER_URL =
        "https://android.googleapis.com/backup";
    /**
     * Gservices key read as a long. A value of 0 means no Android ID yet: sendRequestLocked and
     * generateFullBackupRequest treat it as a credentials failure, and getCurrentRestoreSet
     * returns it unchanged as the restore-set token.
     */
    private static final String ANDROID_ID = "android_id";

    /**
     * Moratorium applied after credential failures (no auth token, no Android ID, authenticator
     * errors) and after a second consecutive authentication rejection.
     */
    private static final long MORATORIUM_TWELVE_HOURS_MILLIS =
        12 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Longer moratorium used when no backup account is configured; requestBackupTime and
     * requestFullBackupTime also report it as the delay in that case.
     */
    private static final long MORATORIUM_ONE_WEEK_MILLIS =
        DateUtils.WEEK_IN_MILLIS;

    /**
     * Serves both as the component class in name() and as the transport directory name, so
     * changing it changes both identifiers.
     */
    private static final String SERVICE_CLASS =
        "com.google.android.backup.BackupTransportService";

    /**
     * Intent action returned by configurationIntent(), which the missing-account notification also
     * wraps in its PendingIntent.
     */
    private static final String SET_BACKUP_ACCOUNT_ACTIVITY =
        "com.google.android.backup.SetBackupAccountActivity";

    /**
     * Bytes per chunk (500 KiB): the limit passed to BackupDataFragmenter, the buffered-size
     * threshold at which performBackup flushes a partial request, and the chunk size given to
     * RestoreRequestProcessor.
     */
    private static final int MAX_CHUNK_SIZE = 512000;

    // Event log tag for full backup events.
    private static final int EVENT_LOG_TAG_FULL_BACKUP = 207000;

    // Field tags of the backup request message.
    private static final int REQUEST_ANDROID_ID = 1;
    private static final int REQUEST_APPLICATION = 2;
    private static final int REQUEST_APPLICATION_PACKAGE_NAME = 3;
    /**
     * The auth token field also caches the token across sendRequestLocked retries: it is filled
     * once, reused on network retries and removed after an authentication rejection.
     */
    private static final int REQUEST_AUTH_TOKEN = 14;
    /**
     * Set only by generateFullBackupRequest; key/value requests leave it to the generator.
     */
    private static final int REQUEST_OPERATION_TYPE = 19;

    // The backupAccount SharePreferences and its keys.
    private static final String BACKUP_ACCOUNT_SHARE_PREFERENCE = "BackupTransport.backupAccount";
    private static final String BACKUP_ACCOUNT_NAME_KEY = "accountName";
    private static final String BACKUP_ACCOUNT_TYPE_KEY = "accountType";
    /**
     * Written true only by saveBackupAccount; when it was never written,
     * sendSetBackupAccountNotificationIfNeeded falls back to whether backup is enabled.
     */
    private static final String BACKUP_ACCOUNT_EXPECTED_KEY = "accountExpected";
    /**
     * Set after the missing-account notification is posted and cleared when it is cancelled or an
     * account is saved, so the notification is posted at most once until one of those happens.
     */
    private static final String BACKUP_ACCOUNT_MISSING_NOTIFIED_KEY = "backupAccountMissingNotified";

    // Notification
    private static final String NOTIFICATION_TAG = "com.google.android.backup.notification.tag";
    /**
     * Tag and ID together identify the one notification this service posts; posting and cancelling
     * must use the same pair.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate only for an instance of exactly this class and read through the
     * package-private getTransportInstance.
     */
    private static BackupTransportService sTransportService = null;

    static BackupTransportService getTransportInstance() {
        return sTransportService;
    }

    private ConnectivityManager mConnManager = null;
    private GoogleHttpClient mHttpClient = null;
    /**
     * Default options shared by every getNextTimeMillis call on all three schedulers.
     */
    private OperationScheduler.Options mSchedulerOptions = null;
    /**
     * Gates key/value and full backup requests and is switched on and off by mBroadcastReceiver.
     * Restore and abort requests pass their own schedulers, so a moratorium or backoff set on one
     * kind of request does not hold back the others.
     */
    private OperationScheduler mBackupScheduler = null;
    private OperationScheduler mRestoreScheduler = null;
    /**
     * Gates only the abort notices sent after a server policy rejection; clearMoratoriums leaves
     * it alone.
     */
    private OperationScheduler mAbortScheduler = null;
    /**
     * Handle returned by addStatusChangeListener, kept so onDestroy can remove the listener.
     */
    private Object mObserverHandle = null;
    private BackupManager mBackupManager = null;
    private NotificationManager mNotificationManager = null;
    private SharedPreferences mBackupAccountPreferences = null;

    /**
     * The UID of the application that's currently being backed up.
     */
    private int mActiveUid = -1;

    /** The implementation of the BackupTransport Binder object. */
    private final BackupTransport mBackupTransport = new BackupTransport() {

        /**
         * The request generator for incremental backup.
         */
        private BackupRequestGenerator mRequestGen = null;

        /**
         * The restore state machine.
         */
        private RestoreRequestProcessor mRestoreProc = null;

        /** The next app that has restore data to deliver to the framework. */
        private String mRestoreApp = null;

        /** The app for which we were last asked for data. */
        private String mLastRestoreApp = null;

        /** The restore data for the current app. */
        private HashMap<String, byte[]> mRestoreData = new HashMap<String, byte[]>();

        /** Full restore document URLs for all apps. */
        private HashMap<String, String> mFullRestoreDocURLs = new HashMap<String, String>();

        /** The http transfer of the scotty client. */
        private Transfer scottyHttpTransfer = null;

        /** The socket for exchanging data between framework and backup agent. */
        private ParcelFileDescriptor mSocketFileDescriptor = null;

        /**
         * The input stream from the BackupAgent.
         * First, it will called by scotty client for reading data from backup agent and upload
         * the data to scotty server. After data is finished, it will called by framework to
         * inject data into the backup agent side socket.
         */
        private BlockingFileDataStream fullBackupDataStream = null;

        /** Used for synchronization of finishBackup(). */
        private Object fullBackupCompleteLock = new Object();

        /** Used for synchronization of finishBackup(). */
        private AtomicInteger fullBackupStatusCode = new AtomicInteger();

        /** The scotty upload client. */
        private UploadClient scottyUploadClient = null;

        // True only between a successful performFullBackup and finishFullBackupInternal;
        // finishBackup uses it to take the full-upload path instead of sending a key/value final
        // request.
        private Boolean isFullBackup = false;

        /** The http input stream for downloading full restore content. */
        private InputStream mFullRestoreDownloadStream = null;

        /** The http connection for downloading full restore content. */
        private HttpsURLConnection mFullRestoreConnection = null;

        /** OAuth 2.0 token for downloading full restore content. */
        private String mDriveAuthToken = null;

        @Override
        public String name() {
            // Builds the transport's name from the package and SERVICE_CLASS in ComponentName's
            // short flattened form.
            return new ComponentName("com.google.android.backup",
                    SERVICE_CLASS).flattenToShortString();
        }

        @Override
        public Intent configurationIntent() {
            return new Intent(SET_BACKUP_ACCOUNT_ACTIVITY);
        }

        @Override
        public String currentDestinationString() {
            // Names the backup account when validateAndGetBackupAccount finds it and otherwise
            // returns the prompt asking the user to set one; the validation call may also post or
            // cancel the missing-account notification.
            Account backupAccount = validateAndGetBackupAccount();
            if (backupAccount != null) {
                return getResources().getString(R.string.settings_backup_account_description,
                        backupAccount.name);
            } else {
                return getResources().getString(
                        R.string.notification_content_text_set_backup_account);
            }
        }

        @Override
        public Intent dataManagementIntent() {
            // Returns null, meaning no data-management action, unless a backup account exists and
            // Gservices supplies a manage-data URL.
            Account backupAccount = validateAndGetBackupAccount();
            if (backupAccount != null) {
                String backupUrl =
                    Gservices.getString(getContentResolver(), "backup_restore_manage_data_url");
                if (backupUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(backupUrl));
                    return intent;
                }
            }
            return null;
        }

        @Override
        public String dataManagementLabel() {
            return getResources().getString(R.string.manage_data_label);
        }

        @Override
        public String transportDirName() {
            return SERVICE_CLASS;
        }

        // Returns a delay in milliseconds from now, not an absolute time. Example: with an account
        // and a next allowed time 90000 ms ahead it returns 90000; if that time has already passed
        // the negative difference is clamped to 0. Without an account it asks for a one-week wait.
        @Override
        public synchronized long requestBackupTime() {
            // Requests an immediate trigger, so the time returned below is limited only by the
            // scheduler's own delays.
            mBackupScheduler.setTriggerTimeMillis(0);
            long when;
            if (validateAndGetBackupAccount() != null) {
                when = mBackupScheduler.getNextTimeMillis(mSchedulerOptions);
                when = Math.max(0, when - System.currentTimeMillis());
            } else {
                when = MORATORIUM_ONE_WEEK_MILLIS;
            }
            return when;
        }

        @Override
        public synchronized int initializeDevice() {
            // Fails with TRANSPORT_ERROR while the backup scheduler is not ready. With backup
            // disabled it drops any missing-account notification and succeeds; otherwise success
            // requires a valid backup account.
            if (!initRequestGeneratorLocked()) {
                return TRANSPORT_ERROR;
            }
            mRequestGen.initializeDevice();
            boolean backupEnabled = getBackupManager().isBackupEnabled();
            if (!backupEnabled) {
                cancelSetBackupAccountNotification();
                return TRANSPORT_OK;
            }
            return validateAndGetBackupAccount() != null
                    ? TRANSPORT_OK : TRANSPORT_ERROR;
        }

        @Override
        public synchronized int performBackup(
                final PackageInfo pkg, final ParcelFileDescriptor data) {
            // Non-system apps need an API key to be backed up.
            final String pkgName = pkg.packageName;
            // Sends one package's key/value data through mRequestGen and flushes partial requests
            // as the buffered size grows; whatever is left stays in the generator until
            // finishBackup sends the final request. A non-system package without an API key is
            // skipped but reported as TRANSPORT_OK; a package PackageManager does not know is
            // logged and backed up with a null API key.
            String apiKey = null;
            try {
                final ApplicationInfo info =
                    getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    apiKey = info.metaData.getString("com.google.android.backup.api_key");
                }
                final boolean systemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!systemApp && (apiKey == null || apiKey.length() == 0)) {
                    Log.e(TAG, "IGNORING BACKUP DATA without API key: " + pkgName);
                    return TRANSPORT_OK;
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.w(TAG, "Unknown package in backup request: " + pkgName);
            }

            // Falls back to the system UID when the package carries no ApplicationInfo, so the
            // upload traffic is still charged to a UID.
            mActiveUid = pkg.applicationInfo != null
                    ? pkg.applicationInfo.uid : android.os.Process.SYSTEM_UID;
            // Tags this thread's network traffic as backup and charges it to the app's UID; the
            // finally block clears both so later work on the thread is not misattributed.
            TrafficStats.setThreadStatsTagBackup();
            TrafficStats.setThreadStatsUid(mActiveUid);
            try {
                if (!initRequestGeneratorLocked()) {
                    return TRANSPORT_ERROR;
                }

                BackupDataInput input = new BackupDataInput(data.getFileDescriptor());
                BackupDataFragmenter fragmenter = new BackupDataFragmenter(
                        input, mRequestGen.getApplication(pkgName, apiKey));
                try {
                    // Each readSomeData call is bounded by MAX_CHUNK_SIZE, and after each one a
                    // partial request goes out once the generator's approximate size reaches
                    // 512000 bytes. Example: a buffered size of 300000 keeps reading, while 520000
                    // sends a partial request.
                    while (fragmenter.readSomeData(MAX_CHUNK_SIZE)) {
                        if (mRequestGen.approximateSize() >= MAX_CHUNK_SIZE) {
                            ProtoBuf partialReq = mRequestGen.makePartialRequest();
                            sendRequestLocked(partialReq, mBackupScheduler);
                            mBackupScheduler.setTriggerTimeMillis(0);
                        }
                    }
                } catch (BackupRequestGenerator.PolicyException e) {
                    // Policy rejection.  Send an abort notice.
                    Log.e(TAG, "Server policy rejection: ", e);
                    // The abort scheduler is triggered before sending so sendRequestLocked's
                    // readiness check passes unless a moratorium or backoff is in force. If the
                    // abort notice goes out, performBackup still returns TRANSPORT_OK.
                    mAbortScheduler.setTriggerTimeMillis(0);
                    sendRequestLocked(mRequestGen.makeAbortRequest(), mAbortScheduler);
                }

            } catch (BackupRequestGenerator.UninitializedDeviceException e) {
                // The device is not initialized.
                Log.w(TAG, "Uninitialized device: ", e);
                // mRequestGen is not cleared on this path, so the next call reuses the same
                // generator.
                return TRANSPORT_NOT_INITIALIZED;
            } catch (IOException e) {
                // Problem sending partial backup data to the server.
                Log.w(TAG, "Error sending partial backup to server: ", e);
                return TRANSPORT_ERROR;
            } finally {
                TrafficStats.clearThreadStatsTag();
                TrafficStats.clearThreadStatsUid();
            }

            return TRANSPORT_OK;
        }

        @Override
        public synchronized int clearBackupData(PackageInfo pkg) {
            // Records a wipe of the package's data in the current request generator under the same
            // API-key rule as performBackup. Nothing is sent here; the generator is what
            // finishBackup turns into its final request.
            if (!initRequestGeneratorLocked()) {
                return TRANSPORT_ERROR;
            }
            final String pkgName = pkg.packageName;
            String apiKey = null;
            try {
                final ApplicationInfo info = getPackageManager().getApplicationInfo(
                        pkgName, PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    apiKey = info.metaData.getString("com.google.android.backup.api_key");
                }
                final boolean systemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!systemApp && (apiKey == null || apiKey.length() == 0)) {
                    Log.e(TAG, "IGNORING WIPE without API key: " + pkgName);
                    return TRANSPORT_OK;
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.w(TAG, "Unknown package in wipe request: " + pkgName);
            }
            mRequestGen.getApplication(pkgName, apiKey).deleteAll("");
            return TRANSPORT_OK;
        }

        @Override
        public synchronized int finishBackup() {
            // Ends either kind of backup. For a full backup it closes the data stream, blocks
            // until the upload reports a status and maps that status to a result. For key/value it
            // sends the generator's final request. Either way the finally block clears the traffic
            // tags, resets mActiveUid to -1 and drops mRequestGen, so the next backup starts with
            // a fresh generator. mActiveUid is -1 when nothing has set it since the last finish,
            // and traffic is then left untagged.
            if (mActiveUid != -1) {
                TrafficStats.setThreadStatsTagBackup();
                TrafficStats.setThreadStatsUid(mActiveUid);
            }
            int result = TRANSPORT_OK;
            try {
                if(this.isFullBackup){
                    this.fullBackupDataStream.finishDataStream();
                    finishFullBackupInternal();
                    if(this.fullBackupStatusCode.get() ==200){
                        return TRANSPORT_OK;
                    }
                    // Integer division keeps only the status class: 200 returned above gives
                    // TRANSPORT_OK, 503 / 100 = 5 gives TRANSPORT_ERROR, and 401 / 100 = 4 or -1 /
                    // 100 = 0 (a transfer exception) fall through to TRANSPORT_PACKAGE_REJECTED.
                    int errorCode = this.fullBackupStatusCode.get() / 100;
                    if (errorCode == 5){
                        return TRANSPORT_ERROR;
                    }
                    return TRANSPORT_PACKAGE_REJECTED;
                }
                try {
                    // mRequestGen is null when no generator was created since the last
                    // finishBackup, and then nothing is sent.
                    if (mRequestGen != null) {
                        sendRequestLocked(mRequestGen.makeFinalRequest(), mBackupScheduler);
                    }
                } catch (BackupRequestGenerator.PolicyException e) {
                    Log.e(TAG, "Server policy rejection: ", e);
                    mAbortScheduler.setTriggerTimeMillis(0);
                    sendRequestLocked(mRequestGen.makeAbortRequest(), mAbortScheduler);
                }
            } catch (BackupRequestGenerator.UninitializedDeviceException e) {
                Log.w(TAG, "Backup server requires initialization: ", e);
                return TRANSPORT_NOT_INITIALIZED;
            } catch (IOException e) {
                Log.w(TAG, "Error sending final backup to server: ", e);
                result = TRANSPORT_ERROR;
            } finally {
                TrafficStats.clearThreadStatsTag();
                TrafficStats.clearThreadStatsUid();
                mActiveUid = -1;
                mRequestGen = null;
            }
            return result;
        }

        @Override
        public synchronized RestoreSet[] getAvailableRestoreSets() {
            // Returns null rather than an empty array when the device list cannot be fetched.
            try {
                mRestoreScheduler.setTriggerTimeMillis(0);
                ProtoBuf response = sendRequestLocked(
                        RestoreRequestProcessor.makeDeviceRequest(), mRestoreScheduler);
                return RestoreRequestProcessor.processDeviceResponse(response);
            } catch (IOException e) {
                Log.w(TAG, "Error getting device list from server: ", e);
                return null;
            }
        }

        @Override
        public synchronized long getCurrentRestoreSet() {
            // The android ID serves as the identifier of this device's restore set.
            return Gservices.getLong(getContentResolver(), ANDROID_ID, 0L);
        }

        @Override
        public synchronized int startRestore(long token, PackageInfo[] packages) {
            // Resets all restore state and keeps only packages that pass the blacklist and
            // minimum-target rules (the full-backup whitelist is not applied when restoring). It
            // then fetches until the first app with data is known, so nextRestorePackage can start
            // from mRestoreApp.
            mRestoreProc = null;
            mRestoreApp = null;
            mRestoreData.clear();
            mLastRestoreApp = null;
            mFullRestoreDocURLs.clear();

            try {
                String[] packageNames = getEligiblePackagesForFullBR(false, packages);
                mRestoreProc = new RestoreRequestProcessor(token,
                        packageNames, MAX_CHUNK_SIZE);
                getRestoreDataLocked();
            } catch (IOException e) {
                Log.e(TAG, "Error getting restore data from server: ", e);
                return TRANSPORT_ERROR;
            }
            return TRANSPORT_OK;
        }

        @Override
        public synchronized RestoreDescription nextRestorePackage() {
            // mRestoreApp is the next app with data and mLastRestoreApp is the one last announced.
            // When they match, the app was already handed out and its remaining data is fetched
            // past until a new app or the end appears. A new app with a full-restore document URL
            // gets TYPE_FULL_STREAM when full restore is enabled, the app is whitelisted and the
            // network is acceptable; if full restore is disabled or the app not whitelisted, it
            // becomes key/value only when key/value data exists, and otherwise it is skipped.
            if (mRestoreProc == null) {
                Log.w(TAG, "Restore processing aborted, no more packages");
                return null;
            }

            try {
                ContentResolver cr = BackupTransportService.this.getContentResolver();
                boolean enableFullRestore = Gservices.getBoolean(
                    cr, "enable_full_restore", true);
                boolean fullRestoreRequireWifi = Gservices.getBoolean(
                    cr, "full_restore_require_wifi", true);
                while (true) {
                    if (mRestoreApp == null || !mRestoreApp.equals(mLastRestoreApp)) {
                        if (mRestoreApp == null) {
                            return RestoreDescription.NO_MORE_PACKAGES;
                        }

                        mLastRestoreApp = mRestoreApp;
                        Log.i(TAG, "Current restore app : " + mRestoreApp);
                        if (mFullRestoreDocURLs.containsKey(mRestoreApp)) {
                            Log.v(TAG, "A full restore : "
                                + mFullRestoreDocURLs.get(mRestoreApp));
                            if (enableFullRestore &&
                                isAppWhitelistedForFullBR(mRestoreApp)) {
                                // Check whether we are allowed to full restore over non-wifi.
                                boolean isWifiOkay = true;
                                // On a metered network with Wi-Fi required, the app is skipped
                                // entirely, even if it also has key/value data, and the loop moves
                                // on.
                                if (fullRestoreRequireWifi &&
                                    mConnManager.isActiveNetworkMetered()) {
                                    isWifiOkay = false;
                                }
                                if (!isWifiOkay) {
                                    Log.i(TAG, "Cannot full restore over metered network");
                                } else {
                                    return new RestoreDescription(mRestoreApp,
                                        RestoreDescription.TYPE_FULL_STREAM);
                                }
                            } else if (!mRestoreData.isEmpty()) {
                                Log.v(TAG, "A key/value pairs restore");
                                return new RestoreDescription(mRestoreApp,
                                    RestoreDescription.TYPE_KEY_VALUE);
                            } else {
                                Log.i(TAG,
                                    "Full restore feature is disabled by gservice and no key/value restore.");
                            }
                        } else {
                            // Apps without a document URL are always announced as key/value.
                            Log.v(TAG, "A key/value pairs restore");
                            return new RestoreDescription(mRestoreApp,
                                RestoreDescription.TYPE_KEY_VALUE);
                        }

                    }
                    // Advances the processor, which may send further restore requests to the
                    // server.
                    getRestoreDataLocked();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error getting restore data from server: ", e);
                // Clearing the processor makes every later call return null at once, ending the
                // restore.
                mRestoreProc = null;
                return null;
            }
        }

        @Override
        public synchronized int getRestoreData(ParcelFileDescriptor output) {
            // Copies every chunk of the current app's key/value data into the output, fetching
            // more from the server while the processor still reports the same app. On return
            // mRestoreApp already names the next app, or is null, so the next nextRestorePackage
            // call announces it without another fetch. Calling this with no pending app, for
            // example after NO_MORE_PACKAGES, throws.
            if (mRestoreApp == null) {
                throw new IllegalStateException("no package to restore");
            }
            try {
                BackupDataOutput out = new BackupDataOutput(output.getFileDescriptor());
                BackupDataReassembler reassembler = new BackupDataReassembler(out);

                // Iterate over all of the chunks we've received from the server
                // for this app's restore data
                while (mRestoreApp != null && mRestoreApp.equals(mLastRestoreApp)) {
                    reassembler.writeSomeData(mRestoreData);
                    getRestoreDataLocked();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error getting restore data from server: ", e);
                mRestoreProc = null;
                return TRANSPORT_ERROR;
            } catch (BackupDataReassembler.InvalidDataException e) {
                Log.e(TAG, "Error in restore data from server", e);
                mRestoreProc = null;
                return TRANSPORT_ERROR;
            }
            return TRANSPORT_OK;
        }

        @Override
        public synchronized void finishRestore() {
            // Drops the processor and the buffered data; mLastRestoreApp is reset only by
            // startRestore.
            mRestoreProc = null;
            mRestoreApp = null;
            mRestoreData.clear();
            mFullRestoreDocURLs.clear();
        }

        /**
         * @return The schedule for full data backup.
         */
        @Override
        public synchronized long requestFullBackupTime() {
            // Same computation as requestBackupTime on the same scheduler, so key/value and full
            // backups share one schedule, moratorium and backoff.
            mBackupScheduler.setTriggerTimeMillis(0);
            long when;
            if (validateAndGetBackupAccount() != null) {
                when = mBackupScheduler.getNextTimeMillis(mSchedulerOptions);
                when = Math.max(0, when - System.currentTimeMillis());
            } else {
                when = MORATORIUM_ONE_WEEK_MILLIS;
            }
            return when;
        }

        @Override
        public synchronized int performFullBackup(
                final PackageInfo targetPackage, final ParcelFileDescriptor socket) {

            // Starts an asynchronous upload of the package's full-backup socket. It returns
            // TRANSPORT_ERROR when full backup is off in Gservices, and it rejects the package
            // when the blacklist, whitelist or minimum-target rules exclude it or when another
            // full backup still holds the socket. On success the upload is running and reads from
            // fullBackupDataStream, which sendBackupData feeds; finishBackup or cancelFullBackup
            // must follow to wait for the result and release the socket.
            final String pkgName = targetPackage.packageName;

            Log.i(TAG, "Attempt to do full backup on " + pkgName);
            EventLog.writeEvent(EVENT_LOG_TAG_FULL_BACKUP,
                "Attempt to do full backup on " + pkgName);
            boolean enableFullBackup = Gservices.getBoolean(
                getContentResolver(), "enable_full_backup", false);
            if (!enableFullBackup) {
                Log.i(TAG, "Full backup feature is disabled by gservice.");
                return TRANSPORT_ERROR;
            }

            // Called with the single package as varargs; an empty result means the filters removed
            // it.
            final String[] packageNames =
                getEligiblePackagesForFullBR(true, targetPackage);
            if (packageNames.length == 0) {
                return TRANSPORT_PACKAGE_REJECTED;
            }
            // mSocketFileDescriptor stays non-null from here until finishFullBackupInternal or the
            // failure path clears it, so it marks a full backup in progress.
            if(mSocketFileDescriptor != null){
                Log.e(TAG, "Attempt to initiate full backup while one is in progress");
                return TRANSPORT_PACKAGE_REJECTED;
            }

            mActiveUid = targetPackage.applicationInfo != null ?
                    targetPackage.applicationInfo.uid : android.os.Process.SYSTEM_UID;
            // The setup is tagged as system backup traffic. The tag only covers the setup here,
            // since the upload itself runs after this method returns.
            TrafficStats.setThreadStatsTag(TrafficStats.TAG_SYSTEM_BACKUP);
            TrafficStats.setThreadStatsUid(mActiveUid);
            mSocketFileDescriptor = socket;
            // The stream wraps the framework's socket; the upload client pulls from it, and
            // sendBackupData tells it how many new bytes are available.
            this.fullBackupDataStream = new BlockingFileDataStream(new FileInputStream(
                mSocketFileDescriptor.getFileDescriptor()));
            try {
                // Builds the request metadata with a fresh auth token and Android ID; on account
                // or credential problems it sets a moratorium on the backup scheduler and throws
                // into the catch below.
                ProtoBuf fullBackupRequest = generateFullBackupRequest(
                    targetPackage, mBackupScheduler);

                // Created once and reused by later full backups on this transport.
                if (this.scottyUploadClient == null) {
                    HttpClient httpClient = new HttpUrlConnectionHttpClient();
                    this.scottyUploadClient = UploadClientImpl.newBuilder(httpClient).build();
                }

                HttpHeaders headers = new HttpHeaders();
                // Kept in a final variable so the listener can invalidate exactly this token on a
                // 401.
                final String authToken = fullBackupRequest.getString(REQUEST_AUTH_TOKEN);
                headers.setAuthorization("GoogleLogin auth=" + authToken);

                TransferOptions transferOptions =
                    TransferOptions.newBuilder().build();
                // The upload target comes from Gservices with a built-in default, and the full
                // request protobuf is passed Base64-encoded without line wrapping as a string
                // argument, alongside the socket data as the body.
                this.scottyHttpTransfer =
                    this.scottyUploadClient.createTransfer(
                        Gservices.getString(getContentResolver(), "scotty_server_upload_url",
                        "https://android.clients.google.com/backup/upload"),
                        "PUT",
                        headers,
                        this.fullBackupDataStream,
                        Base64.encodeToString(fullBackupRequest.toByteArray(), Base64.NO_WRAP),
                        transferOptions);

                // The callbacks may run after this method returns. They reach
                // finishFullBackupInternal only through fullBackupStatusCode and
                // fullBackupCompleteLock: 0 means still pending, -1 a transfer exception, and any
                // other value the HTTP status.
                this.scottyHttpTransfer.attachListener(
                    new TransferListener() {
                        @Override
                        public void onUploadProgress(Transfer transfer) {
                            Log.v(TAG, "Bytes uploaded : " + transfer.getBytesUploaded());
                        }

                        @Override
                        public void onStart(Transfer transfer) {
                            Log.v(TAG, "Start scotty uploading.");
                            EventLog.writeEvent(EVENT_LOG_TAG_FULL_BACKUP,
                                String.format("Start upload full backup data for %s", pkgName));
                            // Reset the status so finishFullBackupInternal() waits
                            // for the response.
                            fullBackupStatusCode.set(0);
                        }

                        @Override
                        public void onResponseReceived(Transfer transfer, HttpResponse response) {
                            Log.v(TAG, "Http response from scotty : " +
                                response.getResponseCode());
                            EventLog.writeEvent(EVENT_LOG_TAG_FULL_BACKUP,
                                String.format(
                                    "Scotty response for %s : %d", pkgName,
                                    response.getResponseCode()));
                            // A 401 invalidates the token used for this upload so a new one is
                            // fetched next time; the status is still recorded, and the backup ends
                            // as rejected.
                            if(response.getResponseCode() == 401){
                                try {
                                    invalidateAuthToken(authToken);
                                } catch (AccountsException e) {
                                }
                            }
                            // Setting the code and notifying while holding the lock pairs with the
                            // wait loop in finishFullBackupInternal, so the waiter cannot miss the
                            // notify between its check and its wait.
                            synchronized(fullBackupCompleteLock){
                                fullBackupStatusCode.set(response.getResponseCode());
                                fullBackupCompleteLock.notify();
                            }
                        }

                        @Override
                        public void onException(Transfer transfer,
                            TransferException exception) {
                            Log.e(TAG, "Scotty transfer exception.");
                            EventLog.writeEvent(
                                EVENT_LOG_TAG_FULL_BACKUP,
                                String.format(
                                    "Scotty transfer exception for %s", pkgName));
                            // Lets the data stream react to the failure before the waiter is
                            // released; -1 is non-zero, so it ends the wait.
                            fullBackupDataStream.signalTransferException();
                            synchronized(fullBackupCompleteLock){
                                fullBackupStatusCode.set(-1);
                                fullBackupCompleteLock.notify();
                            }
                        }
                    }, 1);
                this.scottyHttpTransfer.send();

            } catch (Exception e) {
                // Any failure, from building the request through send(), undoes the setup: the
                // stream is dropped and the socket closed, so isFullBackup stays false and a later
                // performFullBackup is not refused as already in progress.
                if (e.getMessage() != null) {
                    Log.w(TAG, e.getMessage());
                }
                Log.e(TAG, "Exception when generating full backup request.");
                this.fullBackupDataStream = null;
                IoUtils.closeQuietly(mSocketFileDescriptor);
                mSocketFileDescriptor = null;
                return TRANSPORT_ERROR;
            } finally {
                TrafficStats.clearThreadStatsTag();
                TrafficStats.clearThreadStatsUid();
            }
            this.isFullBackup = true;
            return TRANSPORT_OK;
        }

        @Override
        public synchronized int sendBackupData(int bytesRead) {
            // Returns TRANSPORT_OK only when a full-backup stream exists and accepts the byte
            // count; with no stream, or a non-zero result from pushAvailableData, the package is
            // rejected.
            return (this.fullBackupDataStream == null ||
                this.fullBackupDataStream.pushAvailableData(bytesRead) != 0) ?
                TRANSPORT_PACKAGE_REJECTED : TRANSPORT_OK;
        }

        @Override
        public void cancelFullBackup() {
            // Marks the stream as cancelled, then waits for the upload to report a status, as
            // finishBackup does, before releasing the socket and the state.
            this.fullBackupDataStream.signalTransferCancelled();
            finishFullBackupInternal();
        }

        /** Reads data chunks from the http input stream. */
        @Override
        public int getNextFullRestoreDataChunk(ParcelFileDescriptor inFd) {
            // Each call copies at most 32768 bytes from the download to the framework's pipe and
            // returns that count. It returns NO_MORE_DATA at the end of the content,
            // TRANSPORT_ERROR when the unmetered network is lost or auth fails, and
            // TRANSPORT_PACKAGE_REJECTED for other I/O errors. The connection is kept in fields
            // across calls and opened on the first call for the current mRestoreApp.
            int bytesRead;
            try {
                boolean fullRestoreRequireWifi =
                    Gservices.getBoolean(BackupTransportService.this
                        .getContentResolver(), "full_restore_require_wifi", true);
                // Check the wifi availability during the full restore.
                if (fullRestoreRequireWifi && mConnManager.isActiveNetworkMetered()) {
                    Log.w(TAG, "Lost unmetered network; canceling full restore");
                    closeFullRestoreHttpConnection();
                    return TRANSPORT_ERROR;
                }
                // Opened lazily; createFullRestoreHttpConnection may sleep and retry on a 401, so
                // the first chunk can take much longer than later ones.
                if (mFullRestoreConnection == null) {
                    try {
                        mFullRestoreConnection = createFullRestoreHttpConnection();
                        mFullRestoreDownloadStream = mFullRestoreConnection.getInputStream();
                    } catch (IOException e) {
                        Log.e(TAG, "Http connection error.");
                        throw e;
                    }
                }
                byte[] buffer = new byte[32768];
                try {
                    bytesRead = mFullRestoreDownloadStream.read(buffer);
                } catch (IOException e) {
                    Log.e(TAG, "HTTP reading error.");
                    throw e;
                }
                if (bytesRead == -1) {
                    closeFullRestoreHttpConnection();
                    Log.v(TAG, "Reach end of http content -- NO MORE DATA");
                    return NO_MORE_DATA;
                }
                // The pipe is closed after every chunk, and the finally block closes inFd as well,
                // so each call must be given its own descriptor.
                FileOutputStream nds = new FileOutputStream(inFd.getFileDescriptor());
                try {
                    nds.write(buffer, 0, bytesRead);
                    nds.flush();
                    nds.close();
                } catch (IOException e) {
                    Log.e(TAG, "Fail to write to socket.");
                    throw e;
                }
            } catch (AccountsException e) {
                closeFullRestoreHttpConnection();
                Log.e(TAG, e.getMessage());
                return TRANSPORT_ERROR;
            } catch (IOException e) {
                closeFullRestoreHttpConnection();
                return TRANSPORT_PACKAGE_REJECTED;
            } finally {
                IoUtils.closeQuietly(inFd);
            }
            return bytesRead;
        }

        @Override
        public int abortFullRestore() {
            // closeFullRestoreHttpConnection tolerates null fields, so this returns TRANSPORT_OK
            // whether or not a download was opened.
            closeFullRestoreHttpConnection();
            return TRANSPORT_OK;
        }

        /** Waits for the upload to complete, then releases the full backup state. */
        private void finishFullBackupInternal() {
                // Waits while the status is 0. An interrupt is swallowed and the loop checks
                // again, so this returns only after a callback stores a non-zero status.
                synchronized(this.fullBackupCompleteLock){
                while(this.fullBackupStatusCode.get() == 0){
                    try {
                        this.fullBackupCompleteLock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
            // Releasing the state only after the wait keeps the socket open for the whole upload,
            // and clearing mSocketFileDescriptor lets the next performFullBackup start.
            this.fullBackupDataStream = null;
            this.scottyHttpTransfer = null;
            IoUtils.closeQuietly(mSocketFileDescriptor);
            mSocketFileDescriptor = null;
            this.isFullBackup = false;
        }

        private String[] getEligiblePackagesForFullBR(
            boolean isBackupProcessor, PackageInfo... packages) {
            // Filters by the Gservices blacklist, by the full-backup whitelist (only when
            // isBackupProcessor is true and the whitelist is not ALL) and by a minimum target SDK,
            // and returns the names with the settings provider moved last.
            final ContentResolver cr = BackupTransportService.this.getContentResolver();
            final Set<String> blacklistedApps = Sets.newArraySet(
                Gservices.getString(cr, "backup_restore_blacklist", "").split(","));
            final String configWhiteList = Gservices.getString(
                cr, "full_backup_restore_whitelist", "ALL");
            final Set<String> whitelistedApps = Sets.newArraySet(configWhiteList.split(","));
            final int minTargetSdkVersion = Gservices.getInt(cr,
                "backup_restore_full_minTarget", 0);

            List<String> eligibleApps = Lists.newArrayList();
            boolean containsSettingsProvider = false;
            for (PackageInfo packageInfo : packages) {
                final String packageName =  packageInfo.packageName;
                // Skip if this app is in the blacklist.
                if (blacklistedApps.contains(packageInfo.packageName)) {
                    continue;
                }
                // Skip if the whitelist applies and this app is not in it.
                if (isBackupProcessor && !configWhiteList.equals("ALL")
                    && !whitelistedApps.contains(packageName)) {
                    continue;
                }
                // Filter by minTarget version.
                if ((minTargetSdkVersion != 0) &&
                    (packageInfo.applicationInfo.targetSdkVersion < minTargetSdkVersion) &&
                    (packageInfo.applicationInfo.backupAgentName == null ||
                    (packageInfo.applicationInfo.flags
                        & ApplicationInfo.FLAG_FULL_BACKUP_ONLY) != 0)) {
                    // Reached only with a non-zero minimum, a target below it, and either no
                    // backup agent or the full-backup-only flag. Example: with minimum 21 and
                    // target 19, an app with a key/value agent and no such flag is kept, while the
                    // same app with no agent is skipped.
                    continue;
                }
                // Example: the input settings provider, a, b yields a, b, settings provider.
                if (packageName.equals("com.android.providers.settings")) {
                    containsSettingsProvider = true;
                } else {
                    eligibleApps.add(packageName);
                }
            }
            // Put Settings Provider to the end of the list.
            if (containsSettingsProvider) {
                eligibleApps.add("com.android.providers.settings");
            }
            return eligibleApps.toArray(new String[eligibleApps.size()]);
        }

        private boolean isAppWhitelistedForFullBR(String packageName) {
            // Reads the whitelist fresh on each call. ALL, also the default, admits every package;
            // otherwise the name must appear in the comma-separated list.
            String configWhiteList = Gservices.getString(
                getContentResolver(), "full_backup_restore_whitelist", "ALL");
            Set<String> wlist;
            if (configWhiteList.equals("ALL")) {
                return true;
            } else {
                wlist = Sets.newArraySet(configWhiteList.split(","));
            }
            return wlist.contains(packageName);
        }

        private void closeFullRestoreHttpConnection() {
            // Nulls both fields, so the next getNextFullRestoreDataChunk opens a new connection
            // for whatever mRestoreApp is at that point.
            IoUtils.closeQuietly(mFullRestoreDownloadStream);
            mFullRestoreDownloadStream = null;
            if (mFullRestoreConnection != null) {
                mFullRestoreConnection.disconnect();
                mFullRestoreConnection = null;
            }
        }

        private HttpsURLConnection createFullRestoreHttpConnection()
            throws IOException, AccountsException {
            // Opens a GET to the current app's document URL with a bearer token. A missing URL
            // throws IOException, which the chunk reader reports as TRANSPORT_PACKAGE_REJECTED.
            String docURL = mFullRestoreDocURLs.get(mRestoreApp);
            if (docURL == null) {
                throw new IOException();
            }
            // Cached in the field across connections and apps, and replaced only after a 401.
            if (mDriveAuthToken == null) {
                mDriveAuthToken = generateDriveAuthToken();
            }
            int retryTimes = 0;
            boolean validToken = false;
            final URL url = new URL(docURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Up to four attempts. Each 401 disconnects, waits 10 s, invalidates the token, fetches
            // a new one and opens a new connection; any other non-200 status fails at once.
            while(!validToken && retryTimes <= 3){
                // Example: retryTimes goes 1, 2, 3, 4; after a fourth 401 the loop exits with
                // validToken false and the method throws AccountsException, which the chunk reader
                // reports as TRANSPORT_ERROR.
                retryTimes++;
                connection.setRequestProperty("Authorization", "Bearer " + mDriveAuthToken);
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.v(TAG, "Http response status : " + responseCode);
                switch(responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        validToken = true;
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        connection.disconnect();
                        try{
                            Thread.sleep(1000 * 10);
                        }catch(InterruptedException e){
                            // An interrupted wait becomes AccountsException, so it reaches the
                            // caller as TRANSPORT_ERROR.
                            throw new AccountsException(e);
                        }
                        invalidateAuthToken(mDriveAuthToken);
                        mDriveAuthToken = generateDriveAuthToken();
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        break;
                    default:
                        connection.disconnect();
                        throw new IOException("HTTP Connection ERROR.");
                }
            }
            if (!validToken) {
                throw new AccountsException("Cannot get valid auth token.");
            }
            return connection;
        }

        private String generateDriveAuthToken() throws AccountsException {
            // Gets an OAuth 2.0 token for the backup account; a missing account, a null token and
            // any failure from AccountManager all become AccountsException.
            final AccountManager accountManager = AccountManager.get(BackupTransportService.this);
            final Account backupAccount = validateAndGetBackupAccount();
            if (backupAccount == null) {
                throw new AccountsException("Missing backup account");
            }
            try {
                String token = accountManager.blockingGetAuthToken(backupAccount,
                    "oauth2:https://www.googleapis.com/auth/drive", true);
                if (token == null) {
                    throw new AccountsException("No auth token available");
                }
                return token;
            } catch (Exception e) {
                throw new AccountsException("Get auth token error");
            }
        }

        private void invalidateAuthToken(String token) throws AccountsException {
            // Invalidates the token under the backup account's type; throws AccountsException when
            // no backup account exists or the call fails.
            final AccountManager accountManager = AccountManager.get(BackupTransportService.this);
            final Account backupAccount = validateAndGetBackupAccount();
            if (backupAccount == null) {
                throw new AccountsException("Missing backup account");
            }
            try {
                accountManager.invalidateAuthToken(backupAccount.type, token);
            } catch (Exception e) {
                throw new AccountsException("Fail to invalid auth token.");
            }
        }

        private boolean initRequestGeneratorLocked() {
            // Requires the caller to hold this transport's monitor. A generator is created only
            // when the backup scheduler allows a request now; once created, later calls reuse it
            // until finishBackup sets it to null.
            if (!Thread.holdsLock(this)) {
                throw new IllegalStateException("lock not held");
            }
            if (mRequestGen == null) {
                final long now = System.currentTimeMillis();
                mBackupScheduler.setTriggerTimeMillis(0);
                // Example: if a moratorium puts the next allowed time an hour ahead, this returns
                // false, and performBackup or initializeDevice returns TRANSPORT_ERROR.
                if (mBackupScheduler.getNextTimeMillis(mSchedulerOptions) > now) {
                    Log.w(TAG, "Not ready for backup request right now: " + mBackupScheduler);
                    return false;
                }
                mRequestGen = new BackupRequestGenerator(System.currentTimeMillis());
            }
            return true;
        }

        private void getRestoreDataLocked() throws IOException {
            // Fills mRestoreData and mFullRestoreDocURLs with the next app's data and sets
            // mRestoreApp, asking the server for more pages whenever the processor has nothing
            // buffered. If mRestoreApp is still null at the end, the processor has no further
            // requests and the restore is done. Network failures propagate as IOException.
            if (!Thread.holdsLock(this)) {
                throw new IllegalStateException("lock not held");
            }
            if (mRestoreProc == null) {
                throw new IllegalStateException("restore was never started");
            }

            // Clearing first means mRestoreData holds only the data for the mRestoreApp set below.
            mRestoreData.clear();
            mRestoreApp = mRestoreProc.getApplicationData(mRestoreData,
                mFullRestoreDocURLs);
            while (mRestoreApp == null) {
                ProtoBuf request = mRestoreProc.nextRequest();
                if (request == null) {
                    break;
                }
                // Each restore request triggers the restore scheduler immediately, so
                // sendRequestLocked's readiness check passes unless a moratorium or backoff
                // applies.
                mRestoreScheduler.setTriggerTimeMillis(0);
                ProtoBuf response = sendRequestLocked(request, mRestoreScheduler);
                mRestoreProc.handleResponse(response);
                mRestoreApp = mRestoreProc.getApplicationData(mRestoreData,
                    mFullRestoreDocURLs);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every transport call reaches mBackupTransport through this binder.
        return mBackupTransport.getBinder();
    }

    @Override
    public void onCreate() {
        // Only an instance of exactly this class registers as the static instance; a subclass
        // instance does not.
        if (getClass().equals(BackupTransportService.class)) {
            if (sTransportService != null) {
                Log.e(TAG, "Service instance recreated!");
            }
            sTransportService = this;
        }

        mConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mHttpClient = new GoogleHttpClient(this, "Android-Backup/1.0", false);
        mSchedulerOptions = new OperationScheduler.Options();
        // Each scheduler gets its own preferences file, keeping backup, restore and abort timing
        // apart.
        mBackupScheduler = new OperationScheduler(getSharedPreferences(
                "BackupTransport.backupScheduler", Context.MODE_PRIVATE));
        mRestoreScheduler = new OperationScheduler(getSharedPreferences(
                "BackupTransport.restoreScheduler", Context.MODE_PRIVATE));
        mAbortScheduler = new OperationScheduler(getSharedPreferences(
                "BackupTransport.abortScheduler", Context.MODE_PRIVATE));

        registerReceiver(mBroadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mBroadcastReceiver,
                new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        registerReceiver(mBroadcastReceiver,
                new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // Sync-settings changes reuse the receiver with an intent that has no action, so only its
        // network and sync re-evaluation runs, not the account check.
        mObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncStatusObserver() {
                    @Override
                    public void onStatusChanged(int which) {
                        mBroadcastReceiver.onReceive(BackupTransportService.this, new Intent());
                    }
                });

        // Wait until we're on the thread's message loop to trigger a Login refresh
        Handler thisThread = new Handler(getMainLooper());
        // The posted run happens after onCreate returns, by which time mNotificationManager and
        // mBackupAccountPreferences below are set; validateAndGetBackupAccount needs both.
        thisThread.post(new Runnable() {
            @Override
            public void run() {
                mBroadcastReceiver.onReceive(BackupTransportService.this,
                        new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            }
        });

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBackupAccountPreferences = getSharedPreferences(BACKUP_ACCOUNT_SHARE_PREFERENCE,
            Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        // One unregister removes all three registrations of the same receiver.
        unregisterReceiver(mBroadcastReceiver);
        mHttpClient.close();
        if (mObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mObserverHandle);
        }
    }

    /** Listens for system notifications that the state has changed. */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing while the service component is disabled.
            try {
                // Returns early when the service component is disabled or cannot be looked up.
                // Account changes clear the backup and restore moratoriums and revalidate the
                // account. The backup scheduler is then enabled only when background data is
                // allowed, master sync is on and an active network is connected, and if the next
                // backup time has already arrived, BackupManager is asked to back up now.
                PackageManager pm = getPackageManager();
                ComponentName cn = new ComponentName("com.google.android.backuptransport",
                        "com.google.android.backup.BackupTransportService");
                if (!pm.getServiceInfo(cn, 0).isEnabled()) return;
            } catch (Exception ex) {
                return;
            }

            if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
                clearMoratoriums();
                validateAndGetBackupAccount();
            }

            // Enable or disable triggers, based on whether there is
            // currently a suitable network for background traffic
            ConnectivityManager cm =
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
            if (cm != null && cm.getBackgroundDataSetting()) {
                if (!ContentResolver.getMasterSyncAutomatically()) {
                    mBackupScheduler.setEnabledState(false);
                } else {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.isConnected()) {
                        mBackupScheduler.setEnabledState(true);
                    } else {
                        mBackupScheduler.setEnabledState(false);
                    }
                }
            } else {
                mBackupScheduler.setEnabledState(false);
            }

            // If we're already overdue, kick the BackupManagerService and see what it
            // thinks we should do.
            long now = System.currentTimeMillis();
            long nextTime = mBackupScheduler.getNextTimeMillis(mSchedulerOptions);
            // Example: a next time 5000 ms in the past is overdue, so the trigger is pushed to
            // Long.MAX_VALUE before backupNow(), and repeated events do not call it again until a
            // later setTriggerTimeMillis(0), such as the one in requestBackupTime.
            if (nextTime <= now) {
                BackupManager bm = getBackupManager();
                if (bm == null) {
                    Log.e(TAG, "No BackupManager service available");
                } else {
                    // avoid spamming it by setting next trigger in the future
                    mBackupScheduler.setTriggerTimeMillis(Long.MAX_VALUE);
                    bm.backupNow();
                }
            }
        }
    };

    /** Clears the backup and restore moratoriums. */
    void clearMoratoriums() {
        // The abort scheduler's moratorium is left in place.
        mBackupScheduler.setMoratoriumTimeMillis(0);
        mRestoreScheduler.setMoratoriumTimeMillis(0);
    }

    /**
     * A separate subtype so catch blocks can give a missing account a one-week moratorium instead
     * of the twelve hours used for other AccountsException cases; it must be caught before
     * AccountsException.
     */
    private static class MissingAccountsException extends AccountsException {
        public MissingAccountsException() {
        }

        public MissingAccountsException(String message) {
            super(message);
        }
    }

    /** Stores whether the missing backup account has been notified. */
    private void setBackupAccountMissingNotified(boolean missing) {
        SharedPreferences.Editor editor = mBackupAccountPreferences.edit();
        editor.putBoolean(BACKUP_ACCOUNT_MISSING_NOTIFIED_KEY, missing);
        // apply() updates the in-memory value at once and writes to disk later, so
        // isBackupAccountMissingNotified sees the new value on its next call.
        editor.apply();
    }

    /** Is the state of the missing backupAccount notified */
    private boolean isBackupAccountMissingNotified() {
        return mBackupAccountPreferences.getBoolean(BACKUP_ACCOUNT_MISSING_NOTIFIED_KEY, false);
    }

    private Account[] getAccounts() {
        AccountManager accountManager = AccountManager.get(this);
        // Only accounts of this type are considered when matching the saved backup account.
        return accountManager.getAccountsByType("com.google");
    }

    /** Validates that the current backup account still exists, if not, return null */
    private synchronized Account validateAndGetBackupAccount() {
        // Locks the service object, not the transport. Every call has side effects: a match
        // cancels the missing-account notification, while a missing or no-longer-present saved
        // account may post it, and a stale saved name and type are deleted.
        String accountType = mBackupAccountPreferences.getString(
            BACKUP_ACCOUNT_TYPE_KEY, null);
        String accountName = mBackupAccountPreferences.getString(
            BACKUP_ACCOUNT_NAME_KEY, null);

        if (accountType == null || accountName == null) {
            sendSetBackupAccountNotificationIfNeeded();
            return null;
        }

        // Matches on both type and name. Example: a saved account that was removed from the device
        // finds no match, so its keys are dropped below and null is returned.
        for (Account account : getAccounts()) {
            if (accountType.equals(account.type) && accountName.equals(account.name)) {
                cancelSetBackupAccountNotification();
                return account;
            }
        }

        // The saved backup account does not exist, remove from the preference and return null
        SharedPreferences.Editor editor = mBackupAccountPreferences.edit();
        editor.remove(BACKUP_ACCOUNT_NAME_KEY);
        editor.remove(BACKUP_ACCOUNT_TYPE_KEY);
        editor.apply();
        sendSetBackupAccountNotificationIfNeeded();
        return null;
    }

    /** Saves the backup account in a SharedPreference file */
    protected synchronized void saveBackupAccount(Account backupAccount) {
        // Marks an account as expected and resets the notified flag, so if this account later
        // disappears the missing-account notification can be posted again.
        if (backupAccount == null) {
            throw new IllegalArgumentException("Backup account should be not null");
        }
        SharedPreferences.Editor editor = mBackupAccountPreferences.edit();
        editor.putString(BACKUP_ACCOUNT_NAME_KEY, backupAccount.name);
        editor.putString(BACKUP_ACCOUNT_TYPE_KEY, backupAccount.type);
        editor.putBoolean(BACKUP_ACCOUNT_EXPECTED_KEY, true);
        editor.putBoolean(BACKUP_ACCOUNT_MISSING_NOTIFIED_KEY, false);
        editor.apply();
        cancelSetBackupAccountNotification();
    }

    private synchronized BackupManager getBackupManager() {
        // Created lazily on first use and then reused.
        if (mBackupManager == null) {
            mBackupManager = new BackupManager(this);
        }
        return mBackupManager;
    }

    private Notification newBackupAccountNotification() throws RemoteException {

        Notification notification = new Notification();
        Intent intent = mBackupTransport.configurationIntent();
        // The notification opens the configurationIntent activity; FLAG_UPDATE_CURRENT makes a
        // repeated post refresh the existing PendingIntent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        notification.icon = android.R.drawable.stat_sys_warning;
        notification.when = System.currentTimeMillis();
        notification.tickerText = getResources().getString(
            R.string.notification_ticker_set_backup_account);
        notification.setLatestEventInfo(this,
            getResources().getString(R.string.notification_content_title_set_backup_account),
            getResources().getString(R.string.notification_content_text_set_backup_account),
            pendingIntent);
        return notification;
    }

    /**
     * Shows notification to ask user to set the backup account if backup is enabled, backupAccount
     * is expected, backupAccount is missing and the notification hasn't been triggered before.
     */
    private void sendSetBackupAccountNotificationIfNeeded() {
        // Only the owner user gets the notification; for other users this returns at once without
        // posting or cancelling.
        if (!android.os.Process.myUserHandle().isOwner()){
            return;
        }

        boolean backupEnabled = getBackupManager().isBackupEnabled();
        // If accountExpected was never stored it defaults to the backup-enabled value. Example:
        // backup enabled and no stored flag gives true, so the notification can be posted; backup
        // disabled always cancels instead.
        boolean accountExpected = mBackupAccountPreferences.getBoolean(
            BACKUP_ACCOUNT_EXPECTED_KEY, backupEnabled);
        if (!backupEnabled || !accountExpected) {
            cancelSetBackupAccountNotification();
            return;
        }

        // After one post, further calls do nothing until cancelSetBackupAccountNotification or
        // saveBackupAccount clears the flag.
        if (isBackupAccountMissingNotified()) {
            return;
        }

        try {
            Notification notification = newBackupAccountNotification();
            mNotificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
            // The flag is set only after a successful post, so after a RemoteException it stays
            // false and a later call tries again.
            setBackupAccountMissingNotified(true);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot send notification for setting Backup Account" +
                    " due to RemoteException", e);
        }
    }

    private void cancelSetBackupAccountNotification() {
        // Cancelling also resets the notified flag, so the next missing-account check may post
        // again.
        mNotificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

        setBackupAccountMissingNotified(false);
    }

    private ProtoBuf sendRequestLocked(ProtoBuf req, OperationScheduler scheduler)
            throws IOException {
        // Sends one protobuf request as a POST and returns the parsed response, filling in the
        // auth token and Android ID if they are absent; it requires the transport's monitor. The
        // loop retries once after an authentication rejection and after network errors whose
        // backoff is at most 30 s. Account and credential failures set a moratorium on the given
        // scheduler and are rethrown as IOException.
        if (!Thread.holdsLock(mBackupTransport)) {
            throw new IllegalStateException("lock not held");
        }

        final AccountManager accountManager = AccountManager.get(this);

        boolean haveAuthError = false;
        while (true) {
            // The account is revalidated on each pass, and the scheduler is checked before any
            // network work: a moratorium or backoff still in force throws at once, outside the
            // retry handling.
            Account backupAccount = validateAndGetBackupAccount();
            if (scheduler.getNextTimeMillis(mSchedulerOptions) > System.currentTimeMillis()) {
                throw new IOException("Not ready to send network request: " + scheduler);
            }

            try {
                // Lazy-fetch authtoken and android ID if needed
                if (backupAccount == null) {
                    throw new MissingAccountsException("Backup account is not defined");
                }
                if (!req.has(REQUEST_AUTH_TOKEN)) {
                    // With notifyAuthFailure true, AccountManager can prompt the user when
                    // credentials are needed. Its authenticator and cancellation failures are
                    // AccountsException subclasses and get the twelve-hour moratorium; its
                    // IOException goes through the transient-error path.
                    String authToken = accountManager.blockingGetAuthToken(backupAccount,
                            "android", true);
                    if (authToken == null) {
                        throw new AccountsException("No auth token available");
                    }
                    req.setString(REQUEST_AUTH_TOKEN, authToken);
                }

                if (!req.has(REQUEST_ANDROID_ID)) {
                    final long androidId = Gservices.getLong(getContentResolver(), ANDROID_ID, 0L);
                    if (androidId == 0) {
                        // An Android ID of 0 counts as a credentials failure with a twelve-hour
                        // moratorium, not as a network error.
                        throw new AccountsException("No Android ID available");
                    }
                    req.setLong(REQUEST_ANDROID_ID, androidId);
                }
                final byte[] body = req.toByteArray();

                String backupServerUrl = Gservices.getString(getContentResolver(),
                        BACKUP_SERVER_URL, DEFAULT_BACKUP_SERVER_URL);
                HttpPost httpreq = new HttpPost(backupServerUrl);
                httpreq.setHeader("Content-Type", "application/octet-stream");
                httpreq.setEntity(new ByteArrayEntity(body));
                org.apache.http.HttpResponse httpresp = mHttpClient.execute(httpreq);
                HttpEntity entity = httpresp.getEntity();

                // A 503 with Retry-After sets the scheduler's moratorium from the header. The
                // response is still not 200, so it also goes through the IOException path below,
                // where the wait is measured against the new next time.
                if (httpresp.getStatusLine().getStatusCode() == 503) {
                    Header retryAfter = httpresp.getFirstHeader("Retry-After");
                    if (retryAfter != null) {
                        if (!scheduler.setMoratoriumTimeHttp(retryAfter.getValue())) {
                            Log.e(TAG, "Invalid Retry-After date: " + retryAfter.getValue());
                        }
                    }
                }
                // This IOException, like the missing-body one, is thrown inside the try, so the
                // transient-error catch below handles it and may retry.
                if (httpresp.getStatusLine().getStatusCode() != 200) {
                    if (entity != null) {
                        entity.consumeContent();
                    }
                    throw new IOException("Server rejected backup: " + httpresp.getStatusLine());
                }
                if (entity == null) {
                    throw new IOException("Missing response body");
                }

                ProtoBuf response = BackupRequestGenerator.parseResponse(entity.getContent());
                // Reached only after a 200 response whose body parses.
                scheduler.onSuccess();
                return response;
            } catch (MissingAccountsException mae) {
                long moratorium = System.currentTimeMillis() + MORATORIUM_ONE_WEEK_MILLIS;
                scheduler.setMoratoriumTimeMillis(moratorium);
                Log.w(TAG, "Backup account missing, trying again later");
                IOException myerr = new IOException("Can't get Backup account");
                myerr.initCause(mae);
                throw myerr;
            } catch (AccountsException ae) {
                // Authentication not set up, the user's environment isn't ready.
                long moratorium = System.currentTimeMillis() + MORATORIUM_TWELVE_HOURS_MILLIS;
                scheduler.setMoratoriumTimeMillis(moratorium);
                IOException myerr = new IOException("Can't get credentials");
                myerr.initCause(ae);
                throw myerr;
            } catch (BackupRequestGenerator.AuthException auth) {
                // We failed to authenticate with the auth token we had
                // gotten, so throw it away.
                if (req.has(REQUEST_AUTH_TOKEN)) {
                    // Invalidating and removing the token makes the next pass fetch a new one.
                    // Example: the first rejection sets haveAuthError and loops; a second one sets
                    // a twelve-hour moratorium and throws.
                    String authToken = req.getString(REQUEST_AUTH_TOKEN);
                    accountManager.invalidateAuthToken("com.google", authToken);
                    req.remove(REQUEST_AUTH_TOKEN, 0);
                }
                // Retry once after an auth error, then give up.
                if (haveAuthError) {
                    long moratorium = System.currentTimeMillis() + MORATORIUM_TWELVE_HOURS_MILLIS;
                    scheduler.setMoratoriumTimeMillis(moratorium);
                    IOException myerr = new IOException("Repeated authentication failure");
                    myerr.initCause(auth);
                    throw myerr;
                }
                haveAuthError = true;
                Log.w(TAG, "Authentication error, trying again after invalidating auth token");
                // and loop back around to ask for a new auth token
            } catch (BackupRequestGenerator.UninitializedDeviceException ude) {
                // Rethrown unchanged, with no moratorium or backoff, so callers can return
                // TRANSPORT_NOT_INITIALIZED or send an abort notice.
                throw ude;
            } catch (BackupRequestGenerator.PolicyException pe) {
                throw pe;
            } catch (IOException ioe) {
                // Records the error in the scheduler's backoff, and waits in place only for short
                // delays. Example: a next time 12000 ms away sleeps 12 s and loops, while 45000 ms
                // away rethrows. An interrupt during the sleep becomes IllegalStateException.
                scheduler.onTransientError();
                long when = scheduler.getNextTimeMillis(mSchedulerOptions);
                long ms = when - System.currentTimeMillis();
                if (ms > 30000) {
                    throw ioe;
                }
                Log.w(TAG, "Network error - waiting " + ms + "ms to retry: ", ioe);
                if (ms > 0) {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException(ie);
                    }
                }
            }
        }
    }

    private ProtoBuf generateFullBackupRequest(PackageInfo targetPackage,
        OperationScheduler scheduler) throws Exception {
        // Builds the metadata for a full-backup upload: operation type, package name, Android ID
        // and a fresh auth token. It sends nothing; the loop repeats only after an IOException
        // from getting the token whose backoff is at most 30 s. A missing account sets a one-week
        // moratorium and other credential failures twelve hours, both rethrown as plain Exception.
        final AccountManager accountManager = AccountManager.get(this);
        ProtoBuf backupRequest = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        backupRequest.setInt(REQUEST_OPERATION_TYPE, 3);
        ProtoBuf application = backupRequest.addNewProtoBuf(REQUEST_APPLICATION);
        application.setString(REQUEST_APPLICATION_PACKAGE_NAME,
                targetPackage.packageName);
        while (true) {
            Account backupAccount = validateAndGetBackupAccount();
            try {
                if (backupAccount == null) {
                    Log.e(TAG, "Missing backup account");
                    throw new MissingAccountsException("Backup account is not defined");
                }
                final long androidId = Gservices.getLong(getContentResolver(), ANDROID_ID, 0L);
                if (androidId == 0) {
                    Log.e(TAG, "Missing android ID");
                    throw new AccountsException("No Android ID available");
                }
                backupRequest.setLong(REQUEST_ANDROID_ID, androidId);
                // Fetched anew on every call rather than cached; the upload listener invalidates
                // it on a 401.
                String authToken = accountManager.blockingGetAuthToken(backupAccount, "android",
                        true);
                if (authToken == null) {
                    Log.e(TAG, "Fail to get auth token");
                    throw new AccountsException("No auth token available");
                }
                backupRequest.setString(REQUEST_AUTH_TOKEN, authToken);

                return backupRequest;
            } catch (MissingAccountsException mae) {
                long moratorium = System.currentTimeMillis() + MORATORIUM_ONE_WEEK_MILLIS;
                scheduler.setMoratoriumTimeMillis(moratorium);
                Log.w(TAG, "Backup account missing, trying again later");
                Exception myerr = new Exception("Can't get Backup account");
                myerr.initCause(mae);
                throw myerr;
            } catch (AccountsException ae) {
                // Authentication not set up, the user's environment isn't ready.
                long moratorium = System.currentTimeMillis() + MORATORIUM_TWELVE_HOURS_MILLIS;
                scheduler.setMoratoriumTimeMillis(moratorium);
                Exception myerr = new Exception("Can't get credentials");
                myerr.initCause(ae);
                throw myerr;
            } catch (IOException ioe) {
                // Same short-backoff rule as sendRequestLocked: sleep and retry when the next
                // allowed time is 30 s away or less, otherwise rethrow.
                scheduler.onTransientError();
                long when = scheduler.getNextTimeMillis(mSchedulerOptions);
                long ms = when - System.currentTimeMillis();
                if (ms > 30000) {
                    throw ioe;
                }
                Log.w(TAG, "Network error - waiting " + ms + "ms to retry: ", ioe);
                if (ms > 0) {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException(ie);
                    }
                }
            }
        }
    }
}
