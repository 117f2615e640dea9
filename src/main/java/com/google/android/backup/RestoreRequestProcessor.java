package com.google.android.backup;

import android.app.backup.RestoreSet;

import com.google.android.backup.proto.BackupMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.util.Map;

/**
 * The restore of one restore set: asks the server for each package's data, one package and one
 * page at a time, and hands out what each response brings.
 */
public class RestoreRequestProcessor {
    // Field tags of the backup request and response messages.
    private static final int REQUEST_ANDROID_ID = 1;
    private static final int REQUEST_MAX_RESPONSE_SIZE = 15;
    private static final int REQUEST_GET_DEVICES = 13;
    private static final int APPLICATION = 2;
    private static final int APPLICATION_PACKAGE_NAME = 3;
    private static final int APPLICATION_GET_SETTINGS = 4;
    private static final int GET_SETTINGS_LAST_KEY = 5;
    private static final int RESPONSE_SETTING = 4;
    private static final int RESPONSE_STATUS = 5;
    private static final int RESPONSE_FULL_URL = 18;
    private static final int RESPONSE_DEVICE = 7;
    private static final int DEVICE_ANDROID_ID = 8;
    private static final int SETTING_KEY = 1;
    private static final int SETTING_VALUE = 2;

    private static final int STATUS_MORE = 1;

    private final long mToken;
    private final String[] mPackages;
    private final int mMaxChunkSize;

    /** The package being asked for, as an index into mPackages. */
    private int mPackage = 0;
    /** The last key received for the current package, or null before its first page. */
    private String mLastKey = null;
    /** The package's part of the latest response, until getApplicationData hands it out. */
    private ProtoBuf mResponse = null;

    public RestoreRequestProcessor(long token, String[] packages, int maxChunkSize) {
        mToken = token;
        mPackages = packages;
        mMaxChunkSize = maxChunkSize;
    }

    /** A request for the list of devices that have backup data. */
    public static ProtoBuf makeDeviceRequest() {
        ProtoBuf request = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        request.addNewProtoBuf(REQUEST_GET_DEVICES);
        return request;
    }

    /** One restore set for each device in the response; its token is the device's android ID. */
    public static RestoreSet[] processDeviceResponse(ProtoBuf response) {
        RestoreSet[] sets = new RestoreSet[response.getCount(RESPONSE_DEVICE)];
        for (int i = 0; i < sets.length; i++) {
            long id = response.getProtoBuf(RESPONSE_DEVICE, i).getLong(DEVICE_ANDROID_ID);
            // The name and device are both the id in hex, so 255 gives "ff"; the token is the id
            // itself.
            sets[i] = new RestoreSet(Long.toHexString(id), Long.toHexString(id), id);
        }
        return sets;
    }

    /** The next request to send, or null when every package has been asked for. */
    public ProtoBuf nextRequest() {
        // Only handleResponse moves on to the next package, so without a response the same request
        // repeats.
        if (mPackage >= mPackages.length) {
            return null;
        }
        ProtoBuf request = new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST);
        request.setLong(REQUEST_ANDROID_ID, mToken);
        // Bounds the size of the response the server is asked for.
        request.setInt(REQUEST_MAX_RESPONSE_SIZE, mMaxChunkSize);
        ProtoBuf app = request.addNewProtoBuf(APPLICATION);
        app.setString(APPLICATION_PACKAGE_NAME, mPackages[mPackage]);
        ProtoBuf getSettings = app.addNewProtoBuf(APPLICATION_GET_SETTINGS);
        // A package's first page has no last key; each later page continues after the last key
        // received.
        if (mLastKey != null) {
            getSettings.setString(GET_SETTINGS_LAST_KEY, mLastKey);
        }
        return request;
    }

    public void handleResponse(ProtoBuf response) {
        // Valid only while nextRequest still returns a request; past the last package this index
        // is out of range.
        String packageName = mPackages[mPackage];
        // A response without this package leaves nothing to hand out, and the package counts as
        // done.
        mResponse = null;
        for (int i = 0; i < response.getCount(APPLICATION); i++) {
            ProtoBuf app = response.getProtoBuf(APPLICATION, i);
            // If the package appears more than once, the last entry wins.
            if (packageName.equals(app.getString(APPLICATION_PACKAGE_NAME))) {
                mResponse = app;
            }
        }
        int settings = mResponse == null ? 0 : mResponse.getCount(RESPONSE_SETTING);
        // Stays on the package only for a page with settings and STATUS_MORE. A MORE page without
        // settings moves on, since it gives no key to continue from.
        if (settings > 0 && mResponse.has(RESPONSE_STATUS)
                && mResponse.getInt(RESPONSE_STATUS) == STATUS_MORE) {
            mLastKey = mResponse.getProtoBuf(RESPONSE_SETTING, settings - 1).getString(SETTING_KEY);
        } else {
            mPackage++;
            mLastKey = null;
        }
    }

    /**
     * Puts the data of the latest response into the maps.
     *
     * @return the package that the data belongs to, or null when the response brought none
     */
    public String getApplicationData(Map<String, byte[]> data, Map<String, String> fullUrls) {
        ProtoBuf app = mResponse;
        // The data is handed out once; a second call before the next response returns null.
        mResponse = null;
        if (app == null) {
            return null;
        }
        for (int i = 0; i < app.getCount(RESPONSE_SETTING); i++) {
            ProtoBuf setting = app.getProtoBuf(RESPONSE_SETTING, i);
            // Adds to the caller's map without clearing it, overwriting a key already present.
            data.put(setting.getString(SETTING_KEY), setting.getBytes(SETTING_VALUE));
        }
        String packageName = app.getString(APPLICATION_PACKAGE_NAME);
        if (app.has(RESPONSE_FULL_URL)) {
            fullUrls.put(packageName, app.getString(RESPONSE_FULL_URL));
        }
        // The emptiness test covers the whole map, entries from earlier calls included. With
        // neither data nor a full-data URL the result is null.
        return data.isEmpty() && !app.has(RESPONSE_FULL_URL) ? null : packageName;
    }
}
