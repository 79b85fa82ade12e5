/*
 * Adapter for a horizontal-style preview strip of files, where one item at a time carries a
 * visible selection frame. Each row shows a thumbnail, loaded through Glide either from a local
 * path or from a remote thumbnail URL, with a placeholder and play icon chosen by file type.
 * Selection lives in two fields, the current position and the last framed holder, which binding
 * and clicks both update. Glide loading can be paused and resumed through the host activity's
 * lifecycle.
 */
package com.valbenex.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.constant.UrlConstant;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileType;
import com.valbenex.model.GlideApp;
import com.valbenex.utils.FileUtil;
import com.valbenex.view.OnItemClickListener;

import java.util.List;

public class FilePreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holder whose selection frame is currently shown, so a click can hide the old frame directly
     * without rebinding any row.
     */
    private FilePreviewViewHolder mLastHolder = null;
    private List<FileItemData> mFileList;
    /**
     * Index of the framed item; it starts at 0, so the first item is framed until this changes.
     */
    private int mCurrentPosition;
    private OnItemClickListener mOnItemClickListener;
    private Activity activity;


    public FilePreviewAdapter(Activity activity, List<FileItemData> mFileList) {
        this.activity = activity;
        this.mFileList = mFileList;

    }

    /**
     * Only stores the index and does not notify the adapter, so the frame moves only when rows are
     * next bound.
     */
    public void setCurrentItem(int position) {
        this.mCurrentPosition = position;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Pauses every Glide request tied to the activity, and onResume restarts them; both do nothing
     * when the activity is null.
     */
    public void onPause() {
        if (activity != null) {
            GlideApp.with(activity).pauseRequests();
        }
    }

    public void onResume() {
        if (activity != null) {
            GlideApp.with(activity).resumeRequests();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilePreviewViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        FileItemData data = mFileList.get(position);
        String url = null;

        FilePreviewViewHolder previewHolder = (FilePreviewViewHolder) holder;
        // Holders are reused, so each bind must set the frame either way; with mCurrentPosition 2,
        // binding row 2 shows the frame and records its holder, and every other row hides it.
        if (position == mCurrentPosition) {
            mLastHolder = previewHolder;
            previewHolder.rlSelectedFrame.setVisibility(View.VISIBLE);
        } else {
            previewHolder.rlSelectedFrame.setVisibility(View.GONE);
        }
        if (data.isFromLocal()) {
            url = data.getPath();
        } else {
            // Remote items load from the thumbnail base URL plus the path with its SD prefix
            // removed; if that is empty, url stays null and only the placeholder is shown.
            String sdFile = FileUtil.subFilePathExcludeSD(data.getPath());
            if (!TextUtils.isEmpty(sdFile)) {
                url = UrlConstant.BASE_URL_THUMB + sdFile;
            }
        }


        // For file types other than VIDEO and IMAGE, the placeholder stays 0 and ivPlay keeps the
        // visibility of the recycled holder.
        int defResId = 0;

        if (data.getFileType() == FileType.VIDEO) {
            previewHolder.ivPlay.setVisibility(View.VISIBLE);
            defResId = R.mipmap.ae_img_default_video;
        } else if (data.getFileType() == FileType.IMAGE) {
            previewHolder.ivPlay.setVisibility(View.GONE);
            defResId = R.mipmap.ae_img_default_image;
        }

        // A null or empty url skips loading and shows the placeholder for this type.
        if (!TextUtils.isEmpty(url) && activity != null)
            GlideApp.with(activity)
                    .load(url)
                    .placeholder(defResId)
                    .into(previewHolder.ivThumb);
        else if (activity != null) {
            // Clearing cancels any load started for this recycled view, so an older request cannot
            // later replace the placeholder.
            GlideApp.with(activity).clear(previewHolder.ivThumb);
            previewHolder.ivThumb.setImageResource(defResId);
        }

        // The position is captured at bind time; a click hides the previous frame, frames this row
        // and records it, then notifies the listener.
        holder.itemView.setOnClickListener(v -> {
            if (mLastHolder != null) {
                mLastHolder.rlSelectedFrame.setVisibility(View.GONE);
            }
            mLastHolder = previewHolder;
            previewHolder.rlSelectedFrame.setVisibility(View.VISIBLE);
            mCurrentPosition = position;
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(holder.itemView, position);
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (mFileList == null) {
            return 0;
        }
        return mFileList.size();
    }

    /**
     * Looks up the thumbnail, play icon and selection frame once per inflated row.
     */
    public static class FilePreviewViewHolder extends RecyclerView.ViewHolder {

        ImageView ivThumb;
        ImageView ivPlay;
        RelativeLayout rlSelectedFrame;

        FilePreviewViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            ivPlay = itemView.findViewById(R.id.iv_play);
            rlSelectedFrame = itemView.findViewById(R.id.rl_selected_frame);
        }
    }
}
