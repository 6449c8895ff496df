/*
 * Drives the main screen end to end against a local Backend. Each test signs in through the splash
 * screen and follows into MainActivity. It then works the pickers, dialogs, drawer and per-app
 * screen, asserting on what Robolectric recorded. setUp points both API URLs at the backend,
 * clears the StaticContext caches, marks the app exempt from battery optimisation and pre-binds
 * each VPN service. Picker helpers build ListActivity from the recorded intent and hand its result
 * back to MainActivity by hand.
 */
package com.mellavo;

import static com.mellavo.TestSupport.click;
import static com.mellavo.TestSupport.findText;
import static com.mellavo.TestSupport.follow;
import static com.mellavo.TestSupport.loopbackOnly;
import static com.mellavo.TestSupport.message;
import static com.mellavo.TestSupport.newDialog;
import static com.mellavo.TestSupport.nextActivity;
import static com.mellavo.TestSupport.pressNavigation;
import static com.mellavo.TestSupport.touch;
import static com.mellavo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mellavo.Activities.AccountDetailsActivity;
import com.mellavo.Activities.MainActivity;
import com.mellavo.Activities.PerAppActivity;
import com.mellavo.Activities.SplashScreen;
import com.mellavo.Services.DigitalResistanceService;
import com.mellavo.Services.ProxyVPNService;
import com.mellavo.Services.WireguardService;
import com.mellavo.Utils.PerAppTools;
import com.mellavo.Utils.SharedPreferenceHelper;
import com.mellavo.backend.Backend;

