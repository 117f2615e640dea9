// Stand-in for the host's side of the transport, the part Android's backup manager plays on a
// device: sets up a usable device around a backup server stand-in, binds the transport and calls it
// through its binder interface.
package com.google.android.backup.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;

import com.android.internal.backup.IBackupTransport;
import com.android.internal.backup.ITransportStatusCallback;
import com.android.internal.infra.AndroidFuture;
import com.google.android.backup.BackupTransportService;
import com.google.android.backup.SetBackupAccountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransportHost {
    public static final String TOKEN = "backup-token";
    public static final String DRIVE_TOKEN = "drive-token";
    public static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    public static final long ANDROID_ID = 0x5eed;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Account account = new Account("owner@example.com", "com.google");
    public final BackupServer server;
    public IBackupTransport transport;

    /**
     * Starts a server with the quota and tokens and makes the device usable: settings, backup
     * permission and backup on, background data and sync on, Wi-Fi, the account and its tokens.
     */
    public TransportHost(long quota, String... serverTokens) throws Exception {
        server = new BackupServer(quota, serverTokens);
        server.start();
        setting("backup_server_url", server.backupUrl());
        setting("scotty_server_upload_url", server.uploadUrl());
        setting("android_id", Long.toString(ANDROID_ID));
        setting("enable_full_backup", "true");
        shadowOf(app).grantPermissions(Manifest.permission.BACKUP);
        new BackupManager(app).setBackupEnabled(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setBackgroundDataSetting(true);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ContentResolver.setMasterSyncAutomatically(true);
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "android", TOKEN);
        accounts.setAuthToken(account, DRIVE_SCOPE, DRIVE_TOKEN);
    }

    public void setting(String name, String value) {
        Settings.Global.putString(app.getContentResolver(), name, value);
    }

    /** Connects the device to a network of the type; TYPE_MOBILE is metered. */
    public void setNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Creates the transport service and binds its transport, as the backup manager does. */
    public IBackupTransport bind() {
        BackupTransportService service =
                Robolectric.buildService(BackupTransportService.class).create().get();
        transport = IBackupTransport.Stub.asInterface(service.onBind(new Intent()));
        return transport;
    }

    /** Saves the account as the backup account through a SetBackupAccount intent. */
    public void saveAccount() {
        Intent intent = new Intent("com.google.android.backup.SetBackupAccount")
                .putExtra("backupAccount", account)
                .putExtra("backupUserHandle", Process.myUserHandle());
        Robolectric.buildService(SetBackupAccountService.class, intent).create().startCommand(0, 1);
    }

    /** Installs an app, with an API key in its metadata unless it is null. */
    public PackageInfo install(String packageName, String apiKey, boolean system) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pkg.applicationInfo.metaData = new Bundle();
        pkg.applicationInfo.metaData.putString("com.google.android.backup.api_key", apiKey);
        shadowOf(app.getPackageManager()).installPackage(pkg);
        return pkg;
    }

    public interface Call<T> {
        void run(AndroidFuture<T> result) throws Exception;
    }

    public interface StatusCall {
        void run(ITransportStatusCallback callback) throws Exception;
    }

    /** Makes a binder call that answers through a future. */
    public static <T> T get(Call<T> call) throws Exception {
        AndroidFuture<T> result = new AndroidFuture<T>();
        call.run(result);
        return result.get();
    }

    /** Makes a binder call that answers with a status. */
    public static int status(StatusCall call) throws Exception {
        final int[] status = {Integer.MIN_VALUE};
        call.run(new ITransportStatusCallback.Stub() {
            @Override
            public void onOperationCompleteWithStatus(int result) {
                status[0] = result;
            }

            @Override
            public void onOperationComplete() {
                status[0] = 0;
            }
        });
        // Only a callback made before run returns is seen. Otherwise this gives Integer.MIN_VALUE,
        // whereas Android's backup manager waits for the callback with a timeout.
        return status[0];
    }

    /** Writes entities as an app's backup agent does; a null value deletes the key. */
    public ParcelFileDescriptor backupData(Map<String, byte[]> entities) throws IOException {
        File file = File.createTempFile("backup", ".data", app.getCacheDir());
        try (ParcelFileDescriptor fd =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            BackupDataOutput out = new BackupDataOutput(fd.getFileDescriptor());
            for (Map.Entry<String, byte[]> entity : entities.entrySet()) {
                byte[] value = entity.getValue();
                out.writeEntityHeader(entity.getKey(), value == null ? -1 : value.length);
                if (value != null) {
                    out.writeEntityData(value, value.length);
                }
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** One key/value backup pass of an app: the first status that is not TRANSPORT_OK, else OK. */
    public int backup(PackageInfo pkg, Map<String, byte[]> entities) throws Exception {
        try (ParcelFileDescriptor data = backupData(entities)) {
            int status = status(c -> transport.performBackup(pkg, data, 0, c));
            int finish = status(transport::finishBackup);
            return status != 0 ? status : finish;
        }
    }

    /** One full backup pass, the data sent in pieces of the given size; the statuses in order. */
    public String fullBackup(PackageInfo pkg, byte[] data, int piece) throws Exception {
        File file = File.createTempFile("full", ".data", app.getCacheDir());
        Files.write(file.toPath(), data);
        ParcelFileDescriptor socket =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        StringBuilder statuses = new StringBuilder();
        statuses.append(status(c -> transport.performFullBackup(pkg, socket, 0, c)));
        for (int sent = 0; sent < data.length && statuses.indexOf("-") < 0; sent += piece) {
            int n = Math.min(piece, data.length - sent);
            statuses.append(' ').append(status(c -> transport.sendBackupData(n, c)));
        }
        return statuses.append(' ').append(status(transport::finishBackup)).toString();
    }

    /**
     * Restores the packages from the restore set: for each package handed out, its key/value data
     * as a map, or its full backup as bytes.
     */
    public Map<String, Object> restore(long token, PackageInfo... packages) throws Exception {
        Map<String, Object> restored = new LinkedHashMap<String, Object>();
        if (status(c -> transport.startRestore(token, packages, c)) != 0) {
            return null;
        }
        RestoreDescription next;
        while ((next = get(transport::nextRestorePackage)) != null
                && next != RestoreDescription.NO_MORE_PACKAGES) {
            File file = File.createTempFile("restore", ".data", app.getCacheDir());
            if (next.getDataType() == RestoreDescription.TYPE_KEY_VALUE) {
                try (ParcelFileDescriptor fd =
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                    status(c -> transport.getRestoreData(fd, c));
                }
                restored.put(next.getPackageName(), readData(file));
            } else {
                while (status(c -> transport.getNextFullRestoreDataChunk(
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                                | ParcelFileDescriptor.MODE_APPEND), c)) > 0) {
                }
                restored.put(next.getPackageName(), Files.readAllBytes(file.toPath()));
            }
        }
        status(transport::finishRestore);
        return restored;
    }

    /** Reads entities as an app's backup agent does when it restores. */
    public static Map<String, byte[]> readData(File file) throws IOException {
        Map<String, byte[]> entities = new LinkedHashMap<String, byte[]>();
        try (ParcelFileDescriptor fd =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            BackupDataInput in = new BackupDataInput(fd.getFileDescriptor());
            while (in.readNextHeader()) {
                byte[] value = new byte[in.getDataSize()];
                for (int n = 0; n < value.length; ) {
                    n += in.readEntityData(value, n, value.length - n);
                }
                entities.put(in.getKey(), value);
            }
        }
        return entities;
    }
}
