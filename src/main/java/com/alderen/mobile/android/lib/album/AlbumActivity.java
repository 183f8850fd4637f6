/*
 * Runs the photo picker. onCreate wires the views, then loadImages scans the picture folders on a
 * worker thread and hands the grouped results back to the UI thread. Selection, the directory
 * popup and the full-screen preview all work on the grid adapter's current image list. The
 * destroyed flag keeps a late scan result away from an adapter that onDestroy has already
 * released.
 */
package com.alderen.mobile.android.lib.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alderen.mobile.android.lib.R;
import com.alderen.mobile.android.lib.view.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册: multi-select photo picker over the device's picture folders (DCIM, Pictures). Returns the
 * chosen absolute paths under EXTRA_SELECTED_IMAGES with RESULT_OK.
 */
public class AlbumActivity extends Activity {

    /**
     * Result key: an ArrayList<String> of absolute paths.
     */
    public static final String EXTRA_SELECTED_IMAGES = "extra_selected_images";
    /**
     * Input key: the most images that can be selected.
     */
    private static final String EXTRA_IMAGE_SELECT_COUNT = "extra_image_select_count";

    /**
     * Read once from the launching intent; it defaults to 9 when the extra is absent.
     */
    private int maxSelectCount;
    private TextView titleView;
    private Button confirmButton;
    private View headView;
    private RecyclerView gridView;
    private ViewPager previewPager;
    private AlbumGridAdapter gridAdapter;
    private AlbumDirectoryPopup directoryPopup;
    private PreviewPagerAdapter previewAdapter;

