/*
 * Shows a list of drawables, each named by the entry at the same index in the text_canvas_names
 * string array, and keeps at most one of them selected. The flags in mIsSelect run parallel to
 * mData by index. A tap clears all flags, sets the tapped one, redraws every row and then tells
 * the listener the tapped position.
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

public class CanvasChooseAdapter extends RecyclerView.Adapter<CanvasChooseAdapter.ViewHolder> {

    private ArrayList<Drawable> mData;
    private ArrayList<Boolean> mIsSelect;
    private OnCanvasItemClickListener mOnCanvasItemClickListener = null;

    /**
     * position marks the first selected item; a value outside 0 to size-1 leaves nothing selected.
     * mIsSelect is sized from mData once, here only.
     */
    public CanvasChooseAdapter(ArrayList<Drawable> list, int position) {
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
        ImageView mImageView;
        TextView mName;
        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.btn_choose);
            mName = view.findViewById(R.id.tv_canvas_name);
        }
    }

    public void setOnCanvasItemClickListener(OnCanvasItemClickListener onCanvasItemClickListener) {
        this.mOnCanvasItemClickListener = onCanvasItemClickListener;
    }

    public interface OnCanvasItemClickListener {
        void onCanvasItemClick(View view, int position);
    }

    @Override
    public CanvasChooseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_canvas, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CanvasChooseAdapter.ViewHolder holder, final int position) {
        holder.mImageView.setImageDrawable(mData.get(position));
        // The name comes from the same index, so the string array needs at least as many entries
        // as mData.
        holder.mName.setText(holder.itemView.getResources().getStringArray(R.array.text_canvas_names)[position]);
        holder.itemView.setTag(position);
        // The selected state is set both ways on every bind, so a recycled holder never keeps a
        // stale highlight.
        if (mIsSelect.get(position))
            holder.mImageView.setSelected(true);
        else
            holder.mImageView.setSelected(false);
        // Tapping the already selected item still redraws and still calls the listener.
        holder.mImageView.setOnClickListener(v -> {
            for (int j = 0; j < mIsSelect.size(); j++)
                mIsSelect.set(j, false);
            mIsSelect.set(position, true);
            notifyDataSetChanged();
            if (mOnCanvasItemClickListener != null) {
                mOnCanvasItemClickListener.onCanvasItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
