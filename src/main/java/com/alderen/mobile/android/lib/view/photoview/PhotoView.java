/*
 * Extends the zoomable PhotoView library view with a single-tap callback. setOnShortTouchListener
 * adapts the library's view-tap listener to OnShortTouchListener, passing on only the tapped view.
 */
package com.alderen.mobile.android.lib.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 可缩放的ImageView (pinch / double-tap zoom) with a single-tap callback.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener fires on a single tap on the view.
     */
    public void setOnShortTouchListener(final PhotoViewAttacher.OnShortTouchListener listener) {
        // This replaces any view-tap listener set before; the tap coordinates are dropped.
        setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // A null listener is allowed, and taps then do nothing.
                if (listener != null) {
                    listener.onShortTouch(view);
                }
            }
        });
    }
}
