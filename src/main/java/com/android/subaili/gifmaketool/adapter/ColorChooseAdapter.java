/*
 * Shows a list of color values as CircleColorView circles and keeps at most one of them selected.
 * The flags in mIsSelect run parallel to mData by index. A tap clears all flags, sets the tapped
 * one, redraws every row and then passes the tapped position to the listener. The listener
 * receives only the position, so the caller reads the color from its own list.
 */
package com.android.subaili.gifmaketool.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.view.CircleColorView;

import java.util.ArrayList;

public class ColorChooseAdapter extends RecyclerView.Adapter<ColorChooseAdapter.ViewHolder> {

    private ArrayList<Integer> mData;
    private ArrayList<Boolean> mIsSelect;
    private OnColorItemClickListener mOnColorItemClickListener = null;

    /**
     * position marks the first selected color; a value outside 0 to size-1 leaves none selected.
     * mIsSelect is built from mData's size once, here only.
     */
    public ColorChooseAdapter(ArrayList<Integer> list, int position) {
        mData = list;
        mIsSelect = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            if (i == position)
                mIsSelect.add(true);
            else
                mIsSelect.add(false);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleColorView mColorView;
        public ViewHolder(View view) {
            super(view);
            mColorView = view.findViewById(R.id.tv_circlecolorview);
        }
    }

    public void setOnColorItemClickListener(OnColorItemClickListener onColorItemClickListener) {
        this.mOnColorItemClickListener = onColorItemClickListener;
    }

    public interface OnColorItemClickListener {
        void onColorItemClick(View view, int position);
    }

    @Override
    public ColorChooseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_color, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ColorChooseAdapter.ViewHolder holder, final int position) {
        int color = mData.get(position);
        holder.mColorView.setCircleColor(color);
        holder.itemView.setTag(position);
        // The selected state is set both ways on each bind, so a recycled holder shows the current
        // selection.
        if (mIsSelect.get(position))
            holder.mColorView.setCircleSelected(true);
        else
            holder.mColorView.setCircleSelected(false);

        // The tapped position is captured at bind time; a tap on the already selected circle still
        // redraws and still calls the listener.
        holder.mColorView.setOnClickListener(v -> {
            for (int j = 0; j < mIsSelect.size(); j++)
                mIsSelect.set(j, false);
            mIsSelect.set(position, true);
            notifyDataSetChanged();
            if (mOnColorItemClickListener != null) {
                mOnColorItemClickListener.onColorItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
