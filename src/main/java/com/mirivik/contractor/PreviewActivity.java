/*
 * Shows a set of images in a swipeable pager and lets the user rate, comment on, move or delete
 * the image on screen, writing each change to the local database. The image list, starting index
 * and folder context arrive as intent extras. The page-change listener keeps currentIndex in step
 * with the visible page, and every edit acts on imageList at that index. Comment and move run in
 * other activities whose results come back through onActivityResult, while rating uses a popup and
 * delete uses a confirm dialog. Each completed edit sets RESULT_OK and finishes the screen, so one
 * edit ends the preview.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivik.contractor.adapter.ImagePagerAdapter;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.KeyboardUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.view.DeleteCancelDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.util.StatusBarTintManager;
import com.alderen.mobile.android.lib.view.BaseDialog;
import com.alderen.mobile.android.lib.view.LoadingDialog;

import java.util.List;

public class PreviewActivity extends Activity {

    private ViewPager viewPager;
    private ImagePagerAdapter imagePagerAdapter;
    private List<ImageModel> imageList;
    /**
     * Index into imageList of the page on screen. It is set from the intent and then by
     * onPageSelected, and every edit reads it.
     */
    private int currentIndex;

    private TextView detailText;
    /**
     * When true, edits never flag the image as updated, and delete removes it outright.
     */
    private boolean isTemp;

    private FrameLayout mainItemsLayout;

    /**
     * Built on the first thumb tap and reused after that; its screen position is computed once and
     * kept in popupX and popupY.
     */
    private PopupWindow thumbPopup;

    // popup coordinate
    private int popupX, popupY;

    private LoadingDialog loadingDialog;

    private String propertyId;
    private String rootId;
    private String locationId;
    private String roomId;
    private int folderId;
    private boolean enableEdit;
    // set while the selected page is being applied
    private boolean pageChanging = false;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            pageChanging = true;
            currentIndex = position;
            // The label is one-based: selecting position 2 of a five-image list shows 3/5.
            detailText.setText(String.format("%d/%d", position + 1, imageList.size()));
            pageChanging = false;
        }
    };

    private void setupSystemBar() {
        // Runs only on KitKat exactly. It makes the status and navigation bars translucent and
        // tints the status bar with the album header colour.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            StatusBarTintManager tintManager = new StatusBarTintManager(this);
            tintManager.setTintColor(getResources().getColor(R.color.album_head_bg_color));
            tintManager.setStatusBarTintEnabled(true);
        }
    }

    /**
     * thumb is 1 from the up option and 2 from the down option in btnClick.
     */
    private void updateThumb(final int thumb) {
        DbUtils dbUtils = DbHelper.getDbUtils(this);
        imageList.get(currentIndex).setThumb(thumb);

        // A finished image that is not temporary is flagged as updated, so its row shows a change
        // since it was done; other images keep their current flag.
        if (!isTemp && imageList.get(currentIndex).getDone()) {
            imageList.get(currentIndex).setUpdated(true);
        }

        try {
            // Only the named columns are written, so is_updated is stored with whatever value the
            // model now holds and the other columns stay as they are in the database.
            dbUtils.update(imageList.get(currentIndex), "thumb", "is_updated");
        } catch (DbException e) {
            e.printStackTrace();
        }

        // A database failure is only logged, and the screen still finishes with RESULT_OK.
        finishWithResult();
    }

    private void updateComment(String comment) {
        DbUtils dbUtils = DbHelper.getDbUtils(this);
        imageList.get(currentIndex).setComment(comment);

        if (!isTemp && imageList.get(currentIndex).getDone()) {
            imageList.get(currentIndex).setUpdated(true);
        }

        try {
            dbUtils.update(imageList.get(currentIndex), "comment", "is_updated");
        } catch (DbException e) {
            e.printStackTrace();
        }

        finishWithResult();
    }

    /**
     * The arguments come from the MoveToActivity result; chosenFolderId is 0 when that result has
     * no folder_id.
     */
    private void updateLocation(String locationName, String locationId, String roomName, String roomId, int chosenFolderId) {
        DbUtils dbUtils = DbHelper.getDbUtils(this);
        ImageModel currentImage = imageList.get(currentIndex);
        currentImage.setLocationName(locationName);
        currentImage.setLocationId(locationId);
        currentImage.setRoomId(roomId);
        currentImage.setRoomName(roomName);
        currentImage.setFolderId(chosenFolderId);


        if (!isTemp && currentImage.getDone()) {
            currentImage.setUpdated(true);
        }

        try {
            // Writes the five placement columns and the update flag in a single call.
            dbUtils.update(currentImage, "locationName", "locationId", "roomName", "roomId", "folderId", "is_updated");
        } catch (DbException e) {
            e.printStackTrace();
        }

        finishWithResult();
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        detailText = (TextView) findViewById(R.id.tv_detail);

        viewPager = (ViewPager) findViewById(R.id.preview_layout_viewpager);
        viewPager.setOnPageChangeListener(pageChangeListener);

        mainItemsLayout = (FrameLayout) findViewById(R.id.rl_main_items);

        loadIntentData();
    }

    /**
     * getInt and getBoolean give 0 and false for missing keys, so currentIndex defaults to the
     * first image and editing stays off.
     */
    private void loadIntentData() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        Bundle extras = getIntent().getExtras();
        imageList = (List<ImageModel>) extras.getSerializable("list");
        isTemp = getIntent().getExtras().getBoolean("is_temp_data");
        currentIndex = extras.getInt("current");
        propertyId = getIntent().getExtras().getString("property_id");
        locationId = getIntent().getExtras().getString("location_id");
        roomId = getIntent().getExtras().getString("room_id");
        folderId = getIntent().getExtras().getInt("folder_id");
        rootId = getIntent().getExtras().getString("root_id");
        enableEdit = getIntent().getExtras().getBoolean("enableEdit");

        // mainItemsLayout is shown only when enableEdit is true; it is also the anchor the thumb
        // popup is positioned against.
        mainItemsLayout.setVisibility(enableEdit ? View.VISIBLE : View.GONE);

        imagePagerAdapter = new ImagePagerAdapter(this, imageList);
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setCurrentItem(currentIndex);

        // Uses the same one-based label format as onPageSelected: a current index of 0 in a
        // four-image list shows 1/4.
        detailText.setText(String.format("%d/%d", currentIndex + 1, imageList.size()));
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    private void deleteImage() {
        DbUtils dbUtils = DbHelper.getDbUtils(this);
        ImageModel currentImage = imageList.get(currentIndex);
        // Temporary or unfinished images are removed from the database, along with their cached
        // photo file; finished ones are kept but flagged as both deleted and updated.
        if (isTemp || !currentImage.getDone()) {
            // use delete directly
            try {
                dbUtils.deleteById(ImageModel.class, currentImage.getImageId());
                // The file is deleted only if the row delete did not throw.
                PhotoFileUtils.deleteCachedPhoto(this, currentImage.getLocalPath());
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            // use the flag
            currentImage.setDeleted(true);
            currentImage.setUpdated(true);
            try {
                dbUtils.update(currentImage, "is_deleted", "is_updated");
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        // Reached on either branch, even after a logged failure, so the caller receives RESULT_OK.
        finishWithResult();
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    public void btnClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rbp_item_comment:
                Log.d("TAG", "rbp_item_comment");
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("type", 1);
                // The current image goes to CommentActivity; request code 103 routes its result to
                // updateComment.
                intent.putExtra("image", imageList.get(currentIndex));
                intent.putExtra("is_single_selected", true);
                startActivityForResult(intent, 103);
                break;
            case R.id.rbp_item_thumb:
                Log.d("TAG", "rbp_item_thumb");

                if (thumbPopup == null) {
                    // init
                    View popupView = LayoutInflater.from(this).inflate(R.layout.layout_window, null);

                    // The popup spans the full width and wraps its height; the BitmapDrawable
                    // background with outside-touchable lets a tap outside close it.
                    thumbPopup = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    popupView.measure(0, 0);
                    int wPopupWindow = popupView.getMeasuredWidth();
                    int hPopupWindow = popupView.getMeasuredHeight();
                    int[] location = new int[2];

                    thumbPopup.setBackgroundDrawable(new BitmapDrawable());
                    thumbPopup.setOutsideTouchable(true);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                        thumbPopup.setFocusable(true);
                    } else {
                        thumbPopup.setFocusable(false);
                    }
                    mainItemsLayout.getLocationOnScreen(location);
                    // Centres the popup horizontally over mainItemsLayout and puts its bottom at
                    // that layout's top edge. For example, a layout at x 0, y 1700 and 1080 wide,
                    // with a popup measured at 400 by 200, gives popupX 340 and popupY 1500.
                    popupX = location[0] + mainItemsLayout.getWidth() / 2 - wPopupWindow / 2;
                    popupY = location[1] - hPopupWindow;
                }
                // A tap while the popup is already showing does nothing here.
                if (!thumbPopup.isShowing()) {
                    thumbPopup.showAtLocation(mainItemsLayout, Gravity.NO_GRAVITY, popupX, popupY);
                }

                break;
            case R.id.rbp_item_move:
                Log.d("TAG", "rbp_item_move");
                // Passes the current folder context to MoveToActivity; request code 101 routes the
                // chosen location and room to updateLocation.
                intent = new Intent(this, MoveToActivity.class);
                intent.putExtra("folderId", folderId);
                intent.putExtra("root_id", rootId);
                intent.putExtra("location_id", locationId);
                intent.putExtra("room_id", roomId);
                intent.putExtra("property_id", propertyId);
                intent.putExtra("is_temp_data", isTemp);
                startActivityForResult(intent, 101);
                break;
            case R.id.rbp_item_delete:
                Log.d("TAG", "rbp_item_delete");
                final DeleteCancelDialog deleteDialog = new DeleteCancelDialog(this);
                deleteDialog.setClickListener(new BaseDialog.DialogClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.cus_delete_btn:
                                // deleteImage finishes the activity, and the dialog is dismissed
                                // right after.
                                deleteImage();
                                deleteDialog.dismiss();
                                break;
                            case R.id.cus_cancel_btn:
                                deleteDialog.dismiss();
                                break;
                        }
                    }
                });
                deleteDialog.show();
                break;
            case R.id.ll_up:
                Log.d("TAG", "ll_up");

                // updateThumb finishes the activity first, and the popup is then dismissed so it
                // does not outlive the screen.
                updateThumb(1);
                if (thumbPopup.isShowing()) {
                    thumbPopup.dismiss();
                }
                break;
            case R.id.ll_down:
                Log.d("TAG", "ll_down");
                updateThumb(2);
                if (thumbPopup.isShowing()) {
                    thumbPopup.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The keyboard is hidden on every return, whatever the request or result.
        KeyboardUtils.hideKeyboard(this);
        DbUtils dbUtils = DbHelper.getDbUtils(this);

        // Any result other than RESULT_OK, such as leaving the other screen with back, changes
        // nothing.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // new location
            updateLocation(data.getStringExtra("location_name"),
                    data.getStringExtra("location_id"),
                    data.getStringExtra("room_name"),
                    data.getStringExtra("room_id"),
                    data.getIntExtra("folder_id", 0));
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            updateComment(data.getStringExtra("comment"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        setupSystemBar();

        // initViews also reads the intent and fills the pager, so it has to run after
        // setContentView.
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        // The thumb popup is dismissed so no window stays attached to the finished activity.
        if (thumbPopup != null && thumbPopup.isShowing()) {
            thumbPopup.dismiss();
        }
        super.onDestroy();
    }
}