import app.openconnect.core.OpenVpnService;
import de.blinkt.openvpn.core.OpenVPNService;
import org.strongswan.android.logic.VpnStateService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        loopbackOnly();
        // Cleared so data loaded by an earlier test in the same JVM cannot carry over; every start
        // has to fetch it again from the backend.
        StaticContext.Services = StaticContext.Settings = StaticContext.User = null;
        backend = new Backend();
        backend.start();
        // Main and backup URL both point at the local backend, so a fallback request stays on it
        // too.
        HttpService.API_URL = backend.apiUrl();
        HttpService.API_URL_BACKUP = backend.backupApiUrl();
        app = RuntimeEnvironment.getApplication();
        // Exempt by default, so start() records no battery-settings request that could be taken
        // for the next started activity; only the battery test turns this off.
        exempt(true);
        for (Class<? extends Service> c : Arrays.asList(DigitalResistanceService.class, ProxyVPNService.class,
                WireguardService.class, OpenVPNService.class, VpnStateService.class, OpenVpnService.class)) {
            Intent intent = new Intent(app, c);
            // The registered intent must match the app's bind intent, action included, for the
            // shadow to hand back this binder.
            if (c == OpenVPNService.class) intent.setAction(OpenVPNService.START_SERVICE);
            // Creates a real service instance and registers its binder, so the app's bindService
            // connects to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
                    Robolectric.buildService(c, intent).create().get().onBind(intent));
        }
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so the next test can start its own.
        backend.stop();
    }

    private void exempt(boolean exempt) {
        // Sets what PowerManager.isIgnoringBatteryOptimizations reports for the app's package.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.mellavo", exempt);
    }

    /**
     * Signs in, runs the splash screen and follows the MainActivity it starts. Calling it a second
     * time gives a fresh MainActivity that reads the saved choices again.
     */
    private MainActivity start() {
        SharedPreferenceHelper.setLoggedIn(app, "reza", "reza-pass", false);
        Robolectric.buildActivity(SplashScreen.class).setup();
        MainActivity main = follow(MainActivity.class);
        waitFor(() -> true);
        return main;
    }

    /**
     * Lists the spinner's adapter items in order as strings; the tests compare these with backend
     * keys and country codes.
     */
    private static List<String> items(Activity a, int id) {
        Spinner spinner = a.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /**
     * Throws NullPointerException, failing the test, if the spinner has no selection.
     */
    private static String selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
    }

    private static boolean rowShown(Activity a) {
        return a.findViewById(R.id.server_main_holder).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps a holder and checks that the recorded intent carries the expected MODE (0 services, 1
     * countries, 2 servers in these tests). It then builds the ListActivity from that intent and
     * checks that exactly the row at marked has its radio button checked.
     */
    private static ListActivity pick(MainActivity main, int holder, int mode, int marked) {
        touch(main, main.findViewById(holder));
        Intent intent = nextActivity();
        assertEquals(mode, intent.getIntExtra("MODE", -1));
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        row(list, marked);
        RecyclerView rows = list.findViewById(R.id.rcList);
        // Only laid-out rows are checked; row() first scrolled marked into view, so it is among
        // them.
        for (int i = 0; i < rows.getChildCount(); i++)
            assertEquals(rows.getChildAdapterPosition(rows.getChildAt(i)) == marked,
                    ((RadioButton) rows.getChildAt(i).findViewById(R.id.rd_list_selected)).isChecked());
        return list;
    }

    private static View row(ListActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.rcList);
        // A row off screen has no view holder until scrolled into view, hence the scroll and the
        // wait before reading it.
        rows.scrollToPosition(position);
        waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks a list row and passes the list's result back to the main screen.
     */
    private static void tap(MainActivity main, ListActivity list, int row) {
        row(list, row).performClick();
        deliver(main, list);
    }

    private static void deliver(MainActivity main, ListActivity list) {
        // A row click or Back must finish the list; otherwise this fails before any result is
        // passed on.
        assertTrue(list.isFinishing());
        // Feeds the list's result code and intent into MainActivity's onActivityResult for the
        // original request.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor(() -> true);
    }

    /**
     * Checks the header's remaining days, the catalog order in the service spinner, the defaults,
     * choosing by list, and that a fresh start restores the last choice.
     */
    @Test
    public void mainScreenListsTheCatalogAndChoosesTheLastChoiceAgain() throws Exception {
        MainActivity main = start();
        // Whole days from now to the end date, truncated by toDays; 400.9 days' worth of
        // milliseconds gives 400, and the header must show the same number.
        long days = TimeUnit.MILLISECONDS.toDays(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .parse("2030-12-31 23:59:59").getTime() - System.currentTimeMillis());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("روز های باقی مانده : " + days, ((TextView) header.findViewById(R.id.txtRemainingDays)).getText().toString());
        List<String> keys = new ArrayList<>();
        // The spinner must list services in the backend catalog's own key order.
        backend.services.keys().forEachRemaining(keys::add);
        assertEquals(keys, items(main, R.id.spn_services));
        // The first start selects Cisco, whose only country is de, and leaves the server row
        // hidden.
        assertEquals("Cisco", selected(main, R.id.spn_services));
        assertEquals(Arrays.asList("de"), items(main, R.id.spn_countries));
        assertFalse(rowShown(main));

        // The service list opens with row 0 marked; tapping row 1 switches service, lists nl and
        // de, keeps de selected and still hides the server row.
        tap(main, pick(main, R.id.service_holder, 0, 0), 1);
        assertEquals(Arrays.asList("nl", "de"), items(main, R.id.spn_countries));
        assertEquals("de", selected(main, R.id.spn_countries));
        assertFalse(rowShown(main));
        // The country list marks row 1 (de); tapping row 0 picks nl and reveals its two servers.
        tap(main, pick(main, R.id.country_holder, 1, 1), 0);
        assertTrue(rowShown(main));
        assertEquals(Arrays.asList("Amsterdam 1", "Amsterdam 2"), items(main, R.id.spn_servers));

        // A second start must come back with OpenVPN and nl from the saved choice.
        MainActivity again = start();
        assertEquals("OpenVPN", selected(again, R.id.spn_services));
        assertEquals("nl", selected(again, R.id.spn_countries));
        assertTrue(rowShown(again));
    }

    /**
     * Built without the splash screen, MainActivity finds nothing loaded, since setUp cleared
     * StaticContext, so it must finish and start SplashScreen.
     */
    @Test
    public void mainWithoutLoadedDataGoesBackToTheSplashScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SplashScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void pickersReturnTheTappedRowAndVpnplusListsTikPlusCountries() throws Exception {
        // The empty vpnplus entry is expected at row 8 and has no countries of its own, yet fr and
        // gb must be listed for it.
        backend.services.put("vpnplus", new JSONObject());
        MainActivity main = start();
        tap(main, pick(main, R.id.service_holder, 0, 0), 8);
        assertEquals("vpnplus", selected(main, R.id.spn_services));
        assertEquals(Arrays.asList("fr", "gb"), items(main, R.id.spn_countries));
        ListActivity countries = pick(main, R.id.country_holder, 1, 0);
        // The country list shows a readable name, so gb must appear as United Kingdom.
        assertTrue(findText(countries.findViewById(R.id.rcList), "United Kingdom") != null);
        tap(main, countries, 1);
        assertEquals("gb", selected(main, R.id.spn_countries));
        // Opens the server list for vpnplus and gb with the extras the app sends, and expects a
        // row labelled Server #0.
        Intent servers = new Intent(app, ListActivity.class).putExtra("MODE", 2).putExtra("SELECTED_SERVICE", "vpnplus")
                .putExtra("SELECTED_COUNTRY", "gb");
        assertTrue(findText(Robolectric.buildActivity(ListActivity.class, servers).setup().get().findViewById(R.id.rcList), "Server #0") != null);

        // The service list must now mark row 8; switching back to row 1 and taking its first
        // country gives a service with two servers.
        tap(main, pick(main, R.id.service_holder, 0, 8), 1);
        tap(main, pick(main, R.id.country_holder, 1, 0), 0);
        int server = ((Spinner) main.findViewById(R.id.spn_servers)).getSelectedItemPosition();
        // With two servers, 1 - server picks the other one: 0 gives 1 and 1 gives 0.
        tap(main, pick(main, R.id.server_holder, 2, server), 1 - server);
        assertEquals(1 - server, ((Spinner) main.findViewById(R.id.spn_servers)).getSelectedItemPosition());

        ListActivity list = pick(main, R.id.service_holder, 0, 1);
        // Leaving the list with Back must still finish it, and the result it delivers must leave
        // OpenVPN and nl selected.
        list.onBackPressed();
        deliver(main, list);
        assertEquals("OpenVPN", selected(main, R.id.spn_services));
        assertEquals("nl", selected(main, R.id.spn_countries));
    }

    @Test
    public void forcedUpdateOpensTheDownloadAndClosesTheApp() throws Exception {
        // A version above the installed one with ForceUpdate set must give a dialog that cannot be
        // cancelled; its button opens AppUrl and finishes the activity.
        backend.settings.put("AppVersion", "123").put("ForceUpdate", "true");
        MainActivity main = start();
        AlertDialog dialog = newDialog(null);
        assertEquals("نسخه جدید برنامه آماده شده است", message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, 0);
        assertEquals(backend.settings.getString("AppUrl"), nextActivity().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateIsOptionalWhenNotForcedAndAbsentForTheSameVersion() throws Exception {
        // 122 counts as the installed version and brings no dialog; 130 without ForceUpdate brings
        // a cancelable one that opens AppUrl but keeps the activity running.
        backend.settings.put("AppVersion", "122");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        backend.settings.put("AppVersion", "130");
        MainActivity main = start();
        AlertDialog dialog = newDialog(null);
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, 0);
        assertEquals(backend.settings.getString("AppUrl"), nextActivity().getDataString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void newMessageIsShownOnceAndItsActionOpensTheUrl() throws Exception {
        // ShowMessage with MessageVersion 3 shows MessageText once; its button opens MessageURL.
        backend.settings.put("ShowMessage", "true").put("MessageVersion", "3");
        start();
        AlertDialog dialog = newDialog(null);
        assertEquals(backend.settings.getString("MessageText"), message(dialog));
        click(dialog, 0);
        assertEquals(backend.settings.getString("MessageURL"), nextActivity().getDataString());
        start();
        // Counts every dialog shown during the test, so the second start showing the message again
        // would make this 2.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndUrlsAndBackClosesTheDrawerFirst() throws Exception {
        MainActivity main = start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The proxy drawer item must stay hidden on the main screen.
        assertFalse(nav.getMenu().findItem(R.id.nav_proxy).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        follow(AccountDetailsActivity.class);
        // ids and urls are paired by index: each drawer item must start ACTION_VIEW on the setting
        // at the same position.
        int[] ids = {R.id.nav_change_password, R.id.nav_homepage, R.id.nav_support_request, R.id.nav_telegram_channel, R.id.nav_instagram_channel};
        String[] urls = {"ChangePasswordUrl", "Website", "Support", "Telegram", "Instagram"};
        for (int i = 0; i < ids.length; i++) {
            nav.getMenu().performIdentifierAction(ids[i], 0);
            Intent view = nextActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(backend.settings.getString(urls[i]), view.getDataString());
        }

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, the first Back only closes it and the activity keeps running.
        main.onBackPressed();
        // Closing is animated: idling the looper in 50 ms steps and calling computeScroll drives
        // the settle for up to one second.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer closed, Back must finish the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Opens the per-app screen from the drawer and waits until its loading dialog is gone and rows
     * are laid out.
     */
    private static PerAppActivity perApp(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_per_app_settings, 0);
        PerAppActivity screen = follow(PerAppActivity.class);
        // The cast fails unless the latest dialog is a ProgressDialog shown by the new screen.
        Dialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = screen.findViewById(R.id.recycler_apps);
        assertTrue(waitFor(() -> !loading.isShowing() && rows.getChildCount() > 0));
        return screen;
    }

    /**
     * Collects names from laid-out rows, either all of them or only the checked ones.
     */
    private static List<String> rows(PerAppActivity screen, boolean checked) {
        RecyclerView rows = screen.findViewById(R.id.recycler_apps);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (!checked || ((CheckBox) rows.getChildAt(i).findViewById(R.id.chkApp)).isChecked())
                names.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtAppName)).getText().toString());
        return names;
    }

    @Test
    public void perAppScreenSortsAppsAndKeepsTheAppsLeftOut() {
        // Three packages with mixed-case labels check that the order ignores case: alpha, Beta,
        // zebra.
        for (String name : new String[]{"zebra", "Beta", "alpha"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "org.example." + name.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainActivity main = start();
        PerAppActivity screen = perApp(main);
        List<String> all = rows(screen, false);
        assertTrue(all.containsAll(Arrays.asList("alpha", "Beta", "zebra")));
        List<String> sorted = new ArrayList<>(all);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, all);
        // Every app starts checked, meaning none is left out.
        assertEquals(all, rows(screen, true));

        // zebra is clicked twice and ends checked again, so only Beta is unchecked.
        for (String name : new String[]{"Beta", "zebra", "zebra"})
            ((RecyclerView) screen.findViewById(R.id.recycler_apps)).getChildAt(all.indexOf(name)).findViewById(R.id.chkApp).performClick();
        // Leaving by the navigation button must finish the screen and keep the choice. Reopening
        // it must show Beta unchecked and org.example.beta as the only disabled package.
        pressNavigation(screen);
        assertTrue(screen.isFinishing());
        screen = perApp(main);
        List<String> kept = new ArrayList<>(all);
        kept.remove("Beta");
        assertEquals(kept, rows(screen, true));
        assertEquals(new HashSet<>(Arrays.asList("org.example.beta")), PerAppTools.getDisabledPackages(app));

        // Uncheck-all must disable every listed package, and check-all must empty the disabled set
        // again.
        shadowOf(screen).clickMenuItem(R.id.nav_uncheckall);
        waitFor(() -> true);
        assertTrue(rows(screen, true).isEmpty());
        assertEquals(all.size(), PerAppTools.getDisabledPackages(app).size());
        shadowOf(screen).clickMenuItem(R.id.nav_checkall);
        waitFor(() -> true);
        assertEquals(all, rows(screen, true));
        assertTrue(PerAppTools.getDisabledPackages(app).isEmpty());
    }

    @Test
    public void mainAsksForTheBatteryExemptionOnlyWhenNotExempt() {
        // Without the exemption, start must ask the system to ignore battery optimisations for the
        // app's package. Once exempt, no further activity may be started.
        exempt(false);
        start();
        Intent ask = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.mellavo", ask.getDataString());
        exempt(true);
        start();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
