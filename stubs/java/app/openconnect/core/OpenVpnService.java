// Stand-in for OpenConnect for Android's app.openconnect.core.OpenVpnService: "connects" when the profile's
// address (host[:port], port 443 by default) accepts a TCP connection; states 4 connecting, 5 connected,
// 6 disconnected, reported to the bound VPNConnectors on the main thread.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVpnService extends Service {
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final CopyOnWriteArrayList<VPNConnector> mConnectors = new CopyOnWriteArrayList<>();
    private static volatile int mState = STATE_DISCONNECTED;
    private static volatile int mAttempt;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
            if (profile != null)
                startVPN(profile.mAddress);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    public int getConnectionState() {
        return mState;
    }

    public String getConnectionStateName() {
        switch (getConnectionState()) {
            case STATE_CONNECTING:
                return "CONNECTING";
            case STATE_CONNECTED:
                return "CONNECTED";
            default:
                return "DISCONNECTED";
        }
    }

    public void stopVPN() {
        postState(++mAttempt, STATE_DISCONNECTED);
    }

    public void stopVPN(boolean wait) {
        stopVPN();
    }

    static void addConnector(VPNConnector connector) {
        mConnectors.addIfAbsent(connector);
    }

    static void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    private void startVPN(String address) {
        final int attempt = ++mAttempt;
        postState(attempt, STATE_CONNECTING);
        int port = 443;
        String host = address.trim();
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException ex) {
                port = -1;
            }
            host = host.substring(0, colon);
        }
        final String targetHost = host;
        final int targetPort = port;
        new Thread(() -> {
            boolean reached = false;
            try (Socket socket = new Socket()) {
                // Only a TCP connection is tried, with a 3 s timeout; no tunnel or virtual
                // interface is set up, unlike the real service, which runs openconnect and routes
                // traffic through the VPN.
                socket.connect(new InetSocketAddress(targetHost, targetPort), CONNECT_TIMEOUT);
                reached = true;
            } catch (Exception ex) {
            }
            postState(attempt, reached ? STATE_CONNECTED : STATE_DISCONNECTED);
        }).start();
    }

    // The state changes on the main thread, so each onUpdate reads the state it is called for.
    private static void postState(final int attempt, final int state) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (attempt != mAttempt || mState == state)
                return;
            mState = state;
            for (VPNConnector connector : mConnectors)
                connector.update(state);
        });
    }
}
