/*
 * Shows frame-rate choices as text rows and keeps at most one marked as chosen through the text
 * view's selected state. mIsSelect holds one flag per entry, seeded from the constructor's current
 * index. The fifth row also shows a recommended label. Tapping a row's text clears every flag,
 * sets the tapped one, redraws all rows, then tells the listener.
 */
package com.android.subaili.gifmaketool.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;

import java.util.ArrayList;

public class FpsChooseAdapter extends RecyclerView.Adapter<FpsChooseAdapter.ViewHolder> {

    private OnFpsItemClickListener mOnFpsItemClickListener = null;
    private ArrayList<String> mData;
    private ArrayList<Boolean> mIsSelect;

    public FpsChooseAdapter(ArrayList<String> data, int current) {
        mData = data;
        mIsSelect = new ArrayList<>();
        // A current index outside 0 to size-1 leaves every flag false, so no row starts selected.
        for(int i=0; i<mData.size(); i++) {
            if(i == current) {
                mIsSelect.add(true);
            } else {
                mIsSelect.add(false);
            }
        }
    }

    public void setOnFpsItemClickListener(OnFpsItemClickListener onFpsItemClickListener){
        this.mOnFpsItemClickListener = onFpsItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView mFpsText;
        TextView mFpsDefault;
        public ViewHolder(View itemView) {
            super(itemView);
            mFpsText = itemView.findViewById(R.id.tv_preview_fps);
            mFpsDefault = itemView.findViewById(R.id.tv_recommend_value);

        }
    }

    @Override
    public FpsChooseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_fps,parent,false);
        return new FpsChooseAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FpsChooseAdapter.ViewHolder holder, final int position) {
        holder.mFpsText.setText(mData.get(position));
        holder.itemView.setTag(position);
        // The label is tied to index 4 whatever the data holds, so it marks the fifth string; a
        // list with fewer than five entries shows it nowhere.
        if (position == 4) {
            holder.mFpsDefault.setVisibility(View.VISIBLE);
        } else {
            holder.mFpsDefault.setVisibility(View.INVISIBLE);
        }
        // Both states are set because a recycled holder keeps the selected state of its last item.
        if(mIsSelect.get(position)) {
            holder.mFpsText.setSelected(true);
        } else {
            holder.mFpsText.setSelected(false);
        }
        holder.mFpsText.setOnClickListener(view -> {
            // Clear all, then set one: this keeps a single selection, and the full redraw clears
            // the old row's selected look before the listener is called.
            for (int i = 0; i < mIsSelect.size(); i++)
                mIsSelect.set(i, false);
            mIsSelect.set(position, true);
            notifyDataSetChanged();
            if (mOnFpsItemClickListener != null) {
                mOnFpsItemClickListener.onFpsItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnFpsItemClickListener{
        void onFpsItemClick(View view, int position);
    }
}
