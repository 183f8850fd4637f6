/*
 * A bottom sheet with two buttons, album and camera. onCreate pins the window full-width to the
 * bottom and routes both buttons to onClick. onClick dismisses the dialog and then passes the view
 * to BaseDialog's listener.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alderen.mobile.android.lib.R;

/**
 * 选择图片来源: album or camera. A button click dismisses the dialog, then reaches the listener.
 */
public class PhotoFromDialog extends BaseDialog {

    public PhotoFromDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cus_photo_from_dialog_layout);
        // 底部全宽显示
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Bottom gravity together with MATCH_PARENT width makes the dialog span the screen's
        // bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.cus_photo_from_dialog_layout_btn_album).setOnClickListener(this);
        findViewById(R.id.cus_photo_from_dialog_layout_btn_take_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so a listener that opens the album or
        // the camera does so from an already closed dialog.
        dismiss();
        super.onClick(v);
    }
}
