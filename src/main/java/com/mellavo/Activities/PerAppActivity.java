/*
 * Shows installed apps in a list with check-all and uncheck-all menu actions. The list is loaded
 * and sorted by name on a background thread while a non-cancelable dialog blocks the screen; the
 * adapter is then created on the UI thread, so it stays null until loading ends.
 */
package com.mellavo.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellavo.Adapters.PerAppAdapter;
import com.mellavo.R;
import com.mellavo.Utils.InstalledPackage;
import com.mellavo.Utils.PerAppTools;

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {
    //vars for set content view
    private PerAppAdapter mRecyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    /**
     * Shown from onCreate until the app list is bound; dismissed again in onDestroy if still
     * showing.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inflate
        setContentView(R.layout.activity_per_app);
        //find toolbar and set custom toolbar as ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //set back button
        toolbar.setNavigationOnClickListener((View view) -> { finish(); });

        //set recycler view
        mRecyclerView = findViewById(R.id.recycler_apps);
        mLayoutManager = new LinearLayoutManager(this);
        // Item changes do not alter the list's size, so the RecyclerView can skip relayout on
        // them.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        //load installed apps in the background
        mLoadingDialog = new ProgressDialog(PerAppActivity.this, R.style.TiknetProgress);
        mLoadingDialog.setMessage("درحال دریافت لیست برنامه های نصب شده");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the screen stays blocked until the load finishes and
        // dismisses it.
        mLoadingDialog.show();

        AsyncTask.execute(() -> {
            List<InstalledPackage> pack = PerAppTools.getInstalledApps(this, false);
            // Sorting is case-insensitive by appname, e.g. "alpha" comes before "Beta".
            Collections.sort(pack, (InstalledPackage p1, InstalledPackage p2) -> {
                return p1.appname.compareToIgnoreCase(p2.appname);
            });
            runOnUiThread(() -> {
                mRecyclerViewAdapter = new PerAppAdapter(PerAppActivity.this, pack);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);
                mLoadingDialog.dismiss();
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the activity being destroyed while the background load is still running.
        if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.per_app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.nav_checkall:
                    // Both menu actions are ignored until the adapter exists, that is, before
                    // loading finishes.
                    if (mRecyclerViewAdapter != null){
                        mRecyclerViewAdapter.checkAll();
                    }
                    break;
            case R.id.nav_uncheckall:
                    if (mRecyclerViewAdapter != null){
                        mRecyclerViewAdapter.uncheckAll();
                    }
                    break;
        }
        return super.onOptionsItemSelected(item);
    }
}
