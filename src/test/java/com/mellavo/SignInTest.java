/*
 * Runs the real splash, login, main and account-details screens against a local Backend started
 * for each test, and follows the activity intents and dialogs they produce. setUp clears the
 * static caches, starts the backend and points both API URLs at it. It also registers bindable
 * instances of the VPN-related services so the main screen can bind them. Tests then move from
 * screen to screen with TestSupport.follow and alert, each of which waits on the main looper.
 * tearDown destroys the services and stops the backend, so no test leaks state into the next.
 */
package com.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.mellavo.Activities.AccountDetailsActivity;
import com.mellavo.Activities.LoginActivity;
import com.mellavo.Activities.MainActivity;
import com.mellavo.Activities.SplashScreen;
import com.mellavo.Services.DigitalResistanceService;
import com.mellavo.Services.ProxyVPNService;
import com.mellavo.Services.WireguardService;
import com.mellavo.Utils.SharedPreferenceHelper;
import com.mellavo.backend.Backend;

import de.blinkt.openvpn.core.OpenVPNService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared by every helper below; preferences written through it persist until a test overwrites
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps every service controller built in setUp so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> mServices = new ArrayList<>();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The cached services, settings and user are static. Without this reset, one test's
        // signed-in user would carry over into the next.
        StaticContext.Services = StaticContext.Settings = StaticContext.User = null;
        TestSupport.loopbackOnly();
        backend = new Backend();
        backend.start();
        // The per-test backend decides what each user name gets back. The tests rely on its fixed
        // answers, for example an expired account for one name and a locked account for another.
        HttpService.API_URL = backend.apiUrl();
        HttpService.API_URL_BACKUP = backend.backupApiUrl();
        // The device's part for the Main screen: battery optimisation already off, its services bindable.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Each service is created and its binder is registered for the exact intent the app binds
        // with. Without this, binding from the main screen would find nothing under Robolectric.
        for (Class<? extends Service> cls : Arrays.asList(DigitalResistanceService.class, OpenVPNService.class,
                VpnStateService.class, ProxyVPNService.class, WireguardService.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            mServices.add(service);
            // OpenVPNService is bound with its start action, and the registered intent must carry
            // that same action to match. The other services are bound with no action.
            Intent intent = new Intent(app, cls).setAction(cls == OpenVPNService.class ? OpenVPNService.START_SERVICE : null);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.get().onBind(intent));
        }
    }

    @After
    public void tearDown() {
        // Destroys every created service even if the test failed, and stops the backend so the
        // next test can start its own.
        for (ServiceController<?> service : mServices) service.destroy();
        backend.stop();
    }

    /**
     * Saving the credentials before the splash runs makes it take the saved-account path. A null
     * user name leaves whatever the preferences already hold.
     */
    private void start(String username, String password) {
        if (username != null) SharedPreferenceHelper.setLoggedIn(app, username, password, false);
        // setup drives the splash through create, start and resume; what it starts next is read
        // with TestSupport.follow.
        Robolectric.buildActivity(SplashScreen.class).setup();
    }

    private LoginActivity loginScreen() {
        start(null, null);
        return TestSupport.follow(LoginActivity.class);
    }

    private static void signIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // The click triggers the login request, or the missing-field dialog when a field is empty.
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** The next AlertDialog after the one given (loading dialogs skipped). */
    private static AlertDialog alert(Dialog previous) {
        // Waits until the latest dialog is a new AlertDialog. Loading dialogs are not
        // AlertDialogs, so they never end the wait.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // If the wait timed out on the same dialog, the test fails here instead of acting on the
        // stale dialog.
        assertTrue(ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's button with the given label. */
    private static void tap(AlertDialog dialog, int which, String label) {
        // Checking the label first makes sure the tap hits the intended button, not just whatever
        // sits in that slot.
        assertEquals(label, dialog.getButton(which).getText().toString());
        TestSupport.click(dialog, which);
    }

    private void assertOpens(String setting) throws Exception {
        Intent intent = TestSupport.nextActivity();
        // The intent is used as the failure message, so a wrong activity shows up in the report.
        assertEquals(String.valueOf(intent), Intent.ACTION_VIEW, intent.getAction());
        // The opened URL must equal the matching value in the backend's settings, which proves the
        // app took it from the server response.
        assertEquals(backend.settings.getString(setting), intent.getDataString());
    }

    private static void assertStarted(Class<?> cls) {
        assertEquals(cls.getName(), TestSupport.nextActivity().getComponent().getClassName());
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startWithoutAccountShowsLogin() {
        LoginActivity login = loginScreen();
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    public void savedAccountIsRoutedBySplash() {
        // The same splash is run three times in a row. The first two saved accounts reach the main
        // screen; a saved account with a wrong password falls back to login.
        start("reza", "reza-pass");
        TestSupport.follow(MainActivity.class);
        start("sara", "sara-pass");
        TestSupport.follow(MainActivity.class);
        start("reza", "wrong-pass");
        TestSupport.follow(LoginActivity.class);
    }

    @Test
    public void expiredSavedAccountOffersRenewalThenLogin() throws Exception {
        start("omid", "omid-pass");
        AlertDialog dialog = alert(null);
        assertEquals("اعتبار حساب شما به اتمام رسیده", TestSupport.message(dialog));
        // Renewing both opens the login screen and opens the recharge URL. The two intents are
        // checked in that order.
        tap(dialog, DialogInterface.BUTTON_POSITIVE, "تمدید");
        assertStarted(LoginActivity.class);
        assertOpens("Recharge");

        start("omid", "omid-pass");
        // The second run must show a dialog other than the first one; closing it only returns to
        // login.
        tap(alert(dialog), DialogInterface.BUTTON_NEGATIVE, "بستن");
        assertStarted(LoginActivity.class);
    }

    @Test
    public void primaryDownSplashUsesBackup() {
        // Puts the primary API back on the dead loopback port and then restores only the backup,
        // so the splash can succeed only through the backup.
        TestSupport.loopbackOnly();
        HttpService.API_URL_BACKUP = backend.backupApiUrl();
        start("reza", "reza-pass");
        TestSupport.follow(MainActivity.class);
    }

    @Test
    public void bothDownRetryStartsAgainFromPrimary() {
        // Both URLs stay dead, so the splash ends in the no-access dialog.
        TestSupport.loopbackOnly();
        start(null, null);
        AlertDialog dialog = alert(null);
        assertEquals("عدم دسترسی به سرور", TestSupport.message(dialog));
        // The primary is revived while the backup stays dead. Reaching login after retry therefore
        // proves the retry tried the primary first.
        HttpService.API_URL = backend.apiUrl();
        tap(dialog, DialogInterface.BUTTON_POSITIVE, "تلاش مجدد");
        TestSupport.follow(LoginActivity.class);
    }

    @Test
    public void unreadableBodyShowsReadError() {
        // A body that cannot be parsed must produce the read-error dialog rather than a crash or a
        // silent hang.
        backend.apiBody = "<html>maintenance</html>";
        start(null, null);
        assertEquals("خطا در خواندن اطلاعات", TestSupport.message(alert(null)));
    }

    @Test
    public void loginSavesAccountAndOpensMainThroughBackupWhenPrimaryIsDown() {
        // A stale test account is stored first, so the assertions below prove that a real login
        // overwrites the user name and password and clears the test flag.
        SharedPreferenceHelper.setLoggedIn(app, "test9", "stale", true);
        start(null, null);
        LoginActivity login = TestSupport.follow(LoginActivity.class);
        // Kills the primary for this first login only, so it has to go through the backup.
        HttpService.API_URL = "http://127.0.0.1:9/api/android?username=%s&password=%s&device_id=%s&version=%d";
        signIn(login, "reza", "reza-pass");
        TestSupport.follow(MainActivity.class);
        assertEquals("reza", SharedPreferenceHelper.getSharedPreferenceString(app, "USERNAME", ""));
        assertEquals("reza-pass", SharedPreferenceHelper.getSharedPreferenceString(app, "PASSWORD", ""));
        assertFalse(SharedPreferenceHelper.isTest(app));

        HttpService.API_URL = backend.apiUrl();
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "sara", "sara-pass");
        TestSupport.follow(MainActivity.class);
        assertEquals("sara", SharedPreferenceHelper.getSharedPreferenceString(app, "USERNAME", ""));

        // A password containing query-string characters must still sign in, which requires the app
        // to encode it into the URL.
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "leila", "leila&pass#2");
        TestSupport.follow(MainActivity.class);
    }

    @Test
    public void loginRefusalsShowTheirDialogs() throws Exception {
        // One login screen is used for three refusals in a row. Each alert call passes the
        // previous dialog so it waits for the new one.
        LoginActivity login = loginScreen();
        signIn(login, "omid", "omid-pass");
        AlertDialog dialog = alert(null);
        assertEquals("اعتبار حساب شما به اتمام رسیده است", TestSupport.message(dialog));
        tap(dialog, DialogInterface.BUTTON_POSITIVE, "تمدید");
        assertOpens("ShopUrl");

        signIn(login, "nima", "nima-pass");
        dialog = alert(dialog);
        assertEquals("حساب کاربری شما موقتا مسدود شده است.", TestSupport.message(dialog));
        tap(dialog, DialogInterface.BUTTON_POSITIVE, "بیشتر...");
        assertOpens("SecurityLocked");

        signIn(login, "reza", "bad-pass");
        assertEquals("نام کاربری یا کلمه عبور اشتباه است.", TestSupport.message(alert(dialog)));
    }

    @Test
    public void emptyFieldShowsErrorWithoutRequest() throws Exception {
        LoginActivity login = loginScreen();
        signIn(login, "reza", "");
        // The dialog is read at once, without waiting, because the empty-field check is expected
        // to run before any request.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("لطفا اطلاعات حساب خود را به صورت کامل وارد کنید", TestSupport.message((AlertDialog) shown));
        // Gives any stray request time to finish. Having the same dialog and no started activity
        // afterwards shows that no request outcome arrived.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void testAccountSignsInOncePerDevice() throws Exception {
        LoginActivity login = loginScreen();
        // Asks the backend for a test account. The saved user name must start with test, and the
        // profile and change-password items must be hidden.
        login.findViewById(R.id.txtTest).performClick();
        MainActivity main = TestSupport.follow(MainActivity.class);
        assertTrue(SharedPreferenceHelper.isTest(app));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceString(app, "USERNAME", "").startsWith("test"));
        assertFalse(drawer(main).findItem(R.id.nav_profile).isVisible());
        assertFalse(drawer(main).findItem(R.id.nav_change_password).isVisible());

        // A fresh login screen on the same device is refused a second test account and offered the
        // shop instead.
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.txtTest).performClick();
        AlertDialog dialog = alert(null);
        assertTrue(TestSupport.message(dialog).contains("شما یک بار از اکانت تست استفاده کردید"));
        tap(dialog, DialogInterface.BUTTON_POSITIVE, "خرید اکانت");
        assertOpens("ShopUrl");
    }

    @Test
    public void testAccountButtonHiddenWithoutGiftBackend() throws Exception {
        // Both an explicit false value and a missing GiftBackend setting must hide the
        // test-account button.
        backend.settings.put("GiftBackend", "false");
        assertEquals(View.GONE, loginScreen().findViewById(R.id.txtTest).getVisibility());
        backend.settings.remove("GiftBackend");
        assertEquals(View.GONE, loginScreen().findViewById(R.id.txtTest).getVisibility());
    }

    @Test
    public void loginLinksOpenShopAndForgotPassword() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btnBuyAccount).performClick();
        assertOpens("ShopUrl");
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertOpens("ForgotPasswordUrl");
    }

    @Test
    public void accountDetailsShowTheUserOrGoBackToSplash() {
        start("reza", "reza-pass");
        drawer(TestSupport.follow(MainActivity.class)).performIdentifierAction(R.id.nav_profile, 0);
        AccountDetailsActivity details = TestSupport.follow(AccountDetailsActivity.class);
        assertEquals("reza", text(details, R.id.txtUsername));
        assertEquals("2026-01-10", text(details, R.id.txtStartDate));
        assertEquals("2030-12-31", text(details, R.id.txtExpireDate));
        // The expected count runs from now to the last second of the expiry day in the device's
        // time zone, and toDays drops any partial day.
        long days = Duration.between(Instant.now(), LocalDateTime.of(2030, 12, 31, 23, 59, 59).atZone(ZoneId.systemDefault())).toDays();
        assertEquals(String.valueOf(days), text(details, R.id.txtRemainingDays));
        // The toolbar's back button must finish the details screen.
        TestSupport.pressNavigation(details);
        assertTrue(details.isFinishing());

        // With no cached user, the details screen sends the app back to the splash instead of
        // showing empty fields.
        StaticContext.User = null;
        Robolectric.buildActivity(AccountDetailsActivity.class).setup();
        assertStarted(SplashScreen.class);
    }

    @Test
    public void logoutClearsAccountAndReturnsToLogin() {
        start("reza", "reza-pass");
        drawer(TestSupport.follow(MainActivity.class)).performIdentifierAction(R.id.nav_logout, 0);
        // Logout must blank both stored credentials, so the splash it opens falls through to
        // login.
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "USERNAME", ""));
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "PASSWORD", ""));
        TestSupport.follow(SplashScreen.class);
        TestSupport.follow(LoginActivity.class);
    }
}
