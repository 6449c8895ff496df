/*
 * A mutable holder for an app's name fields, version name and code, and icon, with the text and
 * number fields defaulting to empty and zero. prettyPrint logs the four non-icon fields
 * tab-separated under the TunnelCore tag.
 */
package com.mellavo.Utils;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class InstalledPackage {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    public void prettyPrint() {
        Log.d("TunnelCore", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }
}
