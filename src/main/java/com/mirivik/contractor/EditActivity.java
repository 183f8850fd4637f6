/*
 * Shows one folder's photo records in a list and lets the user select, delete, move, comment on or
 * set the thumb value of them, or add new ones from an album or the camera, writing each change to
 * the database. onCreate reads the intent extras, builds the list and starts location updates, and
 * btnClick starts the other screens with request codes. onActivityResult then applies what comes
 * back to the list, the database and the title. The image list, adapter, doneCount and
 * selectedIndex are shared by all the methods. countSelected rewrites selectedIndex, so the
 * single-item paths call it first. Permission prompts return through onRequestPermissionsResult,
 * which resumes the action that asked.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivik.contractor.adapter.EditImageAdapter;
import com.mirivik.contractor.config.ConfigValues;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.sync.DateUtil;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.KeyboardUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.StringUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.mirivik.contractor.view.DeleteCancelDialog;
import com.mirivik.contractor.view.SwipeItemLayout;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.FileUtils;
import com.alderen.mobile.android.lib.view.BaseDialog;
import com.alderen.mobile.android.lib.view.PhotoFromDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditActivity extends Activity {

    /**
     * Both arrays hold entries 0 and 1 of ConfigValues.permissions; the camera set below adds
     * entry 2 to them.
     */
    private final static String storagePermissions[] = {ConfigValues.permissions[0], ConfigValues.permissions[1]};
    private final static String cameraPermissions[] = {ConfigValues.permissions[0], ConfigValues.permissions[1], ConfigValues.permissions[2]};
    /**
     * Entries 3 and 4 of ConfigValues.permissions, the same two that startLocationUpdates checks
     * one by one.
     */
    private final static String locationPermissions[] = {ConfigValues.permissions[3], ConfigValues.permissions[4]};
    private String locationId;
    private String roomId;
    /**
     * Number of done records, shown as the first number of the title; lowered when a done record
     * is deleted or moved away.
     */
    private long doneCount;
    private String locationName;
    private String roomName;
    private String showName;
    /**
     * Read from the extras but not used anywhere else in this class.
     */
    private boolean showAdd;
    private int folderId;
    private String rootId;
    private String rootName;
    /**
     * Whether every item is checked; toggleSelectAll flips it and refreshSelectionUi recomputes it
     * from the items.
     */
    private boolean allSelected;
    private List<ImageModel> images;
    private EditImageAdapter adapter;
    /**
     * Where the camera is told to write; kept in the saved state so it outlives the activity being
     * recreated while the camera is open.
     */
    private String photoPath;
    /**
     * Index of the lowest checked item, set as a side effect of countSelected; the single-item
     * paths of updateThumb, updateComment and the comment button read it, and a comment result
     * resets it to -1.
     */
    private int selectedIndex = -1;
    private LocationManager locationManager;
    /**
     * Latest fix from locationListener, used for the coordinates of a photo taken with the camera;
     * stays null until a fix arrives.
     */
    private Location lastLocation;

    //view
    private TextView titleText;
    private TextView selectAllText;
    private ImageView settingButton;
    private FrameLayout itemsLayout;
    private RecyclerView recyclerView;

    //popup window
    private int popupX;
    private int popupY;
    private PopupWindow thumbPopup;
    private String propertyId;
    private int makeReadyId;
    /**
     * When true, records are drafts: deletes remove the row, no is_updated flag is set on edits,
     * and the title shows only the item count.
     */
    private boolean isTempData;

    /**
     * Sets the thumb value (1 from ll_up, 2 from ll_down) on the checked items. Only the thumb and
     * is_updated columns are written back, so other unsaved fields of the model are left alone in
     * the database.
     */
    private void updateThumb(int thumb) {
        DbUtils db = DbHelper.getDbUtils(this);
        // countSelected also sets selectedIndex, so when exactly one item is checked the direct
        // index is valid here.
        if (countSelected() == 1) {
            images.get(selectedIndex).setThumb(thumb);
            // Done, non-draft records get is_updated so the change is picked up as an edit; drafts
            // and undone records stay as they are.
            if (!isTempData && images.get(selectedIndex).getDone()) images.get(selectedIndex).setUpdated(true);
            adapter.notifyItemChanged(selectedIndex);
            try {
                db.update(images.get(selectedIndex), "thumb", "is_updated");
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            // Several checked items: each is changed and written on its own, so a database error
            // skips only that one item.
            for (int i = images.size() - 1; i >= 0; i--) {
                ImageModel model = images.get(i);
                if (model.getChecked()) {
                    model.setThumb(thumb);
                    if (!isTempData && model.getDone()) model.setUpdated(true);
                    adapter.notifyItemChanged(i);
                    try {
                        db.update(model, "thumb", "is_updated");
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same flow as updateThumb, but for the comment text returned by the comment screen; writes
     * only comment and is_updated.
     */
    private void updateComment(String comment) {
        DbUtils db = DbHelper.getDbUtils(this);
        if (countSelected() == 1) {
            images.get(selectedIndex).setComment(comment);
            if (!isTempData && images.get(selectedIndex).getDone()) images.get(selectedIndex).setUpdated(true);
            adapter.notifyItemChanged(selectedIndex);
            try {
                db.update(images.get(selectedIndex), "comment", "is_updated");
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            for (int i = images.size() - 1; i >= 0; i--) {
                ImageModel model = images.get(i);
                if (model.getChecked()) {
                    model.setComment(comment);
                    if (!isTempData && model.getDone()) model.setUpdated(true);
                    adapter.notifyItemChanged(i);
                    try {
                        db.update(model, "comment", "is_updated");
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Moves every checked item to the target location, room and folder returned by the move
     * screen, then drops it from this list.
     */
    private void moveSelected(String locationName, String locationId, String roomName, String roomId, int folderId, int oldFolderId) {
        int allCount = images.size();
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            // If every item is moving, the old folder row is deleted first, so the folder does not
            // linger empty.
            if (countSelected() == allCount)
                db.deleteById(FolderModel.class, oldFolderId);
            // Goes from the end so removing index i does not shift the indices still to be
            // visited.
            for (int i = allCount - 1; i >= 0; i--) {
                ImageModel model = images.get(i);
                if (model.getChecked()) {
                    model.setLocationName(locationName);
                    model.setLocationId(locationId);
                    model.setRoomId(roomId);
                    model.setRoomName(roomName);
                    model.setFolderId(folderId);
                    // A done item leaves this folder's done count, but only once: an item already
                    // flagged updated is not counted down again.
                    if (!isTempData && model.getDone() && !model.getUpdated()) {
                        doneCount--;
                        model.setUpdated(true);
                    }
                    // A DbException here ends the whole loop, so items after a failed write stay
                    // in the list unchanged.
                    db.update(model, "locationName", "locationId", "roomName", "roomId", "folderId", "is_updated");
                    images.remove(i);
                    adapter.notifyItemRemoved(i);
                    // Run after each removal so the title and select-all label match the shrinking
                    // list.
                    refreshSelectionUi();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both location permissions; without either it goes through the request flow, whose
     * grant result calls back here.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, ConfigValues.permissions[3]) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, ConfigValues.permissions[4]) != PackageManager.PERMISSION_GRANTED)
            requestLocationPermission();
        else {
            // Prefers the last GPS fix. Without one, network updates are used when that provider
            // exists, otherwise GPS updates. Either way updates come no more than every 3000 ms or
            // 10 m of movement, and they feed lastLocation through locationListener.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
            }
        }
    }

    /**
     * Runtime requests exist from Android M on. Only the missing permissions are asked for, under
     * code 102, which onRequestPermissionsResult matches.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            for (String p : locationPermissions) {
                if (ContextCompat.checkSelfPermission(EditActivity.this, p) == PackageManager.PERMISSION_DENIED) {
                    permissionList.add(p);
                }
            }

            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(EditActivity.this, permissionList.toArray(new String[permissionList.size()]), 102);
            } else {
                startLocationUpdates();
            }
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Asks for the missing storage permissions under code 105, or opens the album straight away
     * when none are missing or the device is below M.
     */
    private void requestAlbumPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            for (String p : storagePermissions) {
                if (ContextCompat.checkSelfPermission(EditActivity.this, p) == PackageManager.PERMISSION_DENIED)
                    permissionList.add(p);
            }

            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(EditActivity.this, permissionList.toArray(new String[permissionList.size()]), 105);
            } else {
                openAlbum();
            }
        } else {
            openAlbum();
        }
    }

    /**
     * Asks for the missing camera and storage permissions under code 106, or starts the camera
     * straight away when none are missing or the device is below M.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            for (String p : cameraPermissions) {
                if (ContextCompat.checkSelfPermission(EditActivity.this, p) == PackageManager.PERMISSION_DENIED)
                    permissionList.add(p);
            }

            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(EditActivity.this, permissionList.toArray(new String[permissionList.size()]), 106);
            } else {
                takePhoto();
            }
        } else {
            takePhoto();
        }
    }

    /**
     * Two ways in: with a "list" extra the items are given and their location, room and folder
     * come from the first item; without one the list starts empty and those values come from
     * separate extras.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras().getSerializable("list") != null) {
            images = (List<ImageModel>) getIntent().getExtras().getSerializable("list");
            ImageModel model = images.get(0);
            locationId = model.getLocationId();
            locationName = model.getLocationName();
            roomId = model.getRoomId();
            roomName = model.getRoomName();
            folderId = model.getFolderId();
        } else {
            images = new ArrayList<ImageModel>();
            locationId = getIntent().getExtras().getString("location_id");
            locationName = getIntent().getExtras().getString("location_name");
            roomId = getIntent().getExtras().getString("room_id");
            roomName = getIntent().getExtras().getString("room_name");
            folderId = getIntent().getExtras().getInt("folder_id");
        }
        // These extras are read in both cases; missing ones fall back to the Bundle defaults (0,
        // false or null).
        doneCount = getIntent().getExtras().getLong("done_count");
        showName = getIntent().getExtras().getString("show_name");
        showAdd = getIntent().getExtras().getBoolean("show_add");
        rootId = getIntent().getExtras().getString("root_id");
        rootName = getIntent().getExtras().getString("root_name");
        propertyId = getIntent().getExtras().getString("property_id");
        makeReadyId = getIntent().getExtras().getInt("make_ready_id");
        isTempData = getIntent().getExtras().getBoolean("is_temp_data");
    }

    /**
     * Must run after readIntentExtras, since the title and the adapter use showName, doneCount and
     * images.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_detail);
        if (isTempData) {
            // Drafts show only the count, e.g. showName "Kitchen" with 4 items gives "Kitchen
            // (4)"; other records show done/total, e.g. 3 done of 5 gives "Kitchen (3/5)".
            titleText.setText(String.format("%s (%d)", showName, images.size()));
        } else {
            titleText.setText(StringUtils.highlightParenthesized(String.format("%s (%d/%d)",
                    showName, doneCount, images.size())));
        }
        selectAllText = (TextView) findViewById(R.id.tv_select_all);
        settingButton = (ImageView) findViewById(R.id.iv_setting);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Handles swipe gestures on the rows, which use SwipeItemLayout.
        recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        adapter = new EditImageAdapter(this, images);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        itemsLayout = (FrameLayout) findViewById(R.id.rl_main_items);
    }

    /**
     * Deletes each checked item through deleteImage, going from the end so removals do not shift
     * unvisited indices.
     */
    private void deleteSelected() {
        for (int i = images.size() - 1; i >= 0; i--) {
            if (images.get(i).getChecked()) {
                deleteImage(images.get(i));
                images.remove(i);
                adapter.notifyItemRemoved(i);
                refreshSelectionUi();
            }
        }
    }

    /**
     * Counts the checked items. Because the scan runs from the end down to 0, selectedIndex ends
     * as the lowest checked index: with items 1 and 3 checked it returns 2 and leaves
     * selectedIndex at 1. It leaves selectedIndex unchanged when nothing is checked.
     */
    private int countSelected() {
        int count = 0;
        for (int i = images.size() - 1; i >= 0; i--) {
            if (images.get(i).getChecked()) {
                selectedIndex = i;
                count++;
            }
        }
        return count;
    }

    /**
     * Checks or unchecks every item and switches the header between the normal title and the
     * selection count; does nothing on an empty list.
     */
    private void toggleSelectAll() {
        int count = images.size();
        if (count == 0) {
            return;
        }
        if (allSelected) {
            for (int i = 0; i < count; i++)
                images.get(i).setChecked(false);
            allSelected = false;
            selectAllText.setVisibility(View.GONE);
            settingButton.setVisibility(View.VISIBLE);
            if (isTempData) {
                titleText.setText(String.format("%s (%d)", showName, images.size()));
            } else {
                titleText.setText(StringUtils.highlightParenthesized(String.format("%s (%d/%d)",
                        showName, doneCount, images.size())));
            }
        } else {
            for (int i = 0; i < count; i++)
                images.get(i).setChecked(true);
            allSelected = true;
            selectAllText.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.GONE);
            selectAllText.setText("Cancel All");
            // With all checked the count equals images.size(), so one item gives "1 file selected"
            // and more give the plural.
            if (countSelected() > 1) {
                titleText.setText(String.format("%d files selected", countSelected())); //chang title
            } else {
                titleText.setText(String.format("%d file selected", countSelected())); //chang title
            }
        }
        // A full refresh, since every row's check state may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog's album and camera buttons lead to popupClickListener below.
     */
    public void showAddDialog() {
        PhotoFromDialog dialog = new PhotoFromDialog(this);
        dialog.setClickListener(popupClickListener);
        dialog.show();
    }

    /**
     * Done records of a non-draft folder are only flagged deleted and updated, so the row remains
     * with those flags, and they lower doneCount. Drafts and undone records lose their row and
     * cached photo file at once. The caller removes the item from the list.
     */
    public void deleteImage(ImageModel model) {
        DbUtils db = DbHelper.getDbUtils(this);
        if (!isTempData && model.getDone()) {
            doneCount--;
            model.setDeleted(true);
            model.setUpdated(true);
            try {
                db.update(model, "is_deleted", "is_updated");
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            try {
                db.deleteById(ImageModel.class, model.getImageId());
                PhotoFileUtils.deleteCachedPhoto(this, model.getLocalPath());
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the camera under request code 2 with a new IMG_<timestamp>.jpg path as its output.
     * The path is stored in photoPath first, because the result intent does not carry it.
     */
    public void takePhoto() {
        String dir = PhotoFileUtils.getPhotoDir();
        String imgTitle = String.format("IMG_%s.jpg", DateUtil.currentTimestamp());
        // From Android N on, the file is shared through a content Uri from the FileProvider, with
        // read permission granted. Older versions pass a plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoPath = dir + imgTitle;
            File file = new File(dir, imgTitle);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            Uri uri = FileProvider.getUriForFile(EditActivity.this,
                    "com.mirivik.contractor.fileprovider", file);
            Intent captureIntent = new Intent();
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(captureIntent, 2);
        } else {
            photoPath = dir + imgTitle;
            FileUtils.makeDirs(dir);
            File file = new File(dir, imgTitle);
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(captureIntent, 2);
        }
    }

    /**
     * Dispatches clicks on the header and toolbar by view id. Each screen started here has its own
     * request code, which onActivityResult matches.
     */
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Leaving always reports RESULT_OK to the caller, the same as the back key in
                // onKeyDown.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.tv_select_all:
                toggleSelectAll();
                break;
            case R.id.iv_setting:
                Intent settingIntent = new Intent(this, FolderSettingActivity.class);
                settingIntent.putExtra("folder_id", folderId);
                settingIntent.putExtra("is_temp_data", isTempData);
                startActivityForResult(settingIntent, 104);
                break;
            case R.id.rbp_item_comment:
                int selectCount = countSelected();
                if (selectCount > 0) {
                    Intent intent = new Intent(this, CommentActivity.class);
                    intent.putExtra("type", 1);
                    // With one item checked, that item (via selectedIndex) is passed. With
                    // several, the first item in the list is passed and the flag tells the comment
                    // screen the text applies to all checked items.
                    if (selectCount == 1) {
                        intent.putExtra("image", images.get(selectedIndex));
                        intent.putExtra("is_single_selected", true);
                    } else {
                        intent.putExtra("image", images.get(0));
                        intent.putExtra("is_single_selected", false);
                    }
                    startActivityForResult(intent, 103);
                }
                break;
            case R.id.rbp_item_thumb:
                if (countSelected() > 0) {
                    // The popup is built and placed once, then reused.
                    if (thumbPopup == null) {
                        View menuView = LayoutInflater.from(this).inflate(R.layout.layout_window, null);
                        thumbPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int realWidth = 0, realHeight = 0;
                        // Measures the menu with both specs 0, which is MeasureSpec.UNSPECIFIED,
                        // to get its natural size before it is shown.
                        menuView.measure(realWidth, realHeight);
                        realWidth = menuView.getMeasuredWidth();
                        realHeight = menuView.getMeasuredHeight();
                        int[] location = new int[2];
                        // A background drawable is set together with outside-touchable, which lets
                        // a touch outside the popup dismiss it.
                        thumbPopup.setBackgroundDrawable(new BitmapDrawable());
                        thumbPopup.setOutsideTouchable(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            thumbPopup.setFocusable(true);
                        } else {
                            thumbPopup.setFocusable(false);
                        }
                        itemsLayout.getLocationOnScreen(location);
                        // Centers the popup over itemsLayout and puts its bottom at the layout's
                        // top: a layout at x 0 and 1080 wide with a 400-wide menu gives popupX
                        // 340.
                        popupX = location[0] + itemsLayout.getWidth() / 2 - realWidth / 2;
                        popupY = location[1] - realHeight;
                    }
                    if (!thumbPopup.isShowing()) {
                        thumbPopup.showAtLocation(itemsLayout, Gravity.NO_GRAVITY, popupX, popupY);
                    }
                }
                break;
            case R.id.rbp_item_add:
                showAddDialog();
                break;
            case R.id.rbp_item_move:
                // Passes the current folder, root, location, room and property, so the move screen
                // can offer destinations; the choice comes back under code 101.
                if (countSelected() > 0) {
                    Intent intentMoveTo = new Intent(EditActivity.this, MoveToActivity.class);
                    intentMoveTo.putExtra("folderId", folderId);
                    intentMoveTo.putExtra("root_id", rootId);
                    intentMoveTo.putExtra("location_id", locationId);
                    intentMoveTo.putExtra("room_id", roomId);
                    intentMoveTo.putExtra("property_id", propertyId);
                    intentMoveTo.putExtra("is_temp_data", isTempData);
                    startActivityForResult(intentMoveTo, 101);
                }
                break;
            case R.id.rbp_item_delete:
                if (countSelected() > 0) {
                    // Deletion happens only after the user confirms in the dialog.
                    final DeleteCancelDialog dialog = new DeleteCancelDialog(this);
                    dialog.setClickListener(new BaseDialog.DialogClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.cus_cancel_btn:
                                    dialog.dismiss();
                                    break;
                                case R.id.cus_delete_btn:
                                    deleteSelected();
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    dialog.show();
                }
                break;
            // Thumb choices from the popup menu: ll_up writes 1 and ll_down writes 2 to the
            // checked items, then the popup closes.
            case R.id.ll_up:
                updateThumb(1);
                if (thumbPopup.isShowing()) {
                    thumbPopup.dismiss();
                }
                break;
            case R.id.ll_down:
                updateThumb(2);
                if (thumbPopup.isShowing()) {
                    thumbPopup.dismiss();
                }
                break;
        }
    }

    /**
     * The album screen may return up to 100 picked paths, read back under request code 1.
     */
    public void openAlbum() {
        Intent intent = new Intent(EditActivity.this, AlbumActivity.class);
        intent.putExtra("extra_image_select_count", 100);
        startActivityForResult(intent, 1);
    }

    /**
     * Rebuilds the header from the items: the select-all label, whether select-all or the settings
     * button shows, and either the selection count or the folder title.
     */
    public void refreshSelectionUi() { //reset title & button
        int count = images.size();
        if (count == 0) {
            allSelected = false;
            selectAllText.setVisibility(View.GONE);
            settingButton.setVisibility(View.VISIBLE);
            if (isTempData) {
                titleText.setText(String.format("%s (%d)", showName, images.size()));
            } else {
                // An empty non-draft list shows the counts as 0/0, whatever doneCount holds.
                titleText.setText(StringUtils.highlightParenthesized(String.format("%s (%d/%d)", showName, 0, 0)));
            }
            return;
        }
        allSelected = true;
        for (int i = 0; i < count; i++) {
            if (!images.get(i).getChecked()) {
                allSelected = false;
                break;
            }
        }
        if (allSelected) {
            selectAllText.setText("Cancel All");
        } else {
            selectAllText.setText("Select All");
        }
        // The loop stops at the first checked item and shows the count. It reaches the last index
        // only if none is checked, and then restores the normal title.
        for (int i = 0; i < count; i++) {
            if (images.get(i).getChecked()) {
                selectAllText.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.GONE);
                if (countSelected() > 1) {
                    titleText.setText(String.format("%d files selected", countSelected())); //chang title
                } else {
                    titleText.setText(String.format("%d file selected", countSelected())); //chang title
                }
                break;
            } else if (i == count - 1) {
                selectAllText.setVisibility(View.GONE);
                settingButton.setVisibility(View.VISIBLE);
                if (isTempData) {
                    titleText.setText(String.format("%s (%d)", showName, images.size()));
                } else {
                    titleText.setText(StringUtils.highlightParenthesized(String.format("%s (%d/%d)", showName, doneCount, count)));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The keyboard is hidden on return from any screen started here.
        KeyboardUtils.hideKeyboard(EditActivity.this);
        DbUtils db = DbHelper.getDbUtils(this);
        // Code 1: album picks. Each path becomes a new record tied to this folder, marked updated,
        // and saved in one batch.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                List<String> photoList = (List<String>) bundle.get(AlbumActivity.EXTRA_SELECTED_IMAGES);

                List<ImageModel> addList = new ArrayList<>(photoList.size());
                for (String str : photoList) {
                    ImageModel model = new ImageModel(str);
                    File file = new File(model.getLocalPath());
                    String strTime = "";
                    // EXIF stores its date with colons between the date fields. It is re-written
                    // with slashes, the form createTime uses here.
                    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(model.getLocalPath());
                        // If the file has no EXIF date or cannot be read, the error is caught and
                        // strTime stays empty.
                        Date dt = inputDateFormat.parse(ei.getAttribute(ExifInterface.TAG_DATETIME));
                        strTime = outputDateFormat.format(dt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    float lat = 0, lng = 0;
                    // When the EXIF read above failed, ei is null and this throws too; the catch
                    // leaves both coordinates at 0.
                    try {
                        lat = PhotoFileUtils.parseCoordinate(ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                        lng = PhotoFileUtils.parseCoordinate(ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Names that fail StringUtils.isImageFileName are replaced by
                    // IMG_<yyyyMMdd_HHmmss>.<extension>. The time comes from EXIF if present,
                    // otherwise from the file's last-modified time, which then also becomes the
                    // create time.
                    if (StringUtils.isImageFileName(file.getName())) {
                        model.setImageName(file.getName());
                    } else {
                        SimpleDateFormat imageTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        // Takes the text after the last dot, so "scan.png" gives "png"; with no
                        // dot lastIndexOf is -1 and the whole name is used.
                        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                        String imageName = "";
                        if (TextUtils.isEmpty(strTime)) {
                            Date d = new Date(file.lastModified());
                            strTime = outputDateFormat.format(d);
                            imageName = String.format("IMG_%s.%s", imageTimeFormat.format(d), extension);
                        } else {
                            try {
                                Date d = outputDateFormat.parse(strTime);
                                imageName = String.format("IMG_%s.%s", imageTimeFormat.format(d), extension);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                imageName = String.format("IMG_%s.%s", imageTimeFormat.format(new Date()), extension);
                            }
                        }
                        model.setImageName(imageName);
                    }
                    model.setImageSize(PhotoFileUtils.getFileSize(file));
                    model.setLocationName(locationName);
                    model.setLocationId(locationId);
                    model.setRoomName(roomName);
                    model.setRoomId(roomId);
                    model.setFolderId(folderId);
                    // Falls back to the current time when no date was found.
                    model.setCreateTime(TextUtils.isEmpty(strTime) ? outputDateFormat.format(new Date()) : strTime);
                    model.setLatitude(lat);
                    model.setLongitude(lng);
                    model.setTemp(isTempData);
                    model.setUpdated(true);
                    model.setPropertySubmissionId(propertyId);
                    model.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    addList.add(model);
                    images.add(model);
                }
                try {
                    // Saving also binds the generated ids back onto the models, which are already
                    // in images.
                    db.saveBindingIdAll(addList);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // The header is refreshed before the full adapter refresh, so the new total shows
                // in the title.
                refreshSelectionUi();
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Code 2: camera. The record uses photoPath saved before launch and the last location
            // fix, or 0 and 0 when there is none.
            ImageModel model = new ImageModel(photoPath,
                    lastLocation == null ? 0 : lastLocation.getLatitude(),
                    lastLocation == null ? 0 : lastLocation.getLongitude());
            File file = new File(model.getLocalPath());
            String strTime = "";
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                ExifInterface ei = new ExifInterface(model.getLocalPath());
                Date dt = inputDateFormat.parse(ei.getAttribute(ExifInterface.TAG_DATETIME));
                strTime = outputDateFormat.format(dt);
            } catch (Exception e) {
                e.printStackTrace();
            }
            model.setImageName(file.getName());
            model.setImageSize(PhotoFileUtils.getFileSize(file));
            model.setLocationName(locationName);
            model.setLocationId(locationId);
            model.setRoomName(roomName);
            model.setRoomId(roomId);
            model.setFolderId(folderId);
            model.setCreateTime(TextUtils.isEmpty(strTime) ? outputDateFormat.format(new Date()) : strTime);
            model.setTemp(isTempData);
            model.setUpdated(true);
            model.setPropertySubmissionId(propertyId);
            model.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
            try {
                db.saveBindingId(model);
            } catch (DbException e) {
                e.printStackTrace();
            }
            images.add(model);
            refreshSelectionUi();
            adapter.notifyDataSetChanged();

            // Asks the media scanner to index the new file so it shows up in galleries.
            PhotoFileUtils.scanMediaFile(this, photoPath);
        } else if (requestCode == 101 && resultCode == RESULT_OK) { //move to other folder
            String newLocationName = data.getStringExtra("location_name");
            String newLocationId = data.getStringExtra("location_id");
            String newRoomName = data.getStringExtra("room_name");
            String newRoomId = data.getStringExtra("room_id");
            // Missing ids fall back to 0.
            int newFolderId = data.getIntExtra("folder_id", 0); //destination folder id
            int oldFolderId = data.getIntExtra("old_folder_id", 0); //previous folder id
            moveSelected(newLocationName, newLocationId, newRoomName, newRoomId, newFolderId, oldFolderId);
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            String comment = data.getStringExtra("comment");
            updateComment(comment);
            // Cleared after use; the next countSelected call sets it again.
            selectedIndex = -1;
        } else if (requestCode == 104 && resultCode == RESULT_OK) {
            // Code 104: when the folder settings screen reports RESULT_OK, this screen closes as
            // well with RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        readIntentExtras();
        initViews();

        // After the activity is recreated, photoPath comes back from the saved state, so a camera
        // result can still find its file.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoImagePath");
            PhotoFileUtils.scanMediaFile(EditActivity.this, photoPath);
        }

        // Started on every create so a fix is on hand when a photo is taken.
        startLocationUpdates();
    }

    /**
     * Album and camera buttons each go through their permission check before the action runs.
     */
    private PhotoFromDialog.DialogClickListener popupClickListener = new PhotoFromDialog.DialogClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_album:
                    requestAlbumPermission();
                    break;
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:
                    requestCameraPermission();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the popup does not outlive its window.
        if (thumbPopup != null && thumbPopup.isShowing()) {
            thumbPopup.dismiss();
        }
        // Stops the updates so the listener no longer holds on to this activity.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with RESULT_OK, matching the header back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allow = true;
        // Codes 102, 105 and 106 match the permission requests above. Any denial shows the message
        // and asks again, unless it was denied for good. An empty result leaves allow true, and the
        // action runs.
        if (requestCode == 102) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    ToastUtils.showLongToast(EditActivity.this, R.string.permission_msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        requestLocationPermission();
                    }
                    break;
                }
            }
            if (allow)
                startLocationUpdates();
        } else if (requestCode == 105) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    ToastUtils.showLongToast(EditActivity.this, R.string.permission_msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        requestAlbumPermission();
                    }
                    break;
                }
            }
            if (allow)
                openAlbum();
        } else if (requestCode == 106) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    ToastUtils.showLongToast(EditActivity.this, R.string.permission_msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        requestCameraPermission();
                    }
                    break;
                }
            }
            if (allow)
                takePhoto();
        }
    }

    /**
     * Keeps the pending camera output path for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("photoImagePath", photoPath);
    }

    /**
     * Keeps only the newest fix; the provider and status callbacks just log.
     */
    protected final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("TAG", "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("TAG", "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            Log.d("TAG", "onStatusChanged: " + provider
                    + " status:" + status);
        }

    };
}
