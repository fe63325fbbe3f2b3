/*
 * Adapter that puts each ready bitmap of a list into one inflated item_video_cut cell.
 */
package com.android.subaili.gifmaketool.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;

import java.util.ArrayList;

// The strip of thumbnails under the video, one per second
public class VideoCutAdapter extends RecyclerView.Adapter<VideoCutAdapter.ViewHolder> {
    /**
     * The list is kept by reference: once the caller changes it and notifies this adapter, the
     * changes show.
     */
    private ArrayList<Bitmap> mData;

    public VideoCutAdapter(ArrayList<Bitmap> data) {
        mData = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mFrame;

        public ViewHolder(View view) {
            super(view);
            // The item layout's root must itself be an ImageView, because the view is cast
            // directly.
            mFrame = (ImageView) view;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_cut, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mFrame.setImageBitmap(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
