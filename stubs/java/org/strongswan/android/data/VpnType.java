// Stand-in for strongSwan's org.strongswan.android.data.VpnType: the IKEv2 EAP type and its features.
package org.strongswan.android.data;

import java.util.Arrays;
import java.util.EnumSet;

public enum VpnType {
    IKEV2_EAP(VpnTypeFeature.USER_PASS);

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> mFeatures;

    VpnType(VpnTypeFeature... features) {
        mFeatures = EnumSet.noneOf(VpnTypeFeature.class);
        mFeatures.addAll(Arrays.asList(features));
    }

    public boolean has(VpnTypeFeature feature) {
        return mFeatures.contains(feature);
    }
}
