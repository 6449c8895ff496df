// Stand-in for ics-openvpn's de.blinkt.openvpn.VpnProfile: the fields the app sets and ConfigParser fills.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort;
    public boolean mUseUdp;
    public boolean mUserPassAuth;
    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
