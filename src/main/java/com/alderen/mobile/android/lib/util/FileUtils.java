/*
 * Creates directories and reports whether the path exists once that is done.
 */
package com.alderen.mobile.android.lib.util;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * Creates the directory and any missing parents. Returns true when it exists afterwards.
     */
    public static boolean makeDirs(String dirPath) {
        File dir = new File(dirPath);
        // When the path already exists, even as a plain file, this returns true without calling
        // mkdirs.
        return dir.exists() || dir.mkdirs();
    }
}
