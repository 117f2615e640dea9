// Stand-in for the outside Gservices: the device's server-pushed settings, read here from
// Settings.Global through the given resolver.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.provider.Settings;

public class Gservices {
    public static String getString(ContentResolver cr, String key) {
        return getString(cr, key, null);
    }

    public static String getString(ContentResolver cr, String key, String defValue) {
        String value = Settings.Global.getString(cr, key);
        return value == null ? defValue : value;
    }

    public static long getLong(ContentResolver cr, String key, long defValue) {
        try {
            return Long.parseLong(getString(cr, key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int getInt(ContentResolver cr, String key, int defValue) {
        return (int) getLong(cr, key, defValue);
    }

    public static boolean getBoolean(ContentResolver cr, String key, boolean defValue) {
        String value = getString(cr, key);
        if ("true".equals(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equals(value) || "0".equals(value)) {
            return false;
        }
        return defValue;
    }
}
