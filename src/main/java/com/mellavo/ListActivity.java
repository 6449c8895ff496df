/*
 * Shows a single-choice list drawn from the shared StaticContext.Services JSON and returns the
 * tapped row's position to the calling activity. The MODE extra picks the level: 0 lists service
 * names, 1 lists the country codes under SELECTED_SERVICE, and any other value lists the servers
 * under SELECTED_SERVICE and SELECTED_COUNTRY. Services is read as an object of services, each an
 * object of country codes, each an array of server objects with a ServerName. A row tap puts
 * SELECTED_INDEX in the result with RESULT_OK and finishes, while the back arrow and back key
 * report RESULT_CANCELED.
 */
package com.mellavo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellavo.Adapters.GenericListRecyclerAdapter;
import com.mellavo.Adapters.GenericModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity {
    /**
     * Builds one row per top-level Services key, in the order keys() yields them. The key is
     * lowercased only to pick the icon and the caption keeps its case, so "TikPlus" matches
     * "tikplus" but shows as "TikPlus". A key with no matching case gets the _unknown drawable.
     */
    List<GenericModel> GetServicesAdapter() {
        Iterator<String> iterator = StaticContext.Services.keys();
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            keys.add(key);
        }
        List<GenericModel> lst = new ArrayList<>();

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String str = key.toLowerCase();
            int resID = 0;
            switch (str) {
                case "cisco":
                    resID = R.drawable.cisco;
                    break;
                case "openvpn":
                    resID = R.drawable.openvpn;
                    break;
                case "stunnel":
                    resID = R.drawable.stunnel;
                    break;
                case "wireguard":
                    resID = R.drawable.wireguard;
                    break;
                case "socks5":
                    resID = R.drawable.telegram;
                    break;
                case "ikev2":
                    resID = R.drawable.ik;
                    break;
                case "tikplus":
                // Both names share one icon; elsewhere vpnplus data is read under the TikPlus key.
                case "vpnplus":
                    resID = R.drawable.tikplus;
                    break;
                case "supersocks":
                    resID = R.drawable.supersocks;
                    break;
                default:
                    resID = R.drawable._unknown;
                    break;
            }
            GenericModel model = new GenericModel();
            model.Caption = key;
            model.ResourceID = resID;
            lst.add(model);
        }
        return lst;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        findViewById(R.id.imgBack).setOnClickListener(v -> onBackPressed());
        // MODE and SELECTED_INDEX default to 0, so a missing MODE lists services and 0 is passed
        // to the adapter as the selected index.
        int mode = getIntent().getExtras().getInt("MODE", 0);
        int selIndex = getIntent().getExtras().getInt("SELECTED_INDEX", 0);

        TextView txt = findViewById(R.id.txtCaption);
        ImageView imgIcon = findViewById(R.id.imgIcon);

        String title = "";
        int iconRes = 0;
        List<GenericModel> ds = null;
        if (mode == 0) {
            ds = GetServicesAdapter();
            title = "انتخاب سرویس";
            iconRes = R.drawable.ic_bolt;
        } else if (mode == 1) {
            // Without SELECTED_SERVICE, the first key Services yields is used.
            String svc = getIntent().getExtras().getString("SELECTED_SERVICE", StaticContext.Services.keys().next());
            ds = GetCountriesAdapter(svc);
            title = "انتخاب کشور";
            iconRes = R.drawable.ic_location;
        } else {
            String svc = getIntent().getExtras().getString("SELECTED_SERVICE", StaticContext.Services.keys().next());
            String c = "us";
            try {
                // Without a SELECTED_COUNTRY extra, the service's first country. If the service is not
                // in Services, the JSONException is caught and the country stays "us".
                String country = getIntent().getExtras().getString("SELECTED_COUNTRY");
                c = country != null ? country : StaticContext.Services.getJSONObject(svc).keys().next();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ds = GetServersAdapter(svc, c);
            title = "انتخاب سرور";
            iconRes = R.drawable.ic_server;
        }

        RecyclerView rc = findViewById(R.id.rcList);
        GenericListRecyclerAdapter adapter = new GenericListRecyclerAdapter(this, ds, selIndex);
        // pos is a position in ds, so the caller must map it back through the same key ordering to
        // find the chosen item.
        adapter.mCallback = pos -> {
            Intent intent = new Intent();
            intent.putExtra("SELECTED_INDEX", pos);
            setResult(RESULT_OK, intent);
            finish();
        };
        txt.setText(title);
        imgIcon.setImageResource(iconRes);
        rc.setLayoutManager(new LinearLayoutManager(this));
        rc.setAdapter(adapter);
    }

    /**
     * Lists the entries of Services[svc][c], one row per array element, all with the service's
     * icon.
     */
    private List<GenericModel> GetServersAdapter(String svc, String c) {
        List<GenericModel> lst = new ArrayList<>();
        // Servers of vpnplus are listed under "TikPlus", as its countries are.
        if (svc.toLowerCase().equals("vpnplus"))
            svc = "TikPlus";
        try {
            JSONArray servers = StaticContext.Services.getJSONObject(svc).getJSONArray(c);
            String svcLow = svc.toLowerCase();
            int iconRes = 0;
            switch(svcLow) {
                case "openvpn": iconRes = R.drawable.openvpn; break;
                case "stunnel": iconRes = R.drawable.stunnel; break;
                case "cisco": iconRes = R.drawable.cisco; break;
                case "socks5": iconRes = R.drawable.telegram; break;
                case "vpnplus": iconRes = R.drawable.tikplus; break;
                case "tikplus": iconRes = R.drawable.tikplus; break;
                case "ikev2": iconRes = R.drawable.ik; break;
                case "wireguard": iconRes = R.drawable.wireguard; break;
                case "supersocks": iconRes = R.drawable.supersocks; break;
                default: iconRes = R.drawable._unknown; break;
            }
            for (int i = 0; i < servers.length(); i++){
                GenericModel model = new GenericModel();
                model.ResourceID = iconRes;
                try {
                    // An entry without a ServerName string is captioned by its index, so the third
                    // entry becomes "Server #2".
                    model.Caption = servers.getJSONObject(i).getString("ServerName");
                }
                catch (Exception ex) {model.Caption = "Server #" + i;}
                lst.add(model);
            }

        } catch (Exception ex) {
            // an unknown service or country yields an empty list
        }
        return lst;
    }

    /**
     * Turns each country code under the service into its English country name through Locale, so
     * "us" becomes "United States", and keeps the raw code in Icon. If the service is absent, the
     * exception is printed and the list stays empty.
     */
    private List<GenericModel> GetCountriesAdapter(String svc) {
        if (svc.toLowerCase().equals("vpnplus"))
            svc = "TikPlus";
        List<GenericModel> lst = new ArrayList<>();
        try {
            JSONObject jo = StaticContext.Services.getJSONObject(svc);
            Iterator<String> iterator = jo.keys();
            List<String> keys = new ArrayList<>();
            while ( iterator.hasNext())
                keys.add(iterator.next());

            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                Locale obj = new Locale("", key);
                GenericModel item = new GenericModel();
                item.Caption = obj.getDisplayCountry(Locale.ENGLISH);
                item.Icon = key;
                lst.add(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lst;
    }


}
