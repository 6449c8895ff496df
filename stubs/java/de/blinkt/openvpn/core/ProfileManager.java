// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ProfileManager: keeps the profiles in this process.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class ProfileManager {
    private static ProfileManager mInstance;
    private static VpnProfile mConnectedProfile;
    private final LinkedHashMap<String, VpnProfile> mProfiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ProfileManager();
        return mInstance;
    }

    public static VpnProfile get(Context context, String uuid) {
        synchronized (getInstance(context)) {
            return getInstance(context).mProfiles.get(uuid);
        }
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        mConnectedProfile = null;
    }

    static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        mConnectedProfile = profile;
    }

    public synchronized Collection<VpnProfile> getProfiles() {
        return mProfiles.values();
    }

    public synchronized void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        mProfiles.remove(profile.getUUIDString());
        saveProfileList(context);
    }

    /**
     * Only updates the in-memory map, whereas ics-openvpn's saveProfile also writes the profile to
     * app storage.
     */
    public synchronized void saveProfile(Context context, VpnProfile profile) {
        mProfiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void saveProfileList(Context context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new HashSet<>(mProfiles.keySet())).apply();
    }
}
