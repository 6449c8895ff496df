// Stand-in for the WireGuard tunnel library's com.wireguard.android.backend.Tunnel.
package com.wireguard.android.backend;

public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();

    void onStateChange(State newState);
}
