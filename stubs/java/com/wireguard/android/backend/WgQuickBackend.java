// Stand-in for the WireGuard tunnel library's com.wireguard.android.backend.WgQuickBackend: it needs root and
// the kernel module, which this device has not.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.android.util.RootShell;
import com.wireguard.android.util.ToolsInstaller;
import com.wireguard.config.Config;

public final class WgQuickBackend implements Backend {
    private final RootShell mRootShell;
    private boolean mMultipleTunnels;

    public WgQuickBackend(Context context, RootShell rootShell, ToolsInstaller toolsInstaller) {
        mRootShell = rootShell;
    }

    public void setMultipleTunnels(boolean multipleTunnels) {
        mMultipleTunnels = multipleTunnels;
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) throws Exception {
        // Throws here because this RootShell always throws, whereas the real backend queries wg
        // through a root shell.
        mRootShell.start();
        return Tunnel.State.DOWN;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        mRootShell.start();
        return Tunnel.State.DOWN;
    }
}
