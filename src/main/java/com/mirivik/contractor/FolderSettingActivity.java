/*
 * Shows one folder record, loaded by the id passed in the launching intent, and lets the user move
 * it to another category, edit its comment through CommentActivity, or delete it with its images.
 * onCreate must call loadFolder before showDetail, because every other method reads the folder
 * field it fills. The is_temp_data extra picks the path each change takes: temp data is written to
 * rows with is_temp = 1 and is hard-deleted, while other data is marked with is_updated and, on
 * delete, flagged is_deleted. Every action that changes data sets RESULT_OK and finishes the
 * screen.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirivik.contractor.model.CategoryModel;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PhotoFileUtils;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.contractor.view.DeleteCancelDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.alderen.mobile.android.lib.view.listener.DialogClickListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSettingActivity extends Activity {
    /**
     * Loaded once in loadFolder; it stays null if the lookup throws, and every later method
     * dereferences it.
     */
    private FolderModel folder;
    /**
     * Copied from the intent extra; it defaults to false, so a caller that omits the extra gets
     * the non-temp paths.
     */
    private boolean isTempData;
    private TextView detailView;

    // Returns the last stored category whose id differs from the given one.
    private CategoryModel findOtherCategory(String categoryId) {
        CategoryModel result = null;
        // With no stored categories the pref defaults to an empty string, the parse is skipped and
        // null is returned.
        String categoryJson = (String) PrefsUtils.getPref("categories", "");
        if (!"".equals(categoryJson)) {
            try {
                JSONObject jsonObject = new JSONObject(categoryJson);
                JSONArray array = jsonObject.getJSONArray("Categories");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    // Entries are compared by CategoryId. The loop overwrites result on each
                    // mismatch, so for stored ids A, B, C and an argument of B it returns C. With
                    // only one stored category, equal to the argument, it returns null.
                    if (categoryId.equals(array.optJSONObject(i).optString("CategoryId"))) {
                        continue;
                    }
                    result = new CategoryModel();
                    result.setCode(array.optJSONObject(i).optString("CategoryId"));
                    result.setLabel(array.optJSONObject(i).optString("ShortDescription"));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    private void loadFolder() {
        // A missing folder_id extra becomes -1 and is passed to the lookup as is.
        isTempData = getIntent().getBooleanExtra("is_temp_data", false);
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            folder = db.findById(FolderModel.class, getIntent().getIntExtra("folder_id", -1));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-points the folder at the make-ready record for the target category within the same
     * property submission and user. It either reuses a matching record or creates one, then moves
     * the folder's images. When several rows match, only the first one found is used.
     */
    private void bindFolderToMakeReady(String categoryCode, String categoryLabel, String propertySubmissionId) {
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            // Non-temp make-ready rows are matched on both category code and label, so a row whose
            // label differs is not reused.
            List<MakeReadyModel> makeReadyModels = db.findAll(Selector.from(MakeReadyModel.class).
                    where("propertySubmissionId", "=", propertySubmissionId).
                    and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()).
                    and("rootId", "=", categoryCode).
                    and("rootName", "=", categoryLabel).
                    and("is_temp", "=", 0));

            if (isTempData) {
                List<MakeReadyModel> tempMakeReadyModels = db.findAll(Selector.from(MakeReadyModel.class).
                        where("propertySubmissionId", "=", propertySubmissionId).
                        and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()).
                        and("rootId", "=", categoryCode).
                        and("rootName", "=", categoryLabel).
                        and("is_temp", "=", 1));

                int newFolderId;
                // With no temp make-ready for the target category, a new temp one is created and
                // the folder moves into it unchanged.
                if (tempMakeReadyModels == null || tempMakeReadyModels.size() == 0) {
                    MakeReadyModel newMakeReady = new MakeReadyModel();
                    newMakeReady.setRootId(categoryCode);
                    newMakeReady.setRootName(categoryLabel);
                    newMakeReady.setPropertySubmissionId(propertySubmissionId);
                    newMakeReady.setTemp(true);
                    newMakeReady.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                    // The new temp record is marked as a repeat of the first non-temp record for
                    // the same category, when such a record exists.
                    if (makeReadyModels != null && makeReadyModels.size() > 0) {
                        newMakeReady.setRepeat(true);
                        newMakeReady.setRepeatId(makeReadyModels.get(0).getMakeReadyId());
                        db.saveBindingId(newMakeReady);
                    }else {
                        db.saveBindingId(newMakeReady);
                    }

                    // Reads the id back from newMakeReady, so it relies on saveBindingId writing
                    // the generated key into the object.
                    folder.setMakeReadyId(newMakeReady.getMakeReadyId());
                    db.update(folder, "makeReadyId");
                    newFolderId = folder.getFolderId();

                }else {
                    List<FolderModel> folders = db.findAll(Selector.from(FolderModel.class).
                            where("makeReadyId", "=", tempMakeReadyModels.get(0).getMakeReadyId()).
                            and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()).
                            and("locationId", "=", folder.getLocationId()).
                            and("roomId", "=", folder.getRoomId()).
                            and("is_deleted", "=", 0).
                            and("is_temp", "=", 1));

                    // A live temp folder already at the same location and room under the target
                    // record absorbs this one: the current row is deleted and its images are moved
                    // to the existing folder's id.
                    if (folders != null && folders.size() > 0) {
                        db.deleteById(FolderModel.class, folder.getFolderId());
                        newFolderId = folders.get(0).getFolderId();
                    } else {
                        folder.setMakeReadyId(tempMakeReadyModels.get(0).getMakeReadyId());
                        db.update(folder, "makeReadyId");
                        newFolderId = folder.getFolderId();
                    }
                }


                // Images are still found by the folder's old id, which the in-memory object keeps
                // after its row is deleted, so they always end up under newFolderId.
                List<ImageModel> images = db.findAll(Selector.from(ImageModel.class).
                        where("folderId", "=", folder.getFolderId()).
                        and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()));

                if (images != null && images.size() > 0) {
                    int size = images.size();
                    for (int i = 0; i < size; i++) {
                        images.get(i).setFolderId(newFolderId);
                    }
                    db.updateAll(images, "folderId");
                }

            } else {
                int newFolderId;
                // The non-temp path mirrors the temp one with is_temp = 0 and without any repeat
                // link.
                if (makeReadyModels == null || makeReadyModels.size() == 0) {
                    MakeReadyModel newMakeReady = new MakeReadyModel();
                    newMakeReady.setRootId(categoryCode);
                    newMakeReady.setRootName(categoryLabel);
                    newMakeReady.setPropertySubmissionId(propertySubmissionId);
                    newMakeReady.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    db.saveBindingId(newMakeReady);
                    folder.setMakeReadyId(newMakeReady.getMakeReadyId());
                    db.update(folder, "makeReadyId");
                    newFolderId = folder.getFolderId();
                } else {
                    List<FolderModel> folders = db.findAll(Selector.from(FolderModel.class).
                            where("makeReadyId", "=", makeReadyModels.get(0).getMakeReadyId()).
                            and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()).
                            and("locationId", "=", folder.getLocationId()).
                            and("roomId", "=", folder.getRoomId()).
                            and("is_deleted", "=", 0).
                            and("is_temp", "=", 0));

                    if (folders != null && folders.size() > 0) {
                        db.deleteById(FolderModel.class, folder.getFolderId());
                        newFolderId = folders.get(0).getFolderId();
                    } else {
                        folder.setMakeReadyId(makeReadyModels.get(0).getMakeReadyId());
                        db.update(folder, "makeReadyId");
                        newFolderId = folder.getFolderId();
                    }
                }

                List<ImageModel> images = db.findAll(Selector.from(ImageModel.class).
                        where("folderId", "=", folder.getFolderId()).
                        and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()));

                if (images != null && images.size() > 0) {
                    int size = images.size();
                    for (int i = 0; i < size; i++) {
                        images.get(i).setFolderId(newFolderId);
                        // Only images already marked done are flagged as updated. Others change
                        // just their folderId, although both columns are written.
                        if (images.get(i).getDone()) {
                            images.get(i).setUpdated(true);
                        }
                    }
                    db.updateAll(images, "folderId", "is_updated");
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void showDetail() {
        detailView = (TextView) findViewById(R.id.tv_detail);
        detailView.setText(folder.getShowName());
    }

    private void saveComment(String text) {
        DbUtils db = DbHelper.getDbUtils(this);
        folder.setComment(text);
        // Temp data never sets is_updated here; the update then writes whatever value the flag
        // already holds.
        if (!isTempData) {
            folder.setUpdated(true);
        }
        try {
            db.update(folder, "comment", "is_updated");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void showMoveDialog() {
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            // The current make-ready gives the category to exclude and the property submission the
            // folder must stay within.
            final MakeReadyModel makeReady = db.findById(MakeReadyModel.class, folder.getMakeReadyId());
            final CategoryModel category = findOtherCategory(makeReady.getRootId());
            // With no other category stored there is nowhere to move the folder.
            if (category == null) {
                return;
            }
            final DeleteCancelDialog dialog = new DeleteCancelDialog(this);

            dialog.setClickListener(new DialogClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.cus_delete_btn:
                            dialog.dismiss();
                            // Confirming moves the folder before RESULT_OK is set, so the caller
                            // sees the result only after the database writes have run.
                            bindFolderToMakeReady(category.getCode(), category.getLabel(), makeReady.getPropertySubmissionId());
                            setResult(RESULT_OK);
                            finish();
                            break;

                        case R.id.cus_cancel_btn:
                            dialog.dismiss();
                            break;
                    }
                }
            });
            dialog.show();
            // The message shown is only the label of the category that findOtherCategory picked.
            dialog.setMessage(category.getLabel());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void deleteFolder() {
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            // Non-temp folders keep their row and are flagged deleted and updated; temp folders
            // lose the row outright.
            if (!isTempData) {
                folder.setDeleted(true);
                folder.setUpdated(true);
                db.update(folder, "is_deleted", "is_updated");
            } else {
                db.deleteById(FolderModel.class, folder.getFolderId());
            }

            // Image rows are looked up by the folder id still held in memory, so this works even
            // after the folder row itself was removed.
            List<ImageModel> images = db.findAll(Selector.from(ImageModel.class).
                    where("folderId", "=", folder.getFolderId()).
                    and("user_email", "=", PrefsUtils.getPref("user_email", "").toString()));

            if (images != null && images.size() > 0) {
                int size = images.size();
                for (int i = 0; i < size; i++) {
                    deleteImage(images.get(i));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the image row first and then its cached photo file. If the database call throws, the
     * file is left in place.
     */
    public void deleteImage(ImageModel image) {
        DbUtils db = DbHelper.getDbUtils(this);
        try {
            db.deleteById(ImageModel.class, image.getImageId());
            PhotoFileUtils.deleteCachedPhoto(this, image.getLocalPath());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.rbp_item_move:
                showMoveDialog();
                break;

            case R.id.rbp_item_comment:
                // Type 0 and the folder object go to CommentActivity; request code 102 is matched
                // again in onActivityResult.
                Intent commentIntent = new Intent(this, CommentActivity.class);
                commentIntent.putExtra("type", 0);
                commentIntent.putExtra("folder", folder);
                startActivityForResult(commentIntent, 102);
                break;

            case R.id.rbp_item_delete:
                // Deletion happens only after the dialog's confirm button is pressed; cancel just
                // closes the dialog.
                final DeleteCancelDialog dialog = new DeleteCancelDialog(this);
                dialog.setClickListener(new DialogClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.cus_delete_btn:
                                dialog.dismiss();
                                deleteFolder();
                                setResult(RESULT_OK);
                                finish();
                                break;

                            case R.id.cus_cancel_btn:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored. A successful comment edit is
        // saved and closes this screen with RESULT_OK.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            String comment = data.getStringExtra("comment");
            saveComment(comment);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_setting);
        loadFolder();
        showDetail();
    }

}
