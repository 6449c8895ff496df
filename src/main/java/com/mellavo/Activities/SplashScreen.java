/*
 * Startup screen that loads Firebase Remote Config, lets its PRIMARY_SERVER and BACKUP_SERVER
 * values override the HttpService endpoints, then authenticates with the username and password
 * saved in shared preferences. The authentication call is queued on the OkHttp client. Its
 * callback parses the reply into the StaticContext Services, User and Settings objects and routes
 * by user state to the login screen, the main screen or an expired-account dialog. Network
 * failures can move from the primary endpoint to the backup, and errors show a dialog whose retry
 * button reissues the request. The request waits for the config fetch to finish because the
 * endpoints come from the activated config.
 */
package com.mellavo.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mellavo.HttpService;
import com.mellavo.R;
import com.mellavo.StaticContext;
import com.mellavo.Utils.DialogTools;
import com.mellavo.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to views inflated by this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Defaults from the XML resource answer getString until fetched values are activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.defaults);
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // The argument is the cache expiration in seconds, so values fetched within the last hour
        // come from cache instead of the network; the listener is scoped to this activity.
        mFirebaseRemoteConfig.fetch(3600).addOnCompleteListener(this, task -> {
            if(task.isSuccessful()){
                mFirebaseRemoteConfig.activateFetched();
            }
            // Runs whether or not the fetch succeeded; after a failure the defaults or previously
            // activated values are read.
            downloadData();
        });
    }

    //region Api Ip Check
    void downloadData()
    {
        // An empty string, as returned for an undefined key, leaves the matching HttpService
        // endpoint as it was.
        String primaryApi = mFirebaseRemoteConfig.getString("PRIMARY_SERVER");
        String backupApi = mFirebaseRemoteConfig.getString("BACKUP_SERVER");

        if(!primaryApi.isEmpty())
            HttpService.API_URL = primaryApi;

        if(!backupApi.isEmpty())
            HttpService.API_URL_BACKUP = backupApi;

        downloadData(HttpService.API_URL);
    }
    /**
     * Reads the saved credentials on each call, with an empty string when absent, and enqueues the
     * request; the result arrives on an OkHttp worker thread through getServerDataCallback.
     */
    void downloadData(String api_url) {
        String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
        String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");

        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(api_url, username, password)).enqueue(getServerDataCallback());
    }
    private Callback getServerDataCallback(){
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // When isFailSafe reports true for the failed request, an error dialog appears
                // whose first button retries against API_URL and whose second closes the activity;
                // otherwise the request is reissued against API_URL_BACKUP without asking.
                if(HttpService.isFailSafe(call.request()))
                {
                    runOnUiThread(() -> DialogTools.showError(SplashScreen.this, "عدم دسترسی به سرور", "تلاش مجدد", (dialogInterface, i) -> downloadData(HttpService.API_URL), "بستن", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        finish();
                    }, false));
                }
                else
                {
                    downloadData(HttpService.API_URL_BACKUP);
                }

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // The body is read here on the worker thread because string() does blocking
                    // I/O; a null body or read error goes to the outer catch.
                    final String data = response.body().string();
                    runOnUiThread(() -> {
                        try {

                            // Parsing and navigation run on the UI thread; a missing Services,
                            // User or Settings key throws and shows the read-error dialog.
                            JSONObject responseObj = new JSONObject(data);
                            StaticContext.Services = responseObj.getJSONObject("Services");
                            StaticContext.User = responseObj.getJSONObject("User");
                            StaticContext.Settings = responseObj.getJSONObject("Settings");

                            // 0: not logged in, 1: valid, 2: expired
                            switch (HttpService.getUserState(StaticContext.User)){
                                // Each handled state replaces this screen; a state with no
                                // matching case leaves it showing.
                                case 0:
                                    showLoginActivity();
                                    break;
                                case 2:
                                    showExpired();
                                    break;
                                case 1:
                                    showMainActivity();
                                    break;
                            }

                        } catch (Exception ignored){
                            // Retry picks the endpoint from the failed request: API_URL when
                            // isFailSafe is true, otherwise API_URL_BACKUP.
                            DialogTools.showError(SplashScreen.this, "خطا در خواندن اطلاعات", "تلاش مجدد", (dialogInterface, i) -> downloadData(HttpService.isFailSafe(call.request()) ? HttpService.API_URL : HttpService.API_URL_BACKUP), "خروج", (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                finish();
                            }, false);
                        }
                    });

                } catch (Exception e) {

                    runOnUiThread(() -> DialogTools.showError(SplashScreen.this, "خطا در دریافت اطلاعات", "تلاش مجدد", (dialogInterface, i) -> downloadData(HttpService.isFailSafe(call.request()) ? HttpService.API_URL : HttpService.API_URL_BACKUP), "خروج", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        finish();
                    }, false));

                }
            }
        };
    }
    private void showExpired() {
        // Every way out of this dialog, close or renew, ends on the login screen; renewing first
        // hands the Recharge action to HttpService.performAction.
        AlertDialog.Builder authenticateAlert = new AlertDialog.Builder(this, R.style.TiknetProgressDialog).setMessage("اعتبار حساب شما به اتمام رسیده").setCancelable(false).setOnCancelListener(dialog -> {
            showLoginActivity();
        }).setNegativeButton("بستن", (dialog, which) -> {
            dialog.dismiss();
            showLoginActivity();
        });

        authenticateAlert.setPositiveButton("تمدید", (dialog, which) -> {
            HttpService.performAction(this, "Recharge");
            dialog.dismiss();
            showLoginActivity();
        });

        // Showing a dialog on a finishing activity fails for lack of a valid window, so it is
        // skipped then.
        if (!isFinishing()) {
            authenticateAlert.create().show();
        }
    }
    //endregion

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing task first, so Back from the main screen
        // exits instead of returning here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showLoginActivity() {
        // Same task-clearing launch as the main screen, used for both logged-out and expired
        // users.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
