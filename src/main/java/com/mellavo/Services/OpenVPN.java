/*
 * Starts an OpenVPN connection with a single profile: every profile stored in the ProfileManager
 * is removed first, then the given profile is renamed, added, saved and launched.
 */
package com.mellavo.Services;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

public class OpenVPN {

    public static void Connect(Context con, final String name, VpnProfile profile) {
        try {
            // Removal iterates over an array copy so the collection is not changed while it is
            // being walked. A failure here is only printed, and the connect still goes ahead.
            for (VpnProfile removeProfile : getPM(con).getProfiles().toArray(new VpnProfile[]{}))
                getPM(con).removeProfile(con, removeProfile);
            } catch (Exception e) {
            e.printStackTrace();
        }
        profile.mName = name;
        getPM(con).addProfile(profile);
        getPM(con).saveProfile(con, profile);
        // The profile and the profile list are saved before the launch.
        getPM(con).saveProfileList(con);
        VPNLaunchHelper.startOpenVpn(profile, con);
    }

    private static ProfileManager getPM(Context con) {
        return ProfileManager.getInstance(con);
    }
}
