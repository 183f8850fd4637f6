/*
 * Keeps a static reference to the running application, set in onCreate, so other code can reach it
 * through getInstance, which returns null before onCreate runs. onCreate also sets up the shared
 * ImageLoader with custom disk and memory caches, first-in first-out task order and a custom
 * downloader. The class also tracks open activities so finishAll can close them and end the
 * process, and builds the request headers used for image downloads.
 */
package com.mirivik.contractor.application;

import android.app.Activity;
import android.app.Application;

import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.alderen.mobile.android.lib.imageloader.CacheFileNameGenerator;
import com.alderen.mobile.android.lib.imageloader.ImageDownloader;
import com.alderen.mobile.android.lib.imageloader.LimitedDiskCache;
import com.alderen.mobile.android.lib.imageloader.LimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContractorApplication extends Application {
    private static ContractorApplication instance;
    public boolean updateDialogShowing;

    /**
     * addActivity skips an activity already present and removeActivity ignores null.
     */
    private List<Activity> activities = new LinkedList<Activity>();

    public static ContractorApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public Map<String, String> getImageHeaders() {
        ApiClient<Object> client = new ApiClient<Object>();
        Map<String, String> headers = client.getHeaders(2);
        headers.put("Accept", "image/*");

        return headers;
    }

    public void removeActivity(Activity activity) {
        if (null != activity) {
            activities.remove(activity);
        }
    }

    /**
     * System.exit in finally ends the process even when finishing an activity throws.
     */
    public void finishAll() {
        try {
            for (Activity activity : activities) {
                if (null != activity) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the image loader is built, so code running during that setup can already use
        // getInstance.
        instance = this;

        ImageLoaderConfiguration configuration = null;
        try {
            // LimitedDiskCache gets 50 * 1024 * 1024 = 52,428,800 and LimitedMemoryCache 2 * 1024
            // * 1024 = 2,097,152; the memory cache keeps one size per image.
            configuration = new ImageLoaderConfiguration.Builder(
                    getApplicationContext())
                    .diskCache(new LimitedDiskCache(new File(PhotoFileUtils.getPicCacheDir()), new CacheFileNameGenerator(), 50 * 1024 * 1024)).denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LimitedMemoryCache(2 * 1024 * 1024))
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .imageDownloader(new ImageDownloader(this, 5 * 1000, 30 * 1000)).build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On an IOException the configuration stays null and the loader is left uninitialised.
        if (null != configuration) {
            ImageLoader.getInstance().init(configuration);
        }
    }

    @Override
    public void onTerminate() {
        ImageLoader.getInstance().destroy();
        super.onTerminate();
    }
}
