/*
 * Feeds a list view with server name strings, one inflated row per name.
 */
package com.mellavo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellavo.R;

import java.util.List;

/**
 * Shows each server name in a row.
 */
public class ServersAdapter extends BaseAdapter {

    private List<String> mServers;

    public ServersAdapter(List<String> servers) {
        this.mServers = servers;
    }

    @Override
    public int getCount() {
        return this.mServers.size();
    }

    @Override
    public String getItem(int position) {
        return this.mServers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the string's hash, so equal names share an id.
        return this.mServers.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // A row is inflated only when no recycled view is given; a reused view just gets its text
        // replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.server_row, null);
        }

        TextView txtServerName = convertView.findViewById(R.id.txtServerName);
        // Whitespace is trimmed for display only; getItem still returns the untrimmed string.
        txtServerName.setText(this.mServers.get(position).trim());

        return convertView;
    }
}
