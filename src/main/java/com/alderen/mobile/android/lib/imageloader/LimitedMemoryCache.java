/*
 * Passes a total byte limit to Universal Image Loader's LRU bitmap memory cache and adds nothing
 * else.
 */
package com.alderen.mobile.android.lib.imageloader;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * 限制大小的内存缓存: holds bitmaps up to maxBytes in total, evicting the least recently used.
 */
public class LimitedMemoryCache extends LruMemoryCache {

    public LimitedMemoryCache(int maxBytes) {
        super(maxBytes);
    }
}
