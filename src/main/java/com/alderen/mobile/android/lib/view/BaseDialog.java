/*
 * Forwards the dialog's button clicks. Subclasses register buttons with this dialog as their
 * OnClickListener, and onClick hands the view on to one listener set by setClickListener. With no
 * listener set, clicks are dropped.
 */
package com.alderen.mobile.android.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Base of the button dialogs: each button click is handed on to the registered listener with the
 * clicked view. The dialog does not dismiss itself; callers do.
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    /**
     * Only extends the shared listener type, so any of its implementations can be passed to
     * setClickListener.
     */
    public interface DialogClickListener extends com.alderen.mobile.android.lib.view.listener.DialogClickListener {
    }

    private com.alderen.mobile.android.lib.view.listener.DialogClickListener clickListener;

    public BaseDialog(Context context) {
        super(context);
    }

    public void setClickListener(com.alderen.mobile.android.lib.view.listener.DialogClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // A later setClickListener call replaces the earlier listener.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
