/*
 * Screen shown while a tunnel is up: it shows the selected service, country flag and remaining
 * days, refreshes the connection duration every 100 ms, and offers a disconnect button and a
 * drawer menu. onResume binds to the proxy, digital-resistance, OpenVPN, WireGuard, strongSwan and
 * game-proxy services, creates a Cisco connector and registers this activity as a listener;
 * onPause unregisters and unbinds them. A not-connected callback sends the user back to
 * MainActivity only when the saved selected service matches that tunnel type. stopVPN tries to
 * stop each tunnel whatever is selected, then returns to MainActivity.
 */
package com.mellavo.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.mellavo.HttpService;
import com.mellavo.R;
import com.mellavo.Services.DigitalResistanceService;
import com.mellavo.Services.GameProxyService;
import com.mellavo.Services.IDigitalResistanceService;
import com.mellavo.Services.IGameProxyService;
import com.mellavo.Services.IProxyVPNService;
import com.mellavo.Services.IWireguardServiceListener;
import com.mellavo.Services.ProxyVPNService;
import com.mellavo.Services.WireguardService;
import com.mellavo.StaticContext;
import com.mellavo.Utils.DialogTools;
import com.mellavo.Utils.RippleBackground;
import com.mellavo.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.InputStream;
import java.util.Locale;

import org.strongswan.android.logic.VpnStateService;

/**
 * Implements the listener interfaces of the proxy, digital-resistance, game-proxy and WireGuard
 * services, so their bound instances can call back into this screen.
 */
