/*
 * A single-method callback for a clicked dialog button, which receives the clicked view.
 */
package com.alderen.mobile.android.lib.view.listener;

import android.view.View;

/**
 * 对话框按钮点击回调
 */
public interface DialogClickListener {
    void onClick(View view);
}
