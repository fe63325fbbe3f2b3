/*
 * Shows GIF thumbnails in a grid of square cells, three per row, each labelled with its file size
 * as formatted by Tools. Tapping a thumbnail opens the activity picked by mCurrentFunction and
 * passes the tapped file's path as the "path" extra. The adapter can show a caller's list as
 * given. It can also show a folder view built from copies of the entries whose file sits directly
 * in a given directory. Both updateData overloads replace the data and redraw every row.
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
import com.android.subaili.gifmaketool.activity.GifToCompressActivity;
import com.android.subaili.gifmaketool.activity.GifToPhotoActivity;
import com.android.subaili.gifmaketool.activity.GifToVideoActivity;
import com.android.subaili.gifmaketool.model.AllPhotoModel;
import com.android.subaili.gifmaketool.utils.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

public class AllGifAdapter extends RecyclerView.Adapter<AllGifAdapter.ViewHolder> {
    private ArrayList<AllPhotoModel> mData;
    private Context mContext;
    /**
     * Picks the activity a tap opens, through the switch in onBindViewHolder; the two-argument
     * constructor leaves it at 0, so taps then go to FileEditActivity.
     */
    private int mCurrentFunction = 0;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTextView;
        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.iv_image);
            mTextView = view.findViewById(R.id.tv_size);
        }
    }

    /**
     * Keeps the caller's list object itself, so changes the caller later makes to it show after a
     * notify.
     */
    public AllGifAdapter(Context context, ArrayList<AllPhotoModel> list, int currentFunction){
        mCurrentFunction =currentFunction;
        mData = list;
        mContext = context;
    }

    public AllGifAdapter(Context context, ArrayList<AllPhotoModel> list) {
        mData = list;
        mContext = context;
    }

    /**
     * Keeps only entries directly inside path, by exact string equality with the parent
     * directory's absolute path: "/sdcard/Pictures" matches "/sdcard/Pictures/a.gif" but not
     * "/sdcard/Pictures/sub/b.gif", and "/sdcard/Pictures/" matches nothing. Each kept entry is a
     * fresh AllPhotoModel with copied fields, so no element objects are shared with list.
     */
    public AllGifAdapter(Context context, ArrayList<AllPhotoModel> list, String path, int currentFunction) {
        ArrayList<AllPhotoModel> currentFolderData = new ArrayList<>();
        File file;
        for (int i = 0; i < list.size(); i++) {
            AllPhotoModel temp = new AllPhotoModel();
            temp.path = list.get(i).path;
            file = new File(temp.path);
            if (file.getParentFile().getAbsolutePath().equals(path)) {
                temp.name = list.get(i).name;
                temp.size = list.get(i).size;
                temp.number = list.get(i).number;
                temp.orientation = list.get(i).orientation;
                temp.modified = list.get(i).modified;
                currentFolderData.add(temp);
            }
        }
        mCurrentFunction =currentFunction;
        mData = currentFolderData;
        mContext = context;
    }

    /**
     * Same folder filter as the four-argument constructor; mCurrentFunction is left as it was.
     */
    public void updateData(ArrayList<AllPhotoModel> list, String path){
        ArrayList<AllPhotoModel> currentFolderData = new ArrayList<>();
        File file;
        for (int i = 0; i < list.size(); i++) {
            AllPhotoModel temp = new AllPhotoModel();
            temp.path = list.get(i).path;
            file = new File(temp.path);
            if (file.getParentFile().getAbsolutePath().equals(path)) {
                temp.name = list.get(i).name;
                temp.size = list.get(i).size;
                temp.number = list.get(i).number;
                temp.orientation = list.get(i).orientation;
                temp.modified = list.get(i).modified;
                currentFolderData.add(temp);
            }
        }
        mData = currentFolderData;
        notifyDataSetChanged();
    }

    /**
     * No filtering: the adapter now holds list itself.
     */
    public void updateData(ArrayList<AllPhotoModel> list){
        mData = list;
        notifyDataSetChanged();
    }

    @Override
    public AllGifAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_gif, parent, false);
        ViewHolder holder = new ViewHolder(view);
        int width = parent.getWidth();
        // Three square cells per row
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Integer division drops the remainder, e.g. a 1080 px wide parent gives 360 px cells and
        // a 1000 px one gives 333 px cells.
        layoutParams.width = width / 3;
        layoutParams.height = layoutParams.width;
        return holder;
    }

    @Override
    public void onBindViewHolder(AllGifAdapter.ViewHolder holder, final int position) {
        // asBitmap makes an animated GIF show as one still frame, SOURCE caches the original file
        // data on disk, and centerCrop fills the square cell.
        Glide.with(mContext).load(mData.get(position).path)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE )
                .placeholder(R.mipmap.ic_placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.mImageView);
        final long size = mData.get(position).size;
        final String strPath = mData.get(position).path;
        String strSize = Tools.FormetFileSize(mContext, size);
        holder.mTextView.setText(strSize);

        // A new listener replaces the old one on every bind, so a recycled holder always opens the
        // path of the row it now shows.
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Only case 0 adds a "type" extra, with value 1; AllPhotoAdapter's edit tap sends
                // 2 to the same activity.
                switch (mCurrentFunction) {
                    case 0:    //文件编辑
                        intent.setClass(mContext, FileEditActivity.class);
                        intent.putExtra("type", 1);
                        break;
                    case 1:    //转换成视频
                        intent.setClass(mContext, GifToVideoActivity.class);
                        break;
                    case 2:    //gif转换为静图
                        intent.setClass(mContext, GifToPhotoActivity.class);
                        break;
                    case 3:    //压缩
                        intent.setClass(mContext, GifToCompressActivity.class);
                        break;
                }
                // Added after the switch, so every case gets the path.
                intent.putExtra("path", strPath);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
