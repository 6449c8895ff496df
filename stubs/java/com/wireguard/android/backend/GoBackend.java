// Stand-in for the WireGuard tunnel library's com.wireguard.android.backend.GoBackend: keeps each tunnel's
// state, config and the applications kept out of it, and tells the tunnel of each change.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    private final Map<String, Tunnel.State> mStates = new HashMap<>();
    private final Map<String, Config> mConfigs = new HashMap<>();
    private final Map<String, Set<String>> mExcludedApps = new HashMap<>();
    private Set<String> mDisabledApplications = new HashSet<>();

    public GoBackend(Context context) {
    }

    public synchronized void setDisabledApplications(Collection<String> applications) {
        mDisabledApplications = applications == null ? new HashSet<String>() : new HashSet<>(applications);
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State state = mStates.get(tunnel.getName());
        return state == null ? Tunnel.State.DOWN : state;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State newState;
        synchronized (this) {
            String name = tunnel.getName();
            Tunnel.State current = getState(tunnel);
            newState = state == Tunnel.State.TOGGLE ? (current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP) : state;
            if (newState == current && (newState == Tunnel.State.DOWN || config == null))
                return current;
            if (newState == Tunnel.State.UP) {
                if (config == null)
                    config = mConfigs.get(name);
                if (config == null)
                    throw new IllegalStateException("No config for tunnel " + name);
                mConfigs.put(name, config);
                mExcludedApps.put(name, new HashSet<>(mDisabledApplications));
            } else {
                mExcludedApps.remove(name);
            }
            // Only the state is recorded; no VPN interface or wireguard-go tunnel is brought up,
            // unlike the real backend.
            mStates.put(name, newState);
        }
        tunnel.onStateChange(newState);
        return newState;
    }
}
