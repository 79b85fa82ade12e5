/*
 * A download dialog with a title, a text value, a progress bar and a cancel button, all from one
 * layout inflated in the constructor. The constructor turns off canceling by back key and by
 * outside touch through super. setCancelable and setCanceledOnTouchOutside are then overridden to
 * do nothing, so callers cannot turn canceling back on. The dialog closes only when code dismisses
 * or cancels it, for example from the cancel button listener.
 */
package com.valbenex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valbenex.R;

/**
 * 下载进度对话框
 */
public class DownloadDialog extends Dialog {

    private View view;

    public DownloadDialog(@NonNull Context context) {
        super(context, R.style.AECustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_download_with_cancel_ae, null);
        // Uses super because the override below discards setContentView calls.
        super.setContentView(view);
        // Uses super for the same reason; after this the back key does not cancel the dialog, and
        // the overrides keep it that way.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        TextView titleTextView = view.findViewById(R.id.tv_download_title);
        titleTextView.setText(title);
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    @Override
    public void setTitle(int title) {
        TextView titleTextView = view.findViewById(R.id.tv_download_title);
        titleTextView.setText(title);
    }

    /**
     * 设置文本内容
     *
     * @param content 内容
     */
    public void setValue(String content) {
        TextView contentTextView = view.findViewById(R.id.tv_download_value);
        contentTextView.setText(content);
    }

    /**
     * 设置文本内容
     *
     * @param content 内容
     */
    public void setValue(int content) {
        TextView contentTextView = view.findViewById(R.id.tv_download_value);
        // The int is a string resource id, not a number to display; passing a count here would
        // look up a resource and throw if none exists.
        contentTextView.setText(content);
    }

    /**
     * 设置进度
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {
        ProgressBar progressBar = view.findViewById(R.id.pb_download);
        // ProgressBar clamps the value to its range, which is 0 to 100 unless the layout sets
        // another max, so 150 shows as full and -5 as empty.
        progressBar.setProgress(progress);
    }

    /**
     * 取消回调
     *
     * @param listener 按钮onclick监听器
     */
    public void setCancelListener(View.OnClickListener listener) {
        View cancel = view.findViewById(R.id.tv_download_cancel);
        // The click only runs the listener; it does not dismiss the dialog, which the listener
        // must do itself.
        cancel.setOnClickListener(listener);
    }

    @Override
    public void setContentView(@NonNull View view) {
        // do nothing
    }

    /**
     * Ignored so the non-cancelable state set in the constructor holds.
     */
    @Override
    public void setCancelable(boolean flag) {
        // do nothing
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // do nothing
    }

}
