/*
 * A confirm/cancel dialog with a title and one text field, all from a layout inflated in the
 * constructor. Callers set the title, the hint and the listeners, then read the typed text through
 * getInput(). Every method looks its view up again in the inflated root. setContentView does
 * nothing, so that root cannot be replaced.
 */
package com.valbenex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valbenex.R;

/**
 * 输入对话框
 */
public class InputDialog extends Dialog {

    private View view;

    public InputDialog(@NonNull Context context) {
        super(context, R.style.AECustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_ok_cancel_with_input_ae, null);
        // Uses super because the override below ignores setContentView calls.
        super.setContentView(view);
    }


    public void setTitle(String title) {
        TextView titleTextView = view.findViewById(R.id.input_title);
        titleTextView.setText(title);
    }

    @Override
    public void setTitle(int title) {
        TextView titleTextView = view.findViewById(R.id.input_title);
        titleTextView.setText(title);
    }

    public void setHint(String hint) {
        TextView contentTextView = view.findViewById(R.id.input_content);
        // Sets only the placeholder shown while the field is empty; getInput() never returns it.
        contentTextView.setHint(hint);
    }


    public void setHint(int hint) {
        TextView contentTextView = view.findViewById(R.id.input_content);
        contentTextView.setHint(hint);
    }

    public String getInput() {
        // Uses the same view id as setHint but is typed as EditText here, so the layout view must
        // be an EditText or this line throws ClassCastException.
        EditText contentTextView = view.findViewById(R.id.input_content);
        // Returns an empty string, not null, when nothing has been typed.
        return contentTextView.getText().toString();
    }


    /**
     * 确认回调
     *
     * @param listener 按钮onclick监听器
     */
    public void setConfirmListener(View.OnClickListener listener) {
        View confirm = view.findViewById(R.id.dialog_confirm);
        // The click only runs the listener; the listener must call dismiss() if the dialog should
        // close.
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


    @Override
    public void setContentView(@NonNull View view) {
        // do nothing
    }
}
