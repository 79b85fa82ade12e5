/*
 * A progress dialog with only a settable title, using a layout inflated in the constructor. It
 * turns off canceling by back key and by outside touch through super. It then overrides those two
 * setters and setContentView to do nothing, so only code that calls dismiss() or cancel() closes
 * it.
 */
package com.valbenex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valbenex.R;

/**
 * 进度对话框
 */
public class ProgressDialog extends Dialog {

    private View view;

    public ProgressDialog(@NonNull Context context) {
        super(context, R.style.AECustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_progress_ae, null);
        super.setContentView(view);
        super.setCancelable(false);
        // Uses super because the overrides below discard these calls.
        super.setCanceledOnTouchOutside(false);
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        TextView titleTextView = view.findViewById(R.id.tv_progress_title);
        titleTextView.setText(title);
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    @Override
    public void setTitle(int title) {
        TextView titleTextView = view.findViewById(R.id.tv_progress_title);
        titleTextView.setText(title);
    }

    @Override
    public void setContentView(@NonNull View view) {
        // do nothing
    }

    @Override
    public void setCancelable(boolean flag) {
        // do nothing
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // do nothing
    }
}
