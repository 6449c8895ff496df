// Stand-in for strongSwan's org.strongswan.android.data.VpnProfileDataSource: profiles kept in a
// process-wide store instead of a database.
package org.strongswan.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class VpnProfileDataSource {
    private static final LinkedHashMap<UUID, VpnProfile> mProfiles = new LinkedHashMap<>();

    public VpnProfileDataSource(Context context) {
    }

    public VpnProfileDataSource open() {
        return this;
    }

    public void close() {
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        synchronized (mProfiles) {
            // This never returns null, whereas strongSwan's insertProfile returns null when the
            // database insert fails.
            mProfiles.put(profile.getUUID(), profile);
        }
        return profile;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        synchronized (mProfiles) {
            return mProfiles.remove(profile.getUUID()) != null;
        }
    }

    public VpnProfile getVpnProfile(UUID uuid) {
        synchronized (mProfiles) {
            return mProfiles.get(uuid);
        }
    }

    public List<VpnProfile> getAllVpnProfiles() {
        synchronized (mProfiles) {
            return new ArrayList<>(mProfiles.values());
        }
    }
}
