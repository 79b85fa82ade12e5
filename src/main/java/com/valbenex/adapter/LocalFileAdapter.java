/*
 * Adapter for a checkable list of local files, showing a thumbnail, a play button for videos, and
 * the file's date and time. Each checkbox and row carries its position as a tag, and two shared
 * listeners read it back. Checking and unchecking maintains a list of selected positions and a
 * select-all flag, and each change notifies count and select-all listeners. selectAll(boolean)
 * fills or clears that list in bulk and rebinds every row.
 */
package com.valbenex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileType;
import com.valbenex.model.GlideApp;
import com.valbenex.utils.FileUtil;
import com.valbenex.view.OnItemClickListener;
import com.valbenex.view.OnSelectAllStateChangedListener;
import com.valbenex.view.OnSelectedItemCountChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件列表数据适配器
 */
public class LocalFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "LocalFileAdapter";
    /**
     * True when every item is selected; it also forces checkboxes on during binding.
     */
    private boolean selectAll = false;
    private List<FileItemData> datas;
    /**
     * Selected positions held as boxed Integers, kept free of duplicates by contains checks.
     */
    private List<Integer> selectedItems = new ArrayList<>();
    private Context context;
    private OnItemClickListener onItemClickListener;
    private OnSelectAllStateChangedListener onSelectAllStateChangedListener;
    private OnSelectedItemCountChangedListener onSelectedItemCountChangedListener;


    public LocalFileAdapter(Context context, List<FileItemData> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Returns the live list rather than a copy, so the caller sees later selection changes.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnSelectAllStateChangedListener(
            OnSelectAllStateChangedListener onSelectAllStateChangedListener) {
        this.onSelectAllStateChangedListener = onSelectAllStateChangedListener;
    }

    public void setOnSelectedItemCountChangedListener(OnSelectedItemCountChangedListener listener) {
        this.onSelectedItemCountChangedListener = listener;
    }

    /**
     * True adds each index not already present; for 3 items with {1} selected this gives {1, 0,
     * 2}. False clears the list. The select-all and count listeners are not called from here.
     */
    public void selectAll(boolean selectAll) {
        this.selectAll = selectAll;
        if (this.selectAll) {
            // The boxed loop variable makes contains and add work on Integer values.
            for (Integer i = 0; i < datas.size(); i++) {
                if (!selectedItems.contains(i)) {
                    selectedItems.add(i);
                }
            }
        } else {
            selectedItems.clear();
        }
        this.notifyDataSetChanged();
    }


    public static class LocalFileViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbCheck;
        private ImageView ivThumb;
        private ImageButton ibPlay;
        private TextView tvTitle;
        private TextView tvTime;


        public LocalFileViewHolder(@NonNull View itemView) {
            super(itemView);
            cbCheck = itemView.findViewById(R.id.cb_local);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            ibPlay = itemView.findViewById(R.id.ib_play);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_local_file, parent, false);
        return new LocalFileViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FileItemData data = datas.get(position);
        LocalFileViewHolder viewHolder = (LocalFileViewHolder) holder;
        // The tag must be set before the listener can fire. The listener is attached before
        // setChecked, so a state change during binding runs it with this row's position, updating
        // the selection list and count.
        viewHolder.cbCheck.setTag(position);
        viewHolder.cbCheck.setOnCheckedChangeListener(onCheckedChangeListener);
        viewHolder.cbCheck.setChecked(selectAll || selectedItems.contains(position));

        // Date and time are derived from the file time; an empty result falls back to a fixed
        // default string.
        String date = FileUtil.subDateFromMSFileTime(data.getTime());
        String time = FileUtil.subTimeFromMSFileTime(data.getTime());
        if (TextUtils.isEmpty(date)) {
            date = "2020-01-01";
        }

        if (TextUtils.isEmpty(time)) {
            time = "00:00:00";
        }

        viewHolder.tvTitle.setText(date);
        viewHolder.tvTime.setText(time);

        // For types other than IMAGE and VIDEO the placeholder stays 0 and ibPlay keeps the
        // recycled holder's visibility.
        int defResId = 0;
        if (data.getFileType() == FileType.IMAGE) {
            viewHolder.ibPlay.setVisibility(View.GONE);
            defResId = R.mipmap.ae_img_default_image;
        } else if (data.getFileType() == FileType.VIDEO) {
            viewHolder.ibPlay.setVisibility(View.VISIBLE);
            defResId = R.mipmap.ae_img_default_video;
        }
        // Items are local, so the path itself is passed to Glide.
        GlideApp.with(context)
                .load(data.getPath())
                .placeholder(defResId)
                .into(viewHolder.ivThumb);

        viewHolder.itemView.setTag(position);
        viewHolder.itemView.setOnClickListener(onClickListener);
    }


    /**
     * One listener is shared by all checkboxes; the row is identified only by the tag set in
     * onBindViewHolder.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer position = (Integer) buttonView.getTag();
            if (isChecked) {
                if (!selectedItems.contains(position)) {
                    selectedItems.add(position);
                }
                // When the selected count reaches the item count, the flag flips once and
                // listeners are told; with 3 items, checking the third makes size 3 equal to 3.
                if (selectedItems.size() == datas.size() && !selectAll) {
                    selectAll = true;
                    if (onSelectAllStateChangedListener != null) {
                        onSelectAllStateChangedListener.onStateChanged(true);
                    }
                }
            } else {
                // position is an Integer object, so remove(Object) deletes that value rather than
                // the element at that index.
                selectedItems.remove(position);
                // Unchecking any row while all are selected clears the flag and reports false.
                if (selectedItems.size() < datas.size() && selectAll) {
                    selectAll = false;
                    if (onSelectAllStateChangedListener != null) {
                        onSelectAllStateChangedListener.onStateChanged(false);
                    }
                }
            }
            // The count is reported after every check change, even when the list did not change.
            if (onSelectedItemCountChangedListener != null) {
                onSelectedItemCountChangedListener.onNewCount(selectedItems.size());
            }
        }
    };

    /**
     * Shared row click listener; it forwards the tagged position when a listener is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            if (null != onItemClickListener)
                onItemClickListener.onClick(v, position);
        }
    };

}
