package com.mirivik.contractor.application;

import android.app.Activity;
import android.app.Application;

import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.alderen.mobile.android.lib.imageloader.QueueProcessingType;
import com.alderen.mobile.android.lib.imageloader.ah;
import com.alderen.mobile.android.lib.imageloader.ai;
import com.alderen.mobile.android.lib.imageloader.c;
import com.alderen.mobile.android.lib.imageloader.r;
import com.alderen.mobile.android.lib.imageloader.v;
import com.alderen.mobile.android.lib.imageloader.w;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the process-wide instance and the activities tracked for finishAll.
 */
public class ContractorApplication extends Application {
    private static ContractorApplication instance;
    public boolean enabled;

    private List<Activity> activities = new LinkedList<Activity>();

    /**
     * Returns null until onCreate has run.
     */
    public static ContractorApplication getInstance() {
        return instance;
    }

    /**
     * Adding an activity that is already tracked does nothing.
     */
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
     * Finishes every tracked activity, then always exits the process, even when a finish call
     * throws.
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

        instance = this;

        // The size arguments work out to 52,428,800 and 2,097,152 bytes, and the timing arguments
        // to 5,000 and 30,000. If an IOException is thrown, the configuration stays null and is
        // never applied.
        w configuration = null;
        try {
            configuration = new w.a(
                    getApplicationContext())
                    .a(new ah(new File(PhotoFileUtils.getPicCacheDir()), new r(), 50 * 1024 * 1024)).a()
                    .a(new ai(2 * 1024 * 1024))
                    .a(QueueProcessingType.FIFO)
                    .a(new c(this, 5 * 1000, 30 * 1000)).b();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null != configuration) {
            v.a().a(configuration);
        }
    }

    @Override
    public void onTerminate() {
        // Android never calls onTerminate on a production device, so this shutdown is not
        // guaranteed.
        v.a().c();
        super.onTerminate();
    }
}
