/*
 * An Android service that brings one WireGuard tunnel up or down through the shared backend from
 * Tiknet.getBackend(). Start intents drive it with a mode and a Base64 config, and bound clients
 * drive it by calling connectVPN or disconnectVPN through LocalBinder. Each change runs on a new
 * thread, and the state that results goes through onTunnelStateChanged to the single registered
 * listener. setListener seeds that listener with the current state, and getState lets callers
 * poll.
 */
package com.mellavo.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.mellavo.R;
import com.mellavo.Tiknet;
import com.mellavo.Utils.PerAppTools;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class WireguardService extends Service {
    private final IBinder mBinder = new LocalBinder();

    /**
     * Only one listener is held, and a new one replaces the old. It is called from worker threads
     * as well as from setListener.
     */
    private IWireguardServiceListener mListener;
    public void setListener(IWireguardServiceListener listener) {
        mListener = listener;
        // The current state is pushed at once, so a client that binds while the tunnel is already
        // up does not wait for the next change.
        mListener.OnWireguardStateChanged(getState());
    }
    public void unregisterCallback() {
        mListener = null;
    }

    public enum States {CONNECTED, DISCONNECTED, UNKNOWN, CONNECTING}
    /**
     * UP maps to CONNECTED and DOWN maps to DISCONNECTED. Any other backend state, or an exception
     * from the backend, yields UNKNOWN. getState never returns CONNECTING.
     */
    public States getState() {
        try {
            Tunnel.State state = Tiknet.getBackend().getState(mTunnel);
            if (state.equals(Tunnel.State.DOWN)) {
                return States.DISCONNECTED;
            } else if (state.equals(Tunnel.State.UP)) {
                return States.CONNECTED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return States.UNKNOWN;
    }

    /**
     * This one Tunnel instance is what the backend sees on every setState and getState call.
     * Backend-reported changes reach the listener through onStateChange.
     */
    private Tunnel mTunnel = new Tunnel() {
        @Override
        public String getName() {
            return getResources().getString(R.string.publisher);
        }

        @Override
        public void onStateChange(State newState) {
            onTunnelStateChanged(newState);
        }
    };

    public static class Keys {
        /**
         * Prefixed with Class.toString(), e.g. "class
         * com.mellavo.Services.WireguardService/MODE_KEY".
         */
        public static final String MODE_KEY = WireguardService.class.toString() + "/MODE_KEY";
        public static final String MODE_VALUE_CONNECT = WireguardService.class.toString() + "/MODE_VALUE/CONNECT";
        public static final String MODE_VALUE_DISCONNECT = WireguardService.class.toString() + "/MODE_VALUE/DISCONNECT";

        public static final String CONFIG_KEY = WireguardService.class.toString() + "/CONFIG_KEY";
    }

    private void onTunnelStateChanged(Tunnel.State state) {
        // The field is copied to a local, so an unregisterCallback on another thread between the
        // null check and the call cannot cause a NullPointerException.
        IWireguardServiceListener listener = mListener;
        if (listener != null) {
            // Only UP and DOWN are forwarded to the listener. Every state is logged.
            if (state.equals(Tunnel.State.UP)) {
                listener.OnWireguardStateChanged(States.CONNECTED);
            } else if (state.equals(Tunnel.State.DOWN)) {
                listener.OnWireguardStateChanged(States.DISCONNECTED);
            }
        }

        Log.d("WireGuard", state.toString());
    }

    public WireguardService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service can be restarted with a null intent. An intent without extras is also
        // ignored, and the service stays sticky in both cases.
        if (intent == null || intent.getExtras() == null) return START_STICKY;
        Bundle extras = intent.getExtras();

        // An intent with extras but no mode is treated as a disconnect. A mode matching neither
        // value does nothing.
        String mode = extras.getString(Keys.MODE_KEY, Keys.MODE_VALUE_DISCONNECT);
        if (mode.equals(Keys.MODE_VALUE_CONNECT)) {
            String configBase64 = extras.getString(Keys.CONFIG_KEY, "");

            String config = new String(Base64.decode(configBase64, Base64.DEFAULT), StandardCharsets.UTF_8);

            // With no config key, "" decodes to empty text, so the service returns without
            // connecting.
            if (config.equals("")) {
                return START_STICKY;
            }

            connectVPN(config);
        } else if (mode.equals(Keys.MODE_VALUE_DISCONNECT)) {
            disconnectVPN();
        }

        return START_STICKY;
    }

    public void disconnectVPN() {
        // Work runs on a new thread so that onStartCommand and binder callers return at once. The
        // state returned by setState is reported, but failures are swallowed without any report.
        new Thread(() -> {
            try {
                onTunnelStateChanged(Tiknet.getBackend().setState(mTunnel, Tunnel.State.DOWN, null));
            } catch (Exception ignored) {
            }
        }).start();
    }

    public void connectVPN(String config) {
        new Thread(() -> {
            try {
                // The disabled packages are set before setState, so the excluded apps apply when
                // the tunnel comes up. A parse error, or a backend that is not a GoBackend, ends
                // in the catch below.
                final Config parsedConfig = Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
                ((GoBackend) Tiknet.getBackend()).setDisabledApplications(
                        PerAppTools.getDisabledPackages(WireguardService.this)
                );
                onTunnelStateChanged(Tiknet.getBackend().setState(mTunnel, Tunnel.State.UP, parsedConfig));
            } catch (Exception ex) {
                ex.printStackTrace();
                // A config that does not parse or a tunnel that does not come up leaves it down.
                onTunnelStateChanged(Tunnel.State.DOWN);
            }
        }).start();
    }

    /**
     * Gives in-process clients the service instance itself, so they can call setListener,
     * connectVPN and disconnectVPN directly.
     */
    public class LocalBinder extends Binder {
        public WireguardService getService() {
            return WireguardService.this;
        }
    }
}
