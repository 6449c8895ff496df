// Stand-in for strongSwan's org.strongswan.android.security.LocalCertificateKeyStoreProvider: a provider with
// no services registered (no local certificate store here).
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificate key store");
    }
}
