/*
 * Drives the main connect screen: it lets the user pick a service, a country and a server from the
 * StaticContext.Services JSON, starts one of several tunnel backends, and opens ConnectedActivity
 * once that backend reports success. The three spinners form a chain: choosing a service rebuilds
 * the countries, choosing a country rebuilds the servers, and choosing a server sets
 * mServerToConnect. The connect button goes through VpnService.prepare and
 * onActivityResult(VPN_REQUEST), which picks or re-picks a server, counts retries and calls
 * connectVPN. Every backend service is bound in onResume and unbound in onPause, and its listener
 * or callback leads either to ShowConnectedActivity or to stopVPN followed by another
 * onActivityResult round. mInitiated, mIsConnecting, mRetries and the static mConnectionTimer are
 * the state these paths share.
 */
package com.mellavo.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.mellavo.Adapters.CountriesAdapter;
import com.mellavo.Adapters.ServersAdapter;
import com.mellavo.Adapters.ServicesAdapter;
import com.mellavo.BuildConfig;
import com.mellavo.HttpService;
import com.mellavo.ListActivity;
import com.mellavo.R;
import com.mellavo.Services.DigitalResistanceService;
import com.mellavo.Services.IDigitalResistanceService;
import com.mellavo.Services.IProxyVPNService;
import com.mellavo.Services.IWireguardServiceListener;
import com.mellavo.Services.OpenVPN;
import com.mellavo.Services.ProxyVPNService;
import com.mellavo.Services.Strongswan;
import com.mellavo.Services.WireguardService;
import com.mellavo.StaticContext;
import com.mellavo.Utils.DialogTools;
import com.mellavo.Utils.RippleBackground;
import com.mellavo.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

/**
 * Implements the three callback interfaces so the bound proxy, DigitalResistance and WireGuard
 * services can report results directly to this activity.
 */
