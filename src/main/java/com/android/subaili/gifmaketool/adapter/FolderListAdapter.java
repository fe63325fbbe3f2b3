/*
 * Shows folders as rows, each with a thumbnail Glide loads from the item's path, its name, its
 * item count followed by a unit string, and a badge with its checked count. The adapter keeps the
 * caller's list by reference, and updateData swaps in a new list and redraws every row. A tap on a
 * row passes its position to the listener set through setOnItemClickListener, if one is set.
 */
package com.android.subaili.gifmaketool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.model.FolderListModel;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The caller's own list is kept, not a copy, so changes made to it show only after a notify
     * call such as the one in updateData.
     */
    private ArrayList<FolderListModel> mData;
    private OnItemClickListener onItemClickListener;

    public FolderListAdapter(Context context, ArrayList<FolderListModel> data){
        // Stays null until setOnItemClickListener is called, and taps do nothing until then.
        onItemClickListener = null;
        mData = data;
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    public void updateData(ArrayList<FolderListModel> list) {
        mData = list;
        // A full redraw is used because the new list may differ from the old one in size and
        // order.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        ImageView mImageView;
        TextView mName;
        TextView mCount;
        TextView mCheckCount;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_image);
            mName = itemView.findViewById(R.id.tv_name);
            mCount = itemView.findViewById(R.id.tv_count);
            mCheckCount = itemView.findViewById(R.id.tv_checkcount);
        }
    }

    @Override
    public FolderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_video,parent,false);
        return new FolderListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FolderListAdapter.ViewHolder holder, final int position) {
        // The placeholder shows while the bitmap loads, centerCrop crops the image to fill the
        // view, and dontAnimate makes it appear with no fade.
        Glide.with(mContext)
                .load(mData.get(position).path)
                .asBitmap()
                .placeholder(R.mipmap.ic_placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.mImageView);
        holder.mName.setText(mData.get(position).name);
        // Count and unit text are joined as strings, so a count of 12 gives "12" followed by the
        // unit string.
        holder.mCount.setText(mData.get(position).count + mContext.getString(R.string.text_item_unit));

        // Both branches set visibility because a recycled holder keeps the badge state of its last
        // item; INVISIBLE keeps the badge's space so the row layout does not shift.
        if(mData.get(position).checkcount!=0) {
            holder.mCheckCount.setText(String.valueOf(mData.get(position).checkcount));
            holder.mCheckCount.setVisibility(View.VISIBLE);
        } else {
            holder.mCheckCount.setVisibility(View.INVISIBLE);
        }

        // The listener gets the position captured at bind time, an index into mData.
        holder.itemView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        });


    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
