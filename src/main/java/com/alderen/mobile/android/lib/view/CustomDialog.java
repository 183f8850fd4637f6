/*
 * A confirm dialog. onCreate inflates the layout, sizes the window and finds the views. The
 * setContent and show methods write into those views, so they work only after show() has created
 * the dialog. Otherwise the view fields are still null.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.lib.R;

/**
 * 确认对话框: optional icon and title, a message, yes / cancel buttons. A click hands the clicked
 * button to the listener; the dialog does not dismiss itself. Views exist once show() has run.
 */
public class CustomDialog extends BaseDialog {

    public interface OnDialogClickListener extends com.alderen.mobile.android.lib.view.listener.DialogClickListener {
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private Button yesButton;
    private Button cancelButton;

    public CustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: no-title must be requested before setContentView, and setupViews
        // needs the inflated layout to find its views.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cus_dialog_layout);
        setupWindow();
        setupViews();
    }

    /**
     * Same as setClickListener; it only narrows the listener type that callers pass.
     */
    public void setOnDialogClickListener(OnDialogClickListener listener) {
        setClickListener(listener);
    }

    /**
     * Dialog width 85% of the screen. Safe to call again.
     */
    public void setupWindow() {
        Window window = getWindow();
        // A transparent window background lets the layout's own background and corners show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        // 85% of the screen width; on a 1080 px wide screen the dialog is 918 px wide.
        params.width = (int) (metrics.widthPixels * 0.85f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /**
     * Finds the views and wires the buttons. Safe to call again.
     */
    public void setupViews() {
        iconView = (ImageView) findViewById(R.id.cus_dialog_layout_iv_icon);
        titleView = (TextView) findViewById(R.id.cus_dialog_layout_tv_title);
        messageView = (TextView) findViewById(R.id.cus_dialog_layout_tv_message);
        yesButton = (Button) findViewById(R.id.cus_dialog_layout_btn_yes);
        cancelButton = (Button) findViewById(R.id.cus_dialog_layout_btn_cancel);
        // Both buttons route to BaseDialog.onClick, so the listener tells them apart by the view's
        // id.
        yesButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setContent(String message, String yesText, String cancelText) {
        // Throws a NullPointerException if called before show(), because messageView is still null
        // then.
        messageView.setText(message);
        yesButton.setText(yesText);
        cancelButton.setText(cancelText);
    }

    /**
     * The title shows only after showTitle().
     */
    public void setContent(String title, String message, String yesText, String cancelText) {
        titleView.setText(title);
        setContent(message, yesText, cancelText);
    }

    /**
     * 带图标的对话框
     */
    public void setContent(int iconRes, String message, String yesText, String cancelText) {
        iconView.setImageResource(iconRes);
        // The icon is shown as soon as it is set; unlike the title, it needs no separate call.
        iconView.setVisibility(View.VISIBLE);
        setContent(message, yesText, cancelText);
    }

    public void showTitle() {
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * 只显示确定按钮
     */
    public void showSingleButton() {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        cancelButton.setVisibility(View.GONE);
    }
}
