/*
 * A two-button confirm dialog whose layout is inflated once in the constructor with the
 * AECustomDialog style. Each setter looks up its title, content, confirm or cancel view in that
 * inflated root on every call. setContentView is overridden to do nothing, so only the constructor
 * sets the layout, and it does so by calling the Dialog version through super.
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
 * 确认对话框
 */
public class ConfirmDialog extends Dialog {

    /**
     * The inflated root that every setter searches; the constructor assigns it before any setter
     * can run.
     */
    private View view;

    public ConfirmDialog(@NonNull Context context) {
        super(context, R.style.AECustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_ok_cancel_with_title_ae, null);
        // Goes through super because this class's own setContentView ignores its argument.
        super.setContentView(view);
    }


    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        // Overloads rather than overrides Dialog.setTitle(CharSequence). A CharSequence that is
        // not a String reaches the Dialog version, which leaves this layout's title view
        // unchanged.
        TextView titleTextView = view.findViewById(R.id.confirm_title);
        titleTextView.setText(title);
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    @Override
    public void setTitle(int title) {
        // The int is a string resource id; TextView.setText(int) throws if no such resource
        // exists.
        TextView titleTextView = view.findViewById(R.id.confirm_title);
        titleTextView.setText(title);
    }

    /**
     * 设置内容
     *
     * @param content 内容
     */
    public void setContent(String content) {
        TextView contentTextView = view.findViewById(R.id.confirm_content);
        contentTextView.setText(content);
    }

    /**
     * 设置内容
     *
     * @param content 内容
     */
    public void setContent(int content) {
        TextView contentTextView = view.findViewById(R.id.confirm_content);
        contentTextView.setText(content);
    }

    /**
     * 确认回调
     *
     * @param listener 按钮onclick监听器
     */
    public void setConfirmListener(View.OnClickListener listener) {
        View confirm = view.findViewById(R.id.dialog_confirm);
        // The click only runs the listener and does not dismiss the dialog, so the listener must
        // call dismiss() if the dialog should close.
        confirm.setOnClickListener(listener);
    }

    /**
     * 取消回调
     *
     * @param listener 按钮onclick监听器
     */
    public void setCancelListener(View.OnClickListener listener) {
        View cancel = view.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(listener);
    }

    /**
     * Ignores any later layout so the inflated root and the lookups on it stay valid.
     */
    @Override
    public void setContentView(@NonNull View view) {
        // do nothing
    }


}
