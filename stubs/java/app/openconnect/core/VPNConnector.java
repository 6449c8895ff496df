// Stand-in for OpenConnect for Android's app.openconnect.core.VPNConnector: binds OpenVpnService and calls
// onUpdate with it on the main thread when bound and on each state change. stop() drops the updates of the
// current connection (its disconnect included); the next connection attempt is followed again.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;
    private boolean mStopped;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof OpenVpnService.LocalBinder))
                return;
            service = ((OpenVpnService.LocalBinder) binder).getService();
            OpenVpnService.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            OpenVpnService.removeConnector(VPNConnector.this);
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    void update(int state) {
        if (state == OpenVpnService.STATE_CONNECTING)
            mStopped = false;
        if (!mStopped && service != null)
            onUpdate(service);
    }

    public void stop() {
        mStopped = true;
    }

    public void unbind() {
        OpenVpnService.removeConnector(this);
        try {
            mContext.unbindService(mConnection);
        } catch (Exception ex) {
        }
    }
}
