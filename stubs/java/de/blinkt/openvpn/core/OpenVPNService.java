// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNService: "connects" when the profile's remote
// host:port accepts a TCP connection, reporting the levels through VpnStatus.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Extends Service, not VpnService as ics-openvpn's class does, so no tunnel interface is built and
 * no VPN consent is needed.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final Object mLock = new Object();
    private static int mAttempt;
    private static boolean mActive;

    private final IBinder mBinder = new LocalBinder();
    private final OpenVPNManagement mManagement = replaceConnection -> stopConnection();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            stopConnection();
        } else if (intent.hasExtra(EXTRA_PROFILE_UUID)) {
            startConnection(ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopConnection();
        super.onDestroy();
    }

    public OpenVPNManagement getManagement() {
        synchronized (mLock) {
            return mActive ? mManagement : null;
        }
    }

    private void startConnection(final VpnProfile profile) {
        final int attempt;
        synchronized (mLock) {
            attempt = ++mAttempt;
            if (profile == null) {
                mActive = false;
                VpnStatus.updateStateString("NOPROCESS", "No profile", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                return;
            }
            mActive = true;
            ProfileManager.setConnectedVpnProfile(profile);
            VpnStatus.updateStateString("WAIT", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        }
        new Thread(() -> {
            boolean reached = false;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), CONNECT_TIMEOUT);
                reached = true;
            } catch (Exception ex) {
            }
            synchronized (mLock) {
                if (attempt != mAttempt)
                    return;
                if (reached) {
                    VpnStatus.updateStateString("CONNECTED", profile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                } else {
                    mActive = false;
                    VpnStatus.updateStateString("NOPROCESS", "Cannot reach " + profile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                }
            }
        }).start();
    }

    private boolean stopConnection() {
        synchronized (mLock) {
            mAttempt++;
            if (!mActive)
                return false;
            mActive = false;
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }
}
