/*
 * Lets the user choose a make ready stage, a location tag and a room tag, then add photos from the
 * camera or an album picker into the folder those three choices identify. Category data comes from
 * the server, or from a preferences cache when offline, and fills the map and lists that the
 * buttons and popups read. Before each photo batch is stored, addMakeReadyFolder finds or creates
 * the matching group and folder in makeReadyList and records their indices, and onActivityResult
 * saves the images as temp rows there. The upload button commits temp rows through saveTempData,
 * the exit dialog undoes them through discardTempData, and a fresh start clears leftovers with
 * clearTempData.
 */
package com.mirivik.contractor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mirivik.contractor.adapter.MakeReadyAdapter;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.config.ConfigValues;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.model.CategoryModel;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.sync.DateUtil;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.StringUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.FileUtils;
import com.alderen.mobile.android.lib.view.CustomDialog;
import com.alderen.mobile.android.lib.view.LoadingDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseImageTypeActivity extends Activity {
    /**
     * Subsets of ConfigValues.permissions asked for per action; the camera set is the album set
     * plus entry 2, so each request asks only for what its own action needs.
     */
    private static final String[] locationPermissions = {ConfigValues.permissions[3], ConfigValues.permissions[4]};
    private static final String[] albumPermissions = {ConfigValues.permissions[0], ConfigValues.permissions[1]};
    private static final String[] cameraPermissions = {ConfigValues.permissions[0], ConfigValues.permissions[1], ConfigValues.permissions[2]};
    /**
     * Target path of the camera capture, set by openCamera before the intent starts and read by
     * onActivityResult for request code 2; onSaveInstanceState keeps it so a recreated screen can
     * still find the photo.
     */
    private String photoImagePath;
    private LocationManager locationManager;
    /**
     * Latest device fix, from getLastKnownLocation or from locationListener; while it is null,
     * camera photos get 0 for both coordinates.
     */
    private Location location;

    /**
     * Index into makeReadyList of the group the current photo batch belongs to; with childPosition
     * it is written only by addMakeReadyFolder and read right after it in onActivityResult.
     */
    private int groupPosition;
    /**
     * Index of the target folder inside that group's folder list; for a newly appended folder it
     * equals the old folder count.
     */
    private int childPosition;

    private ExpandableListView elvImages;
    private MakeReadyAdapter adapter;
    private String propertyId;
    private TextView tvPostMakeReady;
    private TextView tvRoom;
    private TextView tvPreMakeReady;
    private TextView tvLocation;
    private LinearLayout llLocation;
    private LinearLayout llRoom;
    /**
     * Random tag of the categories request, kept so onDestroy can cancel by it through
     * RequestManager.
     */
    private String requestTag;
    private CategoryModel makeReadyCategory;  // Selected make ready category
    private CategoryModel locationCategory;   // Selected location category
    /**
     * Selected room tag; together with makeReadyCategory and locationCategory it forms the key
     * that addMakeReadyFolder matches folders on.
     */
    private CategoryModel roomCategory;
    private PopupWindow locationPopup;      // Popup for selecting location tag
    /**
     * Built on first use by showLocationPopup and reused by btnClick to show or hide the popup
     * later.
     */
    private ListView locationListView;
    private ArrayAdapter<String> locationAdapter;
    private PopupWindow roomPopup;
    private ListView roomListView;
    private ArrayAdapter<String> roomAdapter;

    /**
     * Shown while the categories request runs and dismissed by either callback.
     */
    private LoadingDialog loadingDialog;

    /**
     * Make ready categories keyed by label, since btnClick looks them up by their display text; a
     * later entry with the same label replaces the earlier one.
     */
    private Map<String, CategoryModel> categoryMap = new HashMap<>(2);
    /**
     * Parallel to locationNames: a popup row at position i maps to locationCategories.get(i), so
     * both lists must always be appended together.
     */
    private List<CategoryModel> locationCategories = new ArrayList<>();
    /**
     * Room counterparts, kept index-aligned with roomNames in the same way.
     */
    private List<CategoryModel> roomCategories = new ArrayList<>();
    private List<String> locationNames = new ArrayList<>();
    private List<String> roomNames = new ArrayList<>();
    /**
     * Groups shown by the expandable list, each with its folders and their images; the adapter
     * holds this same list object, so it is changed in place and followed by notifyDataSetChanged
     * rather than replaced.
     */
    private List<MakeReadyModel> makeReadyList = new ArrayList<>();

    /**
     * Sums the measured heights of the first five item views, each measured with unspecified size
     * specs, then adds the divider height once per gap between all adapter items. Callers use it
     * only when the adapter has more than five items, so indices 0 to 4 exist, and their lists
     * have the divider set to null, which leaves the divider term at zero. Example: five rows
     * measuring 48 px each give a 240 px popup, and the remaining rows scroll inside it.
     */
    private int measureListHeight(ListView listView) {
        int finalHeight;
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there is nothing to measure, so WRAP_CONTENT lets the popup size
        // itself.
        if (listAdapter == null) {
            finalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            int totalHeight = 0;
            for (int i = 0; i < 5; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            finalHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        }
        return finalHeight;
    }

    /**
     *
     * Save categories information to preferences
     *
     * @param categories  categories information in json format
     */
    private void saveCategories(String categories) {
        // Stored as the raw response text so loadCachedCategories can rebuild the same lists
        // without a network.
        PrefsUtils.putPref("categories", categories);
    }

    /**
     *
     * Parse categories information from json to entity
     *
     * @param result  categories information in json format
     */
    private void parseCategories(String result) {
        // Appends to categoryMap and the four lists rather than replacing them, so it is meant to
        // run once per activity; onCreate triggers either the server fetch or the cached copy,
        // never both.
        try {
            JSONObject apiResponse = new JSONObject(result);
            JSONArray categoryList = apiResponse.getJSONArray("Categories");
            JSONArray locationList = apiResponse.getJSONArray("LocationTags");
            JSONArray roomList = apiResponse.getJSONArray("RoomTags");

            // Requires all three arrays to be present in the response. A missing one or a
            // malformed document is only logged, and whatever was parsed before the error stays in
            // place.
            int categoryLength = categoryList.length();
            for (int i = 0; i < categoryLength; i++) {
                CategoryModel model = new CategoryModel();
                // Each category carries its CategoryId as the code that addMakeReadyFolder stores
                // as rootId, and its ShortDescription as the label used for lookup.
                model.setCode(categoryList.optJSONObject(i).optString("CategoryId"));
                model.setLabel(categoryList.optJSONObject(i).optString("ShortDescription"));
                categoryMap.put(model.getLabel(), model);
            }

            int locationLength = locationList.length();
            for (int i = 0; i < locationLength; i++) {
                CategoryModel model = new CategoryModel();
                // Location and room tags use TagId as code; the label is what the popup row shows
                // and what folder names are built from.
                model.setCode(locationList.optJSONObject(i).optString("TagId"));
                model.setLabel(locationList.optJSONObject(i).optString("ShortDescription"));
                // Model and label are appended in the same step so the two lists stay
                // index-aligned.
                locationCategories.add(model);
                locationNames.add(model.getLabel());
            }

            int roomLength = roomList.length();
            for (int i = 0; i < roomLength; i++) {
                CategoryModel model = new CategoryModel();
                model.setCode(roomList.optJSONObject(i).optString("TagId"));
                model.setLabel(roomList.optJSONObject(i).optString("ShortDescription"));
                roomCategories.add(model);
                roomNames.add(model.getLabel());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * Location can only be requested by the granted location permission.
     */
    private void requestLocation() {
        // Registers for location updates only when both location permissions are granted;
        // otherwise it hands off to checkLocationPermission, which requests them under code 102
        // and comes back here once they are granted.
        if (ActivityCompat.checkSelfPermission(this, ConfigValues.permissions[3])
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, ConfigValues.permissions[4])
                == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Get last known location
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is used only when there is no last GPS fix and the device lists
            // that provider; in every other case updates come from GPS. Either way the request
            // uses a 3000 ms minimum interval and a 10 m minimum distance, and each fix is stored
            // by locationListener.
            if (location == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                /**
                 * Requests location updates from the given provider
                 * regardless of whether or not the provider is enabled
                 */
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
            } else {
                // Register for location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
            }
        } else {
            checkLocationPermission();
        }
    }

    /**
     *
     * Bind views defined in the layout resource file.
     */
    private void bindViews() {
        // Property id from the launching intent; every temp-data query in this class filters on
        // it.
        propertyId = getIntent().getStringExtra("property_id");

        loadingDialog = new LoadingDialog(this);

        tvPreMakeReady = (TextView) findViewById(R.id.tv_pre_make_ready);
        tvPostMakeReady = (TextView) findViewById(R.id.tv_post_make_ready);

        tvLocation = (TextView) findViewById(R.id.tv_location);
        llLocation = (LinearLayout) findViewById(R.id.ll_location);

        tvRoom = (TextView) findViewById(R.id.tv_room);
        llRoom = (LinearLayout) findViewById(R.id.ll_room);

        elvImages = (ExpandableListView) findViewById(R.id.elv_images);
        // The adapter receives makeReadyList itself, so later in-place edits show after
        // notifyDataSetChanged.
        adapter = new MakeReadyAdapter(this, makeReadyList);
        elvImages.setAdapter(adapter);
    }

    /**
     *
     * Check whether location permission is granted.
     * (android API level 23 and above)
     */
    private void checkLocationPermission() {
        // Runtime permission checks exist from API 23; below that the action runs straight away.
        // Only the denied entries are requested, under code 102, and onRequestPermissionsResult
        // continues from there; if nothing is denied, location is requested at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionGrantList = new ArrayList<String>();
            for (String permission : locationPermissions) {
                if (ContextCompat.checkSelfPermission(ChooseImageTypeActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
                    permissionGrantList.add(permission);
                }
            }

            if (permissionGrantList.size() > 0) {
                ActivityCompat.requestPermissions(ChooseImageTypeActivity.this, permissionGrantList.toArray(new String[permissionGrantList.size()]), 102);
            } else {
                requestLocation();
            }
        } else {
            requestLocation();
        }
    }

    /**
     *
     * Check whether album permission is granted.
     * (android API level 23 and above)
     */
    private void checkAlbumPermission() {
        // Same pattern for the album permissions under code 103; when nothing is missing it
        // continues to the selection check that opens the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionGrantList = new ArrayList<String>();
            for (String permission : albumPermissions) {
                if (ContextCompat.checkSelfPermission(ChooseImageTypeActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
                    permissionGrantList.add(permission);
                }
            }

            if (permissionGrantList.size() > 0) {
                ActivityCompat.requestPermissions(ChooseImageTypeActivity.this, permissionGrantList.toArray(new String[permissionGrantList.size()]), 103);
            } else {
                validateAndOpenAlbum();
            }
        } else {
            validateAndOpenAlbum();
        }
    }

    /**
     *
     * Check whether camera permission is granted.
     * (android API level 23 and above)
     */
    private void checkCameraPermission() {
        // Same pattern for the camera permissions under code 104, continuing to
        // validateAndOpenCamera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionGrantList = new ArrayList<String>();
            for (String permission : cameraPermissions) {
                if (ContextCompat.checkSelfPermission(ChooseImageTypeActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
                    permissionGrantList.add(permission);
                }
            }

            if (permissionGrantList.size() > 0) {
                ActivityCompat.requestPermissions(ChooseImageTypeActivity.this, permissionGrantList.toArray(new String[permissionGrantList.size()]), 104);
            } else {
                validateAndOpenCamera();
            }
        } else {
            validateAndOpenCamera();
        }
    }

    /**
     *
     * Get categories list from server.
     */
    private void fetchCategories() {
        // GETs the category document; success caches and parses the raw text, while an error
        // closes the dialog and leaves handling to ApiClient.handleError, so the lists stay empty.
        final ApiClient<String> apiClient = new ApiClient<>();
        // A host stored in preferences takes precedence over the built-in default; the API path is
        // appended to it with String.format.
        Object host = PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi");
        String url = String.format("%s/API/Properties/Categories", host);
        // A fresh UUID with its hyphens removed tags this request, and onDestroy cancels by this
        // tag.
        requestTag = UUID.randomUUID().toString().replace("-", "");

        // Shown only when not already visible, and each callback dismisses it only when showing,
        // so overlapping calls don't stack dialogs.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
        }
        apiClient.get(String.class, url, requestTag, 2, new ApiClient.ResponseCallback<String>() {
            @Override
            public void onError(VolleyError error) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                apiClient.handleError(error, ChooseImageTypeActivity.this);
            }

            @Override
            public void onSuccess(String returnValue) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Cached before parsing, so the stored text is there even if parsing stops
                // partway.
                saveCategories(returnValue);
                parseCategories(returnValue);
            }
        });
    }

    /**
     *
     * Load categories information from preferences.
     */
    private void loadCachedCategories() {
        // An empty string means nothing was ever cached; the lists then stay empty and both popups
        // show no rows.
        String categories = (String) PrefsUtils.getPref("categories", "");
        if (!"".equals(categories)) {
            parseCategories(categories);
        }
    }

    /**
     *
     * Check user input information and verify folder category.
     */
    private void validateAndOpenCamera() {
        // Checks stage, location and room in that order and toasts only for the first one missing.
        // The camera opens only with all three chosen, because the result path calls
        // addMakeReadyFolder, which reads the label and code of each.
        if (makeReadyCategory == null) {
            ToastUtils.showShortToast(ChooseImageTypeActivity.this, R.string.please_select_make_ready);
        } else if (locationCategory == null) {
            ToastUtils.showShortToast(ChooseImageTypeActivity.this, R.string.please_select_location);
        } else if (roomCategory == null) {
            ToastUtils.showShortToast(ChooseImageTypeActivity.this, R.string.please_select_room);
        } else {
            openCamera();
        }
    }

    /**
     *
     * Check user input information and verify folder category.
     */
    private void validateAndOpenAlbum() {
        // Album twin of validateAndOpenCamera, with the same three checks in the same order before
        // openAlbum.
        if (makeReadyCategory == null) {
            ToastUtils.showShortToast(ChooseImageTypeActivity.this, R.string.please_select_make_ready);
        } else if (locationCategory == null) {
            ToastUtils.showShortToast(ChooseImageTypeActivity.this, R.string.please_select_location);
        } else if (roomCategory == null) {
            ToastUtils.showShortToast(ChooseImageTypeActivity.this, R.string.please_select_room);
        } else {
            openAlbum();
        }
    }

    /**
     *
     * Show popup window for users to select required information.
     */
    private void showLocationPopup() {
        // Builds the location list and its popup the first time the row is tapped; btnClick reuses
        // both afterwards. Picking a row shows its label in tvLocation, stores the matching model
        // in locationCategory and closes the popup.
        locationListView = new ListView(this);
        locationListView.setDivider(null);

        // Measured with unspecified specs to get a width for the list's layout params; the popup
        // width below uses llLocation.getWidth(), the width from the last layout pass.
        llLocation.measure(0, 0);
        int linearlayoutWidth = llLocation.getMeasuredWidth();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(linearlayoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        locationListView.setLayoutParams(layoutParams);
        locationAdapter = new ArrayAdapter<>(this, R.layout.adapter_categories, locationNames);
        locationListView.setAdapter(locationAdapter);
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvLocation.setText(locationNames.get(position));
                // The clicked position indexes locationCategories directly, which relies on the
                // two lists being parallel.
                locationCategory = locationCategories.get(position);
                if (locationPopup != null && locationPopup.isShowing()) {
                    locationPopup.dismiss();
                }
            }
        });

        locationPopup = new PopupWindow(locationListView);
        locationPopup.setWidth(llLocation.getWidth());
        int listViewHeight;
        // More than five rows caps the popup at roughly five rows' height through
        // measureListHeight; five or fewer let it wrap its content.
        if (locationListView.getAdapter().getCount() > 5) {
            listViewHeight = measureListHeight(locationListView);
        } else {
            listViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        locationPopup.setHeight(listViewHeight);
        // With outside touches enabled and a background drawable set, a touch outside the popup
        // dismisses it.
        locationPopup.setOutsideTouchable(true);
        locationPopup.setTouchable(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            locationPopup.setFocusable(true);
        } else {
            locationPopup.setFocusable(false);
        }
        locationPopup.setBackgroundDrawable(new BitmapDrawable());
        locationPopup.showAsDropDown(llLocation);
    }
    /**
     * Room counterpart of showLocationPopup, built the same way over roomNames and roomCategories
     * and writing tvRoom and roomCategory on a pick.
     */
    private void showRoomPopup() {
        roomListView = new ListView(this);
        roomListView.setDivider(null);

        llRoom.measure(0, 0);
        int linearlayoutWidth = llRoom.getMeasuredWidth();
        LinearLayout.LayoutParams roomLayoutParams = new LinearLayout.LayoutParams(linearlayoutWidth,  ViewGroup.LayoutParams.WRAP_CONTENT);
        roomListView.setLayoutParams(roomLayoutParams);
        roomAdapter = new ArrayAdapter<>(this, R.layout.adapter_categories, roomNames);
        roomListView.setAdapter(roomAdapter);
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvRoom.setText(roomNames.get(position));
                roomCategory = roomCategories.get(position);
                if (roomPopup != null && roomPopup.isShowing()) {
                    roomPopup.dismiss();
                }
            }
        });
        roomPopup = new PopupWindow(roomListView);
        roomPopup.setWidth(llRoom.getWidth());
        int listViewHeight;
        if (roomListView.getAdapter().getCount() > 5) {
            listViewHeight = measureListHeight(roomListView);
        } else {
            listViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        roomPopup.setHeight(listViewHeight);
        roomPopup.setOutsideTouchable(true);
        roomPopup.setTouchable(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            roomPopup.setFocusable(true);
        } else {
            roomPopup.setFocusable(false);
        }
        roomPopup.setBackgroundDrawable(new BitmapDrawable());
        roomPopup.showAsDropDown(llRoom);
    }

    /**
     *
     * Create folder if makeReadyList was not contain the folder,
     * or locate the specified folder in the makeReadyList.
     */
    private void addMakeReadyFolder() {
        // Leaves groupPosition and childPosition pointing at the folder for the current stage,
        // location and room, creating the group, the folder or both when missing. New rows are
        // saved as temp at once so they get ids. When a saved, non-temp row with the same key
        // exists, the temp row and the saved row record each other's id as repeat id, which
        // saveTempData, discardTempData and clearTempData use to merge or undo. All three
        // selections must be non-null; the validate methods ensure that before any photo is taken.
        int makeReadyListLength = makeReadyList.size();
        DbUtils db = DbHelper.getDbUtils(this);
        // Empty list: the new group and its single folder become positions 0 and 0.
        if (makeReadyListLength == 0) {
            groupPosition = 0;
            childPosition = 0;
            try {
                // Looks for a saved group (is_temp 0) of the same stage for this property and
                // user.
                List<MakeReadyModel> makeReadyDb = db.findAll(Selector.from(MakeReadyModel.class)
                        .where("propertySubmissionId", "=", propertyId)
                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                        .and("rootId", "=", makeReadyCategory.getCode())
                        .and("rootName", "=", makeReadyCategory.getLabel())
                        .and("is_temp", "=", 0));
                MakeReadyModel makeReadyModel = new MakeReadyModel();
                makeReadyModel.setRootId(makeReadyCategory.getCode());
                makeReadyModel.setRootName(makeReadyCategory.getLabel());
                makeReadyModel.setPropertySubmissionId(propertyId);
                makeReadyModel.setTemp(true);
                makeReadyModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                List<FolderModel> folderDb = null;
                // A saved folder can only exist under a saved group, so the folder lookup runs
                // only in this branch, keyed by the saved group's id.
                if (makeReadyDb != null && makeReadyDb.size() > 0) {
                    makeReadyModel.setRepeat(true);
                    makeReadyModel.setRepeatId(makeReadyDb.get(0).getMakeReadyId());
                    // The temp row is saved first so its generated id can be written into the
                    // saved row's repeat id.
                    db.saveBindingId(makeReadyModel);
                    makeReadyDb.get(0).setRepeat(true);
                    makeReadyDb.get(0).setRepeatId(makeReadyModel.getMakeReadyId());
                    // Only the two repeat columns are written back to the saved row.
                    db.update(makeReadyDb.get(0), "is_repeat", "repeat_id");

                    folderDb = db.findAll(Selector.from(FolderModel.class)
                            .where("makeReadyId", "=", makeReadyModel.getRepeatId())
                            .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                            .and("locationName", "=", locationCategory.getLabel())
                            .and("locationId", "=", locationCategory.getCode())
                            .and("roomName", "=", roomCategory.getLabel())
                            .and("roomId", "=", roomCategory.getCode())
                            .and("is_temp", "=", 0));
                } else {
                    // No saved group: the temp group is saved plainly, and folderDb stays null, so
                    // the folder below gets no repeat link.
                    db.saveBindingId(makeReadyModel);
                }

                FolderModel folderModel = new FolderModel();
                folderModel.setLocationName(locationCategory.getLabel());
                folderModel.setLocationId(locationCategory.getCode());
                folderModel.setRoomName(roomCategory.getLabel());
                folderModel.setRoomId(roomCategory.getCode());
                // The shown name joins the two labels, e.g. location Unit and room Kitchen give
                // "Unit + Kitchen".
                folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());
                folderModel.setTemp(true);
                // Parented to the new temp group even when a saved group exists; saveTempData
                // later re-points it to the saved group's id.
                folderModel.setMakeReadyId(makeReadyModel.getMakeReadyId());
                folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                // A saved folder with the same location and room exists: the same two-way repeat
                // link is made at folder level.
                if (folderDb != null && folderDb.size() > 0) {
                    folderModel.setRepeat(true);
                    folderModel.setRepeatId(folderDb.get(0).getFolderId());
                    db.saveBindingId(folderModel);
                    folderDb.get(0).setRepeat(true);
                    folderDb.get(0).setRepeatId(folderModel.getFolderId());
                    db.update(folderDb.get(0), "is_repeat", "repeat_id");
                } else {
                    db.saveBindingId(folderModel);
                }

                // A new group starts with exactly this folder, which is why childPosition is 0.
                List<FolderModel> folderModels = new ArrayList<>();
                folderModels.add(folderModel);
                makeReadyModel.setFolders(folderModels);

                makeReadyList.add(makeReadyModel);
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            // Non-empty list: scans the groups for one whose rootId equals the stage code.
            for (int i = 0; i < makeReadyListLength; i++) {
                if (makeReadyCategory.getCode().equals(makeReadyList.get(i).getRootId())) {
                    // Every group in the list has at least one folder, since new groups are
                    // created with one and loadTempData drops empty groups, so a matching group
                    // always returns from this inner loop.
                    int folderCount = makeReadyList.get(i).getFolders().size();
                    for (int j = 0; j < folderCount; j++) {
                        // Same location and room codes: the folder exists, so only its indices are
                        // recorded and nothing is written.
                        if (locationCategory.getCode().equals(makeReadyList.get(i).getFolders().get(j).getLocationId())
                                && roomCategory.getCode().equals(makeReadyList.get(i).getFolders().get(j).getRoomId())) {
                            groupPosition = i;
                            childPosition = j;
                            return;
                        } else if (j == folderCount - 1){
                            groupPosition = i;
                            childPosition = j + 1;
                            try {
                                // Saved folders are searched under the group's repeat id, which is
                                // the saved group's id when this group repeats one.
                                List<FolderModel> folderDb = db.findAll(Selector.from(FolderModel.class)
                                        .where("makeReadyId", "=", makeReadyList.get(i).getRepeatId())
                                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                        .and("locationName", "=", locationCategory.getLabel())
                                        .and("locationId", "=", locationCategory.getCode())
                                        .and("roomName", "=", roomCategory.getLabel())
                                        .and("roomId", "=", roomCategory.getCode())
                                        .and("is_temp", "=", 0));
                                FolderModel folderModel = new FolderModel();
                                folderModel.setLocationName(locationCategory.getLabel());
                                folderModel.setLocationId(locationCategory.getCode());
                                folderModel.setRoomName(roomCategory.getLabel());
                                folderModel.setRoomId(roomCategory.getCode());
                                folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());
                                folderModel.setTemp(true);
                                // Parented to the in-memory group's own id, whether that group was
                                // created now or loaded from the database.
                                folderModel.setMakeReadyId(makeReadyList.get(i).getMakeReadyId());
                                folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                                // Same two-way repeat link as in the empty-list case, at folder
                                // level.
                                if (folderDb != null && folderDb.size() > 0) {
                                    folderModel.setRepeat(true);
                                    folderModel.setRepeatId(folderDb.get(0).getFolderId());
                                    db.saveBindingId(folderModel);
                                    folderDb.get(0).setRepeat(true);
                                    folderDb.get(0).setRepeatId(folderModel.getFolderId());
                                    db.update(folderDb.get(0), "is_repeat", "repeat_id");
                                } else {
                                    db.saveBindingId(folderModel);
                                }
                                // Appended last, so its index matches the childPosition set above.
                                makeReadyList.get(i).getFolders().add(folderModel);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                }
                // Last group checked with no stage match: a new group goes at the old list size,
                // e.g. two groups give groupPosition 2, with its folder at 0.
                if (i == makeReadyListLength - 1) {
                    groupPosition = i + 1;
                    childPosition = 0;
                    try {
                        // From here the steps match the empty-list case above; only the target
                        // group index differs.
                        List<MakeReadyModel> makeReadyDb = db.findAll(Selector.from(MakeReadyModel.class)
                                .where("propertySubmissionId", "=", propertyId)
                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                .and("rootId", "=", makeReadyCategory.getCode())
                                .and("rootName", "=", makeReadyCategory.getLabel())
                                .and("is_temp", "=", 0));
                        MakeReadyModel makeReadyModel = new MakeReadyModel();
                        makeReadyModel.setRootId(makeReadyCategory.getCode());
                        makeReadyModel.setRootName(makeReadyCategory.getLabel());
                        makeReadyModel.setPropertySubmissionId(propertyId);
                        makeReadyModel.setTemp(true);
                        makeReadyModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                        List<FolderModel> folderDb = null;
                        if (makeReadyDb != null && makeReadyDb.size() > 0) {
                            makeReadyModel.setRepeat(true);
                            makeReadyModel.setRepeatId(makeReadyDb.get(0).getMakeReadyId());
                            db.saveBindingId(makeReadyModel);
                            makeReadyDb.get(0).setRepeat(true);
                            makeReadyDb.get(0).setRepeatId(makeReadyModel.getMakeReadyId());
                            db.update(makeReadyDb.get(0), "is_repeat", "repeat_id");

                            folderDb = db.findAll(Selector.from(FolderModel.class)
                                    .where("makeReadyId", "=", makeReadyModel.getRepeatId())
                                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                    .and("locationName", "=", locationCategory.getLabel())
                                    .and("locationId", "=", locationCategory.getCode())
                                    .and("roomName", "=", roomCategory.getLabel())
                                    .and("roomId", "=", roomCategory.getCode())
                                    .and("is_temp", "=", 0));
                        } else {
                            db.saveBindingId(makeReadyModel);
                        }

                        FolderModel folderModel = new FolderModel();
                        folderModel.setLocationName(locationCategory.getLabel());
                        folderModel.setLocationId(locationCategory.getCode());
                        folderModel.setRoomName(roomCategory.getLabel());
                        folderModel.setRoomId(roomCategory.getCode());
                        folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());
                        folderModel.setTemp(true);
                        folderModel.setMakeReadyId(makeReadyModel.getMakeReadyId());
                        folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                        if (folderDb != null && folderDb.size() > 0) {
                            folderModel.setRepeat(true);
                            folderModel.setRepeatId(folderDb.get(0).getFolderId());
                            db.saveBindingId(folderModel);
                            folderDb.get(0).setRepeat(true);
                            folderDb.get(0).setRepeatId(folderModel.getFolderId());
                            db.update(folderDb.get(0), "is_repeat", "repeat_id");
                        } else {
                            db.saveBindingId(folderModel);
                        }
                        List<FolderModel> folderModels = new ArrayList<>();
                        folderModels.add(folderModel);
                        makeReadyModel.setFolders(folderModels);
                        makeReadyList.add(makeReadyModel);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Asks before leaving with groups in the list; confirming discards this session's temp rows
     * and photo files, then finishes. Back and outside touches can't close it, so one of its two
     * buttons must be used.
     */
    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cus_dialog_layout_btn_cancel:
                        dialog.dismiss();
                        break;

                    case R.id.cus_dialog_layout_btn_yes:
                        discardTempData();
                        dialog.dismiss();
                        ChooseImageTypeActivity.this.finish();
                        break;
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContent(getString(R.string.upload_cancel),
                getString(R.string.confirm),
                getString(R.string.cancel));
    }

    /**
     * Rebuilds makeReadyList from this property's and user's temp rows: groups ordered by
     * rootName, folders by showName and images by image_name. Folders without temp images are
     * dropped, and then groups left without folders, so every group kept has at least one folder
     * with images. If the first query throws, the list keeps its old content, but the adapter is
     * still notified.
     */
    private void loadTempData() {
        DbUtils db = DbHelper.getDbUtils(this);

        try {
            List<MakeReadyModel> mdata = db.findAll(Selector.from(MakeReadyModel.class)
                    .where("propertySubmissionId", "=", propertyId)
                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                    .and("is_temp", "=", 1)
                    .orderBy("rootName", true));
            // Cleared in place after the query succeeds, since the adapter holds this same list.
            makeReadyList.clear();
            if (null != mdata && mdata.size() > 0) {
                // Walks from the end so remove(i) never shifts an entry still to be visited; the
                // folder loop does the same for remove(j).
                for (int i = mdata.size() - 1; i >= 0; i--) {
                    List<FolderModel> fdata = db.findAll(Selector.from(FolderModel.class)
                            .where("makeReadyId", "=", mdata.get(i).getMakeReadyId())
                            .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                            .and("is_temp", "=", 1)
                            .orderBy("showName"));
                    if (null != fdata && fdata.size() > 0) {
                        for (int j = fdata.size() - 1; j >= 0; j--) {
                            List<ImageModel> idata = db.findAll(Selector.from(ImageModel.class)
                                    .where("folderId", "=", fdata.get(j).getFolderId())
                                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                    .and("is_temp", "=", 1)
                                    .orderBy("image_name", true));
                            if (null != idata && idata.size() > 0) {
                                fdata.get(j).setImages(idata);
                            } else {
                                fdata.remove(j);
                            }
                        }
                        mdata.get(i).setFolders(fdata);
                    }
                    // A group whose folders were all dropped, or were never found, is removed from
                    // mdata before it is copied into makeReadyList.
                    if (null == mdata.get(i).getFolders() || mdata.get(i).getFolders().size() == 0) {
                        mdata.remove(i);
                    }
                }
                makeReadyList.addAll(mdata);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Run on a fresh start to remove temp rows an earlier session left for this property and user,
     * together with their cached photo files. Each temp group and folder row is deleted, and when
     * it repeated a saved row, that saved row gets its repeat columns reset. Image rows are
     * queried per temp folder and deleted with their files.
     */
    private void clearTempData() {
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            List<MakeReadyModel> mdata = db.findAll(Selector.from(MakeReadyModel.class)
                    .where("propertySubmissionId", "=", propertyId)
                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                    .and("is_temp", "=", 1));
            if (null != mdata && mdata.size() > 0) {
                for (int i = mdata.size() - 1; i >= 0; i--) {
                    // The temp id, kept for the folder lookup below.
                    int tempMakeReadyId = mdata.get(i).getMakeReadyId();
                    db.deleteById(MakeReadyModel.class, mdata.get(i).getMakeReadyId());
                    if (mdata.get(i).getRepeat()) {
                        // The in-memory model is reused to address the saved counterpart. Its id
                        // becomes the saved row's id, and the repeat columns are cleared. The
                        // temp folders are still looked up under the temp id.
                        mdata.get(i).setMakeReadyId(mdata.get(i).getRepeatId());
                        mdata.get(i).setRepeat(false);
                        mdata.get(i).setRepeatId(0);
                        db.update(mdata.get(i), "is_repeat", "repeat_id");
                    }
                    List<FolderModel> fdata = db.findAll(Selector.from(FolderModel.class)
                            .where("makeReadyId", "=", tempMakeReadyId)
                            .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                            .and("is_temp", "=", 1));
                    if (null != fdata && fdata.size() > 0) {
                        for (int j = fdata.size() - 1; j >= 0; j--) {
                            // Kept before the model's id is replaced, so the image query still
                            // finds images filed under the temp folder.
                            int tempFolderId = fdata.get(j).getFolderId();
                            db.deleteById(FolderModel.class, fdata.get(j).getFolderId());
                            if (fdata.get(j).getRepeat()) {
                                // As with groups, the model now addresses the saved folder, whose
                                // repeat link is cleared.
                                fdata.get(j).setFolderId(fdata.get(j).getRepeatId());
                                fdata.get(j).setRepeat(false);
                                fdata.get(j).setRepeatId(0);
                                db.update(fdata.get(j), "is_repeat", "repeat_id");
                            }
                            List<ImageModel> idata = db.findAll(Selector.from(ImageModel.class)
                                    .where("folderId", "=", tempFolderId)
                                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                    .and("is_temp", "=", 1));
                            if (idata != null && idata.size() > 0) {
                                int imgNum = idata.size();
                                // Rows go first; idata stays in memory, so its local paths remain
                                // readable for deleting the files.
                                db.deleteAll(idata);
                                for (int k = 0; k < imgNum; k++) {
                                    PhotoFileUtils.deleteCachedPhoto(this, idata.get(k).getLocalPath());
                                }
                            }
                        }
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits the session from makeReadyList. A non-repeat group or folder just has is_temp
     * cleared; a repeat one has its temp row deleted and its contents moved onto the saved row it
     * points to. Example: temp group 7 repeating saved group 3, holding new folder 12, ends with
     * group 7 deleted and folder 12 saved with makeReadyId 3. Images always become non-temp, and
     * under a repeat folder they are re-parented to the saved folder's id.
     */
    private void saveTempData() {
        int listLength = makeReadyList.size();
        DbUtils db = DbHelper.getDbUtils(ChooseImageTypeActivity.this);
        try {
            for (int i = 0; i < listLength; i++) {
                int mdataId;
                MakeReadyModel mdata = makeReadyList.get(i);
                // mdataId is where this group's non-repeat folders end up: the saved group's id
                // for a repeat, the group's own id otherwise.
                if (mdata.getRepeat()) {
                    db.deleteById(MakeReadyModel.class, mdata.getMakeReadyId());
                    mdataId = mdata.getRepeatId();
                } else {
                    mdata.setTemp(false);
                    mdataId = mdata.getMakeReadyId();
                    db.update(mdata, "is_temp");
                }
                int fdataLength = mdata.getFolders().size();
                for (int j = 0; j < fdataLength; j++) {
                    FolderModel fdata = mdata.getFolders().get(j);
                    List<ImageModel> idata = fdata.getImages();
                    // A folder whose image list is null gets no update in this loop, so its row
                    // keeps is_temp set.
                    if (idata != null) {
                        int idataLength = idata.size();
                        for (int k = 0; k < idataLength; k++) {
                            ImageModel image = idata.get(k);
                            if (fdata.getRepeat()) {
                                image.setFolderId(fdata.getRepeatId());
                            }
                            image.setTemp(false);
                        }
                        // Repeat folder: the temp folder row is removed and only folderId and
                        // is_temp are written for its images.
                        if (fdata.getRepeat()) {
                            db.deleteById(FolderModel.class, fdata.getFolderId());
                            db.updateAll(idata, "folderId", "is_temp");
                        } else {
                            // Re-pointed even when unchanged, so a folder under a repeat group
                            // lands under the saved group.
                            fdata.setMakeReadyId(mdataId);
                            fdata.setTemp(false);
                            db.update(fdata, "is_temp", "makeReadyId");
                            db.updateAll(idata, "is_temp");
                        }
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes this session from makeReadyList rather than from a query: each folder row is deleted,
     * a saved folder it repeated has its repeat columns reset, and its image rows and cached files
     * are removed; then the group row gets the same treatment.
     */
    private void discardTempData() {
        int listLength = makeReadyList.size();
        DbUtils db = DbHelper.getDbUtils(ChooseImageTypeActivity.this);
        try {
            for (int i = 0; i < listLength; i++) {
                MakeReadyModel mdata = makeReadyList.get(i);
                int fdataLength = mdata.getFolders().size();
                for (int j = 0; j < fdataLength; j++) {
                    FolderModel fdata = mdata.getFolders().get(j);
                    db.deleteById(FolderModel.class, fdata.getFolderId());
                    if (fdata.getRepeat()) {
                        fdata.setFolderId(fdata.getRepeatId());
                        fdata.setRepeat(false);
                        fdata.setRepeatId(0);
                        db.update(fdata, "is_repeat", "repeat_id");
                    }
                    // The id swap above touched only the folder model's own id, so getImages()
                    // still lists this session's images.
                    db.deleteAll(fdata.getImages());
                    int idataLength = fdata.getImages().size();
                    for (int k = 0; k < idataLength; k++) {
                        PhotoFileUtils.deleteCachedPhoto(this, fdata.getImages().get(k).getLocalPath());
                    }
                }
                // The group row goes after its folders are handled; a repeat group then clears the
                // saved group's repeat link the same way.
                db.deleteById(MakeReadyModel.class, mdata.getMakeReadyId());
                if (mdata.getRepeat()) {
                    mdata.setMakeReadyId(mdata.getRepeatId());
                    mdata.setRepeat(false);
                    mdata.setRepeatId(0);
                    db.update(mdata, "is_repeat", "repeat_id");
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * Open camera.
     * (a FileProvider uri is used on android API level 24 and above)
     */
    public void openCamera() {
        String cachePath = PhotoFileUtils.getPhotoDir();
        String fileName = String.format("IMG_%s.jpg", DateUtil.currentTimestamp());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoImagePath = cachePath + fileName;  // read back when the camera result arrives

            File file = new File(cachePath, fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.mirivik.contractor.fileprovider",
                    file);

            // open camera
            Intent camera = new Intent();
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            startActivityForResult(camera, 2);
        } else {
            photoImagePath = cachePath + fileName;

            FileUtils.makeDirs(cachePath);
            File file = new File(cachePath, fileName);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri contentUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            startActivityForResult(intent, 2);
        }
    }

    /**
     *
     * Open album
     */
    public void openAlbum() {
        // Starts AlbumActivity under request code 1, passing 100 under the select-count extra;
        // chosen paths return in AlbumActivity.EXTRA_SELECTED_IMAGES.
        Intent intent = new Intent(ChooseImageTypeActivity.this, AlbumActivity.class);
        intent.putExtra("extra_image_select_count", 100);
        startActivityForResult(intent, 1);
    }

    /**
     *
     * Callback method for view click
     *
     * @param view    view
     */
    public void btnClick(View view) {
        // One click handler for the layout's views, chosen by view id.
        switch (view.getId()) {
            case R.id.iv_back:
                // With groups in the list, leaving goes through showExitDialog so the temp data
                // can be discarded; an empty list finishes straight away. onKeyDown applies the
                // same rule to the back key.
                if (makeReadyList.size() > 0) {
                    showExitDialog();
                } else {
                    ChooseImageTypeActivity.this.finish();
                }
                break;

            case R.id.tv_pre_make_ready:
                tvPreMakeReady.setSelected(true);
                tvPostMakeReady.setSelected(false);
                // The chosen stage gets white text and the other gets the accent colour, so the
                // pair always shows one selection.
                tvPreMakeReady.setTextColor(Color.parseColor("#FFFFFF"));
                tvPostMakeReady.setTextColor(Color.parseColor("#FF6D38"));

                // Looked up by exact label; before categories load, or if the label is absent,
                // this stays null and the later checks ask for a stage again.
                makeReadyCategory = categoryMap.get("Pre Make Ready");
                break;

            case R.id.tv_post_make_ready:
                tvPostMakeReady.setSelected(true);
                tvPreMakeReady.setSelected(false);
                tvPostMakeReady.setTextColor(Color.parseColor("#FFFFFF"));
                tvPreMakeReady.setTextColor(Color.parseColor("#FF6D38"));

                makeReadyCategory = categoryMap.get("Post Make Ready");
                break;

            case R.id.ll_location:
                // First tap builds the popup; later taps toggle it. The adapter is set and
                // notified again so the rows match the current contents of locationNames.
                if (locationPopup == null) {
                    showLocationPopup();
                } else {
                    if (!locationPopup.isShowing()) {
                        locationPopup.showAsDropDown(llLocation);
                    } else {
                        locationPopup.dismiss();
                    }
                    locationListView.setAdapter(locationAdapter);
                    locationAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.ll_room:
                // Same build-then-toggle handling for the room popup.
                if (roomPopup == null) {
                    showRoomPopup();
                } else {
                    if (!roomPopup.isShowing()) {
                        roomPopup.showAsDropDown(llRoom);
                    } else {
                        roomPopup.dismiss();
                    }
                    roomListView.setAdapter(roomAdapter);
                    roomAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.btn_camera:
                // Permission check first; it ends in validateAndOpenCamera once everything is
                // granted.
                checkCameraPermission();
                break;

            case R.id.btn_album:
                checkAlbumPermission();
                break;

            case R.id.btn_upload_photos:
                // Same three checks as the camera and album paths, plus at least one group; only
                // then are temp rows committed and RESULT_OK returned to the caller.
                if (makeReadyCategory == null) {
                    ToastUtils.showShortToast(this, R.string.please_select_make_ready);
                } else if (locationCategory == null) {
                    ToastUtils.showShortToast(this, R.string.please_select_location);
                } else if (roomCategory == null) {
                    ToastUtils.showShortToast(this, R.string.please_select_room);
                } else if (makeReadyList.size() == 0) {
                    ToastUtils.showLongToast(this, R.string.please_add_photos);
                } else {
                    saveTempData();
                    setResult(RESULT_OK);
                    ChooseImageTypeActivity.this.finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns from the album and 2 from the camera. Both call addMakeReadyFolder
        // first to fix groupPosition and childPosition, then build image models, save them as temp
        // rows under that folder and add them to its in-memory images. Codes 201 and 203 reload
        // temp data from the database on RESULT_OK.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Null extras skip the batch entirely, so no folder is created for it.
            if (extras != null) {
                addMakeReadyFolder();
                List<String> paths = (List<String>) extras.get(AlbumActivity.EXTRA_SELECTED_IMAGES);
                // Sized to the number of selected paths; one model is built per path.
                List<ImageModel> imageDatas = new ArrayList<>(paths.size());
                for (String path : paths) {
                    ImageModel model = new ImageModel(path);
                    File image = new File(model.getLocalPath());

                    String updateTime = "";
                    float latitude = 0;
                    float longitude = 0;
                    // EXIF stores date-time with colons between the date fields; it is reparsed
                    // and written in the slash form that createTime uses.
                    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    ExifInterface exifInterface = null;
                    try {
                        exifInterface = new ExifInterface(model.getLocalPath());
                        // Any failure here (unreadable file, missing tag, bad format) leaves
                        // updateTime empty. If the constructor itself fails, exifInterface stays
                        // null, the reads below throw, and both coordinates stay 0.
                        updateTime = outputDateFormat.format(inputDateFormat.parse(exifInterface.getAttribute(ExifInterface.TAG_DATETIME)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        latitude = PhotoFileUtils.parseCoordinate(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                                exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                        longitude = PhotoFileUtils.parseCoordinate(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                                exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A name that passes StringUtils.isImageFileName is kept; any other gets
                    // IMG_yyyyMMdd_HHmmss plus its original extension, taken from the EXIF time
                    // or, without one, from the file's modification time.
                    if (StringUtils.isImageFileName(image.getName())) {
                        model.setImageName(image.getName());
                    } else {
                        SimpleDateFormat imageTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String extension;
                        // Text after the last dot; a name with no dot yields the whole name,
                        // because lastIndexOf returns -1 and the substring starts at 0.
                        extension = image.getName().substring(image.getName().lastIndexOf(".") + 1);
                        if (TextUtils.isEmpty(updateTime)) {
                            // No EXIF time: the modification time now fills both updateTime and
                            // the generated name.
                            Date date = new Date(image.lastModified());
                            updateTime = outputDateFormat.format(date);
                            model.setImageName(String.format("IMG_%s.%s", imageTimeFormat.format(date), extension));
                        } else {
                            try {
                                // updateTime was produced by outputDateFormat above, so parsing it
                                // back normally succeeds; on failure the current time names the
                                // file.
                                model.setImageName(String.format("IMG_%s.%s", imageTimeFormat.format(outputDateFormat.parse(updateTime)), extension));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                model.setImageName(String.format("IMG_%s.%s", imageTimeFormat.format(new Date()), extension));
                            }
                        }
                    }

                    model.setImageSize(PhotoFileUtils.getFileSize(image));
                    // A null selection falls back to an empty name and id "0", though the validate
                    // checks keep all three set before a picker opens.
                    model.setLocationName(locationCategory == null ? "" : locationCategory.getLabel());
                    model.setLocationId(locationCategory == null ? "0" : locationCategory.getCode());
                    model.setRoomName(roomCategory == null ? "" : roomCategory.getLabel());
                    model.setRoomId(roomCategory == null ? "0" : roomCategory.getCode());
                    // Without any time from EXIF or the file, createTime falls back to now.
                    model.setCreateTime(TextUtils.isEmpty(updateTime) ? outputDateFormat.format(new Date()) : updateTime);
                    model.setLatitude(latitude);
                    model.setLongitude(longitude);
                    // The indices were set by addMakeReadyFolder at the start of this batch.
                    model.setFolderId(makeReadyList.get(groupPosition).getFolders().get(childPosition).getFolderId());
                    model.setTemp(true);
                    model.setUpdated(true);
                    model.setPropertySubmissionId(propertyId);
                    model.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    imageDatas.add(model);
                }
                DbUtils dbUtils = DbHelper.getDbUtils(this);
                try {
                    // The batch is saved together so each model carries its generated id before
                    // joining the folder's list.
                    dbUtils.saveBindingIdAll(imageDatas);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // A newly created folder has no image list yet, so the first batch installs it and
                // later batches append.
                if (makeReadyList.get(groupPosition).getFolders().get(childPosition).getImages() == null) {
                    makeReadyList.get(groupPosition).getFolders().get(childPosition).setImages(imageDatas);
                } else {
                    makeReadyList.get(groupPosition).getFolders().get(childPosition).getImages().addAll(imageDatas);
                }
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The file path comes from photoImagePath, which onCreate restores if the activity was
            // recreated while the camera ran.
            addMakeReadyFolder();

            // Camera photos take coordinates from the device fix, not EXIF, and 0 when there is
            // none.
            ImageModel model = new ImageModel(photoImagePath, location == null ? 0 : location.getLatitude(), location == null ? 0 : location.getLongitude());
            File image = new File(model.getLocalPath());
            String updateTime = "";
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            ExifInterface exifInterface;
            try {
                exifInterface = new ExifInterface(model.getLocalPath());
                updateTime = outputDateFormat.format(inputDateFormat.parse(exifInterface.getAttribute(ExifInterface.TAG_DATETIME)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The name chosen by openCamera is kept as is.
            model.setImageName(image.getName());
            model.setImageSize(PhotoFileUtils.getFileSize(image));

            model.setLocationName(locationCategory == null ? "" : locationCategory.getLabel());
            model.setLocationId(locationCategory == null ? "0" : locationCategory.getCode());
            model.setRoomName(roomCategory == null ? "" : roomCategory.getLabel());
            model.setRoomId(roomCategory == null ? "0" : roomCategory.getCode());

            model.setCreateTime(TextUtils.isEmpty(updateTime) ? outputDateFormat.format(new Date()) : updateTime);
            model.setFolderId(makeReadyList.get(groupPosition).getFolders().get(childPosition).getFolderId());
            model.setTemp(true);
            model.setUpdated(true);
            model.setPropertySubmissionId(propertyId);
            model.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
            DbUtils dbUtils = DbHelper.getDbUtils(this);
            try {
                dbUtils.saveBindingId(model);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Same null-or-append handling as the album batch, for a single image.
            if (makeReadyList.get(groupPosition).getFolders().get(childPosition).getImages() == null) {
                List<ImageModel> imageDatas = new ArrayList<>(1);
                imageDatas.add(model);
                makeReadyList.get(groupPosition).getFolders().get(childPosition).setImages(imageDatas);
            } else {
                makeReadyList.get(groupPosition).getFolders().get(childPosition).getImages().add(model);
            }
            adapter.notifyDataSetChanged();
        } else if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                loadTempData();
            }
        } else if (requestCode == 203) {
            if (resultCode == RESULT_OK) {
                loadTempData();
            }
        }
    }

    /**
     * The layout must be set before bindViews looks views up, and categories are loaded here so
     * the popups have rows. A restored state brings back the capture path, which is passed to
     * PhotoFileUtils.scanMediaFile, and all three selections.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_image_type);
        requestLocation();
        bindViews();
        ContractorApplication.getInstance().addActivity(this);
        if (savedInstanceState != null) {
            photoImagePath = savedInstanceState.getString("photoImagePath");
            PhotoFileUtils.scanMediaFile(this, photoImagePath);
            makeReadyCategory = (CategoryModel) savedInstanceState.getSerializable("makeReadyCategory");
            locationCategory = (CategoryModel) savedInstanceState.getSerializable("locationCategory");
            roomCategory = (CategoryModel) savedInstanceState.getSerializable("roomCategory");
        }
        // Online, the fetch also refreshes the cache; offline, the last cached response is parsed.
        if (NetworkUtils.isNetworkConnected()) {
            fetchCategories();
        } else {
            loadCachedCategories();
        }

        propertyId = getIntent().getStringExtra("property_id");
        // propertyId must be set before clearing, because every temp query filters on it. A
        // recreated screen keeps this session's temp rows and shows them again.
        if (savedInstanceState == null) {
            clearTempData();
        } else {
            loadTempData();
        }
    }

    @Override
    protected void onDestroy() {
        // Popups still showing are dismissed before the window goes away.
        if (locationPopup != null && locationPopup.isShowing()) {
            locationPopup.dismiss();
        }
        if (roomPopup != null && roomPopup.isShowing()) {
            roomPopup.dismiss();
        }
        // Cancels by the tag set in fetchCategories; requestTag is null if no fetch ran.
        RequestManager.getInstance().cancelByTag(requestTag);
        ContractorApplication.getInstance().removeActivity(this);
        // Updates are removed only when both location permissions are granted; locationManager is
        // assigned only inside requestLocation's granted branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }

        // Drops the references to the last fix and the location service.
        location = null;
        locationManager = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and applies the same rule as the iv_back view: confirm when groups
        // exist, otherwise finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (makeReadyList.size() > 0) {
                showExitDialog();
            } else {
                ChooseImageTypeActivity.this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only onLocationChanged changes state: it replaces location, which the camera result reads;
     * provider changes are only logged.
     */
    protected final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            ChooseImageTypeActivity.this.location = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("TAG", "provider: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("TAG", "provider: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("TAG", "provider: " + provider + " status:" + status);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 102) {
            // isGranted starts true, so an empty grantResults array, as delivered when the request
            // is interrupted, counts as a grant.
            boolean isGranted = true;
            // Any denial shows a message and asks for the permission again, unless it was denied
            // for good. Only a full grant continues.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    ToastUtils.showLongToast(ChooseImageTypeActivity.this, R.string.permission_msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        checkLocationPermission();
                    }
                    break;
                }
            }
            if (isGranted) {
                requestLocation();
            }
        } else if (requestCode == 103) {
            // Same handling as code 102; a full grant continues to the album's selection check.
            boolean isGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    ToastUtils.showLongToast(ChooseImageTypeActivity.this, R.string.permission_msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        checkAlbumPermission();
                    }
                    break;
                }
            }
            if (isGranted) {
                validateAndOpenAlbum();
            }
        } else if (requestCode == 104) {
            // Same handling as code 102; a full grant continues to the camera's selection check.
            boolean isGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    ToastUtils.showLongToast(ChooseImageTypeActivity.this, R.string.permission_msg);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        checkCameraPermission();
                    }
                    break;
                }
            }
            if (isGranted) {
                validateAndOpenCamera();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the capture path and the chosen folder if the activity is
        // recreated while the camera is open.
        outState.putString("photoImagePath", photoImagePath);
        // Selections are stored as Serializable objects; the lists behind the popups are not saved
        // and are rebuilt by the category load in onCreate.
        outState.putSerializable("makeReadyCategory", makeReadyCategory);
        outState.putSerializable("locationCategory", locationCategory);
        outState.putSerializable("roomCategory", roomCategory);
    }
}
