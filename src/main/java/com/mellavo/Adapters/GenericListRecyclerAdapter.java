/*
 * RecyclerView adapter for a single-choice list of GenericModel rows, each showing a caption, an
 * icon and a radio button. mSelectedIndex holds the one highlighted row. A tap reports the
 * position through the optional mCallback, moves the selection there and rebinds every row, so the
 * old row loses its check and highlight.
 */
package com.mellavo.Adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mellavo.R;

import java.io.InputStream;
import java.util.List;

public class GenericListRecyclerAdapter extends RecyclerView.Adapter<GenericListRecyclerAdapter.ViewHolder> {
    List<GenericModel> mItems;
    Context mContext;
    public IGenericListClickedCallback mCallback;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCaption;
        public ImageView imgIcon;
        public RadioButton rdSelected;
        public ConstraintLayout cnsHolder;

        public ViewHolder(View view) {
            super(view);
            imgIcon = view.findViewById(R.id.img_list_icon);
            txtCaption = view.findViewById(R.id.txt_list_caption);
            rdSelected = view.findViewById(R.id.rd_list_selected);
            cnsHolder = view.findViewById(R.id.list_container);
        }
    }

    /**
     * Position of the checked row; a value outside 0..size-1 leaves every row unselected.
     */
    int mSelectedIndex;

    public GenericListRecyclerAdapter(Context context, List<GenericModel> items, int selectedIndex) {
        mItems = items;
        mContext = context;
        mSelectedIndex = selectedIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recycler_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Loads a flag from assets with the same path rule as CountriesAdapter, with null or "#"
     * mapping to the generic flag; returns null on any failure.
     */
    Bitmap getBitmapImage(Context context, String ID) {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream is = ID == null || ID.equals("#") ? assetManager.open("flags/_unknown.png") : assetManager.open("flags/" + ID.toUpperCase() + ".png");
            Bitmap image = BitmapFactory.decodeStream(is);
            is.close();
            return image;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.txtCaption.setText(mItems.get(position).Caption);

        // Icon priority: a drawable ResourceID other than -1 wins, then an asset flag code in
        // Icon, then the generic drawable. A failed asset load passes null to setImageBitmap,
        // which clears the image.
        if (mItems.get(position).ResourceID != -1)
            viewHolder.imgIcon.setImageResource(mItems.get(position).ResourceID);
        else if (mItems.get(position).Icon != null)
            viewHolder.imgIcon.setImageBitmap(getBitmapImage(mContext, mItems.get(position).Icon));
        else viewHolder.imgIcon.setImageResource(R.drawable._unknown);

        if (position == mSelectedIndex) {
            viewHolder.rdSelected.setChecked(true);
            // The selected row gets a translucent black overlay and the others a fully transparent
            // background, set on every bind because holders are recycled.
            viewHolder.cnsHolder.setBackgroundColor(Color.parseColor("#3f000000"));
        } else {
            viewHolder.rdSelected.setChecked(false);
            viewHolder.cnsHolder.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // The callback fires before the selection moves; notifyDataSetChanged then rebinds all
        // rows, which also clears the check on the previously selected one.
        viewHolder.cnsHolder.setOnClickListener(v -> {
            if (mCallback != null)
                mCallback.OnClicked(position);
            mSelectedIndex = position;
            viewHolder.rdSelected.setChecked(true);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface IGenericListClickedCallback {
        void OnClicked(int position);
    }
}
