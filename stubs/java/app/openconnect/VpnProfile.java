// Stand-in for OpenConnect for Android's app.openconnect.VpnProfile: a server address under a UUID.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    public final String mAddress;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String address) {
        mAddress = address;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
