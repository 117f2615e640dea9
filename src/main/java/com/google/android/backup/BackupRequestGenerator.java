package com.google.android.backup;

import com.google.android.backup.proto.BackupMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the requests of one backup pass: the changes of each app since the last request, sent as
 * partial requests while the pass runs and as a final request at its end.
 */
public class BackupRequestGenerator {
    /** The server refused an app's data by policy; the pass should be aborted. */
    public static class PolicyException extends IOException {
        public PolicyException(String message) {
            super(message);
        }
    }

    /** The server has not initialized this device. */
    public static class UninitializedDeviceException extends IOException {
        public UninitializedDeviceException(String message) {
            super(message);
        }
    }

    /** The server did not accept the auth token. */
    public static class AuthException extends IOException {
        public AuthException(String message) {
            super(message);
        }
    }

    /** Marks a key as a piece of a larger value; app keys do not use it. */
    static final char PIECE_MARKER = '\0';

    // Field tags of the backup request and response messages.
    private static final int APPLICATION = 2;
    private static final int APPLICATION_PACKAGE_NAME = 3;
    private static final int APPLICATION_SETTING = 6;
    private static final int APPLICATION_DELETE = 10;
    private static final int APPLICATION_DELETE_KEY = 11;
    private static final int APPLICATION_DELETE_PREFIX = 12;
    private static final int APPLICATION_API_KEY = 20;
    private static final int SETTING_KEY = 1;
    private static final int SETTING_VALUE = 2;
    private static final int REQUEST_TIME = 16;
    private static final int REQUEST_CLEAR_DEVICE = 17;
    private static final int REQUEST_OPERATION_TYPE = 19;
    private static final int REQUEST_FINAL = 22;
    private static final int RESPONSE_AUTH_STATUS = 11;
    private static final int RESPONSE_APPLICATION_STATUS = 5;

    private static final int OPERATION_ABORT = 2;
    /**
     * parseResponse accepts 0 and STATUS_MORE for an app; every other status throws.
     */
    private static final int STATUS_MORE = 1;
    private static final int STATUS_UNINITIALIZED = 2;
    private static final int STATUS_POLICY = 3;

    private final long mTime;
    /**
     * Keeps apps in the order they were first asked for, which is the order they go into a
     * request.
     */
    private final Map<String, Application> mApplications = new LinkedHashMap<String, Application>();
    private boolean mInitializeDevice = false;
    /**
     * Counts key and prefix chars plus value bytes, without message overhead. It is reset whenever
     * a request takes the changes.
     */
    private int mSize = 0;

    /** The time identifies the pass to the server. */
    public BackupRequestGenerator(long time) {
        mTime = time;
    }

    /** Clears the device's data on the server with the next request. */
    public void initializeDevice() {
        mInitializeDevice = true;
    }

    public Application getApplication(String packageName, String apiKey) {
        // There is one Application per package for the pass; the apiKey of later calls for the
        // same package is ignored.
        Application app = mApplications.get(packageName);
        if (app == null) {
            app = new Application(packageName, apiKey);
            mApplications.put(packageName, app);
        }
        return app;
    }

    /** The size of the changes not yet sent, in bytes. */
    public int approximateSize() {
        return mSize;
    }

    public ProtoBuf makePartialRequest() {
        ProtoBuf request = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        // Every request carries the pass time, the abort request too.
        request.setLong(REQUEST_TIME, mTime);
        if (mInitializeDevice) {
            // The clear is sent once: the flag is reset so later requests of the pass do not clear
            // the device again.
            request.addNewProtoBuf(REQUEST_CLEAR_DEVICE);
            mInitializeDevice = false;
        }
        for (Application app : mApplications.values()) {
            // An app with nothing new stays out of the request and keeps its changes object.
            if (app.mChanges.has(APPLICATION_SETTING) || app.mChanges.has(APPLICATION_DELETE)) {
                request.addProtoBuf(APPLICATION, app.mChanges);
                // The fresh changes hold the package name and API key again, so later changes can
                // be added to them directly.
                app.mChanges = app.newChanges();
            }
        }
        mSize = 0;
        return request;
    }

