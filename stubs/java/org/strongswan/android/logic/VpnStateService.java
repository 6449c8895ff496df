// Stand-in for strongSwan's org.strongswan.android.logic.VpnStateService: connect() takes the stored profile
// named by the bundle's "_uuid"; CONNECTING, then CONNECTED when its gateway resolves, else DISABLED with
// LOOKUP_FAILED. Listeners are called on the main thread.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private final CopyOnWriteArrayList<VpnStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile State mState = State.DISABLED;
    private volatile ErrorState mError = ErrorState.NO_ERROR;
    private volatile VpnProfile mProfile;
    private volatile int mAttempt;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public enum ErrorState {
        NO_ERROR,
        LOOKUP_FAILED,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this).open();
        // A null bundle throws here, whereas strongSwan's connect then retries the current
        // profile; fromScratch is ignored.
        final VpnProfile profile = dataSource.getVpnProfile(UUID.fromString(profileInfo.getString("_uuid")));
        dataSource.close();
        if (profile == null)
            throw new IllegalArgumentException("No stored profile " + profileInfo.getString("_uuid"));
        final int attempt = ++mAttempt;
        mProfile = profile;
        postState(attempt, State.CONNECTING, ErrorState.NO_ERROR);
        new Thread(() -> {
            boolean resolved = false;
            try {
                InetAddress.getByName(profile.getGateway());
                resolved = true;
            } catch (Exception ex) {
            }
            if (resolved)
                postState(attempt, State.CONNECTED, ErrorState.NO_ERROR);
            else
                postState(attempt, State.DISABLED, ErrorState.LOOKUP_FAILED);
        }).start();
    }

    public void disconnect() {
        int attempt = ++mAttempt;
        postState(attempt, State.DISCONNECTING, ErrorState.NO_ERROR);
        postState(attempt, State.DISABLED, ErrorState.NO_ERROR);
    }

    // The state changes on the main thread, so each listener call reads the state it is called for.
    private void postState(final int attempt, final State state, final ErrorState error) {
        mHandler.post(() -> {
            if (attempt != mAttempt || (mState == state && mError == error))
                return;
            if (state == State.DISCONNECTING && mState == State.DISABLED)
                return;
            mState = state;
            mError = error;
            for (VpnStateListener listener : mListeners)
                listener.stateChanged();
        });
    }
}
