/*
 * Reads installed packages from PackageManager into InstalledPackage records. It also stores the
 * user's excluded package names as a string set in the default shared preferences. The adapter and
 * the VPN service both read that set through getDisabledPackages, which returns a fresh copy each
 * time.
 */
package com.mellavo.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists installed apps and keeps the packages the user leaves out of the tunnel.
 */
public class PerAppTools {
    private static final String DISABLED_PACKAGES = "DISABLED_PACKAGES";

    public static List<InstalledPackage> getInstalledApps(Context context, boolean getSysPackages) {
        List<InstalledPackage> result = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 requests only basic package info; activities and permissions are not needed.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) continue;
            // With getSysPackages false, apps carrying FLAG_SYSTEM are dropped, and updated system
            // apps keep that flag, so they are dropped too.
            if (!getSysPackages && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            InstalledPackage installedPackage = new InstalledPackage();
            CharSequence label = applicationInfo.loadLabel(packageManager);
            // Falls back to the package name when no label is found.
            installedPackage.appname = label == null ? packageInfo.packageName : label.toString();
            installedPackage.pname = packageInfo.packageName;
            installedPackage.versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
            installedPackage.versionCode = packageInfo.versionCode;
            installedPackage.icon = applicationInfo.loadIcon(packageManager);
            result.add(installedPackage);
        }
        return result;
    }

    /**
     * The packages kept out of the tunnel; a copy, so callers may change it.
     */
    public static Set<String> getDisabledPackages(Context context) {
        // getStringSet's result must not be modified, so callers get their own HashSet. An absent
        // key gives an empty set.
        return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(DISABLED_PACKAGES, new HashSet<String>()));
    }

    public static void setDisabledPackages(Context context, Set<String> packages) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(DISABLED_PACKAGES, new HashSet<>(packages)).apply();
    }
}
