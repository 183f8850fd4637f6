/*
 * A modal spinner dialog built in code, with a transparent window and no title. Back presses and
 * outside taps can't close it, so the caller must dismiss it.
 */
package com.alderen.mobile.android.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载中对话框: modal indeterminate progress without a title, shown until the caller dismisses it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Requested before setContentView, because a window feature can't be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
        // This and the next call leave dismiss() as the only way to close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
