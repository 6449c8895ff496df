// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config is not served): keeps the
// defaults read from the app's defaults XML; no Remote Config server exists here, so every fetch fails.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mFetched = new HashMap<>();
    private final Map<String, String> mActivated = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    /**
     * Reads a {@code <defaultsMap><entry><key/><value/></entry></defaultsMap>} XML resource.
     */
    public synchronized void setDefaults(int resourceId) {
        Context context = currentApplication();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    mDefaults.put(key, value == null ? "" : value);
                }
                event = parser.next();
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unreadable defaults resource " + resourceId, ex);
        } finally {
            parser.close();
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // The settings are stored but never read, so developer mode changes nothing here, unlike
        // Firebase, where it lifts fetch throttling.
        mSettings = settings;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Fails at once and ignores cacheExpirationSeconds, so mFetched stays empty and
        // activateFetched always returns false; the real client fetches from the Remote Config
        // backend.
        return Tasks.forException(new Exception("No Remote Config server is reachable"));
    }

    /**
     * Makes the fetched values the active ones; false when nothing was fetched.
     */
    public synchronized boolean activateFetched() {
        if (mFetched.isEmpty()) return false;
        mActivated.clear();
        mActivated.putAll(mFetched);
        mFetched.clear();
        return true;
    }

    public synchronized String getString(String key) {
        if (mActivated.containsKey(key)) return mActivated.get(key);
        if (mDefaults.containsKey(key)) return mDefaults.get(key);
        return "";
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            throw new IllegalStateException("No application context", ex);
        }
    }
}
