/*
 * Signs a user in, either with typed credentials or with a one-time test account fetched over a
 * socket. Both paths end in the login button's click handler, which enqueues an authenticate
 * request whose callback from onUserCallback routes by the server's user status. The fields
 * username, password and isTestAccount are shared between the paths. The test-account reply fills
 * username and password, sets isTestAccount, clears the inputs and clicks login, so the handler
 * keeps the received values instead of reading the empty fields. Failed or unreadable responses
 * are retried against a backup URL unless HttpService.isFailSafe reports the request as fail-safe.
 */
package com.mellavo.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.android.utils.Message;
import com.mellavo.HttpService;
import com.mellavo.R;
import com.mellavo.StaticContext;
import com.mellavo.Utils.DialogTools;
import com.mellavo.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created lazily by showLoading and reused across every attempt and retry; set back to null in
     * onDestroy so a later showLoading builds a new one.
     */
    ProgressDialog mProgressDialog;
    /**
     * Credentials sent by every authenticate request, including backup retries; they come either
     * from the input fields or from a test-account reply.
     */
    String username;
    String password;
    AppCompatEditText mUsername;
    AppCompatEditText mPassword;
    /**
     * True while the credentials came from a test-account reply; its value is passed to
     * SharedPreferenceHelper.setLoggedIn when the login succeeds.
     */
    boolean isTestAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView forgetPass = findViewById(R.id.txtForgetPassword);
        Button login = findViewById(R.id.btnLogin);
        Button buyAccount = findViewById(R.id.btnBuyAccount);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);

        /* Setting up login event */
        login.setOnClickListener((View v) -> {
            // A normal login always reads the fields. In test mode the fields are read only when
            // both are non-empty, meaning the user typed new credentials, which also leaves test
            // mode; otherwise the values set from the socket reply are kept.
            if (!isTestAccount){
                username = mUsername.getText().toString();
                password = mPassword.getText().toString();
            }else if (isTestAccount) {
                if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0){
                    isTestAccount = false;
                    username = mUsername.getText().toString();
                    password = mPassword.getText().toString();
                }
            }
            // Blank credentials stop here with an error dialog, and no request is sent.
            if (username.equals("") || password.equals("")){
                onError("لطفا اطلاعات حساب خود را به صورت کامل وارد کنید");
                mUsername.requestFocus();
                return;
            }
            // The request runs off the UI thread; onUserCallback shows the loading dialog while it
            // builds the callback, before the call is enqueued.
            HttpService.getHttpClient().newCall(
                    HttpService.getAuthenticateRequest(HttpService.API_URL, username, password)
            ).enqueue(onUserCallback());
        });

        Button testAccount = findViewById(R.id.txtTest);

        // The test-account button is hidden when the GiftBackend setting equals "false" in any
        // letter case, or when reading or lowering that setting throws.
        try {
            if (StaticContext.Settings.getString("GiftBackend").toLowerCase().equals("false")) {
                testAccount.setVisibility(View.GONE);
            }
        } catch (Exception e){
            testAccount.setVisibility(View.GONE);
        }

        testAccount.setOnClickListener((View view) -> {
            // The request holds one {"id": address} object per hardware address from getHwIDs,
            // with the interface names dropped, under "hw", and the Android ID under "id".
            JSONObject msg = new JSONObject();
            try {
                JSONArray hw = new JSONArray();
                for (Pair<String, String> pack : getHwIDs()){
                    JSONObject jsonPack = new JSONObject();
                    jsonPack.put("id", pack.second);
                    hw.put(jsonPack);
                }
                msg.put("hw", hw);
                String resolver = Settings.Secure.getString(this.getContentResolver(),
                                                            Settings.Secure.ANDROID_ID);
                msg.put("id", resolver);
                // The JSON text and a value built from the DailyDigest setting go through
                // Message.e and Message.g, and the result is Base64 encoded without line breaks
                // before being sent.
                final String message = Base64.encodeToString(Message.e(msg.toString(),
                                Message.g(StaticContext.Settings.getString("DailyDigest"))), Base64.NO_WRAP);

                // GiftBackend is used as the socket address; the message is emitted only after the
                // connect event fires.
                final Socket socket = IO.socket(StaticContext.Settings.getString("GiftBackend"));
                socket.on(Socket.EVENT_CONNECT, (Object... xargs) -> {
                    socket.emit("request", message);
                }).on("response", (Object... wargs) -> {
                    // Socket callbacks run off the UI thread, so every dialog and view change
                    // below is posted with runOnUiThread.
                    if (wargs.length > 0){
                        try {
                            JSONObject json = ((JSONObject) wargs[0]);
                            // An "Already Used" error offers a button to the shop page and one to
                            // close; any other error message is shown exactly as received.
                            if (json.getString("Status").equals("Error")){
                                runOnUiThread(() -> {
                                    try {
                                        if (json.getString("Message").equals("Already Used")){
                                            DialogTools.showError(this,
                                                    "کاربر گرامی شما یک بار از اکانت تست استفاده کردید\n"+
                                                    "برای خرید اکانت به سایت تیک نت مراجعه کنید",
                                                    "خرید اکانت",
                                                    (DialogInterface d, int em) -> {
                                                        HttpService.performAction(this, "ShopUrl");
                                                    },
                                                    "بستن", (DialogInterface x, int v)->{
                                                        x.dismiss();
                                                    }, false);
                                        } else {
                                            DialogTools.showError(this, json.getString("Message"),
                                                    true);
                                        }
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                });
                            } else if (json.getString("Status").equals("Success")){
                                // Stored before the UI post so the performed click sees them;
                                // setting isTestAccount and clearing the fields then makes the
                                // click handler keep these values rather than read the inputs.
                                username = json.getString("Username");
                                password = json.getString("Password");
                                runOnUiThread(() -> {
                                    isTestAccount = true;
                                    mUsername.setText("");
                                    mPassword.setText("");
                                    login.performClick();
                                });
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Runs for every response, including an empty or unparsable one, and then
                    // disconnects, so each tap makes a single request.
                    runOnUiThread(() -> {
                        hideLoading();
                    });
                    socket.disconnect();
                }).on(Socket.EVENT_DISCONNECT, (Object... cargs) -> {
                    runOnUiThread(() -> {
                        hideLoading();
                    });
                }).on("reconnect", (Object... zargs) -> {
                    runOnUiThread(() -> {
                        hideLoading();
                        try {
                            socket.disconnect();
                            socket.close();
                        } catch (Exception ex){}
                    });
                });
                socket.connect();
                showLoading();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        });

        /* Setting up buy account event */
        buyAccount.setOnClickListener((View v) -> {
            // The shop and forgot-password buttons only hand a settings key to
            // HttpService.performAction.
            HttpService.performAction(this, "ShopUrl");
        });

        /* Setting up forgot password event */
        forgetPass.setOnClickListener((View v) -> {
            HttpService.performAction(this, "ForgotPasswordUrl");
        });

    }

    /**
     * Builds a fresh callback for one authenticate attempt and shows the loading dialog as a side
     * effect, so each retry shows it again. Network failures, non-200 codes and unreadable bodies
     * are retried on API_URL_BACKUP with the same credentials unless isFailSafe is true for the
     * failed request, in which case an error dialog is shown instead.
     */
    private Callback onUserCallback(){
        showLoading();
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (HttpService.isFailSafe(call.request())){
                    runOnUiThread(() -> {
                        hideLoading();
                        onError("عدم برقراری ارتباط با سرور");
                    });
                } else {
                    HttpService.getHttpClient().newCall(
                            HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP,
                                    username, password)
                    ).enqueue(onUserCallback());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read before the status check, so a non-200 reply is treated the
                    // same as a read failure and ends in the outer catch.
                    final String json = response.body().string();
                    if (response.code() != 200){
                        throw new Exception();
                    }
                    runOnUiThread(() -> {
                        try {
                            hideLoading();
                            JSONObject jsonObject = new JSONObject(json);
                            // A reply without a "User" object is taken as wrong credentials;
                            // otherwise the user object is kept in StaticContext.User before its
                            // status is checked.
                            if (jsonObject.has("User")){
                                StaticContext.User = jsonObject.getJSONObject("User");
                                String status = StaticContext.User.getString("Status");
                                // OK and FirstUse both save the login and open the main screen;
                                // Expired offers renewal through the shop; Wrong shows an error;
                                // Locked links to the SecurityLocked action. Any other status does
                                // nothing beyond hiding the dialog.
                                switch (status){
                                    case "OK":
                                    case "FirstUse":
                                                 SharedPreferenceHelper
                                                    .setLoggedIn(LoginActivity.this, username,
                                                     password, isTestAccount);
                                         showMainActivity();
                                         break;

                                    case "Expired":
                                         AlertDialog
                                                    .Builder alert = new AlertDialog
                                                     .Builder(LoginActivity.this, R.style.TiknetProgressDialog)
                                                         .setMessage("اعتبار حساب شما به اتمام رسیده است")
                                                         .setNegativeButton("بستن",
                                          (DialogInterface d, int w) -> d.dismiss());
                                                    alert.setPositiveButton("تمدید",
                                         (DialogInterface d, int w) -> {
                                             HttpService.performAction(LoginActivity.this, "ShopUrl");
                                         });
                                                    alert.create().show();
                                         break;

                                    case "Wrong":
                                         onError("نام کاربری یا کلمه عبور اشتباه است.");
                                         break;

                                    case "Locked":
                                         DialogTools.showError(LoginActivity.this,
                                                 "حساب کاربری شما موقتا مسدود شده است.",
                                            "بیشتر...",
                                            (DialogInterface d, int w) -> {
                                             HttpService.performAction(LoginActivity.this, "SecurityLocked");
                                         }, true);
                                         break;
                                }
                            } else {
                                onError("نام کاربری یا کلمه عبور اشتباه است");
                                mUsername.requestFocus();
                            }
                        } catch (Exception ex){
                            // A JSON parse failure here is handled like a network failure: an
                            // error if the request is fail-safe, otherwise a retry on the backup
                            // URL.
                            if (HttpService.isFailSafe(call.request())){
                                onError("خطا در خواندن اطلاعات");
                            } else {
                                HttpService.getHttpClient().newCall(
                                        HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP,
                                                username, password)
                                ).enqueue(onUserCallback());
                            }
                        }
                    });
                } catch (Exception ex){
                    if (HttpService.isFailSafe(call.request())){
                        runOnUiThread(() -> {
                            hideLoading();
                            onError("خطا در دریافت اطلاعات");
                        });
                    } else {
                        HttpService.getHttpClient().newCall(
                                HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP,
                                        username, password)
                        ).enqueue(onUserCallback());
                    }
                }
            }
        };
    }

    /**
     * finish removes the login screen, so Back from the main screen does not return to it.
     */
    private void showMainActivity(){
         Intent intent = new Intent(this, MainActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(intent);
         finish();
    }

    private void onError(String message){
        DialogTools.showError(this, message, true);
    }

    /**
     * The dialog is built once and reused; it is cancelable, so Back can dismiss it while a
     * request is still pending. Showing is skipped while the activity is finishing and is posted
     * to the UI thread because callers include background callbacks.
     */
    private void showLoading() {
         if (mProgressDialog == null){
             mProgressDialog = new ProgressDialog(LoginActivity.this,
                     R.style.TiknetProgress);
             mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
             mProgressDialog.setIndeterminate(true);
             mProgressDialog.setMessage("درحال بارگذاری");
             mProgressDialog.setCancelable(true);
         }
         if (!isFinishing()){
             runOnUiThread(() -> { mProgressDialog.show(); });
        }
    }

    private void hideLoading() {
        // Does nothing before the first showLoading or while the activity is finishing; the
        // dismiss is posted to the UI thread.
        if (mProgressDialog != null && ! isFinishing()){
            runOnUiThread(() -> { mProgressDialog.dismiss(); });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        mProgressDialog = null;
    }

    /**
     * Lists each network interface that reports a hardware address as a pair of interface name and
     * colon-separated uppercase hex, e.g. bytes 0x0A, 0x1B become "0A:1B". An exception while
     * enumerating is swallowed, and the pairs gathered so far are returned, possibly none.
     */
    public static List<Pair<String,String>> getHwIDs() {
        List<Pair<String,String>> rt = new ArrayList<>();
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                byte[] macBytes = nif.getHardwareAddress();
                // Interfaces without a hardware address, such as those that report null, are
                // skipped and not listed.
                if (macBytes == null) {
                    continue;
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }
                // Strips the trailing colon left by the loop; an empty address array yields an
                // empty string that is still added.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String hexAddr = res1.toString();
                rt.add(new Pair<>(nif.getName(), hexAddr));
            }
        } catch (Exception ex) {
        }
        return rt;
    }
}
