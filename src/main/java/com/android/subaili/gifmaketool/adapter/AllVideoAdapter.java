/*
 * Grid adapter over video models, optionally narrowed to the videos of one folder. The constructor
 * and updateData overload that take a path filter through getFolderData; the others show the list
 * as given. Each cell shows a thumbnail and an mm:ss length. A tap opens the video in
 * FileEditActivity or VideoCutActivity, chosen by mCurrentFunction.
 */
package com.android.subaili.gifmaketool.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.activity.FileEditActivity;
import com.android.subaili.gifmaketool.activity.VideoCutActivity;
import com.android.subaili.gifmaketool.model.AllVideoModel;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class AllVideoAdapter extends RecyclerView.Adapter<AllVideoAdapter.ViewHolder> {
    private ArrayList<AllVideoModel> mData;
    private Context mContext;
    /**
     * Chooses the screen a tap opens: 0 for FileEditActivity, 2 for VideoCutActivity.
     */
    private int mCurrentFunction = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextView;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.iv_image);
            mTextView = view.findViewById(R.id.tv_time);
        }
    }

    public AllVideoAdapter(Context context, ArrayList<AllVideoModel> list, int currentFunction) {
        mCurrentFunction = currentFunction;
        mData = list;
        mContext = context;
    }

    public AllVideoAdapter(Context context, ArrayList<AllVideoModel> list, String path, int currentFunction) {
        mCurrentFunction = currentFunction;
        mData = getFolderData(list, path);
        mContext = context;
    }

    /**
     * Replaces the list rather than merging into it, then redraws every cell.
     */
    public void updateData(ArrayList<AllVideoModel> list, String path) {
        mData = getFolderData(list, path);
        notifyDataSetChanged();
    }

    public void updateData(ArrayList<AllVideoModel> list) {
        mData = list;
        notifyDataSetChanged();
    }

    // The videos lying directly in the folder path
    private ArrayList<AllVideoModel> getFolderData(ArrayList<AllVideoModel> list, String path) {
        ArrayList<AllVideoModel> folderData = new ArrayList<>();
        for (AllVideoModel video : list) {
            // The absolute parent folder is compared with path as an exact string, so path needs
            // no trailing slash and videos in subfolders are left out; /sdcard/DCIM/a.mp4 matches
            // /sdcard/DCIM but not /sdcard.
            if (new File(video.path).getParentFile().getAbsolutePath().equals(path)) {
                folderData.add(video);
            }
        }
        return folderData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_video, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Three square cells per row
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Integer division: a 1080 px wide list gives 360 px squares, and with 1082 px the last 2
        // px stay unused.
        layoutParams.width = parent.getWidth() / 3;
        layoutParams.height = layoutParams.width;
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final AllVideoModel video = mData.get(position);
        // asBitmap asks for a still image rather than an animation, and dontAnimate drops the fade
        // when a recycled cell gets a new picture.
        Glide.with(mContext).load(video.path)
                .asBitmap()
                .placeholder(R.mipmap.ic_placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.mImageView);
        // duration is in milliseconds, so 125400 gives 125 s, shown as 02:05; minutes are not
        // capped, so 5400 s shows as 90:00.
        long seconds = video.duration / 1000;
        holder.mTextView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));

        holder.mImageView.setOnClickListener(v -> {
            Intent intent = new Intent();
            switch (mCurrentFunction) {
                case 0:    // open the file
                    intent.setClass(mContext, FileEditActivity.class);
                    intent.putExtra("type", 3);
                    break;
                case 2:    // cut, then make a GIF
                    intent.setClass(mContext, VideoCutActivity.class);
                    intent.putExtra("time", video.duration);
                    break;
            }
            // The path extra is added for every function, after the switch has chosen the screen.
            intent.putExtra("path", video.path);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
