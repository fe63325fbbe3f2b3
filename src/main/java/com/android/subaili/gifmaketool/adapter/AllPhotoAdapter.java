/*
 * Shows photos in a grid of square cells, four per row, with a badge giving each photo's place in
 * the pick order. When mCurrentFunction is 0, a tap opens FileEditActivity for that photo.
 * Otherwise a tap toggles the pick. Picking gives the photo one more than the highest number found
 * in mAllData, with at most 50 picks counted by mSelectCount. Unpicking sets its number to 0 and
 * shifts the higher numbers in mData down by one. The listener gets the path and the new number, 0
 * on unpick.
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
import com.android.subaili.gifmaketool.model.AllPhotoModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

public class AllPhotoAdapter extends RecyclerView.Adapter<AllPhotoAdapter.ViewHolder> {

    /**
     * Stays null until setOnItemClickListener is called; clicks check for null before calling it.
     */
    private OnItemClickListener mOnItemClickListener = null;
    private ArrayList<AllPhotoModel> mData;
    // The whole list the pick order runs over; in a folder, mData is a copy of its part
    private ArrayList<AllPhotoModel> mAllData;
    private Context mContext;
    private int mCurrentFunction;
    /**
     * Counts picks made through this adapter's taps only; it starts at 0 whatever numbers the data
     * already holds, and the updateData overloads keep it.
     */
    private int mSelectCount;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        TextView mNumber;
        public ViewHolder(View view) {
            super(view);
            mPhoto = view.findViewById(R.id.iv_photo);
            mNumber = view.findViewById(R.id.tv_number);
        }
    }

    /**
     * Both fields point to the caller's list, so numbers set on a tap land in the caller's own
     * models.
     */
    public AllPhotoAdapter(Context context, ArrayList<AllPhotoModel> list, int currentFunction){
        mCurrentFunction = currentFunction;
        mData = list;
        mAllData = list;
        mContext = context;
    }

    public AllPhotoAdapter(Context context, ArrayList<AllPhotoModel> list) {
        mData = list;
        mAllData = list;
        mSelectCount = 0;
        mContext = context;
    }

    /**
     * mData gets copies of the entries in folder path, matched as in AllGifAdapter, while mAllData
     * keeps the caller's full list.
     */
    public AllPhotoAdapter(Context context, ArrayList<AllPhotoModel> list, String path, int currentFunction) {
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
        mCurrentFunction = currentFunction;
        mSelectCount = 0;
        mData = currentFolderData;
        mAllData = list;
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String path, int number);
    }

    /**
     * Rebuilds the folder copy of list and makes list the new mAllData.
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
        mAllData = list;
        notifyDataSetChanged();
    }

    public void updateData(ArrayList<AllPhotoModel> list){
        mData = list;
        mAllData = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_photo, parent, false);
        ViewHolder holder = new ViewHolder(view);
        int width = parent.getWidth();
        // Four square cells per row
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        layoutParams.width = width / 4;
        layoutParams.height = layoutParams.width;
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // As in AllGifAdapter: one still frame, original data cached on disk, cropped to the cell.
        Glide.with(mContext).load(mData.get(position).path)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE )
                .placeholder(R.mipmap.ic_placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.mPhoto);
        final String strPath = mData.get(position).path;
        final int number = mData.get(position).number;
        // A number of 0 means not picked; INVISIBLE rather than GONE keeps the badge's space, so
        // the cell layout doesn't shift.
        if (number != 0) {
            holder.mNumber.setText(String.valueOf(number));
            holder.mNumber.setVisibility(View.VISIBLE);
        } else {
            holder.mNumber.setVisibility(View.INVISIBLE);
        }

        // number is captured at bind time; every pick or unpick ends in notifyDataSetChanged,
        // which rebinds and refreshes it.
        holder.mPhoto.setOnClickListener(v -> {
            if (mCurrentFunction == 0) {
                Intent intent = new Intent(mContext, FileEditActivity.class);
                intent.putExtra("path", strPath);
                intent.putExtra("type", 2);
                mContext.startActivity(intent);
            } else {
                // Example: with picks 1, 2 and 3 in mAllData, this photo gets 4. Once 50 picks are
                // counted, a tap on an unpicked photo changes nothing but still redraws.
                if (number == 0 && mSelectCount < 50) {
                    mSelectCount++;
                    int newNumber = getMaxNumber(mAllData) + 1;
                    mData.get(position).number = newNumber;
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, strPath, newNumber);
                    }
                } else if (number != 0) {
                    mSelectCount --;
                    int oldNumber = mData.get(position).number;
                    mData.get(position).number = 0;
                    resetDataSort(mData, oldNumber);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, strPath, 0);
                    }
                }
                // Redraws every row, since renumbering changes badges on rows other than the
                // tapped one.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns 0 for an empty list or when nothing is picked, so the first pick gets 1.
     */
    private int getMaxNumber(ArrayList<AllPhotoModel> list) {
        int max = 0;
        for (int i = 0; i < list.size(); i++) {
            if (max < list.get(i).number) {
                max = list.get(i).number;
            }
        }
        return max;
    }

    // Closes the gap left by a deselected item in the selection order
    private void resetDataSort(ArrayList<AllPhotoModel> list, int oldNumber) {
        // Only numbers above oldNumber move down, so unpicked entries (0) stay 0.
        for (int i = 0; i < list.size(); i++) {
            int number = list.get(i).number;
            if (number > oldNumber) {
                list.get(i).number = number - 1;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
