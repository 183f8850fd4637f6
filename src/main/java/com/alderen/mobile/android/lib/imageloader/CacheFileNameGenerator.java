package com.alderen.mobile.android.lib.imageloader;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * 缓存文件名: MD5 of the image URI.
 */
public class CacheFileNameGenerator extends Md5FileNameGenerator {
}
