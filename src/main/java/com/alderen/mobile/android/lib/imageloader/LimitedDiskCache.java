/*
 * Builds Universal Image Loader's LRU disk cache in a given folder, creating the folder first when
 * it is missing. Files are named by the given generator, and the total is capped at maxBytes.
 */
package com.alderen.mobile.android.lib.imageloader;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;

import java.io.File;
import java.io.IOException;

/**
 * 限制大小的磁盘缓存: keeps at most maxBytes, evicting the least recently used files.
 */
public class LimitedDiskCache extends LruDiskCache {

    public LimitedDiskCache(File cacheDir, CacheFileNameGenerator fileNameGenerator, long maxBytes) throws IOException {
        // makeDir runs inside the super call's argument list, because no statement may come before
        // super().
        super(makeDir(cacheDir), fileNameGenerator, maxBytes);
    }

    private static File makeDir(File dir) {
        // 目录不存在时先创建
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if creating the folder fails, the folder is
            // handed to LruDiskCache as it is.
            dir.mkdirs();
        }
        return dir;
    }
}
