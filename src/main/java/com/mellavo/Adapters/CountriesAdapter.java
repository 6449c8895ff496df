/*
 * List adapter that shows each country code string as a row with a rounded flag image from the
 * app's assets and the country's English name.
 */
package com.mellavo.Adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mellavo.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountriesAdapter extends BaseAdapter {
    /**
     * The initial empty list is replaced by the constructor's list, which is held by reference, so
     * later changes to it show up after notifyDataSetChanged.
     */
    private List<String> mCountriesList = new ArrayList<>();

    public CountriesAdapter(List<String> countriesList) {
        this.mCountriesList = countriesList;
    }

    @Override
    public int getCount() {
        return this.mCountriesList.size();
    }

    @Override
    public String getItem(int position) {
        return this.mCountriesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs come from the string hash, so duplicate codes share an ID.
        return this.getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Recycled rows are reused as they are; only new rows are inflated, and with no parent, so
        // the row layout's root layout parameters are not applied.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.country_row, null);
        }

        TextView txtCountryName = convertView.findViewById(R.id.txtCountryName);
        ImageView imgFlag = convertView.findViewById(R.id.imgFlag);
        String countryID = this.getItem(position);

        try {
            AssetManager assetManager = context.getAssets();
            // "#" maps to the generic flag. Other codes are uppercased into an asset path, e.g.
            // "de" -> flags/DE.png. If the asset is missing, the row shows the generic flag.
            InputStream is = countryID.equals("#") ? assetManager.open("flags/_unknown.png") : assetManager.open("flags/" + countryID.toUpperCase() + ".png");
            RoundedBitmapDrawable image = RoundedBitmapDrawableFactory.create(context.getResources(), is);
            is.close();
            imgFlag.setImageDrawable(image);
        } catch (Exception ignored) {
            // Any failure opening or decoding the asset falls back to the bundled generic
            // drawable.
            imgFlag.setImageResource(R.drawable._unknown);
        }
        txtCountryName.setText(getCountryName(countryID));

        return convertView;
    }

    public static String getCountryName(String countryFlag) {
        // An empty language plus the code builds a country-only Locale whose name is rendered in
        // English, e.g. "de" becomes Germany.
        return new Locale("", countryFlag).getDisplayCountry(Locale.ENGLISH);
    }
}
