/*
 * Shows font choices, each with an icon and a name taken by position from the text_typeface_names
 * string array, and keeps at most one entry marked as chosen. Two parallel drawable lists give the
 * plain and the chosen icon for each position. mIsSelect holds one flag per entry, seeded from the
 * constructor's current index. Tapping an icon clears every flag, sets the tapped one, redraws all
 * rows, then tells the listener.
 */
package com.android.subaili.gifmaketool.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;

import java.util.ArrayList;

public class FontChooseAdapter extends RecyclerView.Adapter<FontChooseAdapter.ViewHolder> {

    private OnFontItemClickListener mOnFontItemClickListener = null;
    private ArrayList<Drawable> mData;
    /**
     * Must line up index by index with mData, since onBindViewHolder reads both at the same
     * position.
     */
    private ArrayList<Drawable> mSelectData;
    private ArrayList<Boolean> mIsSelect;

    /**
     * A current index outside 0 to size-1 flags no entry, e.g. -1 with three fonts gives false,
     * false, false.
     */
    public FontChooseAdapter(ArrayList<Drawable> data, ArrayList<Drawable> selectdata, int current) {
        mData = data;
        mSelectData = selectdata;
        mIsSelect = new ArrayList<>();
        for(int i=0; i<mData.size(); i++) {
            if(i == current) {
                mIsSelect.add(true);
            } else {
                mIsSelect.add(false);
            }
        }
    }

    public void setOnFontItemClickListener(OnFontItemClickListener onFontItemClickListener){
        this.mOnFontItemClickListener = onFontItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        ImageView mFontType;
        TextView mName;
        public ViewHolder(View itemView) {
            super(itemView);
            mFontType = itemView.findViewById(R.id.iv_sticker_typeface);
            mName = itemView.findViewById(R.id.tv_typeface_name);

        }
    }

    @Override
    public FontChooseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_typeface,parent,false);
        return new FontChooseAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FontChooseAdapter.ViewHolder holder, final int position) {
        holder.itemView.setTag(position);
        // The name array is indexed by position, so it needs at least as many entries as mData.
        holder.mName.setText(holder.itemView.getResources().getStringArray(R.array.text_typeface_names)[position]);
        // Both branches set the drawable because a recycled holder still shows its previous icon.
        if(mIsSelect.get(position)) {
            holder.mFontType.setImageDrawable(mSelectData.get(position));
        } else {
            holder.mFontType.setImageDrawable(mData.get(position));
        }
        holder.mFontType.setOnClickListener(view -> {
            // Clearing every flag before setting one keeps at most one true, and the full redraw
            // puts the plain icon back on the old choice before the listener runs.
            for (int i = 0; i < mIsSelect.size(); i++)
                mIsSelect.set(i, false);
            mIsSelect.set(position, true);
            notifyDataSetChanged();
            if (this.mOnFontItemClickListener != null) {
                this.mOnFontItemClickListener.onFontItemClick(view, position);
            }

        });

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnFontItemClickListener{
        public void onFontItemClick(View view, int position);
    }
}