    public ProtoBuf makeFinalRequest() {
        // Sends whatever is still pending with the final flag; a pending device clear goes along
        // too.
        return makePartialRequest().setBool(REQUEST_FINAL, true);
    }

    /** Tells the server to drop the pass; changes not yet sent are dropped too. */
    public ProtoBuf makeAbortRequest() {
        // Dropping the apps also drops their API keys; a later getApplication creates them anew.
        mApplications.clear();
        mSize = 0;
        return new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST)
                .setLong(REQUEST_TIME, mTime)
                .setInt(REQUEST_OPERATION_TYPE, OPERATION_ABORT);
    }

    /**
     * Reads a server response, throwing for a refused auth token and for an app the server did
     * not take.
     */
    public static ProtoBuf parseResponse(InputStream in) throws IOException {
        ProtoBuf response = new ProtoBuf(BackupMessageTypes.BACKUP_RESPONSE).parse(in);
        // A missing auth status counts as refused, as does any nonzero one.
        if (!response.has(RESPONSE_AUTH_STATUS) || response.getInt(RESPONSE_AUTH_STATUS) != 0) {
            throw new AuthException("Auth token not accepted");
        }
        // The first app with a bad status throws, and the apps after it are not checked.
        for (int i = 0; i < response.getCount(APPLICATION); i++) {
            ProtoBuf app = response.getProtoBuf(APPLICATION, i);
            String packageName = app.getString(APPLICATION_PACKAGE_NAME);
            int status = app.getInt(RESPONSE_APPLICATION_STATUS);
            if (status == STATUS_UNINITIALIZED) {
                throw new UninitializedDeviceException("Device not initialized: " + packageName);
            } else if (status == STATUS_POLICY) {
                throw new PolicyException("Refused by policy: " + packageName);
            } else if (status != 0 && status != STATUS_MORE) {
                throw new IOException("Server error " + status + " for " + packageName);
            }
        }
        return response;
    }

    /** The pending changes of one app. */
    public class Application {
        private final String mPackageName;
        private final String mApiKey;
        private ProtoBuf mChanges;

        Application(String packageName, String apiKey) {
            mPackageName = packageName;
            mApiKey = apiKey;
            mChanges = newChanges();
        }

        private ProtoBuf newChanges() {
            ProtoBuf changes = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST)
                    .addNewProtoBuf(APPLICATION)
                    .setString(APPLICATION_PACKAGE_NAME, mPackageName);
            // Without an API key the app goes to the server with none.
            return mApiKey == null ? changes : changes.setString(APPLICATION_API_KEY, mApiKey);
        }

        /** Deletes every key that starts with the prefix; the empty prefix deletes them all. */
        public void deleteAll(String prefix) {
            mChanges.addNewProtoBuf(APPLICATION_DELETE)
                    .setString(APPLICATION_DELETE_PREFIX, prefix);
            // The empty prefix adds nothing to the size, though it deletes everything.
            mSize += prefix.length();
        }

        /** Deletes a key together with the pieces it may be stored in. */
        public void delete(String key) {
            mChanges.addNewProtoBuf(APPLICATION_DELETE)
                    .addString(APPLICATION_DELETE_KEY, key)
                    .setString(APPLICATION_DELETE_PREFIX, key + PIECE_MARKER);
            // Counts the key twice, once as key and once in the prefix; for example, "photo" adds
            // 10.
            mSize += 2 * key.length();
        }

        public void setValue(String key, byte[] value) {
            mChanges.addNewProtoBuf(APPLICATION_SETTING)
                    .setString(SETTING_KEY, key)
                    .setBytes(SETTING_VALUE, value);
            // The key is counted in chars and the value in bytes; for example, key "title" with a
            // 1-byte value adds 6.
            mSize += key.length() + value.length;
        }
    }
}
