// Stand-in for the outside OperationScheduler: when an operation may next run, from a trigger time,
// a moratorium, an enabled state and an error backoff, all kept in the given SharedPreferences.
package com.android.common;

import android.content.SharedPreferences;

import java.util.Date;

public class OperationScheduler {
    private static final String TRIGGER = "triggerTimeMillis";
    private static final String MORATORIUM = "moratoriumTimeMillis";
    private static final String ENABLED = "enabledState";
    private static final String ERRORS = "errorCount";
    private static final String LAST_ERROR = "lastErrorTimeMillis";

    /** How long the operation waits after errors: a fixed part plus a part for each error. */
    public static class Options {
        public long backoffFixedMillis = 0;
        public long backoffIncrementalMillis = 5000;
    }

    private final SharedPreferences mStorage;

    public OperationScheduler(SharedPreferences storage) {
        mStorage = storage;
    }

    /** The earliest time the operation may run: Long.MAX_VALUE while it is disabled. */
    public long getNextTimeMillis(Options options) {
        if (!mStorage.getBoolean(ENABLED, true)) {
            return Long.MAX_VALUE;
        }
        long time = Math.max(mStorage.getLong(TRIGGER, 0), mStorage.getLong(MORATORIUM, 0));
        int errors = mStorage.getInt(ERRORS, 0);
        if (errors > 0) {
            time = Math.max(time, mStorage.getLong(LAST_ERROR, 0)
                    + options.backoffFixedMillis + errors * options.backoffIncrementalMillis);
        }
        return time;
    }

    public void setTriggerTimeMillis(long millis) {
        mStorage.edit().putLong(TRIGGER, millis).commit();
    }

    public void setMoratoriumTimeMillis(long millis) {
        mStorage.edit().putLong(MORATORIUM, millis).commit();
    }

    /** Sets the moratorium from an HTTP Retry-After value: seconds or a date; false if unreadable. */
    @SuppressWarnings("deprecation")
    public boolean setMoratoriumTimeHttp(String retryAfter) {
        try {
            setMoratoriumTimeMillis(System.currentTimeMillis() + Long.parseLong(retryAfter) * 1000);
            return true;
        } catch (NumberFormatException e) {
            try {
                setMoratoriumTimeMillis(Date.parse(retryAfter));
                return true;
            } catch (IllegalArgumentException e2) {
                return false;
            }
        }
    }

    public void setEnabledState(boolean enabled) {
        mStorage.edit().putBoolean(ENABLED, enabled).commit();
    }

    public void onSuccess() {
        mStorage.edit().remove(ERRORS).remove(LAST_ERROR).commit();
    }

    public void onTransientError() {
        mStorage.edit().putInt(ERRORS, mStorage.getInt(ERRORS, 0) + 1)
                .putLong(LAST_ERROR, System.currentTimeMillis()).commit();
    }

    @Override
    public String toString() {
        return "OperationScheduler" + mStorage.getAll();
    }
}
