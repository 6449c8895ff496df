// Stand-in for the WireGuard tunnel library's com.wireguard.android.util.ModuleLoader: this device has no
// WireGuard kernel module and no root to load one.
package com.wireguard.android.util;

import android.content.Context;

import java.io.IOException;

public class ModuleLoader {
    private final RootShell mRootShell;

    public ModuleLoader(Context context, RootShell rootShell, String userAgent) {
        mRootShell = rootShell;
    }

    public static boolean isModuleLoaded() {
        // Fixed false here; the real loader checks whether /sys/module/wireguard exists.
        return false;
    }

    public boolean moduleMightExist() {
        return false;
    }

    public void loadModule() throws IOException {
        mRootShell.start();
        throw new IOException("No WireGuard module for this device");
    }
}
