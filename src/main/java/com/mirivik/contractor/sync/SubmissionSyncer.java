/*
 * Uploads a property submission's locally pending changes and records each outcome in the local
 * database. startSync reads the submission's folder and image rows and picks one of five requests
 * for each row: remove or update a folder, remove or update an already uploaded image, or upload a
 * new one. On success, each request's callback rewrites or deletes the matching row, then advances
 * shared progress through totalCount and requestLatch. A failed remove or update request cancels
 * every request kept in handlers and reports onError, as does a failed upload once the shared
 * retry budget is spent. setModel and setListener must be called before startSync.
 */
package com.mirivik.contractor.sync;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mirivik.contractor.MainActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.PropertyModel;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.alderen.mobile.android.lib.view.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pushes the pending folder and image changes of one property submission to the service. Every
 * request callback counts down requestLatch, and onComplete fires when it reaches zero. All requests
 * share one HttpUtils, so they go out through a single worker in the order they were sent.
 */
public class SubmissionSyncer {
    /**
     * Submission being synced. Its folder and image row lists drive startSync, and a failed upload
     * re-reads its row from them by index.
     */
    private PropertyModel model;
    /**
     * Called from every request callback without a null check, so setListener must come before
     * startSync.
     */
    private SyncListener listener;
    private DbUtils dbUtils;

    /**
     * Holds every request this instance has sent, retries included. cancelAll walks it, and
     * nothing removes entries.
     */
    private List<HttpHandler> handlers;

    /**
     * Holds one count per folder or image row, and only successful callbacks count it down. After
     * a failed action or an exhausted upload it stays above zero, so onComplete does not fire for
     * that sync.
     */
    private CountDownLatch requestLatch;

    private Context context;
    private HttpUtils httpUtils;
    // limits how many times a failed upload is retried
    private CountDownLatch retryLatch = new CountDownLatch(3);
    /**
     * Item count used both as the requestLatch size and as the divisor for progress percentages.
     */
    private int totalCount;
    /**
     * Built on the first mobile-data detection during an upload and then kept, so the only-Wi-Fi
     * dialog from onLoading is shown that first time only.
     */
    private CustomDialog wifiDialog;

    /**
     * onSyncStart fires once per request as each one starts, not once per sync. onProgress
     * receives percentages from 0 to 100, and onError ends a sync that will not reach onComplete.
     */
    public interface SyncListener {
        void onSyncStart();

        void onProgress(int progress);

        void onComplete();

        void onError();
    }

    /**
     * context must be a MainActivity, because the dialogs' Setting button casts it to one.
     */
    public SubmissionSyncer(Context context) {
        this.context = context;
        dbUtils = DbHelper.getDbUtils(context);
        // The xUtils constructor argument is the connection timeout in milliseconds, so 30 * 1000
        // gives 30000 ms.
        httpUtils = new HttpUtils(30 * 1000);
        httpUtils.configRequestThreadPoolSize(1);
        handlers = new ArrayList<>();
    }

