/*
 * Orders File objects so the most recently modified come first, for sorting image lists.
 */
package com.alderen.mobile.android.lib.album;

import java.io.File;
import java.util.Comparator;

/**
 * 按修改时间对文件进行排序(新的在前)
 */
public class FileTimeComparator implements Comparator {
    public int compareByModifiedTime(File file1, File file2) {
        int result = 0;
        // A later timestamp sorts earlier; equal times return 0 and keep no defined order between
        // them.
        if (file1.lastModified() > file2.lastModified()) {
            result = -1;
        }
        else if (file1.lastModified() < file2.lastModified()) {
            result = 1;
        }

        return result;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Elements must be File instances, or the cast throws ClassCastException.
        return compareByModifiedTime((File)o1, (File)o2);
    }
}
