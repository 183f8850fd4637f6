/*
 * Wraps SystemBarTint's manager for an activity and adds no behaviour of its own.
 */
package com.alderen.mobile.android.lib.util;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 状态栏着色 (API 19), as SystemBarTint's manager.
 */
public class StatusBarTintManager extends SystemBarTintManager {

    public StatusBarTintManager(Activity activity) {
        super(activity);
    }
}