public class MainActivity extends AppCompatActivity implements IDigitalResistanceService, IProxyVPNService, IWireguardServiceListener {
    /**
     * Request code used with the system VPN consent screen. It is also passed straight to
     * onActivityResult from several places to start or retry a connection without going through
     * the consent screen.
     */
    private final static int VPN_REQUEST = 16386;
    /**
     * Shared by all instances because it is static. connectVPN schedules a 15000 ms timeout on it
     * for Cisco, OpenVPN and IKEv2. stopTimer cancels it and replaces it with a new Timer, because
     * a cancelled java.util.Timer rejects new tasks.
     */
    private static Timer mConnectionTimer = new Timer();
    /**
     * onResume rebuilds this with getCiscoConnector on every resume, and onPause unbinds it.
     */
    private VPNConnector mCiscoConnector;
    private DigitalResistanceService mDigitalResistanceService;
    private ProxyVPNService mProxyService;
    private OpenVPNService mOpenVPNService;
    private VpnStateService mStrongSwanVPNService;
    private WireguardService mWireGuardService;
    ImageView mMenuImage;
    /**
     * True from showConnecting until dismissConnecting. The connect button reads it to choose
     * between cancel and connect, and onActivityResult reads it together with mRetries to decide
     * whether to pick a new random server.
     */
    boolean mIsConnecting = false;
    ConstraintLayout mConnectLayout;
    RippleBackground mRippleBackground;
    TextView mConnectionStatus;
    Spinner mServicesSpinner;
    Spinner mCountriesSpinner;
    Spinner mServersSpinner;
    String mServiceToConnect;
    String mCountryToConnect;
    JSONObject mServerToConnect;
    /**
     * Set only when a backend reports a connecting state. The disconnect branches of the listeners
     * retry only while it is true, so a disconnected state seen before any attempt began never
     * starts a new connection.
     */
    boolean mInitiated = false;
    /**
     * Counts connectVPN calls within one attempt. dismissConnecting resets it to 0, and once it
     * reaches 2 onActivityResult gives up instead of retrying.
     */
    int mRetries = 0;
    /**
     * Registered with VpnStatus in onResume and removed in onPause. Each branch checks the
     * persisted service name through getLastService, so it acts only when OpenVPN is the selected
     * service.
     */
    VpnStatus.StateListener mOpenVPNListener = (state, logmessage, resid, status) -> {
        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTED && getLastService().toLowerCase().equals("openvpn")) {
            ShowConnectedActivity();
        } else if (status == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            if (mInitiated && getLastService().toLowerCase().equals("openvpn")) {
                // After an attempt started and then dropped, every backend is torn down and the
                // connect path runs again. Because mRetries is now non-zero, that path picks a
                // random server.
                stopVPN();
                onActivityResult(VPN_REQUEST, RESULT_OK, null);
            }
        } else if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
            // Marks that the attempt has really begun, so a later NOTCONNECTED counts as a failure
            // to retry.
            mInitiated = true;
        }
    };
    /**
     * Keeps a direct reference to the bound OpenVPN service so stopVPN can reach its management
     * interface.
     */
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mOpenVPNService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mOpenVPNService = null;
        }
    };
    private ServiceConnection mWireguardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WireguardService.LocalBinder binder = (WireguardService.LocalBinder) service;
            mWireGuardService = binder.getService();
            // Registering here is what makes OnWireguardStateChanged receive state changes. The
            // reference becomes null again when the service disconnects.
            mWireGuardService.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWireGuardService = null;
        }
    };

    @Override
    public void OnWireguardStateChanged(WireguardService.States state) {
        // Only CONNECTED is handled; other states are ignored. connectVPN schedules no timeout for
        // WireGuard either, so a WireGuard failure leads to no retry from this class.
        if (state.equals(WireguardService.States.CONNECTED)) {
            ShowConnectedActivity();
        }
    }

    /**
     * Returns a new anonymous connector on each call. Its onUpdate receives the OpenConnect
     * service, and its state is acted on only when the persisted service is cisco.
     */
    private VPNConnector getCiscoConnector() {
        return new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                int code = service.getConnectionState();
                // Logs the readable state name at error level whatever the state is, including for
                // other selected services.
                Log.e("Status", service.getConnectionStateName());
                if (getLastService().toLowerCase().equals("cisco")) {
                    // OpenConnect states: 4 connecting, 5 connected, 6 disconnected
                    if (code == 5) {
                        ShowConnectedActivity();
                    } else if (code == 4) {
                        mInitiated = true;
                    } else if (code == 6) {
                        if (mInitiated && getLastService().toLowerCase().equals("cisco")) {
                            stopVPN();
                            onActivityResult(VPN_REQUEST, RESULT_OK, null);
                        }
                    }
                }
            }
        };
    }

    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            // Registering the callback routes the proxy service's EVENT_SUCCESS and EVENT_ERROR
            // strings to onProxyVPNServiceMessage.
            mProxyService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DigitalResistanceService.LocalBinder localBinder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = localBinder.getService();
            // Registering the callback routes this service's event strings to
            // onResistanceServiceMessage.
            mDigitalResistanceService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    /**
     * Logs each state with its error state and profile UUID, then maps CONNECTED without error to
     * success, CONNECTING to mInitiated, and DISABLED with an error to a retry.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());
            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED &&
                    mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                // The listener is removed before ShowConnectedActivity finishes this activity, so
                // no further state changes reach it.
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                ShowConnectedActivity();
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTING) {
                mInitiated = true;
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.DISABLED) {
                // DISABLED with NO_ERROR is ignored. Only an attempt that ended with an error,
                // after it was marked initiated and while ikev2 is the persisted service, triggers
                // teardown and retry.
                if (!mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)
                        && mInitiated && getLastService().toLowerCase().equals("ikev2")) {
                    stopVPN();
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                }
            }
        }
    };
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Binding starts this chain only if the listener must also be told about a tunnel that
            // is already up.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service)
                    .getService();
            if (mStrongSwanVPNService != null) {
                // If IKEv2 is already connected when the binding completes, the activity jumps
                // straight to the connected screen. The listener is still registered so onPause
                // can remove it.
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)) {
                    ShowConnectedActivity();
                }
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its view inflation interceptors apply to every
        // view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause normally unbinds these connections already, and unbindService throws for a
        // connection that is not bound. Errors are swallowed; the first throw skips the unbind
        // calls after it.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNConnection);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and leaves the activity only when the drawer
        // is already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mServicesSpinner = findViewById(R.id.spn_services);
        mCountriesSpinner = findViewById(R.id.spn_countries);
        mServersSpinner = findViewById(R.id.spn_servers);
        // The spinners are not used for direct picking. The holder views open ListActivity, and
        // the index it returns is applied in onActivityResult. Only dismissConnecting enables the
        // service and country spinners again.
        mServicesSpinner.setEnabled(false);
        mCountriesSpinner.setEnabled(false);
        mServersSpinner.setEnabled(false);

        // Each picker uses its own request code (100, 200, 300) with MODE 0, 1 or 2.
        // onActivityResult uses the code to decide which spinner receives the returned
        // SELECTED_INDEX.
        findViewById(R.id.service_holder).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ListActivity.class);
            intent.putExtra("MODE", 0);
            intent.putExtra("SELECTED_INDEX", mServicesSpinner.getSelectedItemPosition());
            startActivityForResult(intent, 100);
        });

        findViewById(R.id.country_holder).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ListActivity.class);
            intent.putExtra("MODE", 1);
            intent.putExtra("SELECTED_INDEX", mCountriesSpinner.getSelectedItemPosition());
            // The country list depends on the current service, so ListActivity receives the
            // service name shown in the services spinner.
            intent.putExtra("SELECTED_SERVICE", mServicesSpinner.getSelectedItem().toString());
            startActivityForResult(intent, 200);
        });

        findViewById(R.id.server_holder).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ListActivity.class);
            intent.putExtra("MODE", 2);
            intent.putExtra("SELECTED_INDEX", mServersSpinner.getSelectedItemPosition());
            intent.putExtra("SELECTED_SERVICE", mServicesSpinner.getSelectedItem().toString());
            // mCountryToConnect holds the country last set by bindServers, which is the country
            // the server list was built from.
            intent.putExtra("SELECTED_COUNTRY", mCountryToConnect);
            startActivityForResult(intent, 300);
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                (MenuItem item) -> {
                    switch (item.getItemId()) {
                        case R.id.nav_logout:
                            logout();
                            break;
                        case R.id.nav_profile:
                            startActivityForResult(new Intent(MainActivity.this, AccountDetailsActivity.class), 1);
                            break;
                        case R.id.nav_change_password:
                            HttpService.performAction(MainActivity.this, "ChangePasswordUrl");
                            break;
                        case R.id.nav_homepage:
                            HttpService.performAction(MainActivity.this, "Website");
                            break;
                        case R.id.nav_support_request:
                            HttpService.performAction(MainActivity.this, "Support");
                            break;
                        case R.id.nav_telegram_channel:
                            HttpService.performAction(MainActivity.this, "Telegram");
                            break;
                        case R.id.nav_instagram_channel:
                            HttpService.performAction(MainActivity.this, "Instagram");
                            break;
                        case R.id.nav_per_app_settings:
                            startActivity(new Intent(MainActivity.this, PerAppActivity.class));
                            break;
                    }
                    // Returning false leaves the tapped item unchecked in the navigation view
                    // after its action runs.
                    return false;
                }
        );
        Menu navMenu = navigationView.getMenu();
        // Test accounts hide the profile and change-password entries. The proxy entry below is
        // always hidden.
        if (SharedPreferenceHelper.isTest(this)) {
            navMenu.findItem(R.id.nav_profile).setVisible(false);
            navMenu.findItem(R.id.nav_change_password).setVisible(false);
        }
        navMenu.findItem(R.id.nav_proxy).setVisible(false);
        mConnectLayout = findViewById(R.id.btnLayout);
        mRippleBackground = findViewById(R.id.rippleButton);
        // The ripple animation runs from the start. showConnecting and dismissConnecting only stop
        // it, change its color and restart it.
        mRippleBackground.startRippleAnimation();
        mConnectionStatus = findViewById(R.id.txtConnectionStatus);
        mMenuImage = findViewById(R.id.imgMenu);
        mMenuImage.setOnClickListener((View v) -> {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        });
        // Tapping the dashboard text behaves exactly like tapping the menu icon, which opens the
        // drawer.
        findViewById(R.id.txtDashbord).setOnClickListener(view -> mMenuImage.performClick());


        // Without settings, services or user in StaticContext, nothing below can bind, so the
        // activity hands off to the splash screen. It returns before the connect button is wired
        // and before any data is bound.
        if (StaticContext.Settings == null || StaticContext.Services == null || StaticContext.User == null)
        {
            showSplashScreen();
            return;
        }
        mConnectLayout.setOnClickListener(v -> {
            // A tap during a connection cancels it: the UI resets and every backend is stopped.
            if (mIsConnecting) {
                dismissConnecting();
                mConnectionStatus.setText(getString(R.string.status_not_connected));
                mIsConnecting = false;
                stopVPN();
            } else {
                // VpnService.prepare returns an Intent when the user still has to grant VPN
                // consent and null when consent exists. In the null case the result handler is
                // called directly with RESULT_OK.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, VPN_REQUEST);
                } else {
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                }
            }
        });
        // Asks for battery optimization exemption only when the app is not already exempt.
        if (!checkBattryIgnoring()) {
            requestBatteryPermission();
        }
        bindData();
    }

    boolean checkBattryIgnoring() {
        // isIgnoringBatteryOptimizations exists only from API 23, hence the version check.
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        } else {
            return true; // true on lower OS
        }
    }

    void requestBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // An exempt app opens the general optimization settings list; otherwise the
                // request dialog is opened for this package through a package: URI.
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                }
                // Any failure to start the settings screen, such as no activity handling the
                // action, is swallowed, and the main screen stays as it is.
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Marks the user logged out in preferences and then goes through the splash screen, which
     * starts the app flow again.
     */
    public void logout() {
        SharedPreferenceHelper.setLoggedOut(this);
        showSplashScreen();
    }

    /**
     * CLEAR_TOP with NEW_TASK plus finish removes this activity from the back stack, so Back from
     * the splash screen cannot return here.
     */
    private void showSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Cancels the pending timeout and clears mInitiated before leaving. Without this, a scheduled
     * timeout task could still call stopVPN after the tunnel came up.
     */
    private void ShowConnectedActivity() {
        stopTimer();
        mInitiated = false;
        Intent intent = new Intent(this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * bindServices starts the service, country and server chain through the spinner listeners. The
     * update and message dialogs are independent of it.
     */
    void bindData() {
        bindUser();
        checkUpdates();
        bindServices();
        checkMessages();
    }

    void bindUser() {
        View nav = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        TextView txtDays = nav.findViewById(R.id.txtRemainingDays);
        // Shows a fixed label followed by the day count that StaticContext.getRemainingDays
        // returns.
        txtDays.setText("روز های باقی مانده : ".concat(String.valueOf(StaticContext.getRemainingDays())));
    }

    private void checkUpdates() {
        try {
            // All three settings are stored as strings. A missing key or a non-numeric version
            // throws, is swallowed, and no dialog appears. For example, AppVersion "42" with
            // VERSION_CODE 40 shows the dialog, while "40" does not.
            int version = Integer.parseInt(StaticContext.Settings.getString("AppVersion"));
            String url = StaticContext.Settings.getString("AppUrl");
            boolean forceUpdate = Boolean.parseBoolean(StaticContext.Settings.getString("ForceUpdate"));
            if (BuildConfig.VERSION_CODE < version) {
                DialogInterface.OnClickListener downloadListener = (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // For a forced update the download button also closes this activity, so the
                    // user cannot continue on the old version from here. The last showMessage
                    // argument is the inverse of forceUpdate.
                    if (forceUpdate) {
                        dialog.dismiss();
                        finish();
                    }
                };
                DialogTools.showMessage(this, "نسخه جدید برنامه آماده شده است", "به روز رسانی", "دانلود", downloadListener, !forceUpdate);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Follows the same flow as checkUpdates() but reads the AppVersionReseller, AppUrlReseller and
     * ForceUpdateReseller settings keys.
     */
    private void checkUpdates(boolean reseller) {
        try {
            int version = Integer.parseInt(StaticContext.Settings.getString("AppVersionReseller"));
            String url = StaticContext.Settings.getString("AppUrlReseller");
            boolean forceUpdate = Boolean.parseBoolean(StaticContext.Settings.getString("ForceUpdateReseller"));
            if (BuildConfig.VERSION_CODE < version) {
                DialogInterface.OnClickListener downloadListener = (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    if (forceUpdate) {
                        dialog.dismiss();
                        finish();
                    }
                };
                DialogTools.showMessage(this, "نسخه جدید برنامه آماده شده است", "به روز رسانی", "دانلود", downloadListener, !forceUpdate);
            }
        } catch (Exception ex) {

        }
    }

    void checkMessages() {
        try {
            // A server message appears once per MessageVersion. It is shown only when that version
            // is above the stored MESSAGE_VERSION, and the new version is stored right away
            // whatever the user does. For example, stored 3 and server 4 shows it and stores 4, so
            // it is not shown again.
            if (StaticContext.Settings.getString("ShowMessage").equals("true")) {
                // Integer.valueOf throws for a non-numeric MessageVersion; the outer catch then
                // skips the message entirely.
                int version = Integer.valueOf(StaticContext.Settings.getString("MessageVersion"));
                int lastShownVersion = SharedPreferenceHelper.getSharedPreferenceInt(this, "MESSAGE_VERSION", 0);
                if (version > lastShownVersion) {
                    DialogTools.showMessage(this, StaticContext.Settings.getString("MessageText"),
                            StaticContext.Settings.getString("MessageTitle"), StaticContext.Settings.getString("MessageAction"),
                            (dialog, which) -> {
                                HttpService.performAction(this, "MessageURL");
                            }, Boolean.valueOf(StaticContext.Settings.getString("MessageCancellable")));
                    SharedPreferenceHelper.setSharedPreferenceInt(this, "MESSAGE_VERSION", version);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the service list from the keys of StaticContext.Services in iterator order and
     * restores the saved service. An empty map makes list.get(0) throw, and the catch clears the
     * adapter.
     */
    void bindServices() {
        try {
            String selectedService = SharedPreferenceHelper.getSelectedService(this);
            Iterator<String> services = StaticContext.Services.keys();
            List<String> list = new ArrayList<>();
            while (services.hasNext()) {
                String key = services.next();
                list.add(key);
            }
            // When no service was saved yet, the first key becomes the selection.
            if (selectedService.isEmpty())
                selectedService = list.get(0);
            ServicesAdapter adapter = new ServicesAdapter(list);
            // The listener is attached before the adapter, so the selection made when the adapter
            // is set, or by setSelection below, starts bindCountries.
            mServicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mServiceToConnect = mServicesSpinner.getItemAtPosition(position).toString();
                    // Persisting the choice here is what getLastService returns later, and every
                    // backend state listener compares against that value.
                    SharedPreferenceHelper.setSelectedService(MainActivity.this, mServiceToConnect);
                    bindCountries(mServicesSpinner.getItemAtPosition(position).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mServicesSpinner.setAdapter(adapter);

            // Selects the saved service by name and stops at the first match. If the saved name is
            // no longer in the list, the spinner keeps position 0.
            for (int i = 0; i < list.size(); i++){
                if(list.get(i).equals(selectedService)){
                    mServicesSpinner.setSelection(i);
                    return;
                }
            }
        } catch (Exception ex) {
            mServicesSpinner.setAdapter(null);
        }
    }

    void bindCountries(String service) {
        try {

            // VPNPlus entries are read under the TikPlus key. For example, "VPNPlus" lowercases to
            // "vpnplus" and maps to "TikPlus"; every other name is used as it is.
            String service2 = service;
            if (service.toLowerCase().equals("vpnplus"))
                service2 = "TikPlus";
            JSONObject jsonObject = StaticContext.Services.getJSONObject(service2);
            Iterator<String> countries = jsonObject.keys();
            List<String> list = new ArrayList<>();
            while (countries.hasNext())
                list.add(countries.next());
            CountriesAdapter adapter = new CountriesAdapter(list);
            mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The listener captures the list built for this service, so a position always
                    // maps to a country of the current service.
                    bindServers(list.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mCountriesSpinner.setAdapter(adapter);
            // Restores the saved country only if it exists for this service; otherwise the spinner
            // stays at its default position.
            String selectedCountry = SharedPreferenceHelper.getSelectedCountry(MainActivity.this);
            for (int i = 0 ; i < list.size() ; i++){
                if(list.get(i).equals(selectedCountry)){
                    mCountriesSpinner.setSelection(i);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mCountriesSpinner.setAdapter(null);
        }
    }

    private void bindServers(String country) {
        // Reads the service from the spinner again rather than taking it as a parameter, and
        // persists the country so bindCountries can restore it next time.
        mServiceToConnect = mServicesSpinner.getSelectedItem().toString();
        mCountryToConnect = country;
        SharedPreferenceHelper.setSelectedCountry(MainActivity.this, mCountryToConnect);
        try {
            String service = mServiceToConnect;
            if (service.toLowerCase().equals("vpnplus"))
                service = "TikPlus";
            JSONArray servers = StaticContext.Services.getJSONObject(service).getJSONArray(country);
            int count = servers.length();

            // The server row is visible only for OpenVPN with more than one server. In all other
            // cases it is hidden and a random server is used.
            if (mServiceToConnect.toLowerCase().equals("openvpn")) {
                if (count > 1) {
                    findViewById(R.id.server_title_holder).setVisibility(View.VISIBLE);
                    findViewById(R.id.server_main_holder).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.server_title_holder).setVisibility(View.INVISIBLE);
                    findViewById(R.id.server_main_holder).setVisibility(View.INVISIBLE);

                }
            } else {
                findViewById(R.id.server_title_holder).setVisibility(View.INVISIBLE);
                findViewById(R.id.server_main_holder).setVisibility(View.INVISIBLE);
            }
            List<String> list = new ArrayList<>();
            // A server without a ServerName is labeled "Server #" plus its index, for example
            // "Server #2" for index 2. This keeps list positions equal to JSON array indices,
            // which onItemSelected relies on.
            for (int i = 0; i < count; i++) {
                try {
                    list.add(servers.getJSONObject(i).getString("ServerName"));
                } catch (Exception ex) {
                    String serverName = "Server #".concat(String.valueOf(i));
                    list.add(serverName);
                }
            }
            ServersAdapter adapter = new ServersAdapter(list);
            mServersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String service = mServiceToConnect;
                        if (service.toLowerCase().equals("vpnplus"))
                            service = "TikPlus";
                        JSONArray servers = StaticContext.Services.getJSONObject(service).getJSONArray(mCountryToConnect);
                        // The spinner position is used directly as the index into the country's
                        // JSON array. This works only because the labels above were built one per
                        // array element, in order.
                        mServerToConnect = servers.getJSONObject(position);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mServersSpinner.setAdapter(adapter);
            // Starts on a random server. For example, with 3 servers any index from 0 to 2 is
            // selected, which sets mServerToConnect through the listener. An empty array leaves
            // mServerToConnect unchanged.
            if(list.size() > 0) {
                Random random = new Random();
                int index = random.nextInt(list.size());
                mServersSpinner.setSelection(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every backend, whichever is active. Each one sits in its own try block, so a service
     * that was never bound (its field still null) cannot prevent the others from stopping.
     */
    void stopVPN() {
        // Cleared first so that the disconnect events this teardown causes are not taken for a
        // failed attempt and do not start another retry.
        mInitiated = false;
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ex) {
        }
        try {
            mWireGuardService.disconnectVPN();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ex) {
        }
        try {
            // Reaches the OpenConnect service through the connector's service field. If that field
            // is null, the exception is swallowed and the rest of the teardown continues.
            mCiscoConnector.service.stopVPN(true);
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception ex) {
        }
        try {
            // The null checks cover a service that is not bound or has no management interface
            // yet.
            if ((mOpenVPNService != null) && (mOpenVPNService.getManagement() != null))
                mOpenVPNService.getManagement().stopVPN(false);
        } catch (Exception ex) {
        }
        try {
            // Marks the connected OpenVPN profile as disconnected in ProfileManager and also sends
            // a DISCONNECT_VPN stop to the service, whether or not it was bound.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction(OpenVPNService.DISCONNECT_VPN);
            stopService(intent);
        } catch (Exception ex) {
        }
        // IKEv2 is disconnected only through the bound state service. An unbound service means
        // there is nothing to disconnect here.
        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.disconnect();
    }

    /**
     * Turns the downloaded profile text into a reader for ConfigParser, converting with the
     * platform default charset. It injects the stored USERNAME and PASSWORD, then starts OpenVPN.
     * Any parse or connect error shows an error dialog and resets the UI.
     */
    void onOpenVPNProfile(String configuration) {
        Log.d("OpenVPN", "Profile Received");
        byte[] configurationBytes = configuration.getBytes();
        ByteArrayInputStream configurationInputStream = new ByteArrayInputStream(configurationBytes);
        InputStreamReader inputStreamReader = new InputStreamReader(configurationInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        ConfigParser config = new ConfigParser();
        try {
            config.parseConfig(bufferedReader);
            VpnProfile vpnProfile = config.convertProfile();
            String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
            vpnProfile.mUsername = username;
            vpnProfile.mPassword = password;
            // Success or failure then arrives through mOpenVPNListener, not through a return
            // value.
            OpenVPN.Connect(this, getString(R.string.publisher), vpnProfile);
        } catch (Exception ex) {
            DialogTools.showError(this, "عدم امکان خواندن پروفایل", true);
            dismissConnecting();
        }
    }

    @Override
    public void onProxyVPNServiceMessage(String callerId, String message) {
        // The proxy service reports through plain strings. Only EVENT_SUCCESS and EVENT_ERROR are
        // handled, and any other message is ignored.
        if (message.equals("EVENT_SUCCESS")) {
            ShowConnectedActivity();
        } else if (message.equals("EVENT_ERROR")) {
            dismissConnecting();
            DialogTools.showError(this, "عدم امکان ایجاد اتصال", true);
        }
    }

    @Override
    public void onResistanceServiceMessage(String callerId, String message) {
        // Uses the same string protocol as onProxyVPNServiceMessage. Errors end the attempt
        // without a retry, because no timeout or retry path is attached to these backends.
        if (message.equals("EVENT_SUCCESS")) {
            ShowConnectedActivity();
        } else if (message.equals("EVENT_ERROR")) {
            dismissConnecting();
            DialogTools.showError(this, "عدم امکان ایجاد اتصال", true);
        }
    }

    /**
     * Returns the persisted selection rather than mServiceToConnect, so the listeners still work
     * after the activity is recreated and before any spinner fires.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    /**
     * Binds every backend service on each resume; BIND_AUTO_CREATE creates a service that is not
     * running yet. Each binding result arrives later through its ServiceConnection, so the service
     * fields can still be null right after this method returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = new Intent(MainActivity.this, DigitalResistanceService.class);
            bindService(intent, mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);
            mCiscoConnector = getCiscoConnector();
            VpnStatus.addStateListener(mOpenVPNListener);
            Intent openVPNIntent = new Intent(this, OpenVPNService.class);
            // The OpenVPN bind intent carries the START_SERVICE action so that onServiceConnected
            // receives the LocalBinder it casts to.
            openVPNIntent.setAction(OpenVPNService.START_SERVICE);
            bindService(openVPNIntent, mOpenVPNConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, VpnStateService.class),
                    mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
            Intent proxyIntent = new Intent(MainActivity.this, ProxyVPNService.class);
            bindService(proxyIntent, mProxyServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, WireguardService.class),
                    mWireguardServiceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors onResume. Each step is wrapped separately because a service whose binding never
     * completed leaves its field null, and the call on it would throw.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ex) {
        }
        try {
            mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ex) {
        }
        try {
            mWireGuardService.unregisterCallback();
            unbindService(mWireguardServiceConnection);
        } catch (Exception ex) {
        }
        // Logs the Cisco state only when the connector already holds its service, then unbinds the
        // connector in every case.
        if (mCiscoConnector.service != null)
            Log.d("TAG", String.valueOf(mCiscoConnector.service.getConnectionState()));
        mCiscoConnector.unbind();

        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception ex) {
        }
        // StrongSwan is unbound only when its connection completed. A null field means there is
        // nothing to remove or unbind.
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            unbindService(mStrongSwanServiceConnection);
        }
    }

    /**
     * OkHttp calls back on a background thread, so every UI step goes through runOnUiThread. The
     * body string is read on the background thread before that switch.
     */
    private Callback getOpenVPNCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissConnecting();
                    String errorMessage = "عدم برقراری ارتباط با سرور";
                    DialogTools.showError(MainActivity.this, errorMessage, true);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Only status 200 is accepted as a profile. Any other code, such as 404, and
                    // any read error show the same connection error and reset the UI.
                    if (response.code() == 200) {
                        String strResponseBody = response.body().string();
                        runOnUiThread(() -> onOpenVPNProfile(strResponseBody));
                    } else {
                        runOnUiThread(() -> {
                            dismissConnecting();
                            String errorMessage = "عدم برقراری ارتباط با سرور";
                            DialogTools.showError(MainActivity.this, errorMessage, true);
                        });
                    }
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        dismissConnecting();
                        String errorMessage = "عدم برقراری ارتباط با سرور";
                        DialogTools.showError(MainActivity.this, errorMessage, true);
                    });
                }
            }
        };
    }

    /**
     * Records the connection time, then calls the connect method for the lowercase service name.
     * An unknown name matches no case and does nothing.
     */
    private void connectVPN(String service, JSONObject server) {
        SharedPreferenceHelper.setConnectionTime(this);
        try {
            String serviceLowerCase = service.toLowerCase();
            switch (serviceLowerCase) {
                case "cisco":
                    connectCisco(server.getString("Address"));
                    // If no success arrives within 15000 ms, the task stops every backend and runs
                    // the connect path again on the UI thread. ShowConnectedActivity cancels this
                    // task through stopTimer.
                    mConnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                stopVPN();
                                onActivityResult(VPN_REQUEST, RESULT_OK, null);
                            });
                        }
                    }, 15000);
                    break;
                case "openvpn":
                    connectOpenVPN(server.getString("ProfileUrl"));
                    mConnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                stopVPN();
                                onActivityResult(VPN_REQUEST, RESULT_OK, null);
                            });
                        }
                    }, 15000);
                    break;
                case "tikplus":
                // TikPlus and VPNPlus both connect through the ShadowsocksR parameters of the
                // selected server.
                case "vpnplus":
                    connectShadowsocksR(server.getString("Address"), server.getInt("Port"),
                            server.getString("Encryption"), server.getString("Password"), server.getString("Obfs"),
                            server.getString("ObfsParams"), server.getString("Protocol"), server.getString("ProtocolParams"));
                    break;
                case "supersocks":
                    connectStunnelSocks(server);
                    break;
                case "stunnel":
                    // A server without Mode uses 0, which connectStunnel maps to the HTTPS
                    // backend. Any non-zero value selects SOCKS5.
                    connectStunnel(server.getString("Address"), server.getInt("Port"),
                                server.has("Mode") ? server.getInt("Mode") : 0);
                    break;
                // socks5 servers go to DigitalResistanceService with the ShadowsocksR mode, not to
                // ProxyVPNService.
                case "socks5":
                    connecttiknetproxy(server);
                    break;
                case "ikev2":
                    connectIKEv2(server.getString("Address"));
                    mConnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                stopVPN();
                                onActivityResult(VPN_REQUEST, RESULT_OK, null);
                            });
                        }
                    }, 15000);
                    break;
                case "wireguard":
                    connectWireguard(server);
                    break;
            }
        } catch (Exception ex) {
            dismissConnecting();
            runOnUiThread(() -> DialogTools.showError(this, "Internal Error !", true));
        }
    }

    /**
     * Starts DigitalResistanceService in supersocks mode with the shared credentials stored on the
     * server entry. The result returns through onResistanceServiceMessage.
     */
    private void connectStunnelSocks(JSONObject server) {
        showConnecting();
        try {
            Intent intent = new Intent(MainActivity.this, DigitalResistanceService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SUPERSOCKS");
            intent.putExtra("REMOTE_SERVER", server.getString("Address"));
            intent.putExtra("REMOTE_PORT", server.getInt("Port"));
            intent.putExtra("LOCAL_USERNAME", server.getString("SharedUsername"));
            intent.putExtra("LOCAL_PASSWORD", server.getString("SharedPassword"));
            startService(intent);
        } catch (Exception ex) {
            dismissConnecting();
        }
    }

    /**
     * Passes every ShadowsocksR field of the server to DigitalResistanceService. A missing field
     * throws, and the catch resets the UI without starting the service.
     */
    private void connecttiknetproxy(JSONObject server) {
        showConnecting();
        try {
            Intent intent = new Intent(MainActivity.this, DigitalResistanceService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKSR");
            intent.putExtra("REMOTE_SERVER", server.getString("Address"));
            intent.putExtra("REMOTE_PORT", server.getInt("Port"));
            intent.putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"));
            intent.putExtra("REMOTE_PASSWORD", server.getString("Password"));
            intent.putExtra("REMOTE_PROTOCOL", server.getString("Protocol"));
            intent.putExtra("REMOTE_OBFS", server.getString("Obfs"));
            intent.putExtra("REMOTE_OBFS_PARAM", server.getString("ObfsParams"));
            intent.putExtra("REMOTE_PROTOCOL_PARAM", server.getString("ProtocolParams"));
            startService(intent);
        } catch (Exception ex) {
            dismissConnecting();
        }
    }

    /**
     * Downloads the OpenVPN profile asynchronously with the client from
     * HttpService.getHttpClientClearText. getOpenVPNCallback passes the body to onOpenVPNProfile
     * on the UI thread.
     */
    private void connectOpenVPN(String configUrl) {
        showConnecting();
        Request request = new Request.Builder().url(configUrl).build();
        OkHttpClient client = HttpService.getHttpClientClearText();
        okhttp3.Call call = client.newCall(request);
        call.enqueue(getOpenVPNCallback());
    }

    /**
     * Creates an OpenConnect profile for the address and opens GrantPermissionsActivity with its
     * UUID under a key made of the package name plus ".UUID". The connection state comes back
     * through the connector's onUpdate.
     */
    private void connectCisco(String serverAddress) {
        showConnecting();
        app.openconnect.VpnProfile vpnProfile = app.openconnect.core.ProfileManager.create(serverAddress);
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Passes the server's Config string unchanged to WireguardService in connect mode. The outcome
     * arrives through OnWireguardStateChanged.
     */
    private void connectWireguard(JSONObject server) {
        showConnecting();
        try {
            Intent intent = new Intent(this, WireguardService.class);
            intent.putExtra(WireguardService.Keys.MODE_KEY, WireguardService.Keys.MODE_VALUE_CONNECT);
            intent.putExtra(WireguardService.Keys.CONFIG_KEY, server.getString("Config"));
            startService(intent);
        } catch (Exception ex) {
            dismissConnecting();
        }
    }

    /**
     * Uses the user's stored login by default. When the ShouldAuth setting is exactly "false", the
     * shared credentials replace it, because a second putExtra with the same key overwrites the
     * first.
     */
    private void connectStunnel(String server, int port, int mode) {
        showConnecting();
        Intent intent = new Intent(MainActivity.this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", server);
        intent.putExtra("REMOTE_PORT", port);
        // Mode 0 selects the STUNNEL_HTTPS backend and any other value selects STUNNEL_SOCKS5.
        intent.putExtra("STUNNEL_BACKEND_MODE", mode == 0 ? "STUNNEL_HTTPS" : "STUNNEL_SOCKS5");
        intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        if (StaticContext.Settings.has("ShouldAuth")) {
            try {
                if (StaticContext.Settings.getString("ShouldAuth").equals("false")) {
                    intent.putExtra("LOCAL_USERNAME", StaticContext.Settings.getString("SharedUsername"));
                    intent.putExtra("LOCAL_PASSWORD", StaticContext.Settings.getString("SharedPassword"));
                }
            } catch (Exception ex) {
            }
        }
        showConnecting();
        startService(intent);
    }

    /**
     * Sends the ShadowsocksR parameters to ProxyVPNService in CONNECT_SPEEDPLUS mode. The result
     * comes back through onProxyVPNServiceMessage.
     */
    private void connectShadowsocksR(String server, int port, String encryption, String password,
                                     String obfs, String obfsParam, String protocol, String protocolParam) {
        showConnecting();
        Intent intent = new Intent(MainActivity.this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
        intent.putExtra("REMOTE_SERVER", server);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("REMOTE_ENCRYPTION", encryption);
        intent.putExtra("REMOTE_PASSWORD", password);
        intent.putExtra("REMOTE_PROTOCOL", protocol);
        intent.putExtra("REMOTE_OBFS", obfs);
        intent.putExtra("REMOTE_OBFS_PARAM", obfsParam);
        intent.putExtra("REMOTE_PROTOCOL_PARAM", protocolParam);
        showConnecting();
        startService(intent);
    }

    /**
     * Reads ShouldAuth from the selected server rather than from Settings and defaults to true
     * when it is absent. Boolean.parseBoolean treats anything other than "true" (ignoring case) as
     * false, so "no" also selects the shared credentials. The connection needs the bound
     * StrongSwan service; without it the attempt fails into the snackbar.
     */
    private void connectIKEv2(String server) {
        try {
            String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
            boolean shouldAuth = true;
            if (mServerToConnect.has("ShouldAuth")) {
                shouldAuth = Boolean.parseBoolean(mServerToConnect.getString("ShouldAuth"));
            }
            if (!shouldAuth) {
                username = StaticContext.Settings.getString("SharedUsername");
                password = StaticContext.Settings.getString("SharedPassword");
            }
            Bundle profileInfo = Strongswan.createProfile(this, username, password, server);
            if(mStrongSwanVPNService == null)
                throw new Exception("Unknown Service");
            mStrongSwanVPNService.connect(profileInfo, true);
            // The connecting UI appears only after connect was handed off successfully. Success or
            // failure then comes through mStrongSwanListener or the 15000 ms timeout.
            showConnecting();
        } catch (Exception ex) {
            dismissConnecting();
            // An indefinite snackbar with an empty action stays visible until the user taps the
            // close button.
            Snackbar.make(mConnectLayout, "عدم امکان ایجاد اتصال", Snackbar.LENGTH_INDEFINITE)
                    .setAction("بستن", view -> {
                    })
                    .show();
        }
    }


    /**
     * Handles two jobs: the VPN consent result, which this class also fakes to start connects and
     * retries, and the index chosen in ListActivity for the three pickers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == VPN_REQUEST) {
                mInitiated = false;
                stopTimer();
                // A new random server is picked when none is selected yet, or on a retry while
                // still connecting. A retry therefore may land on a different server in the same
                // country.
                if (mServerToConnect == null || (mRetries != 0 && mIsConnecting)) {
                    try {
                        JSONArray servers = StaticContext.Services.getJSONObject(mServiceToConnect).getJSONArray(mCountryToConnect);
                        int length = servers.length();
                        Random rand = new Random();
                        mServerToConnect = servers.getJSONObject(rand.nextInt(length));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Gives two attempts in total. The first call connects with mRetries 0 and raises
                // it to 1. A timeout re-enters, picks a new server, connects, and raises it to 2.
                // The next timeout reaches this branch, shows the failure, and dismissConnecting
                // resets it to 0.
                if (mRetries >= 2) {
                    runOnUiThread(() -> {
                        Snackbar.make(mConnectLayout, "عدم برقراری ارتباط با سرور", Snackbar.LENGTH_LONG)
                                .setAction("بستن", view -> {
                                }).setActionTextColor(Color.WHITE)
                                .show();
                        dismissConnecting();
                    });
                    stopVPN();
                } else {
                    connectVPN(mServiceToConnect, mServerToConnect);
                    mRetries++;
                }
            }
        }

        if (resultCode == RESULT_OK && (requestCode == 100 || requestCode == 200 || requestCode == 300)) {
            // A missing result or a result without SELECTED_INDEX leaves the selections unchanged.
            if (data == null || data.getExtras() == null || !data.hasExtra("SELECTED_INDEX"))
                return;
            Bundle bundle = data.getExtras();
            // setSelection fires the spinner's listener, so picking a service or country rebuilds
            // the lists below it.
            int selectedIndex = bundle.getInt("SELECTED_INDEX", 0);
            switch (requestCode) {
                case 100:
                    mServicesSpinner.setSelection(selectedIndex);
                    break;
                case 200:
                    mCountriesSpinner.setSelection(selectedIndex);
                    break;
                case 300:
                    mServersSpinner.setSelection(selectedIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posted through runOnUiThread so callers on any thread can use it; on the UI thread it runs
     * at once. The servers spinner is not touched.
     */
    void showConnecting() {
        runOnUiThread(() -> {
            mConnectionStatus.setText(getString(R.string.status_connecting));
            findViewById(R.id.connection_state).setBackgroundResource(R.drawable.ic_state_conneting);
            mRippleBackground.stopRippleAnimation();
            mRippleBackground.setRippleColor(getResources().getColor(R.color.colorConnecting));
            mRippleBackground.startRippleAnimation();
            mIsConnecting = true;
            mServicesSpinner.setEnabled(false);
            mCountriesSpinner.setEnabled(false);
        });
    }

    /**
     * Besides resetting the visuals, it zeroes mRetries, re-enables the service and country
     * spinners, and cancels any pending timeout, so a later attempt starts with a full retry
     * budget.
     */
    void dismissConnecting() {
        runOnUiThread(() -> {
            mRetries = 0;
            findViewById(R.id.connection_state).setBackgroundResource(R.drawable.ic_state_notconnected);
            mConnectionStatus.setText(getString(R.string.status_not_connected));
            mRippleBackground.stopRippleAnimation();
            mRippleBackground.setRippleColor(getResources().getColor(R.color.colorNotConnected));
            mRippleBackground.startRippleAnimation();
            mIsConnecting = false;
            mServicesSpinner.setEnabled(true);
            mCountriesSpinner.setEnabled(true);
            stopTimer();
        });
    }

    /**
     * A cancelled Timer cannot schedule again, so a new one always replaces it. purge drops the
     * cancelled tasks from the old queue.
     */
    void stopTimer() {
        try {
            if (mConnectionTimer != null) {
                mConnectionTimer.cancel();
                mConnectionTimer.purge();
            }
            mConnectionTimer = new Timer();
        } catch (Exception ex) {
        }
    }
}
