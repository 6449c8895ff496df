/*
 * Static wrappers over the default shared preferences. They cover generic string and int access by
 * key, the login triple, the selected service and country, and a connection start time that is
 * read back as an elapsed duration. Every write uses apply, so it is visible in memory at once and
 * reaches disk later.
 */
package com.mellavo.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Reads and writes the app's settings in the default shared preferences.
 */
public class SharedPreferenceHelper {
    /**
     * USERNAME, PASSWORD and IS_TEST are always written and removed together by setLoggedIn and
     * setLoggedOut.
     */
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String IS_TEST = "IS_TEST";
    private static final String SELECTED_SERVICE = "SELECTED_SERVICE";
    private static final String SELECTED_COUNTRY = "SELECTED_COUNTRY";
    private static final String CONNECTION_TIME = "CONNECTION_TIME";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setLoggedIn(Context context, String username, String password, boolean isTest) {
        // One editor carries all three values, so they are applied as one change.
        getPreferences(context).edit()
                .putString(USERNAME, username)
                .putString(PASSWORD, password)
                .putBoolean(IS_TEST, isTest)
                .apply();
    }

    public static void setLoggedOut(Context context) {
        // Afterwards isTest reads false. The selected service, country and connection time stay.
        getPreferences(context).edit()
                .remove(USERNAME)
                .remove(PASSWORD)
                .remove(IS_TEST)
                .apply();
    }

    public static boolean isTest(Context context) {
        return getPreferences(context).getBoolean(IS_TEST, false);
    }

    public static String getSelectedService(Context context) {
        // Empty string, not null, when nothing was chosen.
        return getPreferences(context).getString(SELECTED_SERVICE, "");
    }

    public static void setSelectedService(Context context, String service) {
        getPreferences(context).edit().putString(SELECTED_SERVICE, service).apply();
    }

    public static String getSelectedCountry(Context context) {
        return getPreferences(context).getString(SELECTED_COUNTRY, "");
    }

    public static void setSelectedCountry(Context context, String country) {
        getPreferences(context).edit().putString(SELECTED_COUNTRY, country).apply();
    }

    public static void setConnectionTime(Context context) {
        // Stores wall-clock milliseconds.
        getPreferences(context).edit().putLong(CONNECTION_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The time since setConnectionTime as HH:mm:ss; "00:00:00" when it was never set.
     */
    public static String getConnectionTime(Context context) {
        long start = getPreferences(context).getLong(CONNECTION_TIME, 0);
        // Dividing by 1000 drops partial seconds. A start later than now, for example after a
        // clock change, shows as zero.
        long seconds = start == 0 ? 0 : Math.max(0, (System.currentTimeMillis() - start) / 1000);
        // Example: 3725 s gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so "01:02:05".
        // Hours do not wrap, so 100 hours shows as "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
