/*
 * Supplies ViewPager pages that each show one ImageModel in a zoomable PhotoView, loaded through
 * the shared Universal Image Loader instance. The two-argument constructor copies the given images
 * into its own list and reads the display width. It also builds display options with placeholder
 * and failure images, memory and disk caching, and the application's image headers for the
 * downloader. Each page picks its image source from the model's state and from connectivity. After
 * a remote load succeeds, the page deletes the image's local copy and records the cleared path in
 * the database.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mirivik.contractor.R;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.view.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    /**
     * Own copy of the caller's list, so later changes to the caller's list do not reach the pager.
     */
    private List<ImageModel> images;
    private int screenWidth;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public ImagePagerAdapter() {
        this.images = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    public ImagePagerAdapter(Context context, List<ImageModel> list) {
        images = new ArrayList<ImageModel>();
        imageLoader = ImageLoader.getInstance();
        // Display width in pixels, later sent as the last path segment of thumbnail URLs.
        screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        this.context = context;
        this.images.addAll(list);
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.house_small)
                .showImageForEmptyUri(R.mipmap.ic_imageload_failed)
                .showImageOnFail(R.mipmap.ic_imageload_failed)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .extraForDownloader(ContractorApplication.getInstance().getImageHeaders())
                .considerExifParams(true)
                .build();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and rebuild every page on notifyDataSetChanged
        // instead of keeping existing pages.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = View.inflate(this.context, R.layout.adapter_preview, null);
        PhotoView photoView = (PhotoView) layout.findViewById(R.id.preview_item_layout_pv_image);
        ImageModel image = this.images.get(position);
        // Images not marked done are shown only from their local file. Done images with an empty
        // remote URL also use the local file.
        if (image.getDone()) {
            if (TextUtils.isEmpty(image.getImageUrl())) {
                imageLoader.displayImage(String.format("file:///%s", image.getLocalPath()), photoView, displayOptions);
            } else {
                // Joins the host preference (with a built-in default), the image URL, the literal
                // thumb, the document id and the width. For example, host H, image URL img/,
                // document id 42 and width 1080 give H/img/thumb/42/1080. The image URL is joined
                // to thumb with no separator, so any slash there must come from the image URL
                // itself.
                String imageUrl = String.format("%s/%s%s/%s/%s",
                        PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"),
                        image.getImageUrl(), "thumb", image.getDocumentId(), screenWidth);
                // Online, the remote thumbnail loads and the listener reacts to success. Offline,
                // the local file is preferred, and the remote URL is tried only when there is no
                // local path; the loader's disk cache may still serve it.
                if (NetworkUtils.isNetworkConnected()) {
                    imageLoader.displayImage(imageUrl, photoView, displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Remote image is available, so the local copy is no longer needed
                            if (!TextUtils.isEmpty(image.getLocalPath())) {
                                // The local file is deleted first. Then the path is cleared on the
                                // model and only the image_local_path column is written, leaving
                                // the image's other stored fields untouched.
                                PhotoFileUtils.deleteCachedPhoto(ImagePagerAdapter.this.context, image.getLocalPath());
                                DbUtils db = DbHelper.getDbUtils(ImagePagerAdapter.this.context);
                                image.setLocalPath("");
                                try {
                                    db.update(image, "image_local_path");
                                } catch (DbException e) {
                                    // An update failure is only printed; the loaded image stays on
                                    // screen.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    if (!TextUtils.isEmpty(image.getLocalPath())) {
                        imageLoader.displayImage(String.format("file:///%s", image.getLocalPath()), photoView, displayOptions);
                    } else {
                        imageLoader.displayImage(imageUrl, photoView, displayOptions);
                    }
                }
            }
        } else {
            imageLoader.displayImage(String.format("file:///%s", image.getLocalPath()), photoView, displayOptions);
        }
        // The page must be added to the container before it is returned; isViewFromObject then
        // matches it by identity.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned as the page object.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return this.images == null ? 0 : this.images.size();
    }
}
