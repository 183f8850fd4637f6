/*
 * Holds the OnShortTouchListener interface that PhotoView and the preview pager use for single
 * taps.
 */
package com.alderen.mobile.android.lib.view.photoview;

import android.view.View;

/**
 * Holds the tap callback of PhotoView.
 */
public class PhotoViewAttacher {

    /**
     * 单击图片
     */
    public interface OnShortTouchListener {
        void onShortTouch(View view);
    }
}
