// Stand-in for OpenConnect for Android's app.openconnect.api.GrantPermissionsActivity: starts the VPN service
// for the profile named by the "<package>.UUID" extra, then finishes.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        if (uuid != null) {
            // Starts without VpnService.prepare consent, which the real activity requests first.
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", uuid);
            startService(intent);
        }
        finish();
    }
}
