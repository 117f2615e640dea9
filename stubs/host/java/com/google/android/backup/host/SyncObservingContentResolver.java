// Stand-in shadow for ContentResolver's sync status listeners, which the device's content service
// keeps: a change of master sync is reported to them.
package com.google.android.backup.host;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@Implements(ContentResolver.class)
public class SyncObservingContentResolver extends ShadowContentResolver {
    private static final List<SyncStatusObserver> observers = new ArrayList<>();

    /**
     * The mask is ignored here, so every listener hears each master-sync change, unlike Android,
     * which reports only the change types in a listener's mask.
     */
    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    @Implementation
    protected static void setMasterSyncAutomatically(boolean sync) {
        ShadowContentResolver.setMasterSyncAutomatically(sync);
        for (SyncStatusObserver observer : new ArrayList<>(observers)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        observers.clear();
    }
}
