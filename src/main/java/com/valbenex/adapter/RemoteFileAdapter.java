/*
 * Shows a RecyclerView list that mixes header rows and file rows, choosing each row's layout from
 * the runtime class of its item, and tracks a multi-selection of file rows while edit mode is on.
 * Outside edit mode a row click goes to the outside click listener. In edit mode it toggles the
 * row's checkbox instead, and the checkbox listener updates the list of selected positions, flips
 * the select-all flag and reports the new count. Positions reach these shared listeners through
 * view tags set at bind time. Thumbnails load through Glide bound to the fragment, and updateData
 * must be called after the list's contents change so the file-row count stays right.
 */
package com.valbenex.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.constant.UrlConstant;
import com.valbenex.entity.BaseFileItem;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileItemHeader;
import com.valbenex.entity.FileType;
import com.valbenex.entity.ItemType;
import com.valbenex.model.GlideApp;
import com.valbenex.utils.FileUtil;
import com.valbenex.view.OnItemClickListener;
import com.valbenex.view.OnSelectAllStateChangedListener;
import com.valbenex.view.OnSelectedItemCountChangedListener;

import java.util.List;
import java.util.Vector;

public class RemoteFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RemoteFileAdapter";
    private Fragment fragment;
    private List<BaseFileItem> datas;
    /**
     * Number of FileItemData entries in datas, with headers excluded; the selection size is
     * compared against it to decide the select-all state.
     */
    private long realDataCount = 0;
    private boolean editMode = false;
    private boolean selectAll = false;
    /**
     * Holds the adapter positions of checked file rows as Integer values; Vector's methods are
     * synchronized.
     */
    private List<Integer> selectedItems = new Vector<>();

    private OnSelectAllStateChangedListener onSelectAllStateChangedListener;
    private OnItemClickListener onItemClickListener;
    private OnSelectedItemCountChangedListener onSelectedItemCountChangedListener;

    /**
     * One instance serves every data row, and it reads the row's position from the tag that
     * onBindViewHolder puts on rlContainer.
     */
    private View.OnClickListener onItemViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!editMode && onItemClickListener != null) {
                onItemClickListener.onClick(v, (Integer)(v.getTag()));
            }

            // Flipping the checkbox here runs onCheckedChangeListener, so clicks in edit mode and
            // direct taps on the box update the selection the same way.
            if (editMode) {
                ((CheckBox) v.findViewById(R.id.cb_chosen)).setChecked(!((CheckBox) v.findViewById(R.id.cb_chosen)).isChecked());
            }
        }
    };

    /**
     * Keeps the selection and the select-all flag in step. With 3 file rows and 2 checked,
     * checking the third gives size 3 == realDataCount, so selectAll becomes true and the listener
     * gets true; unchecking one then gives 2 < 3, which sends false.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer index = (Integer) buttonView.getTag();
            if (isChecked) {
                // Binding can re-check a position that is already selected, so the contains test
                // keeps duplicates out.
                if (!selectedItems.contains(index)) {
                    selectedItems.add(index);
                }

                if (selectedItems.size() == realDataCount && !selectAll) {
                    selectAll = true;
                    if (onSelectAllStateChangedListener != null) {
                        onSelectAllStateChangedListener.onStateChanged(true);
                    }
                }

            } else {
                // index is an Integer, so this calls remove(Object) and deletes that value rather
                // than the element at that index.
                selectedItems.remove(index);

                if (selectedItems.size() < realDataCount && selectAll) {
                    selectAll = false;
                    if (onSelectAllStateChangedListener != null) {
                        onSelectAllStateChangedListener.onStateChanged(false);
                    }
                }
            }

            if (onSelectedItemCountChangedListener != null) {
                onSelectedItemCountChangedListener.onNewCount(selectedItems.size());
            }
        }
    };
    /**
     * The file-row count is taken at once; with a null fragment, binding makes no Glide calls and
     * leaves ivThumb untouched.
     */
    public RemoteFileAdapter(Fragment fragment, List<BaseFileItem> list) {
        this.fragment = fragment;
        this.datas = list;
        calculateRealDataCount();
    }

    /**
     * The reset is required because calculateRealDataCount adds to the current value. With 2
     * headers and 5 data rows, a second call without it would give 10 instead of 5.
     */
    public void updateData() {
        realDataCount = 0;
        calculateRealDataCount();
    }
    /**
     * Adds to the current value without resetting it; a null or empty list sets it to 0.
     */
    private void calculateRealDataCount() {
        if (datas == null || datas.isEmpty()) {
            realDataCount = 0;
        } else {
            for (BaseFileItem item : datas) {
                if (item instanceof FileItemData) {
                    realDataCount += 1;
                }
            }
        }
    }

    /**
     * Adds only positions of data rows (view type DATA), so headers never enter the selection.
     * Unchecking clears every selection.
     */
    public void setSelectAll(boolean checked) {
        selectAll = checked;
        if (selectAll) {
            // getItemViewType filters out headers, so only data positions are added.
            for (Integer i = 0; i < datas.size(); i++) {
                if (!selectedItems.contains(i) && getItemViewType(i) == ItemType.DATA) {
                    selectedItems.add(i);
                }
            }
        } else {
            selectedItems.clear();
        }

        // Every visible row rebinds, and the bind step reads selectAll, so the checkboxes show the
        // new state.
        notifyDataSetChanged();
    }

    /**
     * Leaving edit mode drops the selection, select-all included.
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
        if (!edit) {
            selectedItems.clear();
            selectAll = false;
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by the caller change the
     * selection.
     */
    public List<Integer> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Only empties the list; selectAll is left as it is, and visible checkboxes keep their state
     * until they are bound again.
     */
    public void clearSelectedItems() {
        this.selectedItems.clear();
    }
    public void setOnSelectAllStateChangedListener(OnSelectAllStateChangedListener l) {
        onSelectAllStateChangedListener = l;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnSelectedItemCountChangedListener(OnSelectedItemCountChangedListener l) {
        onSelectedItemCountChangedListener = l;
    }

    public void onPause() {
        if (fragment != null) {
            GlideApp.with(fragment).pauseRequests();
        }
    }

    public void onResume() {
        if (fragment != null) {
            GlideApp.with(fragment).resumeRequests();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The viewType comes from getItemViewType, which maps FileItemHeader to HEADER and
        // FileItemData to DATA.
        if (viewType == ItemType.HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_remote_file_header, parent, false));
        } else if (viewType == ItemType.DATA) {
            return new DataViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_remote_file_data, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        BaseFileItem item = datas.get(position);

        if (getItemViewType(position) == ItemType.HEADER) {
            // The cast matches because the view type was derived from this same item's class.
            FileItemHeader header = (FileItemHeader)item;
            ((HeaderViewHolder)holder).tvTitle.setText(header.getTitle());
        } else if (getItemViewType(position) == ItemType.DATA) {

            FileItemData data = (FileItemData) item;
            DataViewHolder dataHolder = (DataViewHolder) holder;

            /**
             * item level
             */
            dataHolder.rlContainer.setTag(position);
            // The tag set just above is the position that onItemViewClickListener reads.
            dataHolder.rlContainer.setOnClickListener(onItemViewClickListener);

            // The name field shows the string that FileUtil derives from the item's time.
            dataHolder.tvName.setText(FileUtil.subTimeFromMSFileTime(data.getTime()));
            dataHolder.ivDownload.setVisibility(data.isDownloaded() ? View.VISIBLE : View.GONE);
            dataHolder.tvStatus.setVisibility(View.GONE);

            /**
             * Checkbox机制： 列表正常状态下不显示
             */
            dataHolder.ckChoose.setTag(position);
            // The listener and tag are set before setChecked, so any state change made by the next
            // lines updates the selection for this position and not for the row this holder showed
            // before.
            dataHolder.ckChoose.setOnCheckedChangeListener(onCheckedChangeListener);
            // Outside edit mode a box is always unchecked. In edit mode, position 4 is checked if
            // selectAll is true or if 4 is in selectedItems.
            boolean checked = editMode && (selectAll || selectedItems.contains(position));
            dataHolder.ckChoose.setChecked(checked);
            dataHolder.ckChoose.setVisibility(editMode ? View.VISIBLE : View.GONE);

            /**
             * load image with glide
             */
            String path = FileUtil.subFilePathExcludeSD(data.getPath());

            // An empty path gives no URL, so the row shows only its placeholder.
            String thumbUrl = TextUtils.isEmpty(path) ? null : UrlConstant.BASE_URL_THUMB + path;
            // Stays 0 for any file type other than VIDEO or IMAGE, and ivPlay then keeps whatever
            // visibility it had from an earlier bind.
            int res = 0;
            if (data.getFileType() == FileType.VIDEO) {
                res = R.mipmap.ae_img_default_video;
                dataHolder.ivPlay.setVisibility(View.VISIBLE);
            } else if (data.getFileType() == FileType.IMAGE) {
                res = R.mipmap.ae_img_default_image;
                dataHolder.ivPlay.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(thumbUrl) && fragment != null) {
                GlideApp.with(fragment).load(thumbUrl).placeholder(res).into(dataHolder.ivThumb);
            } else if (fragment != null) {
                // Cancels any Glide request still pending on this recycled view, so an old
                // thumbnail cannot arrive after the default image is set.
                GlideApp.with(fragment).clear(dataHolder.ivThumb);
                dataHolder.ivThumb.setImageResource(res);
            }
        }

    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Falls back to the base adapter's type, which is 0, when the list is empty or an item is
        // of neither class.
        int viewType = super.getItemViewType(position);

        // These values must match onCreateViewHolder and onBindViewHolder.
        if (datas == null || datas.isEmpty()) {
            return viewType;
        }

        BaseFileItem item = datas.get(position);

        if (item instanceof FileItemHeader) {
            viewType = ItemType.HEADER;
        } else if (item instanceof  FileItemData) {
            viewType = ItemType.DATA;
        }

        return viewType;
    }


    /**
     * Header View Holder
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            // Finds the title view once, so binding does not search the layout again.
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }

    public static class DataViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlContainer;
        ImageView ivThumb;
        TextView tvName;
        CheckBox ckChoose;
        ImageView ivDownload;
        TextView tvStatus;
        ImageView ivPlay;

        /**
         * Looks up each child view once per holder, and binding reuses these references.
         */
        DataViewHolder(@NonNull View itemView) {
            super(itemView);

            rlContainer = itemView.findViewById(R.id.rl_file_data);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            tvName = itemView.findViewById(R.id.tv_name);
            ckChoose = itemView.findViewById(R.id.cb_chosen);
            ivDownload = itemView.findViewById(R.id.iv_downloaded);
            tvStatus = itemView.findViewById(R.id.tv_status);
            ivPlay = itemView.findViewById(R.id.iv_play);
        }
    }
}