    private List<File> allImages = new ArrayList<>();  // 全部图片, 新的在前
    private Map<String, List<File>> directoryImages = new LinkedHashMap<>();  // 按目录分组
    private List<AlbumDirectory> directories = new ArrayList<>();
    /**
     * Guards showDirectoryPopup, so the popup can't be built from the still-empty lists before the
     * scan ends.
     */
    private boolean loaded = false;  // 扫描完成
    /**
     * Set first thing in onDestroy and read by the scan's UI-thread callback.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album_layout);
        // The cap goes both into the grid adapter and into the "Done(x/max)" label.
        maxSelectCount = getIntent().getIntExtra(EXTRA_IMAGE_SELECT_COUNT, 9);

        headView = findViewById(R.id.album_layout_rl_head);
        titleView = (TextView) findViewById(R.id.album_layout_tv_title);
        confirmButton = (Button) findViewById(R.id.album_layout_btn_confirm);
        gridView = (RecyclerView) findViewById(R.id.album_layout_rv_grid);
        previewPager = (ViewPager) findViewById(R.id.album_layout_vp_preview);

        titleView.setText(R.string.album_all_photos);
        // Starts as "Done(0/9)" with the default cap, disabled until something is picked.
        updateConfirm(0);

        gridAdapter = new AlbumGridAdapter(this, titleView, maxSelectCount, false);
        gridAdapter.setOnImageActionListener(new AlbumGridAdapter.ImageActionListener() {
            @Override
            public void onSelectionChanged(int selectCount) {
                updateConfirm(selectCount);
            }

            @Override
            public void onImageClick(int selectedPosition) {
                openPreview(selectedPosition);
            }
        });
        gridView.setLayoutManager(new GridLayoutManager(this, 3));
        gridView.setAdapter(gridAdapter);

        findViewById(R.id.album_layout_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // 点击标题选择目录
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectoryPopup();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // putStringArrayListExtra requires an ArrayList, so the selected paths are copied
                // into one.
                data.putStringArrayListExtra(EXTRA_SELECTED_IMAGES, new ArrayList<>(gridAdapter.getSelectedPaths()));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Runs last, so that gridAdapter exists when the scan's callback calls setImages.
        loadImages();
    }

    private void updateConfirm(int selectCount) {
        confirmButton.setText(String.format("Done(%s/%s)", selectCount, maxSelectCount));
        // Zero selected keeps the button disabled, so the activity never returns RESULT_OK with an
        // empty list.
        confirmButton.setEnabled(selectCount > 0);
    }

    /**
     * Scans the picture folders on a background thread, then fills the grid with all images.
     */
    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> images = new ArrayList<>();
                scanDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), images);
                scanDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), images);
                // FileTimeComparator is not shown; the grid, the grouping and each folder's cover
                // all follow the order it gives.
                Collections.sort(images, new FileTimeComparator());

                // 按父目录分组, 目录顺序跟随其最新的图片
                final Map<String, List<File>> groups = new LinkedHashMap<>();
                for (File image : images) {
                    String dir = image.getParentFile().getAbsolutePath();
                    List<File> files = groups.get(dir);
                    if (files == null) {
                        files = new ArrayList<>();
                        groups.put(dir, files);
                    }
                    files.add(image);
                }
                final List<AlbumDirectory> dirs = new ArrayList<>();
                for (Map.Entry<String, List<File>> entry : groups.entrySet()) {
                    AlbumDirectory directory = new AlbumDirectory();
                    directory.setPath(entry.getKey());
                    directory.setCount(entry.getValue().size());
                    // Each group has at least one file, since a group is created only when a file
                    // is added, so get(0) is safe. The cover is that group's first file in sorted
                    // order.
                    directory.setCoverPath(entry.getValue().get(0).getAbsolutePath());
                    dirs.add(directory);
                }

                // The results are swapped into the fields only on the main thread, so the fields
                // are never written from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After onDestroy the grid's loader has been released, so the results are
                        // dropped.
                        if (destroyed) {
                            return;
                        }
                        allImages = images;
                        directoryImages = groups;
                        directories = dirs;
                        loaded = true;
                        gridAdapter.setImages(allImages);
                    }
                });
            }
        }).start();
    }

    /**
     * Collects jpg/jpeg/png files under dir, recursively. Hidden folders (e.g. .thumbnails) are skipped.
     */
    private static void scanDirectory(File dir, List<File> images) {
        // listFiles returns null when the path is not a readable directory, for example when the
        // folder is missing or storage is unmounted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    scanDirectory(file, images);
                }
            }
            else {
                // The name is lower-cased first, so "IMG_1.JPG" matches ".jpg" as well.
                String name = file.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    images.add(file);
                }
            }
        }
    }

    private void showDirectoryPopup() {
        if (!loaded) {
            return;
        }
        // The popup is built once and reused. It keeps the directories list and the total count it
        // was given on first open.
        if (directoryPopup == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.album_dir_layout, null);
            // 60% of the screen height; on a 1920 px tall screen that is 1152 px.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
            directoryPopup = new AlbumDirectoryPopup(ViewGroup.LayoutParams.MATCH_PARENT, height, directories, allImages.size(), contentView);
            directoryPopup.setOnDirectorySelectedListener(new AlbumDirectoryPopup.DirectorySelectedListener() {
                @Override
                public void onDirectorySelected(AlbumDirectory directory) {
                    // null 表示全部相片
                    if (directory == null) {
                        titleView.setText(R.string.album_all_photos);
                        gridAdapter.setImages(allImages);
                    }
                    else {
                        titleView.setText(directory.getName().substring(1));
                        // The grid switches to that folder's list from directoryImages, keyed by
                        // the same path used as the group key.
                        gridAdapter.setImages(directoryImages.get(directory.getPath()));
                    }
                    // The new list can be shorter than the old scroll position, so the grid jumps
                    // back to the top.
                    gridView.scrollToPosition(0);
                    directoryPopup.dismiss();
                }
            });
        }
        directoryPopup.showAsDropDown(headView);
    }

    /**
     * 全屏预览 the images of the grid, starting at position. A tap or back closes it.
     */
    private void openPreview(int position) {
        // A fresh adapter is built over the grid's current list, so position indexes the same
        // images the grid shows.
        previewAdapter = new PreviewPagerAdapter(this, gridAdapter.getImages(), new PhotoViewAttacher.OnShortTouchListener() {
            @Override
            public void onShortTouch(View view) {
                closePreview();
            }
        });
        previewPager.setAdapter(previewAdapter);
        // Passing false makes the pager jump straight to the tapped image instead of animating
        // through the ones before it.
        previewPager.setCurrentItem(position, false);
        previewPager.setVisibility(View.VISIBLE);
    }

    private void closePreview() {
        previewPager.setVisibility(View.GONE);
        // Detaching the adapter drops the preview pages before the adapter's loading is stopped.
        previewPager.setAdapter(null);
        if (previewAdapter != null) {
            previewAdapter.stopLoading();
            // Cleared so onDestroy does not stop an adapter that is already closed.
            previewAdapter = null;
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the preview is open, back only closes it; otherwise back cancels the picker.
        if (previewPager.getVisibility() == View.VISIBLE) {
            closePreview();
        }
        else {
            cancel();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Grid thumbnails stop loading first; the popup and the preview then free their own
        // images.
        gridAdapter.releaseLoader();
        if (directoryPopup != null) {
            directoryPopup.dismiss();
            directoryPopup.releaseImages();
        }
        if (previewAdapter != null) {
            previewAdapter.stopLoading();
        }
        super.onDestroy();
    }
}
