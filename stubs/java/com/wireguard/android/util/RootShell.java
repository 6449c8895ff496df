// Stand-in for the WireGuard tunnel library's com.wireguard.android.util.RootShell: this device is not rooted.
package com.wireguard.android.util;

import android.content.Context;

import java.io.IOException;

public class RootShell {
    public RootShell(Context context) {
    }

    public void start() throws IOException {
        // Always throws; the real one starts su.
        throw new IOException("This device is not rooted");
    }
}
