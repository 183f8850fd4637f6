/*
 * Holds a single lazily created manager, whose clearCache frees the memory cache of Universal
 * Image Loader's global instance. The check on isInited keeps the call from reaching a loader that
 * was never configured.
 */
package com.alderen.mobile.android.lib.imageloader;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片加载管理
 */
public class ImageLoaderManager {

    private static ImageLoaderManager instance;

    private ImageLoaderManager() {
    }

    /**
     * Synchronized, so two threads calling it first at the same time can't create two instances.
     */
    public static synchronized ImageLoaderManager getInstance() {
        if (instance == null) {
            instance = new ImageLoaderManager();
        }
        return instance;
    }

    /**
     * Frees the shared loader's memory cache. The disk cache is kept, so thumbnails still show offline.
     */
    public void clearCache() {
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.clearMemoryCache();
        }
    }
}
