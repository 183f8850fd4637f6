/*
 * Lists, for the current user, the locally stored properties that still have folder or image
 * changes to upload, followed by properties marked failed, and lets the user send an approval
 * notification for a submission. reloadProperties queries the local database through DbHelper's
 * DbUtils, attaches the pending folder and image rows to each property and replaces the contents
 * of the list shared with PropertySyncAdapter. The adapter calls onNotify, which posts the
 * notification and reloads the list on success. onResume reloads every time the fragment becomes
 * visible, and onStop cancels the outstanding notification request and every syncer the adapter
 * holds.
 */
package com.mirivik.contractor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.mirivik.contractor.MainActivity;
import com.mirivik.contractor.R;
import com.mirivik.contractor.adapter.PropertySyncAdapter;
import com.mirivik.contractor.http.ApiClient;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.sync.SubmissionSyncer;
import com.mirivik.contractor.sync.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.view.LoadingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class UploadedFragment extends Fragment implements PropertySyncAdapter.OnNotifyListener {

    private View rootView;
    private MainActivity activity;
    private PullToRefreshListView listView;
    private PropertySyncAdapter adapter;
    /**
     * This is the same list instance handed to the adapter, so reloadProperties must change it in
     * place with clear and addAll. Assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<PropertyModel> properties = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Tag of the latest notification request; onStop cancels requests by this tag.
     */
    private String requestTag;

    /**
     * Posts an empty body to the submission's NotifyPpmApproveEmail endpoint. The loading dialog
     * is shown only if it is not already up, and both callbacks dismiss it before showing a toast
     * or handling the error. On success the list is reloaded.
     */
    private void sendPpmApproveEmail(String submissionId) {
        final ApiClient apiClient = new ApiClient<>();
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        String url = String.format("%s/API/Properties/%s/NotifyPpmApproveEmail", PrefsUtils.getPref("host", "https://webservices.portal.example/ContractorPortalApi"), submissionId);
        requestTag = UUID.randomUUID().toString().replace("-", "");
        apiClient.post(url, new HashMap<>(), requestTag, 2, new ApiClient.ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                apiClient.handleError(error, activity);
            }

            @Override
            public void onSuccess(Object response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showLongToast(activity, R.string.notify_success);
                reloadProperties();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires this fragment to be hosted by MainActivity.
        activity = (MainActivity) getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_property, container, false);
        }
        loadingDialog = new LoadingDialog(activity);
        LinearLayout llOptions = (LinearLayout) rootView.findViewById(R.id.ll_options);
        // The options bar is hidden and pull-to-refresh is disabled, so the list changes only
        // through reloadProperties.
        llOptions.setVisibility(View.GONE);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new PropertySyncAdapter(activity, properties);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        return rootView;
    }

    public void reloadProperties() {
        DbUtils db = DbHelper.getDbUtils(activity);
        try {
            List<PropertyModel> propertyModels = db.findAll(Selector.from(PropertyModel.class).where("user_email", "=", PrefsUtils.getPref("user_email", "")));
            List<PropertyModel> tempExceptionProperties = new ArrayList<>();
            if (propertyModels != null && propertyModels.size() > 0) {
                // Walks backwards so that propertyModels.remove(i) never shifts indexes that have
                // not been visited yet.
                for (int i = propertyModels.size() - 1; i >= 0; i--) {
                    PropertyModel property = propertyModels.get(i);
                    String submissionId = property.getPropertySubmissionId();

                    // Joins property to make-ready to folder and keeps folders flagged is_updated
                    // for this user and submission.
                    String folderSql = "SELECT p.propertySubmissionId,m.rootId,f.locationId,f.roomId,f.id,f.is_deleted,f.comment from com_mirivik_contractor_model_PropertyModel as p," +
                                    "com_mirivik_contractor_model_MakeReadyModel as m," +
                                    "com_mirivik_contractor_model_FolderModel as f " +
                                    "WHERE p.propertySubmissionId = m.propertySubmissionId " +
                                    "and m.id = f.makeReadyId " +
                                    "and f.is_updated = 1 " +
                                    "and f.user_email =? " +
                                    "and p.propertySubmissionId =?";
                    List<DbModel> folderList = db.findDbModelAll(new SqlInfo(folderSql,
                            PrefsUtils.getPref("user_email", "").toString(), submissionId));


                    // Same chain extended to images, keeping images flagged is_updated.
                    String imageSql = "SELECT p.propertySubmissionId,m.rootId,f.locationId,f.roomId,i.id,i.image_local_path,i.latValue,i.lngValue,i.createTime,i.documentId,i.comment,i.is_deleted,i.is_done,i.thumb,i.image_name from com_mirivik_contractor_model_PropertyModel as p," +
                                    "com_mirivik_contractor_model_MakeReadyModel as m," +
                                    "com_mirivik_contractor_model_FolderModel as f ," +
                                    "com_mirivik_contractor_model_ImageModel as i " +
                                    "WHERE p.propertySubmissionId = m.propertySubmissionId " +
                                    "and m.id = f.makeReadyId " +
                                    "and f.id = i.folderId " +
                                    "and i.is_updated = 1 " +
                                    "and i.user_email =? " +
                                    "and p.propertySubmissionId =?";

                    List<DbModel> imageList = db.findDbModelAll(new SqlInfo(imageSql,
                            PrefsUtils.getPref("user_email", "").toString(), submissionId));
                    // && binds tighter than ||, so a property is kept as pending when either list
                    // has rows.
                    if (folderList != null && folderList.size() != 0 || imageList != null && imageList.size() != 0) {
                        property.setFolderRows(folderList);
                        property.setImageRows(imageList);
                        // Copies the refreshing flag from the previous list entry with the same
                        // submission id, so an item that is syncing keeps that state after a
                        // reload.
                        for (int j = 0; j < properties.size(); j++) {
                            if (properties.get(j).getRefreshing() && properties.get(j).getPropertySubmissionId().equals(property.getPropertySubmissionId())) {
                                property.setRefreshing(true);
                                break;
                            }
                        }
                    } else {
                        // When nothing is pending, the property is checked for images flagged
                        // is_done. With 0 updated rows and 2 done images it is marked failed and
                        // collected; with no done images it is dropped. Either way it leaves the
                        // pending list.
                        String imageSqlAbnormal = "SELECT p.propertySubmissionId,m.rootId,f.locationId,f.roomId,i.id,i.image_local_path,i.latValue,i.lngValue,i.createTime,i.documentId,i.comment,i.is_deleted,i.is_done,i.thumb,i.image_name from com_mirivik_contractor_model_PropertyModel as p," +
                                        "com_mirivik_contractor_model_MakeReadyModel as m," +
                                        "com_mirivik_contractor_model_FolderModel as f ," +
                                        "com_mirivik_contractor_model_ImageModel as i " +
                                        "WHERE p.propertySubmissionId = m.propertySubmissionId " +
                                        "and m.id = f.makeReadyId " +
                                        "and f.id = i.folderId " +
                                        "and i.is_done = 1 " +
                                        "and i.user_email =? " +
                                        "and p.propertySubmissionId =?";
                        List<DbModel> imageListAbnormal = db.findDbModelAll(new SqlInfo(imageSqlAbnormal,
                                PrefsUtils.getPref("user_email", "").toString(), submissionId));

                        if (imageListAbnormal != null && imageListAbnormal.size() != 0) {
                            property.setFailed(true);
                            tempExceptionProperties.add(property);
                        }
                        propertyModels.remove(i);
                    }
                }
            }
            // Final order is the pending properties in database order, followed by the failed
            // ones in reverse database order, because they were collected during the backward
            // pass. With no rows for this user the list is emptied.
            properties.clear();

            if (propertyModels != null && propertyModels.size() > 0) {
                properties.addAll(propertyModels);
            }
            if (tempExceptionProperties.size() > 0) {
                properties.addAll(tempExceptionProperties);
            }
            adapter.notifyDataSetChanged();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotify(String submissionId) {
        // Called by the adapter; the submission id is passed straight through to the notification
        // request.
        sendPpmApproveEmail(submissionId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes uploads finished while the screen was hidden show up on
        // return.
        reloadProperties();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the pending notification request, then calls cancelAll on each SubmissionSyncer
        // the adapter currently holds.
        RequestManager.getInstance().cancelByTag(requestTag);
        int syncItemCount = adapter.getSyncItems().size();
        for (int i = 0; i < syncItemCount; i++) {
            SubmissionSyncer item = adapter.getSyncItems().get(i);
            item.cancelAll();
        }
    }
}
