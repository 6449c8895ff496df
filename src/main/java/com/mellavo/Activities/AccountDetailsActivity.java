/*
 * Shows the signed-in account's username, remaining days, first-login date and expiry date. The
 * dates come from the shared StaticContext.User object, the username from shared preferences and
 * the remaining days from StaticContext. When no user is loaded, the screen hands off to
 * SplashScreen and closes.
 */
package com.mellavo.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mellavo.R;
import com.mellavo.StaticContext;
import com.mellavo.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AccountDetailsActivity extends AppCompatActivity {
    TextView mUsername;
    TextView mExpireDate;
    TextView mStartDate;
    TextView mAccountType;
    TextView mRemainingDays;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump makes views inflated by this activity pass
        // through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The user check comes before any view lookup; with no user, onCreate returns early and
        // the text fields are never filled.
        if (StaticContext.User == null) {
            showSplashScreen();

            return;
        }

        toolbar.setNavigationOnClickListener(v -> finish());

        mExpireDate = findViewById(R.id.txtExpireDate);
        mStartDate = findViewById(R.id.txtStartDate);
        mUsername = findViewById(R.id.txtUsername);
        mRemainingDays = findViewById(R.id.txtRemainingDays);


        mRemainingDays.setText(StaticContext.getRemainingDays());
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));

        try {
            // Keeps only the text before the first space, so a value holding a date followed by a
            // time shows just the date; any exception thrown while reading it is swallowed and the
            // view keeps its layout text.
            mStartDate.setText(StaticContext.User.getString("FirstLogin").split(" ")[0]);
        } catch (Exception e) {
        }

        try {
            mExpireDate.setText(StaticContext.User.getString("ExpiryDate").split(" ")[0]);
        } catch (Exception e) {
        }
    }

    void showSplashScreen() {
        Intent i = new Intent(this, SplashScreen.class);
        // CLEAR_TOP removes activities above an existing SplashScreen in the task, and finish()
        // removes this screen as well.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }


}
