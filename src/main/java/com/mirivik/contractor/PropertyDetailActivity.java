/*
 * Shows one property's details and its make-ready photo groups, and keeps a local xUtils database
 * in step with the server. On start it either fetches changes from the server or, when offline,
 * reads only the local database. Fetched data goes through applySyncResponse into MakeReadyModel →
 * FolderModel → ImageModel rows, and loadMakeReadyList then rebuilds the shared makeReadyList that
 * the adapter displays. updateNotifyButton sets notifyState, which controls both the notify dialog
 * and the exit prompt. Every query is scoped to the "user_email" preference and the property's
 * submission id.
 */
package com.mirivik.contractor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mirivik.contractor.adapter.MakeReadyAdapter;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.NetworkUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.imageloader.ImageLoaderManager;
import com.alderen.mobile.android.lib.view.CustomDialog;
import com.alderen.mobile.android.lib.view.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyDetailActivity extends FragmentActivity {

    /**
     * Filled from the intent's PropertyModel in initViews.
     */
    private TextView detailText, addressText, deadlineText, completionDateText;
    private Button notifyButton;

    /**
     * Read from the "property_model" intent extra in initViews. Almost every method uses its
     * submission id, so initViews must run before any fetch or load.
     */
    private PropertyModel propertyModel;

    /**
     * The first layout is toggled by the expand control in btnClick. The second is shown instead
     * of the list when makeReadyList is empty.
     */
    private RelativeLayout propertyInfoLayout, noImageLayout;
    private ImageView expandIcon;

    private ExpandableListView imageListView;

    /**
     * Shared by the fetch and notify requests. Each shows it only if it is not already showing and
     * dismisses it only if it is showing, so overlapping calls don't stack dialogs.
     */
    private LoadingDialog loadingDialog;

    /**
     * Random hyphen-free UUIDs for the image fetch and the notify request. They are kept so
     * onDestroy can cancel any request still pending through RequestManager.
     */
    private String requestTag;
    private String notifyTag;

    /**
     * The adapter holds this same list instance, so loadMakeReadyList changes it in place with
     * clear and addAll and never replaces it.
     */
    private List<MakeReadyModel> makeReadyList = new ArrayList<MakeReadyModel>();
    private MakeReadyAdapter adapter;

    /**
     * 1 means some folder or image is still marked updated (not synced). 2 means there are done,
     * synced images and nothing pending. It is set only by updateNotifyButton and read by btnClick
     * and exitPage.
     */
    private int notifyState;

    /**
     * Find or create the local folder record of a location/room and return its id
     * @param dbUtils DbUtils object
     * @param propertySubmissionId Submission Id of the property
     * @param makeReadyTag Make ready category id
     * @param makeReadyName Make ready category name
     * @param locationId Location Id
     * @param locationName Location name
     * @param roomId Room Id
     * @param roomName Room name
     * @param comment Comments
     * @return id of the folder record, 0 on a database error
     */
    private int saveFolder(DbUtils dbUtils, String propertySubmissionId, String makeReadyTag, String makeReadyName,
                            String locationId, String locationName, String roomId, String roomName, String comment) {
        // Stays 0 if a DbException is thrown, so callers store folderId 0 in that case.
        int id = 0;

        try {
            // The parent group is matched on submission id, current user, category id (rootId) and
            // is_temp = 0. A temporary row never counts as a match.
            MakeReadyModel makeReadyModel = dbUtils.findFirst(Selector.from(MakeReadyModel.class)
                    .where("propertySubmissionId", "=", propertySubmissionId)
                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                    .and("rootId", "=", makeReadyTag).and("is_temp", "=", 0));

            // Three outcomes: the folder already exists and its id is reused; the parent exists
            // but the folder doesn't, so only the folder is created; or neither exists, so both
            // are created. Existing folders are never modified here.
            if (makeReadyModel != null) {
                // First find the existing folder record
                FolderModel folderModel = dbUtils.findFirst(Selector.from(FolderModel.class)
                        .where("makeReadyId", "=", makeReadyModel.getMakeReadyId())
                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                        .and("locationId", "=", locationId)
                        .and("roomId", "=", roomId).and("is_temp", "=", 0));

                if (folderModel != null) {
                    // An existing folder keeps its own comment; the comment argument is ignored on
                    // this path.
                    id = folderModel.getFolderId();
                } else {
                    //The folder record not exists, create a new one
                    folderModel = new FolderModel();

                    folderModel.setLocationName(locationName);
                    folderModel.setLocationId(locationId);
                    folderModel.setRoomName(roomName);
                    folderModel.setRoomId(roomId);
                    // The display name joins the two names, e.g. "Kitchen" and "Sink" give
                    // "Kitchen + Sink". loadMakeReadyList sorts folders by this value.
                    folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());

                    // Link parent record
                    folderModel.setMakeReadyId(makeReadyModel.getMakeReadyId());

                    folderModel.setComment(comment);
                    // Rows created from server data start as done and not updated, so they count
                    // as synced in updateNotifyButton.
                    folderModel.setDone(true);
                    folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                    // saveBindingId writes the row and sets the generated id on the object, so
                    // getFolderId on the next line returns the new key.
                    dbUtils.saveBindingId(folderModel);

                    id = folderModel.getFolderId();
                }
            } else {
                // First save parent record
                makeReadyModel = new MakeReadyModel();
                makeReadyModel.setRootId(makeReadyTag);

                makeReadyModel.setRootName(makeReadyName);
                makeReadyModel.setPropertySubmissionId(propertySubmissionId);
                makeReadyModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                // Must be saved before the folder is built, because the folder's makeReadyId link
                // reads the id that saveBindingId binds here.
                dbUtils.saveBindingId(makeReadyModel);

                // Then save the folder record
                FolderModel folderModel = new FolderModel();
                folderModel.setLocationName(locationName);
                folderModel.setLocationId(locationId);
                folderModel.setRoomName(roomName);
                folderModel.setRoomId(roomId);
                folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());

                // Link to parent record
                folderModel.setMakeReadyId(makeReadyModel.getMakeReadyId());

                folderModel.setComment(comment);
                folderModel.setDone(true);
                folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                dbUtils.saveBindingId(folderModel);

                id = folderModel.getFolderId();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Saves, updates or deletes the local folder record with the server data
     * @param dbUtils DbUtils object
     * @param propertySubmissionId Submission Id of the property
     * @param makeReadyTag Make ready category id
     * @param makeReadyName Make ready category name
     * @param locationId Location Id
     * @param locationName Location name
     * @param roomId Room Id
     * @param roomName Room name
     * @param comment Comments
     * @param isDelete delete flag
     */
    private void syncFolderRecord(DbUtils dbUtils, String propertySubmissionId, String makeReadyTag, String makeReadyName,
                                  String locationId, String locationName, String roomId, String roomName, String comment, boolean isDelete) {
        // Like saveFolder, but it applies the server's delete flag and overwrites existing rows. A
        // delete for a folder or parent that doesn't exist locally does nothing.
        try {
            MakeReadyModel makeReadyModel = dbUtils.findFirst(Selector.from(MakeReadyModel.class)
                    .where("propertySubmissionId", "=", propertySubmissionId)
                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                    .and("rootId", "=", makeReadyTag).and("is_temp", "=", 0));

            if (makeReadyModel != null) {
                // First find the existing folder record
                FolderModel folderModel = dbUtils.findFirst(Selector.from(FolderModel.class)
                        .where("makeReadyId", "=", makeReadyModel.getMakeReadyId())
                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                        .and("locationId", "=", locationId)
                        .and("roomId", "=", roomId).and("is_temp", "=", 0));

                if (folderModel != null) {
                    if (isDelete) {
                        // Associate FolderModel record is already deleted, delete the record here
                        dbUtils.deleteById(FolderModel.class, folderModel.getFolderId());
                    } else {
                        // The folder record already exists, update
                        folderModel.setComment(comment);
                        folderModel.setDone(true);

                        // Clearing the updated and deleted flags treats the server copy as final,
                        // so any local pending edit on this folder stops counting as unsynced.
                        folderModel.setUpdated(false);
                        folderModel.setDeleted(false);

                        // Only these four columns are written. Location, room and show name keep
                        // their stored values.
                        dbUtils.update(folderModel, "comment", "is_done", "is_updated", "is_deleted");
                    }
                } else {
                    // If no records found with folder location/room, add new record if delete flag is not true
                    if (!isDelete) {
                        folderModel = new FolderModel();

                        folderModel.setLocationName(locationName);
                        folderModel.setLocationId(locationId);
                        folderModel.setRoomName(roomName);
                        folderModel.setRoomId(roomId);
                        folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());
                        // Link parent record
                        folderModel.setMakeReadyId(makeReadyModel.getMakeReadyId());

                        folderModel.setComment(comment);
                        folderModel.setDone(true);
                        folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                        dbUtils.saveBindingId(folderModel);
                    }
                }
            } else {
                // If no parent record found, go to next if delete flag is true
                if (!isDelete) {
                    // First save parent record
                    makeReadyModel = new MakeReadyModel();

                    // This branch repeats saveFolder's create path but returns no id.
                    makeReadyModel.setRootId(makeReadyTag);

                    makeReadyModel.setRootName(makeReadyName);
                    makeReadyModel.setPropertySubmissionId(propertySubmissionId);

                    makeReadyModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    dbUtils.saveBindingId(makeReadyModel);

                    // Then save the folder record
                    FolderModel folderModel = new FolderModel();
                    folderModel.setLocationName(locationName);
                    folderModel.setLocationId(locationId);
                    folderModel.setRoomName(roomName);
                    folderModel.setRoomId(roomId);
                    folderModel.setShowName(folderModel.getLocationName() + " + " + folderModel.getRoomName());

                    // Link to parent record
                    folderModel.setMakeReadyId(makeReadyModel.getMakeReadyId());

                    folderModel.setComment(comment);
                    folderModel.setDone(true);
                    folderModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    dbUtils.saveBindingId(folderModel);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save or update the image records that come from the server
     * @param dbUtils DbUtils object
     * @param propertySubmissionId submission Id of the property
     * @param baseUrl base url
     * @param photoId photo Id
     * @param isDelete delete flag
     * @param comment comments
     * @param makeReadyTag Make ready category id
     * @param makeReadyName Make ready category name
     * @param locationId location Id
     * @param locationName location name
     * @param roomId room Id
     * @param roomName room name
     * @param fileName file name
     * @param fileSize file size
     * @param markFlag mark flag
     */
    private void syncImageRecord(DbUtils dbUtils, String propertySubmissionId, String baseUrl, String photoId, boolean isDelete, String comment,
                                 String makeReadyTag, String makeReadyName, String locationId, String locationName, String roomId,
                                 String roomName, String fileName, long fileSize, int markFlag) {
        try {
            // Images are matched by server document id and user only. Unlike folders there is no
            // is_temp filter, so a temporary row with the same document id is updated too.
            ImageModel imageModel = dbUtils.findFirst(Selector.from(ImageModel.class).where("documentId", "=", photoId)
                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()));

            if (imageModel != null) {
                if (isDelete) {
                    // Image already deleted, just delete the local record
                    dbUtils.deleteById(ImageModel.class, imageModel.getImageId());
                } else {
                    // Setting hierarchy info
                    imageModel.setLocationId(locationId);
                    imageModel.setLocationName(locationName);
                    imageModel.setRoomId(roomId);
                    imageModel.setRoomName(roomName);
                    // Reset the local state flags
                    imageModel.setDeleted(false);
                    imageModel.setUpdated(false);
                    imageModel.setComment(comment);
                    // The server's "Mark" value is stored through setThumb on both the update and
                    // insert paths.
                    imageModel.setThumb(markFlag);

                    // Find the parent FolderModel
                    imageModel.setFolderId(saveFolder(dbUtils, propertySubmissionId, makeReadyTag, makeReadyName, locationId, locationName, roomId, roomName, comment));

                    // Update the record
                    dbUtils.update(imageModel, "locationId", "locationName", "roomName", "roomId",
                            "folderId", "is_deleted", "is_updated", "comment", "thumb");
                }
            } else {
                if (!isDelete) {
                    // No image records found, insert new one
                    imageModel = new ImageModel();
                    imageModel.setComment(comment);
                    imageModel.setRoomName(roomName);
                    imageModel.setRoomId(roomId);
                    imageModel.setLocationName(locationName);
                    imageModel.setLocationId(locationId);
                    imageModel.setImageName(fileName);
                    imageModel.setImageSize(fileSize);
                    imageModel.setDocumentId(photoId);
                    // New server images are inserted as done and not updated, the state that
                    // doneImgSql in updateNotifyButton counts as ready to notify.
                    imageModel.setDone(true);

                    // Set mark flag
                    imageModel.setThumb(markFlag);

                    // Only the shared file URL prefix from the response is stored here; the file
                    // name is kept separately in imageName.
                    imageModel.setImageUrl(baseUrl);

                    // Set parent reference
                    imageModel.setFolderId(saveFolder(dbUtils, propertySubmissionId, makeReadyTag, makeReadyName, locationId, locationName, roomId, roomName, comment));
                    imageModel.setPropertySubmissionId(propertySubmissionId);
                    imageModel.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    dbUtils.saveBindingId(imageModel);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one server sync payload. Folders are processed before images, so saveFolder finds
     * the folders the server listed instead of creating them with an image's comment. Any
     * exception, such as a missing "PropertyFolders" or "PropertyImages" array or a missing
     * "Document" object, ends processing at that point, and syncedTime is not saved.
     */
    private void applySyncResponse(String response) {
        DbUtils dbUtils = DbHelper.getDbUtils(this);

        try {
            JSONObject dataObj = new JSONObject(response);

            // Set property last sync time
            propertyModel.setSyncedTime(dataObj.optString("SyncTimestamp"));
            // Set base url
            String fileUrlPrefix = dataObj.optString("FileUrlPrefix");

            // Part one: save property folders
            JSONArray folders = dataObj.optJSONArray("PropertyFolders");
            // A null from optJSONArray throws here; the broad catch below absorbs it.
            int length = folders.length();
            for (int i = 0; i < length; i++) {
                syncFolderRecord(dbUtils, propertyModel.getPropertySubmissionId(),
                        folders.optJSONObject(i).optString("CategoryId"),
                        folders.optJSONObject(i).optString("CategoryName"),
                        folders.optJSONObject(i).optString("LocationTagId"),
                        folders.optJSONObject(i).optString("LocationTagName"),
                        folders.optJSONObject(i).optString("RoomTagId"),
                        folders.optJSONObject(i).optString("RoomTagName"),
                        folders.optJSONObject(i).optString("Comment"),
                        folders.optJSONObject(i).optBoolean("IsDelete")
                );
            }

            // Part two: save property images
            JSONArray images = dataObj.optJSONArray("PropertyImages");
            length = images.length();
            for (int i = 0; i < length; i++) {
                syncImageRecord(dbUtils, propertyModel.getPropertySubmissionId(), fileUrlPrefix,
                        images.optJSONObject(i).optJSONObject("Document").optString("DocumentId"),
                        images.optJSONObject(i).optBoolean("IsDelete"),
                        images.optJSONObject(i).optString("Comment"),
                        images.optJSONObject(i).optString("CategoryId"),
                        images.optJSONObject(i).optString("CategoryName"),
                        images.optJSONObject(i).optString("LocationTagId"),
                        images.optJSONObject(i).optString("LocationTagName"),
                        images.optJSONObject(i).optString("RoomTagId"),
                        images.optJSONObject(i).optString("RoomTagName"),
                        images.optJSONObject(i).optJSONObject("Document").optString("FileName"),
                        images.optJSONObject(i).optJSONObject("Document").optLong("FileSize"),
                        images.optJSONObject(i).optInt("Mark"));
            }

            // Save the property itself
            dbUtils.update(propertyModel, "syncedTime");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Agreement prompt shown before choosing images. Only the yes button continues to
     * openChooseImage; cancel just closes the dialog. The dialog can't be dismissed by touching
     * outside or by back.
     */
    private void showConfirmDialog(String msg) {
        final CustomDialog dialog = new CustomDialog(PropertyDetailActivity.this);

        dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cus_dialog_layout_btn_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.cus_dialog_layout_btn_yes:
                        dialog.dismiss();
                        openChooseImage();
                        break;
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.showSingleButton();
        dialog.showTitle();
        // The negative label is empty and showSingleButton is called, so the user effectively has
        // only the agree button.
        dialog.setContent(getString(R.string.attention), msg, getString(R.string.agree), "");
    }

    /**
     * Show notification dialog
     * @param type 1: has photos not synced to the server
     *             2: all photos done, ready to notify the PPM
     */
    private void showNotifyDialog(int type) {
        // Any type other than 1 or 2 leaves the message and negative label empty.
        String msg = "";
        String negativeTxt = "";

        final CustomDialog dialog = new CustomDialog(PropertyDetailActivity.this);

        if (type == 1) {
            msg = "You still have some photos that are not synchronized. Please open the sync page for synchronization";
            negativeTxt = "Sync";
        } else if (type == 2) {
            msg = "Job done notify PPM";
            negativeTxt = "Cancel";
        }

        dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cus_dialog_layout_btn_cancel:
                        dialog.dismiss();

                        // For type 1 the negative button is labelled "Sync". It returns RESULT_OK
                        // to the caller and closes this page. For type 2 it only dismisses.
                        if (type == 1) {
                            // Not synced photos, the negative action leads to syncing
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    case R.id.cus_dialog_layout_btn_yes:
                        dialog.dismiss();
                        // The "Notify" button calls notifyPpm for both types, including type 1
                        // while photos are still unsynced.
                        notifyPpm();
                        break;
                }
            }
        });
        dialog.show();
        dialog.setContent(msg, "Notify", negativeTxt);
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(PropertyDetailActivity.this);

        notifyButton = (Button) findViewById(R.id.btn_notify);

        // Must be read before the text fields below and before any method that needs the
        // submission id.
        propertyModel = (PropertyModel) getIntent().getSerializableExtra("property_model");
        detailText = (TextView) findViewById(R.id.tv_detail);
        addressText = (TextView) findViewById(R.id.tv_property_address);
        deadlineText = (TextView) findViewById(R.id.tv_property_deadline);
        completionDateText = (TextView) findViewById(R.id.tv_property_completion_date);

        propertyInfoLayout = (RelativeLayout) findViewById(R.id.rl_property_detail);
        expandIcon = (ImageView) findViewById(R.id.iv_expand);

        // No image hint
        noImageLayout = (RelativeLayout) findViewById(R.id.rl_no_image);
        // Image list
        imageListView = (ExpandableListView) findViewById(R.id.elv_images);
        // The adapter keeps a reference to makeReadyList itself, which is why later refreshes
        // mutate that list rather than assign a new one.
        adapter = new MakeReadyAdapter(PropertyDetailActivity.this, makeReadyList);
        imageListView.setAdapter(adapter);

        detailText.setText(R.string.property_title);
        addressText.setText(propertyModel.getPropertyAddress());
        deadlineText.setText(propertyModel.getInspectionDeadline());
        completionDateText.setText(propertyModel.getCompletionDate());
    }

    /**
     * Builds either a full or an incremental image URL, shows the loading dialog and sends a GET.
     * Both callbacks end by calling loadMakeReadyList, so local data is still displayed when the
     * request fails.
     */
    private void fetchImages() {
        String url = null;

        ApiClient apiClient = new ApiClient<>();

        DbUtils dbUtils = DbHelper.getDbUtils(this);

        String lastSyncedTime = null;
        try {
            // The stored property row is looked up again, rather than the intent copy used, so
            // that the timestamp saved by the last applySyncResponse is picked up.
            PropertyModel paramModel = dbUtils.findFirst(Selector.from(PropertyModel.class)
                    .where("user_email", "=", PrefsUtils.getPref("user_email", ""))
                    .and("propertySubmissionId", "=", propertyModel.getPropertySubmissionId()));

            lastSyncedTime = paramModel.getSyncedTime();
        } catch (DbException e) {
            e.printStackTrace();
        }

        // No stored timestamp (null or empty) requests every image. Otherwise the timestamp is
        // URL-encoded and sent as Timestamp, so only changes since the last sync are returned.
        if (TextUtils.isEmpty(lastSyncedTime)) {
            // Just fetch all images
            url = String.format("%s/API/Properties/images?PropertySubmissionId=%s"
                    , PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"), propertyModel.getPropertySubmissionId());
        } else  {
            try {
                url = String.format("%s/API/Properties/images?PropertySubmissionId=%s&Timestamp=%s"
                        , PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"), propertyModel.getPropertySubmissionId()
                        , URLEncoder.encode(lastSyncedTime, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Stored in the field so onDestroy can cancel this request by tag.
        requestTag = UUID.randomUUID().toString().replace("-", "");

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        apiClient.get(String.class, url, requestTag, 2,
                new ApiClient.ResponseCallback<String>() {
                    @Override
                    public void onError(VolleyError e) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        apiClient.handleError(e, PropertyDetailActivity.this);

                        loadMakeReadyList();
                    }

                    @Override
                    public void onSuccess(String s) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // The response is written to the database first; loadMakeReadyList then
                        // reads the result back from the database.
                        applySyncResponse(s);

                        loadMakeReadyList();
                    }
                });
    }

    /**
     * Rebuilds the three-level display tree from the database. Only non-temp, non-deleted rows for
     * the current user are read. Folders with no visible images are dropped, and then groups left
     * with no folders are dropped. Afterwards it switches between the list and the no-image hint
     * and refreshes the notify button.
     */
    private void loadMakeReadyList() {
        DbUtils dbUtils = DbHelper.getDbUtils(this);
        List<MakeReadyModel> tempList = null;
        try {
                tempList = dbUtils.findAll(Selector.from(MakeReadyModel.class)
                        .where("propertySubmissionId", "=", propertyModel.getPropertySubmissionId())
                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                        .and("is_temp", "=", 0)
                        .orderBy("rootName", true));

            // Cleared inside the try, so if the query above throws the list keeps its previous
            // contents.
            makeReadyList.clear();

            if (tempList != null && tempList.size() > 0) {
                // Iterates from the end so removing index i doesn't shift elements not yet
                // visited. For example, with groups [A, B, C] and C removed at i = 2, A and B are
                // still at 0 and 1.
                for (int i = tempList.size() - 1; i >= 0; i--) {
                    List<FolderModel> folderTempList = dbUtils.findAll(Selector.from(FolderModel.class)
                            .where("makeReadyId", "=", tempList.get(i).getMakeReadyId())
                            .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                            .and("is_deleted", "=", 0)
                            .and("is_temp", "=", 0)
                            .orderBy("showName"));

                    if (folderTempList != null && folderTempList.size() > 0) {
                        // Same reverse walk, so folderTempList.remove(j) is safe while looping.
                        for (int j = folderTempList.size() - 1; j >= 0; j--) {
                            List<ImageModel> imgTempList = dbUtils.findAll(Selector.from(ImageModel.class)
                                    .where("folderId", "=", folderTempList.get(j).getFolderId())
                                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                    .and("is_deleted", "=", 0)
                                    .and("is_temp", "=", 0)
                                    .orderBy("image_name", true));

                            if (imgTempList != null && imgTempList.size() > 0) {
                                folderTempList.get(j).setImages(imgTempList);

                                // Counts this folder's images that are done and not updated
                                // (synced). The count is stored through setUpdateTime, not as a
                                // time.
                                long checked = dbUtils.count(Selector.from(ImageModel.class)
                                        .where("folderId", "=", folderTempList.get(j).getFolderId())
                                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                        .and("is_done", "=", 1)
                                        .and("is_updated", "=", 0)
                                        .and("is_deleted", "=", 0)
                                        .and("is_temp", "=", 0));
                                folderTempList.get(j).setUpdateTime(checked);
                            } else {
                                folderTempList.remove(j);
                            }
                        }
                        tempList.get(i).setFolders(folderTempList);
                    }

                    // Remove if no child data
                    if (tempList.get(i).getFolders() == null || tempList.get(i).getFolders().size() == 0) {
                        tempList.remove(i);
                    }
                }
                makeReadyList.addAll(tempList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (makeReadyList.isEmpty()) {
            noImageLayout.setVisibility(View.VISIBLE);
            imageListView.setVisibility(View.GONE);
        } else {
            imageListView.setVisibility(View.VISIBLE);
            noImageLayout.setVisibility(View.GONE);
        }

        // Called after every rebuild because syncs and image edits change the flags that decide
        // the button state.
        updateNotifyButton();

        adapter.notifyDataSetChanged();
    }

    /**
     * Three joins decide the button. If any folder or image of this property is flagged is_updated
     * = 1, the state is 1 (unsynced). Otherwise, if any image is done and not updated, the state
     * is 2 (ready to notify). Otherwise the button is disabled. Each query needs only its first
     * row, so findDbModelFirst returning null means no match.
     */
    private void updateNotifyButton() {
        final DbUtils dbUtils = DbHelper.getDbUtils(this);

        // Refresh the button state
        String folderSql = "SELECT f.id from com_mirivik_contractor_model_PropertyModel as p"
                + ",com_mirivik_contractor_model_MakeReadyModel as m"
                + ",com_mirivik_contractor_model_FolderModel as f WHERE p.propertySubmissionId = m.propertySubmissionId "
                + "and m.id = f.makeReadyId and f.is_updated = 1 and f.user_email =? and p.propertySubmissionId =?";

        String updatedImgSql = "SELECT i.id from com_mirivik_contractor_model_PropertyModel as p"
                + ",com_mirivik_contractor_model_MakeReadyModel as m"
                + ",com_mirivik_contractor_model_FolderModel as f ,com_mirivik_contractor_model_ImageModel as i WHERE"
                + " p.propertySubmissionId = m.propertySubmissionId " + "and m.id = f.makeReadyId and f.id = i.folderId "
                + "and i.is_updated = 1 " + "and i.user_email =? and p.propertySubmissionId =?";

        String doneImgSql = "SELECT i.id from com_mirivik_contractor_model_PropertyModel as p"
                + ",com_mirivik_contractor_model_MakeReadyModel as m"
                + ",com_mirivik_contractor_model_FolderModel as f ,com_mirivik_contractor_model_ImageModel as i WHERE "
                + "p.propertySubmissionId = m.propertySubmissionId " + "and m.id = f.makeReadyId and f.id = i.folderId "
                + "and i.is_updated = 0 " + "and i.is_done = 1 "
                + "and i.user_email =? and p.propertySubmissionId =?";

        try {
            DbModel updatedFolderModel = dbUtils
                    .findDbModelFirst(new SqlInfo(folderSql, PrefsUtils.getPref("user_email", "").toString(), propertyModel.getPropertySubmissionId()));

            DbModel updatedImgModel = dbUtils.findDbModelFirst(
                    new SqlInfo(updatedImgSql, PrefsUtils.getPref("user_email", "").toString(), propertyModel.getPropertySubmissionId()));

            // The done-image query runs only when nothing is pending, so pending changes take
            // priority over the ready state.
            if (updatedFolderModel == null && updatedImgModel == null) {
                DbModel doneImgModel = dbUtils
                        .findDbModelFirst(new SqlInfo(doneImgSql, PrefsUtils.getPref("user_email", "").toString(), propertyModel.getPropertySubmissionId()));

                if (doneImgModel == null) {
                    // notifyState is left unchanged in this branch.
                    notifyButton.setEnabled(false);

                    notifyButton.setBackgroundResource(R.color.color_shadow);
                } else {
                    notifyButton.setEnabled(true);

                    notifyState = 2;

                    notifyButton.setBackgroundResource(R.drawable.sync_notify_btn_selector);
                }
            } else {
                notifyButton.setEnabled(true);

                notifyState = 1;

                notifyButton.setBackgroundResource(R.drawable.notify_button_selector);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * With unsynced changes (state 1) a prompt is shown before leaving; otherwise the page just
     * closes. Back key and back icon both come here.
     */
    private void exitPage() {
        if (notifyState == 1) {
            final CustomDialog dialog = new CustomDialog(PropertyDetailActivity.this);
            dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.cus_dialog_layout_btn_cancel:
                            dialog.dismiss();
                            // The button with the cancel id is labelled "Sync" by setContent
                            // below. It finishes with RESULT_OK, while the button with the yes id,
                            // labelled "Cancel", finishes with no result set.
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case R.id.cus_dialog_layout_btn_yes:
                            dialog.dismiss();
                            finish();
                            break;
                    }
                }
            });
            dialog.show();
            dialog.setContent("You still have some photos that are not synchronized. Please open the sync page for synchronization",
                    "Cancel", "Sync");
        } else {
            finish();
        }
    }

    /**
     * Sends an empty POST to the property's notify endpoint. On success it shows a toast; on
     * failure ApiClient handles the error. The page stays open either way.
     */
    private void notifyPpm() {
        ApiClient apiClient = new ApiClient<>();
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        String url = String.format("%s/API/Properties/%s/NotifyPpmApproveEmail",
                PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"), propertyModel.getPropertySubmissionId());

        notifyTag = UUID.randomUUID().toString().replace("-", "");
        apiClient.post(url, new HashMap(), notifyTag,
                2, new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError e) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        apiClient.handleError(e, PropertyDetailActivity.this);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        ToastUtils.showLongToast(PropertyDetailActivity.this, R.string.notify_success);
                    }
                });
    }

    private void openChooseImage() {
        // The image loader cache is cleared before the chooser opens, so images are loaded fresh
        // afterwards.
        ImageLoaderManager.getInstance().clearCache();

        Intent intent = new Intent(PropertyDetailActivity.this, ChooseImageTypeActivity.class);
        intent.putExtra("property_id", propertyModel.getPropertySubmissionId());
        // Request code 102 is handled in onActivityResult, which reloads the list when the chooser
        // returns RESULT_OK.
        startActivityForResult(intent, 102);
    }

    /**
     * Dispatches clicks by view id.
     */
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                exitPage();
                break;
            case R.id.ll_property_info_expand:
                if (propertyInfoLayout.getVisibility() == View.VISIBLE) {
                    propertyInfoLayout.setVisibility(View.GONE);

                    expandIcon.setBackgroundResource(R.mipmap.down);
                } else {
                    propertyInfoLayout.setVisibility(View.VISIBLE);

                    expandIcon.setBackgroundResource(R.mipmap.up);
                }
                break;
            case R.id.btn_choose_image:
                // With a single make ready group, ask the user to agree first
                if (makeReadyList.size() == 1) {
                    if ("2000".equals(makeReadyList.get(0).getRootId())) {
                        showConfirmDialog(getString(R.string.post_make_ready_agree_msg));
                    } else {
                        showConfirmDialog(getString(R.string.pre_make_ready_agree_msg));
                    }
                } else {
                    openChooseImage();
                }
                break;
            case R.id.btn_notify:
                // Passes the last state set by updateNotifyButton, so the dialog shows the
                // unsynced or the ready message.
                showNotifyDialog(notifyState);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes 101, 102 and 103 all lead to the same reload, and only when the result is
        // RESULT_OK.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            loadMakeReadyList();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            loadMakeReadyList();
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            loadMakeReadyList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initViews, since findViewById needs the inflated layout.
        setContentView(R.layout.activity_property_detail);

        initViews();

        ContractorApplication.getInstance().addActivity(this);

        // Offline, only local rows are shown; online, the list is loaded after the fetch finishes
        // in its callbacks.
        if (NetworkUtils.isNetworkConnected()) {
            fetchImages();
        } else {
            loadMakeReadyList();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending notify or fetch so their callbacks don't run against a destroyed
        // activity.
        RequestManager.getInstance().cancelByTag(notifyTag);
        RequestManager.getInstance().cancelByTag(requestTag);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ContractorApplication.getInstance().removeActivity(this);
        ImageLoaderManager.getInstance().clearCache();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the down event of the back key is routed to exitPage and consumed; all other keys
        // use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitPage();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
