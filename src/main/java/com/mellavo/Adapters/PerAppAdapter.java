/*
 * Binds the installed-app list to checkbox rows and keeps one working set of excluded package
 * names. The set is read once from PerAppTools when the adapter is built. Row toggles, checkAll
 * and uncheckAll change that set and write all of it back through PerAppTools straight away. A row
 * shows checked exactly when its package name is absent from the set.
 */
package com.mellavo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellavo.R;
import com.mellavo.Utils.InstalledPackage;
import com.mellavo.Utils.PerAppTools;

import java.util.List;
import java.util.Set;

/**
 * A row per installed app: checked apps go through the tunnel, unchecked ones are kept out.
 * Every change is saved at once.
 */
public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.ViewHolder> {
    private Context mContext;
    private List<InstalledPackage> mPackages;
    /**
     * A copy owned by this adapter, so its changes reach storage only through setDisabledPackages.
     */
    private Set<String> mDisabledPackages;

    public PerAppAdapter(Context context, List<InstalledPackage> packages) {
        this.mContext = context;
        this.mPackages = packages;
        this.mDisabledPackages = PerAppTools.getDisabledPackages(context);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAppIcon;
        TextView txtAppName;
        CheckBox chkApp;

        ViewHolder(View itemView) {
            super(itemView);
            imgAppIcon = itemView.findViewById(R.id.imgAppIcon);
            txtAppName = itemView.findViewById(R.id.txtAppName);
            chkApp = itemView.findViewById(R.id.chkApp);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.per_app_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InstalledPackage installedPackage = mPackages.get(position);
        holder.imgAppIcon.setImageDrawable(installedPackage.icon);
        holder.txtAppName.setText(installedPackage.appname);
        // The listener is cleared first, so binding a recycled row changes nothing saved.
        holder.chkApp.setOnCheckedChangeListener(null);
        // The state comes from the set, not the view, because a recycled row still shows the
        // previous item's tick.
        holder.chkApp.setChecked(!mDisabledPackages.contains(installedPackage.pname));
        // The lambda captures this row's item; the next bind replaces it, so a click always edits
        // the package now shown.
        holder.chkApp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                mDisabledPackages.remove(installedPackage.pname);
            else
                mDisabledPackages.add(installedPackage.pname);
            // Every toggle saves the whole set, so storage follows each click.
            PerAppTools.setDisabledPackages(mContext, mDisabledPackages);
        });
    }

    @Override
    public int getItemCount() {
        return mPackages.size();
    }

    /**
     * Only the listed apps' names are removed; excluded names of packages not in mPackages stay in
     * the set. notifyDataSetChanged rebinds every row so the ticks match.
     */
    public void checkAll() {
        for (InstalledPackage installedPackage : mPackages)
            mDisabledPackages.remove(installedPackage.pname);
        PerAppTools.setDisabledPackages(mContext, mDisabledPackages);
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        for (InstalledPackage installedPackage : mPackages)
            mDisabledPackages.add(installedPackage.pname);
        PerAppTools.setDisabledPackages(mContext, mDisabledPackages);
        notifyDataSetChanged();
    }
}
