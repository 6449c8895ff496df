/*
 * Runs the app end to end under Robolectric against a local Backend: each test starts at
 * SplashScreen, signs in with a saved account, picks a service and country, taps connect and
 * follows the activities that open. setUp restores the backend's catalog and profiles from
 * class-level snapshots, points HttpService at the backend, and creates one instance of each
 * tunnel service with its binder registered for bindService. pump moves things forward: it
 * delivers service starts to those instances, queues activity starts and runs permission grants.
 * follow takes the next queued activity and makes it mCurrent, so start() must come before tap and
 * follow.
 */
package com.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import com.google.android.material.navigation.NavigationView;
import com.mellavo.Activities.ConnectedActivity;
import com.mellavo.Activities.MainActivity;
import com.mellavo.Activities.SplashScreen;
import com.mellavo.Services.DigitalResistanceService;
import com.mellavo.Services.GameProxyService;
import com.mellavo.Services.ProxyVPNService;
import com.mellavo.Services.WireguardService;
import com.mellavo.Utils.PerAppTools;
import com.mellavo.Utils.SharedPreferenceHelper;
import com.mellavo.backend.Backend;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * The message the app shows when no server can be reached; assertNotConnected waits for it in
     * a snackbar, and one test compares a dialog's message with it.
     */
    private static final String NO_SERVER = "عدم برقراری ارتباط با سرور";
    /**
     * Keyed by class name, so pump can route an intent by cls(intent) and service() can find an
     * instance by its class.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Every start command pump delivered, in order; its size at delivery is the startId, so the
     * first start gets 1 and the second gets 2.
     */
    private final List<Intent> mStarts = new ArrayList<>();
    /**
     * Activity intents pump collected, oldest first, with GrantPermissionsActivity left out;
     * follow polls from the head.
     */
    private final Deque<Intent> mActivityStarts = new ArrayDeque<>();
    /**
     * Shared by all tests because it is started once per class; tests change its maps, and setUp
     * puts them back.
     */
    private static Backend mBackend;
    private static String mCatalog;
    private static Map<String, String> mProfiles;
    private Application mApp;
    private ActivityController<? extends Activity> mCurrent;
    /**
     * How many GrantPermissionsActivity starts pump swallows before it runs them; the check uses
     * the old value, so 1 drops the first start (leaving 0) and runs the next one (leaving -1).
     */
    private int mWithheldGrants;

    @BeforeClass
    public static void startBackend() throws Exception {
        mBackend = new Backend();
        mBackend.start();
        // Kept as text so each setUp parses a fresh deep copy; server() edits the live catalog in
        // place.
        mCatalog = mBackend.services.toString();
        mProfiles = new HashMap<>(mBackend.profiles);
    }

    @AfterClass
    public static void stopBackend() {
        mBackend.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.loopbackOnly();
        // Each top-level service is replaced whole by its snapshot, so nested edits such as
        // ShouldAuth or Address from an earlier test are gone.
        JSONObject catalog = new JSONObject(mCatalog);
        for (Iterator<String> services = catalog.keys(); services.hasNext(); ) {
            String service = services.next();
            mBackend.services.put(service, catalog.get(service));
        }
        // Overwrites the profiles the snapshot names, which undoes changes like the "garbage" or
        // closed-port profiles.
        mBackend.profiles.putAll(mProfiles);
        HttpService.API_URL = mBackend.apiUrl();
        // The same server under a different host name, so both the main and backup URLs reach it.
        HttpService.API_URL_BACKUP = mBackend.backupApiUrl();
        // Static state survives between tests in one JVM, so each test starts with no cached
        // catalog, settings or user.
        StaticContext.Services = StaticContext.Settings = StaticContext.User = null;
        // mLastLevel is static and would otherwise keep the connected level from the previous
        // test.
        VpnStatus.mLastLevel = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
        mApp = RuntimeEnvironment.getApplication();
        // With a null result, VpnService.prepare reports that no consent intent is needed.
        ShadowVpnService.setPrepareResult(null);
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(mApp.getPackageName(), true);
        // The host's part: one running instance per service, its binder given to every bindService of it;
        // unbindService calls no onServiceDisconnected on Android.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Not bound here: its killProcesses runs pkill on this machine, where other sessions' processes live.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, DigitalResistanceService.class));
        // One created instance per service class, stored before its binder is registered, so later
        // binds and pump deliveries all reach the same object.
        for (Class<? extends Service> cls : new Class[]{OpenVPNService.class, OpenVpnService.class, VpnStateService.class,
                WireguardService.class, ProxyVPNService.class, GameProxyService.class}) {
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            mServices.put(cls.getName(), service);
            // The registered intent must match the one the app binds with, so OpenVPNService's
            // carries the START_SERVICE action and the others carry none.
            Intent bind = new Intent(mApp, cls).setAction(cls == OpenVPNService.class ? OpenVPNService.START_SERVICE : null);
            // onBind runs once here, and every bindService with a matching intent gets this
            // binder.
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        }
        // The last argument is false here;
        // anEngineDroppingTheTunnelReturnsAndATestAccountSeesNoProfile signs in again with true to
        // see the test-account screen.
        SharedPreferenceHelper.setLoggedIn(mApp, "reza", "reza-pass", false);
    }

    @After
    public void tearDown() {
        // Activities are ended first, while the services they bind to still exist.
        end();
        for (ServiceController<? extends Service> service : mServices.values()) service.destroy();
        // Runs whatever the destroy calls posted, so nothing carries over to the next test's
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        StaticContext.Services = StaticContext.Settings = StaticContext.User = null;
    }

    /**
     * Exceptions are ignored so teardown still reaches the service cleanup when a lifecycle step
     * throws.
     */
    private void end() {
        try {
            if (mCurrent != null) mCurrent.pause().stop().destroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives an empty string for an intent with no component, so equals and containsKey never
     * receive null.
     */
    private static String cls(Intent intent) {
        return intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    private <T> T service(Class<T> cls) {
        // The instance created in setUp; a class outside the six built there gives a
        // NullPointerException.
        return (T) mServices.get(cls.getName()).get();
    }

    /** Idles the main looper until the condition holds, running what the app starts as a device would. */
    private boolean pump(BooleanSupplier until) {
        // Each round drains the started services before the started activities, then checks the
        // condition, so it sees the effects of everything delivered so far.
        return TestSupport.waitFor(() -> {
            for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; )
                if (i.getExtras() != null && mServices.containsKey(cls(i))) {
                    mStarts.add(i);
                    mServices.get(cls(i)).withIntent(i).startCommand(0, mStarts.size());
                }
            for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; )
                if (!cls(i).equals(GrantPermissionsActivity.class.getName())) mActivityStarts.add(i);
                else if (mWithheldGrants-- <= 0) Robolectric.buildActivity(GrantPermissionsActivity.class, i).setup();
            return until.getAsBoolean();
        });
    }

    /** Waits for the next activity started (a repeated start of the current one aside), asserts it and moves there. */
    private <T extends Activity> T follow(Class<T> expected) {
        // Captured before pumping; starts of this same class are discarded only while they sit at
        // the head of the queue.
        String from = mCurrent.get().getClass().getName();
        pump(() -> {
            while (!mActivityStarts.isEmpty() && cls(mActivityStarts.peek()).equals(from)) mActivityStarts.poll();
            return !mActivityStarts.isEmpty();
        });
        Intent next = mActivityStarts.poll();
        // If nothing arrives, next is null and this fails with the expected class against null.
        assertEquals(expected.getName(), next == null ? null : cls(next));
        boolean finishing = mCurrent.get().isFinishing();
        // A finishing activity is paused before the new one is set up and is stopped and destroyed
        // afterwards, the order Android uses; one that is not finishing is left in its state and
        // is no longer tracked.
        if (finishing) mCurrent.pause();
        ActivityController<T> created = Robolectric.buildActivity(expected, next).setup();
        if (finishing) mCurrent.stop().destroy();
        mCurrent = created;
        // Processes what the new activity started while it was being set up, before the caller
        // looks at it.
        pump(() -> true);
        return created.get();
    }

    /** Signs in with the saved account through the splash screen, then picks the service and country. */
    private MainActivity start(String service, String country) {
        // Closes the previous flow, which lets one test call start again, as the IKEv2 and
        // test-account tests do.
        end();
        mCurrent = Robolectric.buildActivity(SplashScreen.class).setup();
        MainActivity main = follow(MainActivity.class);
        // The service is picked before the country, and each pick is asserted before the next one
        // runs.
        pick(main, R.id.spn_services, service);
        pick(main, R.id.spn_countries, country);
        return main;
    }

    private void pick(Activity activity, int id, String item) {
        Spinner spinner = activity.findViewById(id);
        // Selects the last item whose text matches; with no match the selection stays, and the
        // assertion below fails.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        // Lets the selection's listeners run before the selected item is read back.
        pump(() -> true);
        assertEquals(item, spinner.getSelectedItem().toString());
    }

    private static void tap(Activity activity) {
        // MainActivity and ConnectedActivity both have btnLayout, so the same tap connects on one
        // and disconnects on the other.
        activity.findViewById(R.id.btnLayout).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject server(String service, String country) throws Exception {
        // The first server of the country in the live catalog; tests edit it before start() so the
        // app's sign-in fetch returns the edit, and setUp restores it.
        return mBackend.services.getJSONObject(service).getJSONArray(country).getJSONObject(0);
    }

    private static int closedPort() throws Exception {
        // Binds an ephemeral port and closes it at once, so a connection to it normally finds
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits for the snackbar (it may come and go within one idle, its animation moving the clock) and checks the state. */
    private void assertNotConnected(MainActivity main, Runnable action) {
        List<String> shown = new ArrayList<>();
        ((ViewGroup) main.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                shown.add(((TextView) child.findViewById(R.id.snackbar_text)).getText().toString());
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        action.run();
        assertTrue(pump(() -> shown.contains(NO_SERVER)));
        assertEquals(main.getString(R.string.status_not_connected), text(main, R.id.txtConnectionStatus));
    }

    @Test
    public void openVpnFetchesTheProfileAndConnectsWithTheAccount() {
        tap(start("OpenVPN", "de"));
        ConnectedActivity connected = follow(ConnectedActivity.class);
        // Exactly one profile is stored, built from the account's credentials and from de-1's
        // remote line, which points at the backend's own port.
        assertEquals(1, ProfileManager.getInstance(mApp).getProfiles().size());
        VpnProfile profile = ProfileManager.getInstance(mApp).getProfiles().iterator().next();
        assertEquals("reza reza-pass 127.0.0.1:" + mBackend.port(),
                profile.mUsername + " " + profile.mPassword + " " + profile.mServerName + ":" + profile.mServerPort);
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel);
        tap(connected);
        follow(MainActivity.class);
        // Tapping the connected screen tears the tunnel down, and the status goes back to not
        // connected.
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
    }

    @Test
    public void openVpnProfileUnreadableOrUnreachableShowsTheError() throws Exception {
        // An unparsable profile gives the read-error dialog first; dismissing it with button 0
        // lets the second case run.
        mBackend.profiles.put("de-1", "garbage");
        MainActivity main = start("OpenVPN", "de");
        tap(main);
        AlertDialog dialog = TestSupport.newDialog(null);
        assertEquals("عدم امکان خواندن پروفایل", TestSupport.message(dialog));
        TestSupport.click(dialog, 0);
        // Edits the catalog the app holds in StaticContext, not the backend's, pointing the
        // profile at a name the backend answers with 404.
        StaticContext.Services.getJSONObject("OpenVPN").getJSONArray("de").getJSONObject(0)
                .put("ProfileUrl", "http://127.0.0.1:" + mBackend.port() + "/profiles/missing.ovpn");
        tap(main);
        assertEquals(NO_SERVER, TestSupport.message(TestSupport.newDialog(dialog)));
        assertEquals(main.getString(R.string.status_not_connected), text(main, R.id.txtConnectionStatus));
        // Neither failure got as far as a service start.
        assertTrue(mStarts.isEmpty());
    }

    @Test
    public void ciscoCreatesTheProfileAndGrantPermissionsStartsTheEngine() {
        tap(start("Cisco", "de"));
        ConnectedActivity connected = follow(ConnectedActivity.class);
        // One start command, and it carries the profile's UUID under the package-prefixed extra
        // key.
        assertEquals(1, mStarts.size());
        String uuid = mStarts.get(0).getStringExtra(mApp.getPackageName() + ".UUID");
        assertEquals("127.0.0.1:" + mBackend.port(), app.openconnect.core.ProfileManager.get(uuid).mAddress);
        // Compares the engine's raw connection-state values before and after disconnecting.
        assertEquals(5, service(OpenVpnService.class).getConnectionState());
        tap(connected);
        follow(MainActivity.class);
        assertEquals(6, service(OpenVpnService.class).getConnectionState());
    }

    @Test
    public void ikev2StoresTheAccountOrTheSharedCredentials() throws Exception {
        // The same flow runs twice: true stores the signed-in account, false stores the settings'
        // shared credentials, and only one stored profile remains after the second run.
        for (String shouldAuth : new String[]{"true", "false"}) {
            server("IKEv2", "se").put("ShouldAuth", shouldAuth);
            tap(start("IKEv2", "se"));
            ConnectedActivity connected = follow(ConnectedActivity.class);
            List<org.strongswan.android.data.VpnProfile> stored = new VpnProfileDataSource(mApp).getAllVpnProfiles();
            assertEquals(1, stored.size());
            assertEquals(shouldAuth.equals("true") ? "reza reza-pass" : "shared shared-pass",
                    stored.get(0).getUsername() + " " + stored.get(0).getPassword());
            assertEquals(VpnStateService.State.CONNECTED, service(VpnStateService.class).getState());
            tap(connected);
            follow(MainActivity.class);
            assertEquals(VpnStateService.State.DISABLED, service(VpnStateService.class).getState());
        }
    }

    @Test
    public void anIkev2DropWhileTheConnectedScreenIsPausedIsSeenOnResume() {
        tap(start("IKEv2", "se"));
        follow(ConnectedActivity.class);
        // The tunnel drops while the screen is paused; nothing may open then, and on resume the
        // drop must lead back to MainActivity.
        mCurrent.pause();
        service(VpnStateService.class).disconnect();
        pump(() -> true);
        assertTrue(mActivityStarts.isEmpty());
        mCurrent.resume();
        follow(MainActivity.class);
    }

    @Test
    public void wireGuardComesUpWithoutTheAppsKeptOut() throws Exception {
        Set<String> kept = Collections.singleton("org.telegram.messenger");
        PerAppTools.setDisabledPackages(mApp, kept);
        tap(start("WireGuard", "ch"));
        ConnectedActivity connected = follow(ConnectedActivity.class);
        // Reads the excluded-apps map by reflection; it is keyed by the publisher string and must
        // hold exactly the kept package.
        Field field = Tiknet.getBackend().getClass().getDeclaredField("mExcludedApps");
        field.setAccessible(true);
        Map<?, ?> excluded = (Map<?, ?>) field.get(Tiknet.getBackend());
        assertEquals(kept, excluded.get(mApp.getString(R.string.publisher)));
        tap(connected);
        follow(MainActivity.class);
        // Removing the exclusion can take more than one pump, so the check waits until the map is
        // empty.
        assertTrue(pump(excluded::isEmpty));
    }

    @Test
    public void aServerThatDoesNotAnswerIsTriedOnceMoreOnEveryConnect() throws Exception {
        // Both Amsterdam profiles are pointed at closed ports; the listener records the stored
        // profile's port each time OpenVPN waits for a server reply.
        int[] ports = {closedPort(), closedPort()};
        for (int i = 0; i < ports.length; i++)
            mBackend.profiles.put("nl-" + (i + 1), "client\nremote 127.0.0.1 " + ports[i] + " tcp\n");
        List<Integer> tried = new ArrayList<>();
        VpnStatus.StateListener listener = (state, message, resId, level) -> {
            if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
                tried.add(ProfileManager.getInstance(mApp).getProfiles().iterator().next().mServerPort);
        };
        VpnStatus.addStateListener(listener);
        try {
            MainActivity main = start("OpenVPN", "nl");
            Spinner servers = main.findViewById(R.id.spn_servers);
            for (int series = 1; series <= 2; series++) {
                // Switches to the other server on each pass: starting at position 0 picks 1 and
                // then 0, so series 1 must record ports[1] first and series 2 must record
                // ports[0], two attempts per connect (2 and then 4 in all).
                int chosen = 1 - servers.getSelectedItemPosition();
                pick(main, R.id.spn_servers, servers.getItemAtPosition(chosen).toString());
                assertNotConnected(main, () -> tap(main));
                assertEquals(2 * series, tried.size());
                assertEquals(ports[chosen], (int) tried.get(2 * series - 2));
            }
        } finally {
            // VpnStatus listeners are static, so the listener is removed even when an assertion
            // fails.
            VpnStatus.removeStateListener(listener);
        }
    }

    @Test
    public void theTimerRetriesASilentEngine() throws Exception {
        // Cisco is pointed at a closed port, and the first permission grant is withheld.
        server("Cisco", "de").put("Address", "127.0.0.1:" + closedPort());
        MainActivity main = start("Cisco", "de");
        mWithheldGrants = 1;
        assertNotConnected(main, () -> tap(main));
        // The engine was started once in all.
        assertEquals(1, mStarts.size());
    }

    /** The colour the connect button's ripple draws its circles in. */
    private static int rippleColour(Activity activity) {
        // Records the paint of the last circle drawn, with full alpha forced so it matches an
        // opaque colour resource; it stays 0 if no circle is drawn.
        int[] colour = {0};
        activity.findViewById(R.id.rippleButton).draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                colour[0] = paint.getColor() | 0xFF000000;
            }
        });
        return colour[0];
    }

    @Test
    public void tappingWhileConnectingCancels() {
        MainActivity main = start("IKEv2", "se");
        tap(main);
        assertEquals(main.getString(R.string.status_connecting), text(main, R.id.txtConnectionStatus));
        assertEquals(main.getColor(R.color.colorConnecting), rippleColour(main));
        // The second tap, made while still connecting, must cancel the attempt.
        tap(main);
        long end = System.currentTimeMillis() + 500;
        // Keeps pumping for half a second of wall time, so a late connected screen would have
        // shown up in the queue.
        pump(() -> System.currentTimeMillis() > end);
        assertTrue(mActivityStarts.isEmpty());
        assertEquals(VpnStateService.State.DISABLED, service(VpnStateService.class).getState());
        assertEquals(main.getString(R.string.status_not_connected), text(main, R.id.txtConnectionStatus));
        assertEquals(main.getColor(R.color.colorNotConnected), rippleColour(main));
    }

    @Test
    public void connectedScreenShowsTheTunnelItsCountryDaysAndDuration() {
        tap(start("Cisco", "de"));
        ConnectedActivity connected = follow(ConnectedActivity.class);
        assertEquals("Cisco", text(connected, R.id.txtServiceName));
        assertEquals(R.drawable.cisco, shadowOf(((ImageView) connected.findViewById(R.id.imgServiceIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Germany", text(connected, R.id.txtCountry));
        assertNotNull(((ImageView) connected.findViewById(R.id.imgCountryFlag)).getDrawable());
        assertTrue(text(connected, R.id.txtExpireAt).matches("\\d+"));
        // Must equal StaticContext.getRemainingDays(), and it must be digits only.
        assertEquals(StaticContext.getRemainingDays(), text(connected, R.id.txtExpireAt));
        assertTrue(((NavigationView) connected.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_profile).isVisible());
        String started = text(connected, R.id.txtConnectionDuration);
        // The duration starts within the first ten seconds and must change once the clock is moved
        // on in 100 ms steps.
        assertTrue(started.startsWith("00:00:0"));
        assertTrue(pump(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !text(connected, R.id.txtConnectionDuration).equals(started);
        }));
    }

    @Test
    public void anEngineDroppingTheTunnelReturnsAndATestAccountSeesNoProfile() {
        SharedPreferenceHelper.setLoggedIn(mApp, "reza", "reza-pass", true);
        tap(start("OpenVPN", "de"));
        ConnectedActivity connected = follow(ConnectedActivity.class);
        // A test account sees no profile entry in the navigation menu.
        assertFalse(((NavigationView) connected.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_profile).isVisible());
        // Stops the tunnel from the engine's side rather than through the button; the app must
        // still return to MainActivity.
        service(OpenVPNService.class).getManagement().stopVPN(false);
        follow(MainActivity.class);
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);

        tap(start("OpenVPN", "de"));
        follow(ConnectedActivity.class);
        // Changing the saved service while connected must not stop an engine drop from returning
        // to MainActivity.
        SharedPreferenceHelper.setSelectedService(mApp, "sslvpn");
        service(OpenVPNService.class).getManagement().stopVPN(false);
        follow(MainActivity.class);
    }
}
