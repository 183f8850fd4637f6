/*
 * ViewPager adapter for full-screen image preview, one page per file. Each page is inflated fresh,
 * its image loaded through the adapter's own AlbumImageLoader, and the caller's short-touch
 * listener attached. The page is added to the container and returned as its own key, so
 * destroyItem can remove it directly. stopLoading releases the loader.
 */
package com.alderen.mobile.android.lib.album;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alderen.mobile.android.lib.R;
import com.alderen.mobile.android.lib.view.photoview.PhotoView;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 预览图片用的ViewPager的Adapter
 */
public class PreviewPagerAdapter extends PagerAdapter {

    private Context context;
    private List<File> files = new ArrayList<>();
    private PhotoViewAttacher.OnShortTouchListener listener;
    private AlbumImageLoader imageLoader;
    
    public PreviewPagerAdapter(Context context, List<File> images, PhotoViewAttacher.OnShortTouchListener listener) {
        super();
        this.context = context;
        // The list is copied, so the images argument must not be null and later changes by the
        // caller are not seen.
        this.files.addAll(images);
        this.listener = listener;
        this.imageLoader = new AlbumImageLoader(3, AlbumImageLoader.Type.LIFO);
    }

    /**
     * 每次adapter更新都要重新渲染，因为复写了这个方法进而返回值为 POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    /**
     * 删除page
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by createPage, so it can be removed directly.
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, so identity comparison is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Inflates a new page each time and never reuses one, and adds it to the container before
     * returning it as the page key.
     */
    public View createPage(ViewGroup container, int position) {
        View convertView = View.inflate(context, R.layout.album_preview_item_layout, null);
        try {
            PhotoView photoView = (PhotoView)convertView.findViewById(R.id.preview_item_layout_pv_image);
            final ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.preview_item_layout_progress);

            File image = files.get(position);
            imageLoader.loadImage(image.getAbsolutePath(), photoView);

            photoView.setOnShortTouchListener(listener);
            container.addView(convertView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }

    /**
     * Releases the loader; pages created afterwards still go through the same loader instance.
     */
    public void stopLoading() {
        this.imageLoader.release();
    }

}