    /**
     * Sends one pending image as a multipart POST with its folder tags, mark, location and
     * creation date. index is the row's position in model.getImageRows(), kept so that a failed
     * upload can re-read the same row and resend it.
     */
    private void uploadImage(int index, int id, String submissionId, String categoryId, String roomTagId, String locationTagId,
                             String comment, int mark, double latitude, double longitude, String createTime, String path, String imageName) {
        // The host is read from preferences on every request and falls back to the built-in base
        // URL.
        String url = String.format("%s/API/images/uploadimage", PrefsUtils.getPref("host", "https://webservices.portal.example/ServiceApi"));
        ApiClient<String> client = new ApiClient<>();
        Map<String, String> headers = client.getHeaders(2);

        RequestParams params = new RequestParams();
        // Headers from the API client are copied onto the request when present. A null map sends
        // the request without them.
        if (headers != null) {
            for (String key : headers.keySet()) {
                params.setHeader(key, headers.get(key));
            }
        }

        params.addBodyParameter("PropertySubmissionId", submissionId);
        params.addBodyParameter("CategoryId", categoryId);
        params.addBodyParameter("RoomTagId", roomTagId);
        params.addBodyParameter("LocationTagId", locationTagId);
        // Numbers are sent in their Java string form; for example, mark 3 becomes "3" and latitude
        // 51.5 becomes "51.5".
        params.addBodyParameter("Mark", mark + "");
        params.addBodyParameter("Latitude", latitude + "");
        params.addBodyParameter("Longitude", longitude + "");
        params.addBodyParameter("Comment", comment == null ? "" : comment);
        params.addBodyParameter("CreateDate", createTime);

        boolean isCompressed;
        String filePath;
        // An empty result means compression failed, and the original file is sent instead.
        // Otherwise the compressed copy is registered with the media scanner and uploaded.
        String compressFilePath = PhotoFileUtils.compressRotatedImage(path, PhotoFileUtils.getCompressDir(), 100);
        if (TextUtils.isEmpty(compressFilePath)) {
            isCompressed = false;
            filePath = path;
        } else {
            isCompressed = true;
            PhotoFileUtils.scanMediaFile(context, compressFilePath);
            filePath = compressFilePath;
        }

        params.addBodyParameter("File", new File(filePath), imageName, "image/jpeg", "UTF-8");
        // The callback receives the compressed copy as its compressFilePath and the original
        // as its path.
        HttpHandler handler = httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new ImageUploadCallback(index, id, isCompressed, compressFilePath, path));
        // Kept so cancelAll can stop this request.
        handlers.add(handler);
    }

    /**
     * Asks the service to delete an already uploaded image, identified by its document id, as a
     * JSON POST. Its callback is an image delete (type 1, action 0), which removes the local row
     * on success.
     */
    private void removeImage(int id, String submissionId, String docId) {
        String url = String.format("%s/API/images/removeimage", PrefsUtils.getPref("host", "https://webservices.portal.example/ServiceApi"));

        RequestParams params = new RequestParams();
        ApiClient<String> apiClient = new ApiClient<>();
        Map<String, String> headers = apiClient.getHeaders(2);
        if (headers != null) {
            for (String key : headers.keySet()) {
                params.setHeader(key, headers.get(key));
            }
        }
        // If building the JSON body throws, the error is printed and the request still goes out
        // without that body.
        try {
            JSONObject object = new JSONObject();
            object.put("PropertySubmissionId", submissionId);
            object.put("DocumentId", docId);
            StringEntity entity = new StringEntity(object.toString(), "UTF-8");
            params.setBodyEntity(entity);
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpHandler handler = httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new
                ActionCallback(id, 1, 0));
        handlers.add(handler);
    }

    /**
     * Deletes a folder on the service by its category, room and location tags. Its callback
     * (folder, delete) removes the local folder row on success.
     */
    private void removeFolder(int id, String submissionId, String categoryId, String roomId, String locationId) {
        String url = String.format("%s/API/images/removefolder", PrefsUtils.getPref("host", "https://webservices.portal.example/ServiceApi"));
        ApiClient<String> apiClient = new ApiClient<>();
        Map<String, String> headers = apiClient.getHeaders(2);

        RequestParams params = new RequestParams();
        if (headers != null) {
            for (String key : headers.keySet()) {
                params.setHeader(key, headers.get(key));
            }
        }
        try {
            JSONObject object = new JSONObject();
            object.put("PropertySubmissionId", submissionId);
            object.put("CategoryId", categoryId);
            object.put("LocationTagId", locationId);
            object.put("RoomTagId", roomId);
            StringEntity entity = new StringEntity(object.toString(), "UTF-8");
            params.setBodyEntity(entity);
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpHandler handler = httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new
                ActionCallback(id, 0, 0));
        handlers.add(handler);
    }

    /**
     * Sends one folder's comment under NeedUpdateFolders as a one-element array. On success its
     * callback (folder, update) clears is_updated and sets is_done.
     */
    private void updateFolders(int id, String submissionId, String categoryId, String roomId, String locationId, String comment) {
        String url = String.format("%s/API/images/updatefolders", PrefsUtils.getPref("host", "https://webservices.portal.example/ServiceApi"));

        ApiClient<String> client = new ApiClient<>();
        Map<String, String> headers = client.getHeaders(2);
        RequestParams params = new RequestParams();
        if (headers != null) {
            for (String key : headers.keySet()) {
                params.setHeader(key, headers.get(key));
            }
        }

        try {
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("CategoryId", categoryId);
            item.put("LocationTagId", locationId);
            item.put("RoomTagId", roomId);
            item.put("Comment", comment == null ? "" : comment);
            array.put(item);
            JSONObject object = new JSONObject();
            object.put("PropertySubmissionId", submissionId);
            object.put("NeedUpdateFolders", array);
            StringEntity entity = new StringEntity(object.toString(), "UTF-8");
            params.setBodyEntity(entity);
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpHandler handler = httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new
                ActionCallback(id, 0, 1));
        handlers.add(handler);
    }

    /**
     * Moves an uploaded image, keyed by document id, to new tags and updates its mark and comment.
     * On success only is_updated is cleared locally.
     */
    private void updateImage(int id, String submissionId, String docId, String categoryId, String roomId, String locationId,
                             String comment, int mark) {
        String url = String.format("%s/API/images/updateimage", PrefsUtils.getPref("host", "https://webservices.portal.example/ServiceApi"));

        RequestParams params = new RequestParams();
        ApiClient<String> apiClient = new ApiClient<>();
        Map<String, String> headers = apiClient.getHeaders(2);
        if (headers != null) {
            for (String key : headers.keySet()) {
                params.setHeader(key, headers.get(key));
            }
        }

        try {
            JSONObject object = new JSONObject();
            object.put("PropertySubmissionId", submissionId);
            object.put("DocumentId", docId);
            object.put("NewCategoryId", categoryId);
            object.put("NewRoomTagId", roomId);
            object.put("NewLocationTagId", locationId);
            // Mark goes as a JSON string, not a number.
            object.put("Mark", mark + "");
            object.put("Comment", comment == null ? "" : comment);
            StringEntity entity = new StringEntity(object.toString(), "UTF-8");
            params.setBodyEntity(entity);
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpHandler handler = httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new
                ActionCallback(id, 1, 1));
        handlers.add(handler);
    }

    /**
     * Tracks one upload attempt through progress, result and retry. isCompressed tells it whether
     * a second, compressed file exists for the image.
     */
    private class ImageUploadCallback extends RequestCallBack<String> {
        private int index;
        private boolean isCompressed;
        private int imageId;
        private String path;
        private String compressFilePath;

        public ImageUploadCallback(int index, int id, boolean isCompressed, String compressFilePath, String path) {
            this.imageId = id;
            this.compressFilePath = compressFilePath;
            this.index = index;
            this.isCompressed = isCompressed;
            this.path = path;
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            // Byte-level progress is reported only when the sync has a single item; for example,
            // 512 of 2048 bytes sent gives 25. With more items, progress moves only as whole
            // requests finish.
            if (totalCount == 1) {
                listener.onProgress((int) (100.0F * current / total));
            }
            // Checked on every progress tick. With the only-Wi-Fi preference on (the default) and
            // a mobile connection, the whole sync is cancelled and reported as an error
            // mid-upload.
            if ((Boolean) PrefsUtils.getPref("only_wifi", true) &&
                    NetworkUtils.isMobileConnected()) {
                cancelAll();
                ToastUtils.showShortToast(context, "Photo upload failed");
                listener.onError();

                // The dialog is built and shown only while wifiDialog is null. Later detections
                // just show the toast.
                if (wifiDialog == null) {
                    wifiDialog = new CustomDialog(context);
                    wifiDialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Yes only dismisses. Cancel also switches to the profile tab, which
                            // needs context to be a MainActivity.
                            switch (v.getId()) {
                                case R.id.cus_dialog_layout_btn_yes:
                                    wifiDialog.dismiss();
                                    break;
                                case R.id.cus_dialog_layout_btn_cancel:
                                    wifiDialog.dismiss();
                                    ((MainActivity) context).selectProfileTab();
                                    break;
                            }
                        }
                    });
                    wifiDialog.show();
                    wifiDialog.setContent(context.getString(R.string.profile_item_name_wifi), "I Know", "Setting");
                }
            }
        }

        @Override
        public void onStart() {
            // Runs as each request starts, so the listener hears it once per request.
            listener.onSyncStart();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // A parse or database error is only printed. The latch is still counted down below, so
            // the item still counts as finished.
            try {
                JSONObject response = new JSONObject(responseInfo.result);
                ImageModel model = dbUtils.findById(ImageModel.class, imageId);
                // After a compressed upload the original file is deleted and the row points at the
                // compressed copy, so later syncs use that file.
                if (isCompressed) {
                    PhotoFileUtils.deleteImageFile(context, new File(path));
                    model.setLocalPath(compressFilePath);
                }
                model.setDone(true);
                // optString yields an empty string when the response lacks the key.
                model.setDocumentId(response.optString("DocumentId"));
                model.setImageUrl(response.optString("FileUrl"));
                model.setUpdated(false);
                // Only these columns are written, leaving the rest of the row untouched.
                dbUtils.update(model, "image_local_path", "is_done", "documentId", "image_url", "is_updated");
            } catch (Exception e) {
                e.printStackTrace();
            }

            requestLatch.countDown();
            long count = requestLatch.getCount();
            // Progress is the share of finished items: with totalCount 5 and 1 count left, (5 - 1)
            // * 100 / 5 = 80.
            listener.onProgress((int) (100.0F * (totalCount - count) / totalCount));
            // The callback that brings the count to zero fires onComplete.
            if (count == 0) {
                listener.onComplete();
            }
        }

        @Override
        public void onFailure(HttpException e, String s) {
            // retryLatch starts at 3, belongs to the instance and is never reset. At most three
            // retries are made across all uploads of this syncer, and the next failure after that
            // ends the sync with onError.
            if (retryLatch.getCount() == 0) {
                cancelAll();
                listener.onError();

                boolean isOnlyWifi = (Boolean) PrefsUtils.getPref("only_wifi", true);
                boolean isConnected = NetworkUtils.isNetworkConnected();
                // On a live connection the failure toast is shown, plus the only-Wi-Fi dialog if
                // that preference is on and the link is mobile. Without a connection only the
                // no-network toast is shown.
                if (isConnected) {
                    if (isOnlyWifi && NetworkUtils.isMobileConnected()) {
                        final CustomDialog dialog = new CustomDialog(context);
                        dialog.setOnDialogClickListener(new CustomDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.cus_dialog_layout_btn_yes:
                                        dialog.dismiss();
                                        break;
                                    case R.id.cus_dialog_layout_btn_cancel:
                                        dialog.dismiss();
                                        ((MainActivity) context).selectProfileTab();
                                        break;
                                }
                            }
                        });
                        dialog.show();
                        dialog.setContent(context.getString(R.string.profile_item_name_wifi), "I Know", "Setting");
                    }

                    ToastUtils.showShortToast(context, "Photo upload failed");
                } else {
                    ToastUtils.showShortToast(context, R.string.no_network);
                }
            } else {
                try {
                    // The count is still above zero here, so await waits out the full second
                    // before the resend.
                    retryLatch.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The retry re-reads the row by its index and resends it through uploadImage,
                // which compresses the file again and adds another handler.
                DbModel m = model.getImageRows().get(index);
                uploadImage(index, m.getInt("id"), m.getString("propertySubmissionId"),
                        m.getString("rootId"), m.getString("roomId"), m.getString("locationId"),
                        m.getString("comment"), m.getInt("thumb"), m.getDouble("latValue"), m.getDouble("lngValue"),
                        m.getString("createTime"), m.getString("image_local_path"), m.getString("image_name"));
                // The compressed copy used by the failed attempt is deleted after the resend is
                // queued.
                if (isCompressed) {
                    PhotoFileUtils.deleteImageFile(context, new File(compressFilePath));
                }
                // Uses up one of the three retries.
                retryLatch.countDown();
            }
        }
    }

    /**
     * Handles the result of a remove or update request, where type and action choose the local row
     * change that follows success. These requests are not retried.
     */
    private class ActionCallback extends RequestCallBack<String> {
        private int id;
        // 0 = folder, 1 = image
        private int type;
        // 0 = delete, 1 = update
        private int action;

        private ActionCallback(int id, int type, int action) {
            this.id = id;
            this.type = type;
            this.action = action;
        }

        @Override
        public void onFailure(HttpException exception, String msg) {
            // Any failure stops every outstanding request and ends the sync. The latch is not
            // counted down.
            cancelAll();
            listener.onError();
            showFailure(exception, msg);
        }

        @Override
        public void onStart() {
            listener.onSyncStart();
        }

        @Override
        public void onSuccess(ResponseInfo<String> response) {
            try {
                // Folder delete removes the row; folder update clears is_updated and sets is_done.
                // Image delete removes the row; image update only clears is_updated.
                if (type == 0) {
                    if (action == 0) {
                        dbUtils.deleteById(FolderModel.class, id);
                    } else if (action == 1) {
                        FolderModel selectedModel = dbUtils.findById(FolderModel.class, id);
                        selectedModel.setUpdated(false);
                        selectedModel.setDone(true);
                        dbUtils.update(selectedModel, "is_updated", "is_done");
                    }
                } else if (type == 1) {
                    if (action == 0) {
                        dbUtils.deleteById(ImageModel.class, id);
                    } else if (action == 1) {
                        ImageModel selectedModel = dbUtils.findById(ImageModel.class, id);
                        selectedModel.setUpdated(false);
                        dbUtils.update(selectedModel, "is_updated");
                    }
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
            // Uses the same progress and completion logic as uploads; for example, the last of 3
            // items gives (3 - 0) * 100 / 3 = 100 and then onComplete.
            requestLatch.countDown();
            long count = requestLatch.getCount();
            listener.onProgress((int) (100.0F * (totalCount - count) / totalCount));
            if (count == 0) {
                listener.onComplete();
            }
        }
    }

    /**
     * Queues one request per pending row and sizes requestLatch to the total. totalCount is
     * assigned only in the folder branch, so without folder rows the image count is added to its
     * current value (0 on a new instance).
     */
    public void startSync() {
        // When the model is marked loaded, its pending rows are first refreshed from the database.
        if (model.getLoaded()) {
            loadPendingRecords(model);
        }

        if (model.getFolderRows() != null && model.getFolderRows().size() > 0) {
            List<DbModel> folderList = model.getFolderRows();
            // Folder rows set totalCount and image rows add to it; for example, 2 folders and 3
            // images give 5.
            int size = totalCount = folderList.size();
            for (int i = 0; i < size; i++) {
                DbModel data = folderList.get(i);
                // Deleted folders are removed on the service, and all others are updated.
                if (data.getBoolean("is_deleted")) {
                    removeFolder(data.getInt("id"), data.getString("propertySubmissionId"),
                            data.getString("rootId"), data.getString("roomId"), data.getString("locationId"));
                } else {
                    updateFolders(data.getInt("id"), data.getString("propertySubmissionId"),
                            data.getString("rootId"), data.getString("roomId"), data.getString("locationId"),
                            data.getString("comment"));
                }
            }
        }

        if (model.getImageRows() != null && model.getImageRows().size() > 0) {
            List<DbModel> imageList = model.getImageRows();
            int size = imageList.size();
            totalCount += size;
            for (int i = 0; i < size; i++) {
                DbModel data = imageList.get(i);
                // is_done marks an image already on the service, one that has a document id, so it
                // is removed or updated. Any other row is uploaded along with its list position
                // for retries.
                if (data.getBoolean("is_done")) {
                    if (data.getBoolean("is_deleted")) {
                        removeImage(data.getInt("id"), data.getString("propertySubmissionId"), data.getString("documentId"));
                    } else {
                        updateImage(data.getInt("id"), data.getString("propertySubmissionId"), data.getString("documentId"),
                                data.getString("rootId"), data.getString("roomId"), data.getString("locationId"), data.getString("comment"), data.getInt("thumb"));
                    }
                } else {
                    uploadImage(i, data.getInt("id"), data.getString("propertySubmissionId"),
                            data.getString("rootId"), data.getString("roomId"), data.getString("locationId"),
                            data.getString("comment"), data.getInt("thumb"), data.getDouble("latValue"), data.getDouble("lngValue"),
                            data.getString("createTime"), data.getString("image_local_path"), data.getString("image_name"));
                }
            }
        }

        // Created only after both loops, because totalCount is final only then.
        requestLatch = new CountDownLatch(totalCount);
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public void setModel(PropertyModel model) {
        this.model = model;
    }

    /**
     * Cancels each request this instance has sent, retries included. The list is kept, so a second
     * call skips handlers that are already cancelled.
     */
    public void cancelAll() {
        int size = handlers.size();
        for (int i = 0; i < size; i++) {
            if (handlers.get(i) != null && !handlers.get(i).isCancelled()) {
                handlers.get(i).cancel();
            }
        }
    }

    /**
     * Turns a failed remove or update request into a toast. For code 0 the exception text is
     * matched by prefix; for example, a message starting with java.net.SocketTimeoutException
     * shows the timeout string. HTTP codes 400, 401, 408 and 500 get their own strings, and any
     * other code shows "failure".
     */
    private void showFailure(HttpException exception, String msg) {
        int code = exception.getExceptionCode();
        switch (code) {
            case 0: {
                // An empty message gets the generic service string. A message that matches no
                // prefix is shown as it came.
                if (TextUtils.isEmpty(msg)) {
                    msg = context.getString(R.string.service_wrong);
                } else {
                    if (msg.startsWith("java.net.UnknownHostException") ||
                            msg.startsWith("javax.net.ssl.SSLHandshakeException")) {
                        msg = context.getString(R.string.no_network);
                    } else if (msg.startsWith("java.net.SocketTimeoutException") ||
                            msg.startsWith("org.apache.http.NoHttpResponseException") ||
                            msg.startsWith("org.apache.http.conn.ConnectionPoolTimeoutException")) {
                        msg = context.getString(R.string.request_timeout_with_try);
                    } else if (msg.startsWith("java.io.FileNotFoundException")) {
                        msg = "No such file";
                    }
                }
                break;
            }
            case 408: {
                msg = context.getString(R.string.request_timeout_with_try);
                break;
            }
            case 401:
                msg = context.getString(R.string.user_not_authorized);
                break;
            case 400:
                msg = context.getString(R.string.common_request_failed);
                break;
            case 500:
                msg = context.getString(R.string.service_not_available);
                break;
            default:
                msg = "failure";
        }
        ToastUtils.showShortToast(context, msg);
    }

    /**
     * Fills the model's folder and image row lists with rows flagged is_updated for the stored
     * user email and this submission. The column names selected here are the keys that startSync
     * and the retry path read.
     */
    public void loadPendingRecords(PropertyModel model) {
        // Uses its own DbUtils from DbHelper, which hides the field of the same name inside this
        // method.
        DbUtils dbUtils = DbHelper.getDbUtils(context);
        try {
            // Folders link to the submission through their make-ready row, whose rootId is later
            // sent as the category id.
            String fSql = "SELECT p.propertySubmissionId,m.rootId,f.locationId,f.roomId,f.id,f.is_deleted,f.comment from " +
                    "com_mirivik_contractor_model_PropertyModel as p,com_mirivik_contractor_model_MakeReadyModel as m," +
                    "com_mirivik_contractor_model_FolderModel as f WHERE p.propertySubmissionId = m.propertySubmissionId " +
                    "and m.id = f.makeReadyId and f.is_updated = 1 and f.user_email = ? " +
                    "and p.propertySubmissionId = ?";
            List<DbModel> folders = dbUtils.findDbModelAll(new SqlInfo(fSql,
                    PrefsUtils.getPref("user_email", "").toString(), model.getPropertySubmissionId()));

            // Images add one more join on folderId and take their category, room and location from
            // their folder.
            String iSql = "SELECT p.propertySubmissionId,m.rootId,f.locationId,f.roomId,i.id,i.image_local_path," +
                    "i.latValue,i.lngValue,i.createTime,i.documentId,i.comment,i.is_deleted,i.is_done,i.thumb,i.image_name from " +
                    "com_mirivik_contractor_model_PropertyModel as p,com_mirivik_contractor_model_MakeReadyModel as m," +
                    "com_mirivik_contractor_model_FolderModel as f ,com_mirivik_contractor_model_ImageModel as i WHERE p.propertySubmissionId = m.propertySubmissionId " +
                    "and m.id = f.makeReadyId and f.id = i.folderId ";
            iSql += "and i.is_updated = 1 " +
                    "and i.user_email = ? and p.propertySubmissionId = ?";
            List<DbModel> images = dbUtils.findDbModelAll(new SqlInfo(iSql,
                    PrefsUtils.getPref("user_email", "").toString(), model.getPropertySubmissionId()));
            // On a database error these setters are skipped and the model keeps its earlier lists.
            model.setFolderRows(folders);
            model.setImageRows(images);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
