// Stand-in for the Android-PickerView library, written from this app's calls. Not the real library.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-list options picker shown as a framework AlertDialog with single-choice items.
 */
public class OptionsPickerView<T> {

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private String mTitle;
    private List<T> mItems = new ArrayList<>();
    private int mSelected = 0;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setTitleText(String title) {
        mTitle = title;
    }

    public void setPicker(List<T> items) {
        mItems = items != null ? items : new ArrayList<>();
    }

    public void setSelectOptions(int option1) {
        mSelected = option1;
    }

    /**
     * Shows the options with the selected one checked. Choosing one closes the dialog and
     * reports its index as options1.
     */
    public void show() {
        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(mItems.get(i));
        }
        int checked = mSelected >= 0 && mSelected < labels.length ? mSelected : -1;
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    AlertDialog alert = (AlertDialog) dialog;
                    alert.dismiss();
                    if (mListener != null) {
                        mListener.onOptionsSelect(which, 0, 0, alert.getListView());
                    }
                })
                .show();
    }
}
