/*
 * Loads local image files into ImageViews. loadImage either answers from the memory cache or
 * queues a decode task and submits one pool job, which takes one queued task from the deque end
 * that type selects. The worker decodes a downsampled bitmap, caches it and posts it to the main
 * thread. The view's tag keeps a recycled view from getting another path's bitmap. release flips a
 * volatile flag that every stage checks.
 */
package com.alderen.mobile.android.lib.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 本地图片加载器: decodes image files off the main thread with threadCount workers, downsampled to
 * the view's size and kept in a memory LRU cache. A bitmap is set only if the view is still bound
 * to its path (views are recycled, so the view's tag holds the path).
 */
public class AlbumImageLoader {

    /**
     * Order in which queued requests are taken: FIFO oldest first, LIFO newest first.
     */
    public enum Type {
        FIFO, LIFO
    }

    private final Type type;
    private final ExecutorService threadPool;
    /**
     * Holds the pending tasks separately from the pool's own queue, so that LIFO can take the
     * newest request first.
     */
    private final LinkedBlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<>();
    private final LruCache<String, Bitmap> memoryCache;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, because workers and posted callbacks read it off the thread that calls release.
     */
    private volatile boolean released = false;

    public AlbumImageLoader(int threadCount, Type type) {
        this.type = type;
        this.threadPool = Executors.newFixedThreadPool(threadCount);
        // 最大内存的1/8用于缓存
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Must be called on the main thread. Does nothing after release().
     */
    public void loadImage(final String path, final ImageView imageView) {
        if (released) {
            return;
        }
        // The tag is set before the cache lookup, so a decode still pending for the view's earlier
        // path no longer matches and won't overwrite this bitmap.
        imageView.setTag(path);
        Bitmap bitmap = memoryCache.get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The size is read now on the main thread, since the worker must not touch the view's
        // measurements.
        final int[] size = getTargetSize(imageView);
        taskQueue.add(new Runnable() {
            @Override
            public void run() {
                // A request for the same path can finish first while this one waits, so the cache
                // is checked again before decoding.
                Bitmap cached = memoryCache.get(path);
                final Bitmap bm = cached != null ? cached : decodeSampledBitmap(path, size[0], size[1]);
                // A failed decode returns null and is dropped; the view keeps whatever it showed
                // before.
                if (bm == null || released) {
                    return;
                }
                memoryCache.put(path, bm);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 只给仍绑定此路径的View设置图片
                        if (!released && path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bm);
                        }
                    }
                });
            }
        });
        // Each pool job takes one queued request, from the head (FIFO) or the tail (LIFO).
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // One job is submitted per queued task, so every task is taken exactly once. Only
                // which task a free worker takes depends on type.
                Runnable task = type == Type.LIFO ? taskQueue.pollLast() : taskQueue.pollFirst();
                if (task != null && !released) {
                    task.run();
                }
            }
        });
    }

    /**
     * Drops queued work, stops the workers and empties the cache.
     */
    public void release() {
        released = true;
        taskQueue.clear();
        // shutdownNow interrupts the running workers, and jobs that have not started never run.
        threadPool.shutdownNow();
        // Removes the posted set-bitmap callbacks that have not run yet.
        uiHandler.removeCallbacksAndMessages(null);
        memoryCache.evictAll();
    }

    /**
     * The view's measured size, else its layout size, else the screen size.
     */
    private int[] getTargetSize(ImageView imageView) {
        DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so such layout sizes also fall through to
        // the screen size.
        if (width <= 0 && params != null) {
            width = params.width;
        }
        if (height <= 0 && params != null) {
            height = params.height;
        }
        if (width <= 0) {
            width = metrics.widthPixels;
        }
        if (height <= 0) {
            height = metrics.heightPixels;
        }
        return new int[]{width, height};
    }

    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The first decode only read the bounds. For example, a 4000x3000 file with a 300x300
        // target gives ratios 13 and 10, so sampleSize is 10. BitmapFactory rounds that down to 8,
        // giving 500x375.
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            // 宽高比例中较小的一个作为采样率
            int widthRatio = Math.round((float) options.outWidth / reqWidth);
            int heightRatio = Math.round((float) options.outHeight / reqHeight);
            // The smaller ratio keeps both sides at least about the target size; max(1, …) stops
            // rounding from producing 0.
            sampleSize = Math.max(1, Math.min(widthRatio, heightRatio));
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
