// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus: the connection level and its listeners (main thread).
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public static volatile ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final CopyOnWriteArrayList<StateListener> mStateListeners = new CopyOnWriteArrayList<>();

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public static void addStateListener(StateListener listener) {
        // Unlike ics-openvpn, a newly added listener is not told the current state right away;
        // read mLastLevel instead.
        mStateListeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        mStateListeners.remove(listener);
    }

    public static void updateStateString(final String state, final String msg, final int resid, final ConnectionStatus level) {
        mLastLevel = level;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener listener : mStateListeners)
                listener.updateState(state, msg, resid, level);
        });
    }
}
