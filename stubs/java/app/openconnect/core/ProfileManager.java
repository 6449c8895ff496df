// Stand-in for OpenConnect for Android's app.openconnect.core.ProfileManager: keeps the created profiles by UUID.
package app.openconnect.core;

import android.content.Context;

import app.openconnect.VpnProfile;

import java.util.HashMap;

public class ProfileManager {
    private static Context mContext;
    /**
     * Kept only in memory, unlike the real manager, which persists profiles.
     */
    private static final HashMap<String, VpnProfile> mProfiles = new HashMap<>();

    public static synchronized void init(Context context) {
        mContext = context;
    }

    public static synchronized VpnProfile create(String address) {
        VpnProfile profile = new VpnProfile(address);
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return uuid == null ? null : mProfiles.get(uuid);
    }
}
