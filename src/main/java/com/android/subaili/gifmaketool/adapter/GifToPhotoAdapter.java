/*
 * Shows images in a grid whose cells are square with a side of a third of the parent width, and
 * lets the user pick and unpick them by tapping. Picked paths are kept in mCheckData. Each bind
 * sets the check mark from that list, and a tap flips the mark, adds or removes the path, and
 * reports the path and its new state to the listener. updateData swaps the path list but keeps
 * mCheckData, so a path picked earlier is still marked if it appears in the new list.
 */
package com.android.subaili.gifmaketool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class GifToPhotoAdapter extends RecyclerView.Adapter<GifToPhotoAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<String> mData;
    // The picked paths: a recycled view holder shows its new item's state, not its old one's
    private ArrayList<String> mCheckData = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
    }

    public GifToPhotoAdapter(Context context, ArrayList<String> data){
        this.mData = data;
        this.mContext = context;
    }

    /**
     * Only the path list is replaced; picks in mCheckData carry over to the new data.
     */
    public void updateData(ArrayList<String> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        ImageView mPhoto;
        ImageView mCheck;
        public ViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.iv_photo);
            mCheck = itemView.findViewById(R.id.tv_number);
        }
    }

    @Override
    public GifToPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif_to_photo,parent,false);
        GifToPhotoAdapter.ViewHolder vh = new GifToPhotoAdapter.ViewHolder(v);

        // Width is read when the holder is created, so cells keep that size across binds.
        int parentWidth = parent.getWidth();

        // Inflating with a parent gives the row layout params from that parent, so this is not
        // null here.
        ViewGroup.LayoutParams layoutParams = vh.itemView.getLayoutParams();
        // Integer division drops the remainder: a 1080 px parent gives 360 px cells, and a 1000 px
        // parent gives 333 px cells.
        layoutParams.width = parentWidth / 3;
        // Height copies the width to make each cell square.
        layoutParams.height = layoutParams.width;

        return vh;
    }

    @Override
    public void onBindViewHolder(GifToPhotoAdapter.ViewHolder holder, final int position) {
        // With memory and disk caching skipped, each bind decodes the file again instead of
        // reusing a cached copy.
        Glide.with(mContext)
                .load(mData.get(position))
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.mipmap.ic_placeholder)
                .dontAnimate()
                .into(holder.mPhoto);
        // contains compares paths by string equality, so the mark follows the path, not the cell
        // position.
        holder.mCheck.setVisibility(mCheckData.contains(mData.get(position)) ? View.VISIBLE : View.INVISIBLE);

        holder.mPhoto.setOnClickListener(view -> {
            // The mark's visibility is used as the current state; it was set from mCheckData at
            // bind, so the two agree.
            if (holder.mCheck.getVisibility() == View.INVISIBLE) {
                holder.mCheck.setVisibility(View.VISIBLE);
                mCheckData.add(mData.get(position));
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mData.get(position), true);
                }
            }
            else {
                holder.mCheck.setVisibility(View.INVISIBLE);
                // remove with a String removes the first equal entry from mCheckData.
                mCheckData.remove(mData.get(position));
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mData.get(position), false);
                }
            }

        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(String path, boolean isSelect);
    }
}
