/*
 * Application class that registers a key store provider at class load, then in onCreate sets up
 * fonts, Firebase, native libraries and the WireGuard helpers. The constructor and onCreate
 * publish the instance and its application context through weak static references, which
 * getBackend and getContext read. getBackend dereferences the root shell, module loader, tools
 * installer and preferences, so it needs onCreate to have run first.
 */
package com.mellavo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.openconnect.core.ProfileManager;

import com.google.firebase.FirebaseApp;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.WgQuickBackend;
import com.wireguard.android.util.ModuleLoader;
import com.wireguard.android.util.RootShell;
import com.wireguard.android.util.ToolsInstaller;

import de.blinkt.openvpn.core.PRNGFixes;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.lang.ref.WeakReference;
import java.security.Security;
import java.util.Locale;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class Tiknet extends Application {
    static {
        // Runs once when the class loads, before any instance exists, so the provider is
        // registered ahead of onCreate.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    ModuleLoader moduleLoader;
    RootShell rootShell;
    ToolsInstaller toolsInstaller;
    SharedPreferences sharedPreferences;
    Backend backend;

    public static WeakReference<Tiknet> wApplication;
    private static WeakReference<Context> wContext;

    public static Context getContext() {
        return wContext.get();
    }

    public Tiknet() {
         wApplication = new WeakReference<>(this);
    }

    /**
     * Chooses a WireGuard backend once and caches it, and the method is synchronized so concurrent
     * callers share one instance. If the kernel module is not loaded but may exist, it starts the
     * root shell and tries to load it. With the module loaded and disable_kernel_module unset, it
     * builds a WgQuickBackend that honours multiple_tunnels. Any failure leaves tmpBackend null,
     * so GoBackend is used. Later preference changes do not rebuild the cached backend.
     */
    public static synchronized Backend getBackend() {
        Tiknet app = wApplication.get();
        if (app.backend == null) {
            Backend tmpBackend = null;
            boolean rootShellStarted = false;
            if (!ModuleLoader.isModuleLoaded() && app.moduleLoader.moduleMightExist()) {
                try {
                    app.rootShell.start();
                    rootShellStarted = true;
                    app.moduleLoader.loadModule();
                } catch (Exception ignored) {
                }
            }
            if (!app.sharedPreferences.getBoolean("disable_kernel_module", false) && ModuleLoader.isModuleLoaded()) {
                try {
                    // Avoids starting the shell a second time when the module-loading step already
                    // did.
                    if (!rootShellStarted)
                        app.rootShell.start();
                    WgQuickBackend wgQuickBackend = new WgQuickBackend(app.getApplicationContext(), app.rootShell, app.toolsInstaller);
                    wgQuickBackend.setMultipleTunnels(app.sharedPreferences.getBoolean("multiple_tunnels", false));
                    tmpBackend = wgQuickBackend;
                } catch (Exception ignored) {
                }
            }
            if (tmpBackend == null)
                tmpBackend = new GoBackend(app.getApplicationContext());
            app.backend = tmpBackend;
        }
        return app.backend;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wContext = new WeakReference<>(getApplicationContext());

        HttpService.setDeviceID(this);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        FirebaseApp.initializeApp(this);

        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");
        ProfileManager.init(getApplicationContext());
        System.loadLibrary("androidbridge");
        PRNGFixes.apply();
        final String wireguardVersion = BuildConfig.VERSION_NAME;
        // User agent handed to ModuleLoader, which falls back to "unknown ABI" when no supported
        // ABI is listed.
        final String wireguardUserAgent = String.format(Locale.ENGLISH, "WireGuard/%s (Android %d; %s; %s; %s %s; %s)",
                wireguardVersion, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown ABI", Build.BOARD, Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT);
        rootShell = new RootShell(getApplicationContext());
        toolsInstaller = new ToolsInstaller(getApplicationContext(), rootShell);
        moduleLoader = new ModuleLoader(getApplicationContext(), rootShell, wireguardUserAgent);
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void enableStrictModes() {
    }
}
