/*
 * Builds an IKEv2 EAP VPN profile from the given credentials and gateway, makes it the only
 * profile in the strongSwan profile store, and returns a Bundle that describes the stored profile.
 * The public constants hold action and extra names in the org.strongswan.android namespace.
 */
package com.mellavo.Services;

import android.content.Context;
import android.os.Bundle;

import com.mellavo.R;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

public class Strongswan {
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    /**
     * These two keys are used only when the returned Bundle is filled at the end of createProfile.
     */
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
    private static final String PROFILE_NAME = "PROFILE_NAME";

    public static Bundle createProfile(Context context, String username, String password, String server) {
        VpnProfile profile = new VpnProfile();
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setFlags(7);
        profile.setGateway(server);
        // The profile name comes from the publisher string resource, which WireguardService also
        // uses as its tunnel name.
        profile.setName(context.getString(R.string.publisher));
        profile.setVpnType(VpnType.IKEV2_EAP);

        // Delete all existing profiles and add the new one
        VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
        dataSource.open();
        // Every stored profile is deleted before the insert, so after each call the store holds
        // exactly this one profile, however many times the method is called.
        for (VpnProfile actualProfile : dataSource.getAllVpnProfiles())
        {
            dataSource.deleteVpnProfile(actualProfile);
        }
        dataSource.insertProfile(profile);
        dataSource.close();

        /*
            Returns bundle which contains these values:
                _uuid, username, password -> the stored profile's values
                PROFILE_REQUIRES_PASSWORD -> true/false depending on VPN type
                PROFILE_NAME -> profile name
         */
        Bundle bundle = new Bundle();
        bundle.putString("_uuid", profile.getUUID().toString());
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        // The flag comes from the type set above, so it reports whether IKEV2_EAP has the
        // USER_PASS feature.
        bundle.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString(PROFILE_NAME, profile.getName());
        return bundle;
    }
}
