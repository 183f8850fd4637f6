/*
 * Reports whether external storage is mounted and usable, by reading its state.
 */
package com.alderen.mobile.android.lib.util;

import android.os.Environment;

/**
 * 存储工具
 */
public class StorageUtils {

    /**
     * 外部存储是否已挂载
     */
    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