@SuppressWarnings("ConstantConditions")
public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService,
        IDigitalResistanceService,
        IGameProxyService,
        IWireguardServiceListener {

    ConstraintLayout mDisconnectButton;
    TextView mExpireAt;
    TextView mDuration;
    ImageView mSelectedServiceImage;
    TextView mSelectedServiceText;
    ImageView mSelectedCountryFlag;
    TextView mSelectedCountry;
    /**
     * Drives onTimerTick; the no-argument Handler attaches to the looper of the thread that
     * constructs the activity, which is the main thread.
     */
    Handler mDurationTimer = new Handler();
    /**
     * These service references are set by the ServiceConnection callbacks further down once a
     * binding connects and are null before that, which is why uses are wrapped in null checks or
     * try/catch.
     */
    protected ProxyVPNService mProxyService;
    protected DigitalResistanceService mDigitalResistanceService;
    protected OpenVPNService mService;
    /**
     * Recreated on every onResume; its onUpdate callback watches the Cisco connection state.
     */
    private VPNConnector mCiscoConnector;
    private VpnStateService mStrongSwanVPNService;
    private WireguardService mWireGuardService;
    private GameProxyService mGameProxyService;

    /**
     * Registered with VpnStatus in onResume and removed in onPause; it acts only when the OpenVPN
     * level drops to not-connected while the selected service is openvpn or sslvpn.
     */
    VpnStatus.StateListener stateListener = (status, logmessage, localizedResId, level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && (getLastService().toLowerCase().equals("openvpn") ||
                getLastService().toLowerCase().equals("sslvpn"))) {
            showNotConnected();
        }
    };

    @Override
    public void OnWireguardStateChanged(WireguardService.States state) {
        // Acting only when WireGuard is the selected service means a WireGuard disconnect during
        // another tunnel leaves this screen open.
        if (state.equals(WireguardService.States.DISCONNECTED) && getLastService().toLowerCase().equals("wireguard"))
            showNotConnected();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unbindService throws for a connection that is not currently bound; such exceptions are
        // ignored, and the fields are cleared in any case.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNServiceConnection);
            unbindService(mWireguardServiceConnection);
        } catch (Exception ex) {
        }

        mWireGuardService = null;
        mStrongSwanVPNService = null;
        mProxyService = null;
        mDigitalResistanceService = null;
        mService = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_acitivity);

        // All three shared objects are needed to render this screen; if any is missing it restarts
        // through SplashScreen and onCreate returns before a view is set up.
        if (StaticContext.Services == null || StaticContext.Settings == null || StaticContext.User == null) {
            showSplashScreen();
            return;
        }

        mDisconnectButton = findViewById(R.id.btnLayout);
        mDuration = findViewById(R.id.txtConnectionDuration);
        mSelectedServiceImage = findViewById(R.id.imgServiceIcon);
        mSelectedServiceText = findViewById(R.id.txtServiceName);
        mSelectedCountryFlag = findViewById(R.id.imgCountryFlag);
        mSelectedCountry = findViewById(R.id.txtCountry);
        mExpireAt = findViewById(R.id.txtExpireAt);

        RippleBackground rippleBackground = findViewById(R.id.rippleButton);
        rippleBackground.startRippleAnimation();

        ImageView menuButton = findViewById(R.id.imgMenu);

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();
        View viewHeader = navigationView.getHeaderView(0);
        TextView txtRemainingDays = viewHeader.findViewById(R.id.txtRemainingDays);
        // The remaining-days value is shown after a Persian label.
        txtRemainingDays.setText("روز های باقی مانده : " + StaticContext.getRemainingDays());

        // The listener returns false for every item, so the tapped item is not shown as selected
        // in the drawer.
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.nav_homepage:
                            HttpService.performAction(this, "Website");
                            break;
                        case R.id.nav_support_request:
                            HttpService.performAction(this, "Support");
                            break;
                        case R.id.nav_proxy:

                            Intent gameProxyIntent = new Intent(this, GameProxyService.class);

                            // mGameProxyService is set only once its binding connects, from
                            // onResume on; until then the item asks for CONNECT. The item toggles
                            // the proxy: DISCONNECT if it is running, otherwise CONNECT. The service
                            // answers through onGameProxyServiceEvent, which retitles this item.
                            if (mGameProxyService != null && mGameProxyService.getStatus())
                                gameProxyIntent.putExtra("EVENT_KEY", "DISCONNECT");
                            else
                                gameProxyIntent.putExtra("EVENT_KEY", "CONNECT");

                            startService(gameProxyIntent);

                            break;
                        case R.id.nav_telegram_channel:
                            HttpService.performAction(this, "Telegram");
                            break;
                        case R.id.nav_instagram_channel:
                            HttpService.performAction(this, "Instagram");
                            break;
                        case R.id.nav_profile:
                            // The account screen is opened with request code 1.
                            startActivityForResult(new Intent(this, AccountDetailsActivity.class), 1);
                            break;
                    }

                    return false;
                });

        // Accounts for which SharedPreferenceHelper.isTest is true get no profile item.
        if (SharedPreferenceHelper.isTest(this))
            navMenu.findItem(R.id.nav_profile).setVisible(false);

        // Per-app settings, logout and change password are hidden on this screen; the proxy item
        // is shown unless the selected service is socks5, tikplus or vpnplus.
        navMenu.findItem(R.id.nav_per_app_settings).setVisible(false);
        navMenu.findItem(R.id.nav_logout).setVisible(false);
        navMenu.findItem(R.id.nav_change_password).setVisible(false);
        navMenu.findItem(R.id.nav_proxy).setVisible(true);

        if (getLastService().toLowerCase().equals("socks5") ||
                getLastService().toLowerCase().equals("tikplus") ||
                getLastService().toLowerCase().equals("vpnplus"))
            navMenu.findItem(R.id.nav_proxy).setVisible(false);

        menuButton.setOnClickListener(v -> {

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        });

        mExpireAt.setText(StaticContext.getRemainingDays());
        mSelectedServiceText.setText(SharedPreferenceHelper.getSelectedService(this));
        mDuration.setText(SharedPreferenceHelper.getConnectionTime(this));

        // A Locale with an empty language and the saved country code is built only to get the
        // English country name, e.g. code "FR" gives "France".
        Locale locale = new Locale("", SharedPreferenceHelper.getSelectedCountry(this));
        String country = locale.getDisplayCountry(Locale.ENGLISH);

        mSelectedCountry.setText(country);

        // Maps the saved service name, ignoring case, to its icon. tikplus and vpnplus share an
        // icon and socks5 uses the telegram image; any other name keeps the layout's default
        // image.
        switch (SharedPreferenceHelper.getSelectedService(this).toLowerCase()) {
            case "supersocks":
                mSelectedServiceImage.setImageResource(R.drawable.supersocks);
                break;
            case "wireguard":
                mSelectedServiceImage.setImageResource(R.drawable.wireguard);
                break;
            case "cisco":
                mSelectedServiceImage.setImageResource(R.drawable.cisco);
                break;
            case "openvpn":
                mSelectedServiceImage.setImageResource(R.drawable.openvpn);
                break;
            case "ikev2":
                mSelectedServiceImage.setImageResource(R.drawable.ik);
                break;
            case "tikplus":
                mSelectedServiceImage.setImageResource(R.drawable.tikplus);
                break;
            case "vpnplus":
                mSelectedServiceImage.setImageResource(R.drawable.tikplus);
                break;
            case "stunnel":
                mSelectedServiceImage.setImageResource(R.drawable.stunnel);
                break;
            case "socks5":
                mSelectedServiceImage.setImageResource(R.drawable.telegram);
                break;
        }

        String countryName = SharedPreferenceHelper.getSelectedCountry(this);

        AssetManager assets = getAssets();
        InputStream stream;

        try {
            // "#" marks no specific country and uses the unknown flag; otherwise the upper-cased
            // code names an asset, e.g. "fr" opens flags/FR.png. Any failure, such as a missing
            // asset, falls back to the bundled _unknown drawable.
            if (countryName.equals("#"))
                stream = assets.open("flags/_unknown.png");
            else
                stream = assets.open("flags/" + countryName.toUpperCase() + ".png");

            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), stream);
            stream.close();
            mSelectedCountryFlag.setImageDrawable(d);
        } catch (Exception e) {
            mSelectedCountryFlag.setImageResource(R.drawable._unknown);
        }

        mDisconnectButton.setOnClickListener(v -> stopVPN());
        // onTimerTick is also posted in onResume; onPause's removeCallbacks removes every pending
        // post of it, this one included.
        mDurationTimer.postDelayed(onTimerTick, 100);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops every tunnel type in turn, whichever is selected, each in its own try so that a null
     * or failing service does not block the rest. It then returns to MainActivity without waiting
     * for any service to confirm.
     */
    void stopVPN() {
        try {
            // The game proxy is shut down as well, both its proxy and the service itself.
            mGameProxyService.stopProxy();
            mGameProxyService.stopSelf();
        } catch (Exception ex) {
        }

        try {
            mWireGuardService.disconnectVPN();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            mStrongSwanVPNService.disconnect();
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        } catch (Exception ex) {
        }

        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ex) {

        }

        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ex) {
        }

        try {
            mCiscoConnector.stop();
            mCiscoConnector.service.stopVPN();
        } catch (Exception ex) {
        }

        // OpenVPN is stopped through its management interface when the bound service has one, then
        // by marking the connected profile disconnected and sending a DISCONNECT_VPN intent.
        try {
            if (mService != null)
                if (mService.getManagement() != null)
                    mService.getManagement().stopVPN(false);
        } catch (Exception ex) {
        }

        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent openVPNIntent = new Intent(this, OpenVPNService.class);
            openVPNIntent.setAction(OpenVPNService.DISCONNECT_VPN);
            stopService(openVPNIntent);
        } catch (Exception ex) {
        }

        showNotConnected();
    }

    /**
     * Every not-connected path and stopVPN end here. CLEAR_TOP removes activities above an
     * existing MainActivity in the task, and finish() closes this screen.
     */
    private void showNotConnected() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void showSplashScreen() {
        Intent i = new Intent(this, SplashScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Reads the selected service name from preferences on each call; callers lower-case it before
     * comparing, so the stored case does not matter.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bindings are made in onResume so that each one matches an unbind in onPause.
        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);

        Intent openVPNConnectionIntent = new Intent(this, OpenVPNService.class);
        openVPNConnectionIntent.setAction(OpenVPNService.START_SERVICE);
        bindService(openVPNConnectionIntent, mOpenVPNServiceConnection, Context.BIND_AUTO_CREATE);

        bindService(new Intent(this, WireguardService.class), mWireguardServiceConnection, Context.BIND_AUTO_CREATE);

        mDurationTimer.postDelayed(onTimerTick, 100);

        // A fresh connector is created on every resume, since onPause unbinds the previous one.
        mCiscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // state 6 is the disconnected state of the Cisco connection
                if (service.getConnectionState() == 6 &&
                        getLastService().toLowerCase().equals("cisco"))
                    showNotConnected();
            }
        };

        try {
            // The last known OpenVPN level is checked before the listener is added, so a
            // disconnect that happened while no listener was registered is still noticed.
            if (VpnStatus.mLastLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED &&
                    (getLastService().toLowerCase().equals("openvpn") ||
                            getLastService().toLowerCase().equals("sslvpn"))) {
                showNotConnected();
            }

            VpnStatus.addStateListener(stateListener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The strongSwan and game-proxy bindings are made last; their callbacks may leave this
        // screen or enable the drawer's proxy toggle.
        bindService(new Intent(this, VpnStateService.class), mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, GameProxyService.class), mGameProxyServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Callbacks are unregistered before unbinding, so the services stop calling into a paused
     * screen. A field is still null if its binding never connected; the binding is released all
     * the same.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ex) {
        }

        try {
            if (mWireGuardService != null)
                mWireGuardService.unregisterCallback();
            unbindService(mWireguardServiceConnection);
        } catch (Exception ex) {
        }

        try {
            if (mDigitalResistanceService != null)
                mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ex) {
        }

        mDurationTimer.removeCallbacks(onTimerTick);

        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception ex) {
        }

        try {
            mCiscoConnector.unbind();
        } catch (Exception ex) {
        }

        try {
            unbindService(mOpenVPNServiceConnection);
        } catch (Exception ex) {
        }

        // The strongSwan binding is released here only when its service reference is set;
        // otherwise no unbind happens for it in this method.
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            unbindService(mStrongSwanServiceConnection);
        }

        try {
            if (mGameProxyService != null)
                mGameProxyService.unregisterCallback();
            unbindService(mGameProxyServiceConnection);
        } catch (Exception ex) {
        }
    }

    /**
     * Rereads the stored connection time every 100 ms and reschedules itself, so it runs until
     * onPause removes it.
     */
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            mDurationTimer.postDelayed(this, 100);
        }
    };

    @Override
    public void onProxyVPNServiceMessage(String eventType, String message) {
        // ProxyVPNService carries the not-connected event for both the tikplus and the stunnel
        // tunnels.
        if (message.equals("EVENT_NOTCONNECTED") &&
                (getLastService().toLowerCase().equals("tikplus") ||
                        getLastService().toLowerCase().equals("stunnel")))
            showNotConnected();
    }

    @Override
    public void onResistanceServiceMessage(String eventType, String message) {
        // The digital-resistance service backs only the socks5 choice, so only that selection
        // leaves the screen.
        if (message.equals("EVENT_NOTCONNECTED")) {
            if (getLastService().toLowerCase().equals("socks5"))
                showNotConnected();
        }
    }

    @Override
    public void onGameProxyServiceEvent(String eventType, String event) {
        // Retitles the drawer's proxy item to the Persian label for disable or enable, matching
        // the game-proxy state. Any event closes an open drawer, including events that leave the
        // title unchanged.
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        if (event.equals("EVENT_CONNECTED")) {
            navMenu.findItem(R.id.nav_proxy).setTitle("غیر فعال کردن پروکسی");
        } else if (event.equals("EVENT_NOTCONNECTED")) {
            navMenu.findItem(R.id.nav_proxy).setTitle("فعال سازی پروکسی");
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
    }

    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the returned binder to be ProxyVPNService.LocalBinder.
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) iBinder;
            mProxyService = binder.getService();
            mProxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The callback is cleared before the reference is dropped.
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };

    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) iBinder;
            mDigitalResistanceService = binder.getService();
            mDigitalResistanceService.registerCallback(ConnectedActivity.this);

            if (mDigitalResistanceService.isConnected())
                DialogTools.showMessage(ConnectedActivity.this,
                        "برای تنظیم شدن پروکسی بر روی تلگرام دکمه تنظیم پروکسی را فشار دهید",
                        "Telegram Proxy",
                        "تنظیم پروکسی",
                        (dialog, which) -> {
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8001"));
                            startActivity(in);
                        },
                        "بستن",
                        (dialog, which) -> {
                            dialog.dismiss();
                        },
                        true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    private ServiceConnection mOpenVPNServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) iBinder;
            // This reference is used only in stopVPN to reach OpenVPN's management interface.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    private ServiceConnection mWireguardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            WireguardService.LocalBinder binder = (WireguardService.LocalBinder) iBinder;
            mWireGuardService = binder.getService();
            mWireGuardService.setListener(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mWireGuardService = null;
        }
    };

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null service or a DISABLED state on connect means the IKEv2 tunnel is already
            // down. Only when it is up does this screen register for later state changes.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) binder).getService();

            if (mStrongSwanVPNService == null || mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                if (getLastService().toLowerCase().equals("ikev2"))
                    showNotConnected();
            } else
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
        }
    };

    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            // Logs the current state and error state under the tag "Strongswan" before deciding
            // whether to leave.
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            if (getLastService().toLowerCase().equals("ikev2") &&
                    mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED))
                showNotConnected();
        }
    };

    private ServiceConnection mGameProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            GameProxyService.LocalBinder binder = (GameProxyService.LocalBinder) iBinder;
            // Once this is set, the drawer's proxy item calls getStatus on it to choose between
            // CONNECT and DISCONNECT.
            mGameProxyService = binder.getService();
            mGameProxyService.registerListener(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mGameProxyService = null;
        }
    };
}
