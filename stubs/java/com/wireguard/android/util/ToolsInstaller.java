// Stand-in for the WireGuard tunnel library's com.wireguard.android.util.ToolsInstaller: nothing to install
// without root.
package com.wireguard.android.util;

import android.content.Context;

public class ToolsInstaller {
    private final RootShell mRootShell;

    public ToolsInstaller(Context context, RootShell rootShell) {
        mRootShell = rootShell;
    }
}
