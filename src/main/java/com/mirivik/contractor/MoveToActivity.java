/*
 * Lets the user pick the folder an item moves to and hands the choice back to the caller.
 * loadSavedGroups fills the shared groups list from the local database. It filters by property,
 * user email and temp flag, keeps only folders holding images and leaves out the current folder.
 * The expandable list shows groups through the adapter, and a folder click returns that folder's
 * location, room and folder ids plus the old folder id. A folder made in NewFolderActivity is
 * merged into groups by addLocationFolder, which falls back to saveGroupAndFolder when no shown
 * group takes it. In temp mode, saved groups and folders get temp copies, linked both ways through
 * their repeat ids.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.mirivik.contractor.adapter.FolderListAdapter;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PrefsUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class MoveToActivity extends Activity {

    private ExpandableListView folderListView;
    /**
     * Backs the adapter and is changed in place, so each change shows only after
     * notifyDataSetChanged; the adapter reads each entry's folders as that group's children.
     */
    private List<MakeReadyModel> groups = new ArrayList<>();
    private FolderListAdapter folderAdapter;

    /**
     * Id of the folder being moved, 0 when the extra is absent; it is left out of the loaded
     * folders and returned as old_folder_id.
     */
    private int folderId;
    private String propertyId;
    /**
     * When true, the list shows temp rows (is_temp = 1) and new groups and folders are saved as
     * temp copies linked to saved ones.
     */
    private boolean isTemp;
    /**
     * Root, location and room of the folder being moved; addLocationFolder ignores a new folder
     * that matches all three.
     */
    private String rootId;
    private String locationId;
    private String roomId;

    private void initViews() {
        folderListView = (ExpandableListView) findViewById(R.id.elv_images);
        folderAdapter = new FolderListAdapter(this, groups);
        folderListView.setAdapter(folderAdapter);
        folderListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                FolderModel folder = groups.get(groupPosition).getFolders().get(childPosition);
                // Clearing every mark first leaves the clicked folder as the only selected one; if
                // it was already selected, the marks are left untouched.
                if(!folder.getSelected()) {
                    clearFolderChecks();
                    folder.setSelected(true);
                }
                folderAdapter.notifyDataSetChanged();
                // The caller gets the target folder's location, room and folder ids with the moved
                // folder's old id, then this screen closes.
                Intent intent = new Intent();
                intent.putExtra("location_name", folder.getLocationName());
                intent.putExtra("location_id", folder.getLocationId());
                intent.putExtra("room_name", folder.getRoomName());
                intent.putExtra("room_id", folder.getRoomId());
                intent.putExtra("folder_id", folder.getFolderId());
                intent.putExtra("old_folder_id", folderId);
                MoveToActivity.this.setResult(RESULT_OK, intent);
                MoveToActivity.this.finish();
                return false;
            }
        });
    }

    /**
     * Adds to groups one group holding a folder for the given location and room, creating group
     * and folder rows in the database as needed. addLocationFolder calls it when groups is empty
     * or no shown group took the folder. On a DbException the trace is printed, and groups keeps
     * whatever was added before the failing step.
     */
    private void saveGroupAndFolder(DbUtils db, String rootId, String rootName, String locationId, String locationName,
                                    String roomId, String roomName) {
        try {
            // Saved (is_temp = 0) group for this property, user and root; in temp mode a new temp
            // group links to it, otherwise it is reused as the group itself.
            List<MakeReadyModel> makeReadyModels = db.findAll(Selector.from(MakeReadyModel.class)
                    .where("propertySubmissionId", "=", propertyId)
                    .and("user_email", "=",  PrefsUtils.getPref("user_email", "").toString())
                    .and("rootId", "=", rootId)
                    .and("rootName", "=", rootName)
                    .and("is_temp", "=", 0));
            // Temp mode: the folder goes under the temp group of this root, which is made here if
            // none exists.
            if(isTemp) {
                List<MakeReadyModel> tempMakeReadyModels = db.findAll(Selector.from(MakeReadyModel.class)
                        .where("propertySubmissionId", "=", propertyId)
                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                        .and("rootId", "=", rootId)
                        .and("rootName", "=", rootName)
                        .and("is_temp", "=", 1));
                // Only the first matching temp group is used.
                if(tempMakeReadyModels != null && tempMakeReadyModels.size() > 0) {
                    List<FolderModel> tempFolderModels = db.findAll(Selector.from(FolderModel.class)
                            .where("makeReadyId", "=", tempMakeReadyModels.get(0).getMakeReadyId())
                            .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                            .and("locationName", "=", locationName)
                            .and("locationId", "=", locationId)
                            .and("roomName", "=", roomName)
                            .and("roomId", "=", roomId)
                            .and("is_deleted", "=", 0)
                            .and("is_temp", "=", 1));
                    // When a matching temp folder already exists under the temp group, nothing is
                    // saved and groups gains no entry.
                    if(tempFolderModels == null || tempFolderModels.size() <= 0) {
                        FolderModel folder = new FolderModel();
                        folder.setLocationName(locationName);
                        folder.setLocationId(locationId);
                        folder.setRoomName(roomName);
                        folder.setRoomId(roomId);
                        folder.setShowName(folder.getLocationName() + " + " + folder.getRoomName());
                        folder.setTemp(true);
                        folder.setMakeReadyId(tempMakeReadyModels.get(0).getMakeReadyId());
                        folder.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                        // Looks for the saved folder with the same location and room under the
                        // saved group this temp group copies, found through its repeatId.
                        List<FolderModel> repeatFolderModels = db.findAll(Selector.from(FolderModel.class)
                                .where("makeReadyId", "=", tempMakeReadyModels.get(0).getRepeatId())
                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                .and("locationName", "=", locationName)
                                .and("locationId", "=", locationId)
                                .and("roomName", "=", roomName)
                                .and("roomId", "=", roomId)
                                .and("is_deleted", "=", 0)
                                .and("is_temp", "=", 0));
                        if(repeatFolderModels != null && repeatFolderModels.size() > 0) {
                            folder.setRepeat(true);
                            folder.setRepeatId(repeatFolderModels.get(0).getFolderId());
                            // saveBindingId gives folder its generated id, so it has to run before
                            // the saved folder's repeat_id is set from folder.getFolderId().
                            db.saveBindingId(folder);
                            repeatFolderModels.get(0).setRepeat(true);
                            repeatFolderModels.get(0).setRepeatId(folder.getFolderId());
                            // Only is_repeat and repeat_id are written, so the saved row keeps its
                            // other columns, is_temp included, and now points to the copy.
                            db.update(repeatFolderModels.get(0), "is_repeat", "repeat_id");
                        } else {
                            db.saveBindingId(folder);
                        }

                        List<FolderModel> folderModels = new ArrayList<>();
                        folderModels.add(folder);
                        tempMakeReadyModels.get(0).setFolders(folderModels);
                        groups.add(tempMakeReadyModels.get(0));
                    }
                } else {
                    // No temp group for this root yet: one is made and, if a saved group exists,
                    // the two are linked through their repeat ids.
                    MakeReadyModel newMakeReady = new MakeReadyModel();
                    newMakeReady.setRootId(rootId);
                    newMakeReady.setRootName(rootName);
                    newMakeReady.setPropertySubmissionId(propertyId);
                    newMakeReady.setTemp(true);
                    newMakeReady.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                    List<FolderModel> repeatFolderModels = null;
                    if(makeReadyModels != null && makeReadyModels.size() > 0) {
                        newMakeReady.setRepeat(true);
                        newMakeReady.setRepeatId(makeReadyModels.get(0).getMakeReadyId());
                        // Saved first so newMakeReady has the generated id that the saved group's
                        // repeat_id takes next.
                        db.saveBindingId(newMakeReady);
                        makeReadyModels.get(0).setRepeat(true);
                        makeReadyModels.get(0).setRepeatId(newMakeReady.getMakeReadyId());
                        db.update(makeReadyModels.get(0), "is_repeat", "repeat_id");

                        // Looked up only when a saved group exists; a match is linked to the new
                        // temp folder below.
                        repeatFolderModels = db.findAll(Selector.from(FolderModel.class)
                                .where("makeReadyId", "=", newMakeReady.getRepeatId())
                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                .and("locationName", "=", locationName)
                                .and("locationId", "=", locationId)
                                .and("roomName", "=", roomName)
                                .and("roomId", "=", roomId)
                                .and("is_deleted", "=", 0)
                                .and("is_temp", "=", 0));
                    } else {
                        db.saveBindingId(newMakeReady);
                    }

                    FolderModel folder = new FolderModel();
                    folder.setLocationName(locationName);
                    folder.setLocationId(locationId);
                    folder.setRoomName(roomName);
                    folder.setRoomId(roomId);
                    folder.setShowName(folder.getLocationName() + " + " + folder.getRoomName());
                    folder.setTemp(true);
                    folder.setMakeReadyId(newMakeReady.getMakeReadyId());
                    folder.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    if(repeatFolderModels != null && repeatFolderModels.size() > 0) {
                        folder.setRepeat(true);
                        folder.setRepeatId(repeatFolderModels.get(0).getFolderId());
                        db.saveBindingId(folder);
                        repeatFolderModels.get(0).setRepeat(true);
                        repeatFolderModels.get(0).setRepeatId(folder.getFolderId());
                        db.update(repeatFolderModels.get(0), "is_repeat", "repeat_id");
                    } else {
                        db.saveBindingId(folder);
                    }

                    List<FolderModel> folderModels = new ArrayList<>();
                    folderModels.add(folder);
                    newMakeReady.setFolders(folderModels);
                    groups.add(newMakeReady);
                }
            } else {
                // Saved mode: the folder is a non-temp row under the saved group of this root,
                // which is made here if none exists.
                FolderModel folder = new FolderModel();
                folder.setLocationName(locationName);
                folder.setLocationId(locationId);
                folder.setRoomName(roomName);
                folder.setRoomId(roomId);
                folder.setShowName(folder.getLocationName() + " + " + folder.getRoomName());
                folder.setUserEmail(PrefsUtils.getPref("user_email", "").toString());

                // Only the first saved group found for the root is used.
                if(makeReadyModels != null && makeReadyModels.size() > 0) {
                    List<FolderModel> folderModels = db.findAll(Selector.from(FolderModel.class)
                            .where("makeReadyId", "=", makeReadyModels.get(0).getMakeReadyId())
                            .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                            .and("locationName", "=", locationName)
                            .and("locationId", "=", locationId)
                            .and("roomName", "=", roomName)
                            .and("roomId", "=", roomId)
                            .and("is_deleted", "=", 0)
                            .and("is_temp", "=", 0));
                    // Existing matching folders become the group's folder list, so the group is
                    // shown with just them and no new row is saved.
                    if(folderModels != null && folderModels.size() > 0) {
                        makeReadyModels.get(0).setFolders(folderModels);
                    } else {
                        folder.setMakeReadyId(makeReadyModels.get(0).getMakeReadyId());
                        db.saveBindingId(folder);

                        List<FolderModel> newFolderModels = new ArrayList<>();
                        newFolderModels.add(folder);
                        makeReadyModels.get(0).setFolders(newFolderModels);
                    }
                    groups.add(makeReadyModels.get(0));
                } else {
                    // No saved group for the root: the group is saved before the folder, because
                    // the folder takes the group's generated id as its makeReadyId.
                    MakeReadyModel newMakeReady = new MakeReadyModel();
                    newMakeReady.setRootId(rootId);
                    newMakeReady.setRootName(rootName);
                    newMakeReady.setPropertySubmissionId(propertyId);
                    newMakeReady.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                    db.saveBindingId(newMakeReady);

                    folder.setMakeReadyId(newMakeReady.getMakeReadyId());
                    db.saveBindingId(folder);

                    List<FolderModel> folderModels = new ArrayList<>();
                    folderModels.add(folder);
                    newMakeReady.setFolders(folderModels);
                    groups.add(newMakeReady);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the folder returned by NewFolderActivity. Example: groups have rootIds A and B, and a
     * new folder comes under B. If B already shows a folder with the same locationId and roomId,
     * nothing changes; otherwise a folder is saved and appended to B. A new rootId C passes both
     * groups unmatched and, at the last group, goes to saveGroupAndFolder.
     */
    private void addLocationFolder(String rootId, String rootName, String locationId, String locationName,
                                   String roomId, String roomName) {
        DbUtils db = DbHelper.getDbUtils(this);

        // A target equal to the moved folder's own root, location and room is ignored.
        if(!this.rootId.equals(rootId) || !this.locationId.equals(locationId) || !this.roomId.equals(roomId)) {
            int groupSize = groups.size();
            if(groupSize == 0) {
                saveGroupAndFolder(db, rootId, rootName, locationId, locationName, roomId, roomName);
            } else {
                outer:
                for(int i = 0; i < groupSize; i++) {
                    // Groups match on rootId alone; names are not compared.
                    if(rootId.equals(groups.get(i).getRootId())) {
                        int childSize = groups.get(i).getFolders().size();
                        for (int j = 0; j < childSize; j++) {
                            // Folders match on locationId and roomId; a match means the folder is
                            // already shown, so nothing is saved and the search ends.
                            if (locationId.equals(groups.get(i).getFolders().get(j).getLocationId())
                                    && roomId.equals(groups.get(i).getFolders().get(j).getRoomId())) {
                                break outer;
                            }
                            // Reached only when the last folder also failed to match; a group with
                            // no folders never gets here, and the outer loop moves on.
                            if (j == childSize - 1) {
                                try {
                                    FolderModel folder = new FolderModel();
                                    folder.setLocationName(locationName);
                                    folder.setLocationId(locationId);
                                    folder.setRoomName(roomName);
                                    folder.setRoomId(roomId);
                                    folder.setShowName(folder.getLocationName() + " + " + folder.getRoomName());
                                    // The folder is saved under this shown group's id.
                                    folder.setMakeReadyId(groups.get(i).getMakeReadyId());
                                    folder.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
                                    // In temp mode the folder is a temp row, linked both ways to
                                    // the saved folder with the same location and room under the
                                    // group's repeatId when one exists.
                                    if(isTemp) {
                                        List<FolderModel> repeatFolderModels = db.findAll(Selector.from(FolderModel.class)
                                                .where("makeReadyId", "=", groups.get(i).getRepeatId())
                                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                                .and("locationName", "=", locationName)
                                                .and("locationId", "=", locationId)
                                                .and("roomName", "=", roomName)
                                                .and("roomId", "=", roomId)
                                                .and("is_deleted", "=", 0)
                                                .and("is_temp", "=", 0));
                                        folder.setTemp(true);
                                        if(repeatFolderModels != null && repeatFolderModels.size() > 0) {
                                            folder.setRepeat(true);
                                            folder.setRepeatId(repeatFolderModels.get(0).getFolderId());
                                            db.saveBindingId(folder);
                                            repeatFolderModels.get(0).setRepeat(true);
                                            repeatFolderModels.get(0).setRepeatId(folder.getFolderId());
                                            db.update(repeatFolderModels.get(0), "is_repeat", "repeat_id");
                                        } else {
                                            db.saveBindingId(folder);
                                        }
                                    } else {
                                        db.saveBindingId(folder);
                                    }
                                    // Appended to the shown group's list, so the notify below
                                    // shows it without a reload.
                                    groups.get(i).getFolders().add(folder);
                                    break outer;
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Runs only on the last group when no earlier break fired, which also covers a
                    // matching group that had no folders.
                    if(i == groupSize - 1)
                        saveGroupAndFolder(db, rootId, rootName, locationId, locationName, roomId, roomName);
                }
            }

            // One notify serves every path, including saveGroupAndFolder.
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the selected flag on every folder of every group, so a click can then leave exactly
     * one selected.
     */
    private void clearFolderChecks() {
        int groupSize = groups.size();
        for(int i = 0; i < groupSize; i++) {
            int childSize = groups.get(i).getFolders().size();
            for(int j = 0; j < childSize; j++) {
                groups.get(i).getFolders().get(j).setSelected(false);
            }
        }
    }

    /**
     * Reads the move's context from the starting intent, builds groups from the database and
     * expands every group. A DbException is printed and stops the load where it happened.
     */
    private void loadSavedGroups() {
        folderId = getIntent().getIntExtra("folderId", 0);
        propertyId = getIntent().getStringExtra("property_id");
        isTemp = getIntent().getBooleanExtra("is_temp_data", false);
        rootId = getIntent().getStringExtra("root_id");
        locationId = getIntent().getStringExtra("location_id");
        roomId = getIntent().getStringExtra("room_id");

        DbUtils db = DbHelper.getDbUtils(this);
        try {
            // Saved groups for this property and user, ordered by rootName; in temp mode they are
            // the source of the temp copies, otherwise they are what is shown.
            List<MakeReadyModel> makeReadyModels = db.findAll(Selector.from(MakeReadyModel.class)
                    .where("propertySubmissionId", "=", propertyId)
                    .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                    .and("is_temp", "=", 0)
                    .orderBy("rootName", true));
            if(isTemp) {
                // Copy saved groups and folders into temp records that point back to the originals
                if(makeReadyModels != null && makeReadyModels.size() > 0) {
                    int groupSize = makeReadyModels.size();
                    for (int i = 0; i < groupSize; i++) {
                        int makeReadyId = 0;
                        // A group already marked repeated has a temp copy whose id is its
                        // repeatId, so only the others are copied. Example: saved group 7 is saved
                        // again with id 0 and gets the new id 12. Row 7 then gets repeat_id 12,
                        // and its folders are copied under group 12.
                        if(!makeReadyModels.get(i).getRepeat()) {
                            makeReadyModels.get(i).setTemp(true);
                            makeReadyModels.get(i).setRepeat(true);
                            makeReadyModels.get(i).setRepeatId(makeReadyModels.get(i).getMakeReadyId());
                            makeReadyModels.get(i).setMakeReadyId(0);
                            makeReadyModels.get(i).setPropertySubmissionId(propertyId);
                            db.saveBindingId(makeReadyModels.get(i));
                            makeReadyId = makeReadyModels.get(i).getMakeReadyId();
                            // The saved row is marked repeated and linked to its copy, and the
                            // object addresses the saved row again for the folder lookup below.
                            makeReadyModels.get(i).setMakeReadyId(makeReadyModels.get(i).getRepeatId());
                            makeReadyModels.get(i).setRepeatId(makeReadyId);
                            // Only is_repeat and repeat_id are written, so in the example row 7
                            // stays a saved row.
                            db.update(makeReadyModels.get(i), "is_repeat", "repeat_id");
                        } else {
                            // Folder copies of an already repeated group go under its existing
                            // temp copy.
                            makeReadyId = makeReadyModels.get(i).getRepeatId();
                        }

                        // All saved, undeleted folders of the saved group; those already marked
                        // repeated have a temp copy and are skipped below.
                        List<FolderModel> folderModels = db.findAll(Selector.from(FolderModel.class)
                                .where("makeReadyId", "=", makeReadyModels.get(i).getMakeReadyId())
                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                .and("is_deleted", "=", 0)
                                .and("is_temp", "=", 0)
                                .orderBy("showName"));
                        if (folderModels != null && folderModels.size() > 0) {
                            int childSize = folderModels.size();
                            for (int j = 0; j < childSize; j++) {
                                if (!folderModels.get(j).getRepeat()) {
                                    folderModels.get(j).setRepeat(true);
                                    folderModels.get(j).setRepeatId(folderModels.get(j).getFolderId());
                                    // The id is reset to 0 so the save adds a temp copy, under the
                                    // temp group, instead of changing the saved folder.
                                    folderModels.get(j).setFolderId(0);
                                    folderModels.get(j).setTemp(true);
                                    // The copy goes under the temp group id found above, not under
                                    // the saved group.
                                    folderModels.get(j).setMakeReadyId(makeReadyId);
                                    db.saveBindingId(folderModels.get(j));
                                    // The saved folder is marked repeated and linked to its copy.
                                    int tempFolderId = folderModels.get(j).getFolderId();
                                    folderModels.get(j).setFolderId(folderModels.get(j).getRepeatId());
                                    folderModels.get(j).setRepeatId(tempFolderId);
                                    db.update(folderModels.get(j), "is_repeat", "repeat_id");
                                }
                            }
                        }
                    }
                }

                // Temp groups, including copies just made, are what temp mode shows.
                List<MakeReadyModel> tempMakeReadyModels = db.findAll(Selector.from(MakeReadyModel.class)
                        .where("propertySubmissionId", "=", propertyId)
                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                        .and("is_temp", "=", 1)
                        .orderBy("rootName", true));
                if(tempMakeReadyModels != null && tempMakeReadyModels.size() > 0) {
                    // Walks backwards so remove(i) does not shift groups not yet visited.
                    for(int i = tempMakeReadyModels.size() - 1; i >= 0; i--) {
                        // The moved folder is excluded by id, so it is never offered as its own
                        // target.
                        List<FolderModel> folderModels = db.findAll(Selector.from(FolderModel.class)
                                .where("makeReadyId", "=", tempMakeReadyModels.get(i).getMakeReadyId())
                                .and("id", "!=", folderId)
                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                .and("is_deleted", "=", 0)
                                .and("is_temp", "=", 1)
                                .orderBy("showName"));
                        if(folderModels != null && folderModels.size() > 0) {
                            // Keep only folders that contain images
                            for(int j = folderModels.size() - 1; j >= 0; j--) {
                                List<ImageModel> imageModels = db.findAll(Selector.from(ImageModel.class)
                                        .where("folderId", "=", folderModels.get(j).getFolderId())
                                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                        .and("is_deleted", "=", 0)
                                        .and("is_temp", "=", 1)
                                        .orderBy("image_name", true));
                                if(imageModels == null || imageModels.size() <= 0) {
                                    folderModels.remove(j);
                                }
                            }
                            // A group whose query found no folders keeps the folder list it was
                            // loaded with, and a null or empty list drops the group below.
                            tempMakeReadyModels.get(i).setFolders(folderModels);
                        }
                        if(tempMakeReadyModels.get(i).getFolders() == null || tempMakeReadyModels.get(i).getFolders().size() == 0) {
                            tempMakeReadyModels.remove(i);
                        }
                    }
                    // Added after filtering, so only groups with at least one folder holding
                    // images appear.
                    groups.addAll(tempMakeReadyModels);
                }
            } else {
                // Saved mode follows the temp branch with is_temp = 0 and no copying.
                if(makeReadyModels != null && makeReadyModels.size() > 0) {
                    for (int i = makeReadyModels.size() - 1; i >= 0; i--) {
                        List<FolderModel> folderModels = db.findAll(Selector.from(FolderModel.class)
                                .where("makeReadyId", "=", makeReadyModels.get(i).getMakeReadyId())
                                .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                .and("id", "!=", folderId)
                                .and("is_deleted", "=", 0)
                                .and("is_temp", "=", 0)
                                .orderBy("showName"));
                        if (folderModels != null && folderModels.size() > 0) {
                            for (int j = folderModels.size() - 1; j >= 0; j--) {
                                List<ImageModel> imageModels = db.findAll(Selector.from(ImageModel.class)
                                        .where("folderId", "=", folderModels.get(j).getFolderId())
                                        .and("user_email", "=", PrefsUtils.getPref("user_email", "").toString())
                                        .and("is_deleted", "=", 0)
                                        .and("is_temp", "=", 0)
                                        .orderBy("image_name", true));
                                if (imageModels == null || imageModels.size() <= 0) {
                                    folderModels.remove(j);
                                }
                            }
                            makeReadyModels.get(i).setFolders(folderModels);
                        }
                        if (makeReadyModels.get(i).getFolders() == null || makeReadyModels.get(i).getFolders().size() == 0) {
                            makeReadyModels.remove(i);
                        }
                    }
                    groups.addAll(makeReadyModels);
                }
            }

            // Every group starts expanded; getCount is read once, before any group is expanded.
            if(groups.size() > 0) {
                folderAdapter.notifyDataSetChanged();
                int groupSize = folderListView.getCount();
                for (int i = 0; i < groupSize; i++) {
                    folderListView.expandGroup(i);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the back and new-folder buttons; request code 101 ties the new folder's result to
     * onActivityResult.
     */
    public void btnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_new_folder:
                Intent intent = new Intent(this, NewFolderActivity.class);
                startActivityForResult(intent, 101);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // The new folder's root, location and room ids and names come from the result's
                // extras.
                addLocationFolder(data.getStringExtra("root_id"), data.getStringExtra("root_name"),
                        data.getStringExtra("location_id"), data.getStringExtra("location_name"),
                        data.getStringExtra("room_id"), data.getStringExtra("room_name"));
                if(groups.size() > 0) {
                    folderAdapter.notifyDataSetChanged();
                    // Uses the adapter's group count and expands only collapsed groups, so a group
                    // added by addLocationFolder opens too.
                    int groupSize = folderAdapter.getGroupCount();
                    for (int i = 0; i < groupSize; i++) {
                        if(!folderListView.isGroupExpanded(i)) {
                            folderListView.expandGroup(i);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_to);
        // initViews has to run first: loadSavedGroups notifies folderAdapter and expands groups
        // through folderListView, both of which initViews creates.
        initViews();
        loadSavedGroups();
    }
}
