/*
 * Inflates a two-button confirm layout in onCreate and registers the dialog itself as the click
 * listener for both buttons. A message set before the views exist is kept in a field and applied
 * in onCreate; one set afterwards goes straight to the TextView.
 */
package com.mirivik.contractor.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.mirivik.contractor.R;
import com.alderen.mobile.android.lib.view.BaseDialog;

/**
 * Confirm dialog with a delete (cus_delete_btn) and a cancel (cus_cancel_btn) button. Clicks go
 * to the listener set with setClickListener; the dialog does not dismiss itself.
 */
public class DeleteCancelDialog extends BaseDialog {

    private TextView messageView;
    private String message;

    public DeleteCancelDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is when the window's features are fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_cancel);
        messageView = (TextView) findViewById(R.id.dialog_delete_cancel_tv_message);
        if (message != null) {
            messageView.setText(message);
        }
        findViewById(R.id.cus_delete_btn).setOnClickListener(this);
        findViewById(R.id.cus_cancel_btn).setOnClickListener(this);
    }

    /**
     * Replaces the default message. The views exist once the dialog has been shown.
     */
    public void setMessage(String message) {
        this.message = message;
        // messageView is null until onCreate, so until then only the field carries the text.
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
