/*
 * Focusable popup window that lists image folders through an AlbumDirectoryAdapter. The adapter's
 * row clicks pass through an internal click listener to the caller's DirectorySelectedListener,
 * with a null directory meaning "all photos". The popup closes itself on touches outside its
 * bounds. The content view must contain the RecyclerView with id album_dir_layout_rv_list, because
 * the constructor looks it up and configures it at once. Owners call releaseImages to stop the
 * adapter's cover loading.
 */
package com.alderen.mobile.android.lib.album;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.alderen.mobile.android.lib.R;

import java.util.List;

/**
 * 选择文件夹的弹窗
 */
public class AlbumDirectoryPopup extends PopupWindow {

    private final int maxHeight;
    protected View contentView;
    private RecyclerView recyclerView;
    private AlbumDirectoryAdapter adapter;
    private DirectorySelectedListener listener;
    protected Context context;
    /**
     * Bridges the adapter's click callback to the popup's public listener and forwards the
     * directory unchanged, including null.
     */
    private AlbumDirectoryAdapter.DirectoryClickListener directoryListener = new AlbumDirectoryAdapter.DirectoryClickListener() {
        @Override
        public void onDirectoryClick(View view, AlbumDirectory directory) {
            if (listener != null) listener.onDirectorySelected(directory);
        }
    };

    public AlbumDirectoryPopup(int width, int height, List<AlbumDirectory> directories, int totalImageCount, View contentView) {
        // contentView is the popup's own view, shown with focusable set to true, so
        // findViewInPopup searches inside it.
        super(contentView, width, height, true);
        this.maxHeight = height;
        this.contentView = contentView;
        this.context = contentView.getContext();
        // An empty background drawable is set because PopupWindow needs a background for outside
        // touches to reach it on older platform versions.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Outside touches are consumed and close the popup; any other touch returns false
                // and goes on to the content normally.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }

                return false;
            }
        });

        // init recyclerview
        this.recyclerView = (RecyclerView)this.findViewInPopup(R.id.album_dir_layout_rv_list);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());  // 默认的item动画

        // init adapter
        adapter = new AlbumDirectoryAdapter(context, directories, totalImageCount);
        // Must run before the first click, since the adapter only calls its listener if one is
        // set.
        adapter.setOnDirectoryClickListener(directoryListener);

        // 设置adapter
        this.recyclerView.setAdapter(adapter);
    }
    
    /**
     * Returns the height passed to the constructor, not the popup's current measured height.
     */
    public int getMaxHeight() {
        return this.maxHeight;
    }
    
    public View findViewInPopup(int id) {
        return this.contentView.findViewById(id);
    }

    /**
     * 选中了目录
     */
    public interface DirectorySelectedListener {
        public void onDirectorySelected(AlbumDirectory directory);
    }
    
    public void setOnDirectorySelectedListener(DirectorySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the adapter's image loader; call it when the popup is no longer needed.
     */
    public void releaseImages() {
        adapter.cancelLoading();
    }



}
