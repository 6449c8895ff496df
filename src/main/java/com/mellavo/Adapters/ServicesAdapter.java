/*
 * List adapter that shows each service name string as a row with its name and a matching protocol
 * icon.
 */
package com.mellavo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.R;

import java.util.List;

public class ServicesAdapter extends BaseAdapter {

    private List<String> mServices;

    public ServicesAdapter(List<String> services) {
        this.mServices = services;
    }

    @Override
    public int getCount() {
        return this.mServices.size();
    }

    @Override
    public String getItem(int position) {
        return this.mServices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are the name's hash, so two rows with the same name share an ID.
        return this.mServices.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            // New rows are inflated without a parent; recycled rows are reused as they are.
            convertView = LayoutInflater.from(context).inflate(R.layout.service_row, null);
        }

        TextView txtServiceName = convertView.findViewById(R.id.txtServiceName);
        ImageView serviceIcon = convertView.findViewById(R.id.imgServiceIcon);
        String serviceName = this.mServices.get(position);

        // Matching is on the lowercased name, e.g. "OpenVPN" selects the openvpn icon; vpnplus and
        // tikplus share one icon, and socks5 uses the telegram drawable. A name that matches no
        // case does not set the image view.
        switch (serviceName.toLowerCase()){
            case "openvpn":
                serviceIcon.setImageResource(R.drawable.openvpn);
                break;
            case "cisco":
                serviceIcon.setImageResource(R.drawable.cisco);
                break;
            case "stunnel":
                serviceIcon.setImageResource(R.drawable.stunnel);
                break;
            case "socks5":
                serviceIcon.setImageResource(R.drawable.telegram);
                break;
            case "vpnplus":
            case "tikplus":
                serviceIcon.setImageResource(R.drawable.tikplus);
                break;
            case "ikev2":
                serviceIcon.setImageResource(R.drawable.ik);
                break;
            case "wireguard":
                serviceIcon.setImageResource(R.drawable.wireguard);
                break;
            case "supersocks":
                serviceIcon.setImageResource(R.drawable.supersocks);
                break;
        }

        // Surrounding whitespace is removed only for display.
        txtServiceName.setText(serviceName.trim());

        return convertView;
    }
}
