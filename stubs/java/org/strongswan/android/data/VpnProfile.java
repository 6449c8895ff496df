// Stand-in for strongSwan's org.strongswan.android.data.VpnProfile: the values the app sets, under a UUID.
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private final UUID mUUID = UUID.randomUUID();
    private String mName;
    private String mGateway;
    private String mUsername;
    private String mPassword;
    private int mFlags;
    private VpnType mVpnType;

    public UUID getUUID() {
        return mUUID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }
}
