/*
 * Robolectric tests of moving images between folders. The edit screen or the preview starts
 * MoveToActivity, which reports the picked folder as an activity result. Its new-folder button
 * starts NewFolderActivity, whose three drop-downs produce the folder that MoveTo then adds.
 * Robolectric does not launch started activities, so each test takes the started intent with
 * shadowOf, builds the next activity from it and hands results back with receiveResult against
 * that same intent. Assertions cover the returned extras, the shown lists and the rows DbUtils
 * stores; the EditTest and PreviewTest helpers open P1001 and add photos first.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.sync.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.mirivik.contractor.EditTest.addPhoto;
import static com.mirivik.contractor.EditTest.image;
import static com.mirivik.contractor.EditTest.imageAt;
import static com.mirivik.contractor.EditTest.openEdit;
import static com.mirivik.contractor.EditTest.openProperty;
import static com.mirivik.contractor.EditTest.row;
import static com.mirivik.contractor.PreviewTest.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoveToTest extends AppTestCase {

    @Test
    public void checkedImagesMoveToThePickedFolder() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // The added local photo joins D1001 in Pre Make Ready, so the edit list holds two rows and
        // checking rows 0 and 1 selects a stored server image and a local file together.
        File photo = addPhoto(detail, "Pre Make Ready");
        // Both folder ids are read before the move, since D1001's row changes and the old folder
        // row is gone afterwards.
        int oldFolder = image(this, "D1001").getFolderId();
        int target = image(this, "D1002").getFolderId();
        EditActivity edit = openEdit(detail, "Pre Make Ready");
        row(edit, 0).findViewById(R.id.ll_check).performClick();
        row(edit, 1).findViewById(R.id.ll_check).performClick();

        // Tapping move starts MoveToActivity for the checked images; the started intent is kept as
        // request because receiveResult must name it later.
        edit.findViewById(R.id.rbp_item_move).performClick();
        Intent request = shadowOf(edit).getNextStartedActivity();
        MoveToActivity moveTo = Robolectric.buildActivity(MoveToActivity.class, request).setup().get();
        ExpandableListView list = moveTo.findViewById(R.id.elv_images);
        // Moving from Pre Make Ready, MoveTo offers a single group, Post Make Ready, whose first
        // folder is D1002's.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Post Make Ready", ((MakeReadyModel) list.getExpandableListAdapter().getGroup(0)).getRootName());
        // Group 0, child 0 is packed and turned into a flat list position, and clicking it picks
        // that folder and sets MoveTo's result with the new and old folder ids.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);

        Intent result = shadowOf(moveTo).getResultIntent();
        assertEquals(target, result.getIntExtra("folder_id", 0));
        assertEquals(oldFolder, result.getIntExtra("old_folder_id", 0));
        // Only when the result reaches the edit screen is the move carried out there.
        shadowOf(edit).receiveResult(request, shadowOf(moveTo).getResultCode(), result);

        // Afterwards the edit list is empty, both D1001 and the local photo point at the target
        // folder, D1001 is flagged updated, and the emptied old folder row is deleted.
        assertEquals(0, ((RecyclerView) edit.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(target, image(this, "D1001").getFolderId());
        assertTrue(image(this, "D1001").getUpdated());
        assertEquals(target, imageAt(this, photo).getFolderId());
        assertNull(DbHelper.getDbUtils(app).findById(FolderModel.class, oldFolder));
    }

    @Test
    public void newFolderChoiceIsAddedToTheMoveList() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        PreviewActivity preview = openPreview(detail, "Pre Make Ready", 0);
        preview.findViewById(R.id.rbp_item_move).performClick();
        MoveToActivity moveTo = Robolectric.buildActivity(MoveToActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        moveTo.findViewById(R.id.btn_new_folder).performClick();
        Intent request = shadowOf(moveTo).getNextStartedActivity();
        // The second started intent, from MoveTo, is kept as request for NewFolder's reply.
        NewFolderActivity newFolder = openNewFolder(request);

        // Entry 1 of make ready, entry 1 of location and entry 2 of room; the extras asserted
        // below are what these positions map to in the categories the screen loaded.
        choose(newFolder, R.id.ll_make_ready, 1);
        choose(newFolder, R.id.ll_location, 1);
        choose(newFolder, R.id.ll_room, 2);
        newFolder.findViewById(R.id.btn_save).performClick();
        Intent result = shadowOf(newFolder).getResultIntent();
        assertTrue(newFolder.isFinishing());
        assertEquals("2000", result.getStringExtra("root_id"));
        assertEquals("Floor 2", result.getStringExtra("location_name"));
        assertEquals("12", result.getStringExtra("room_id"));
        // Replying to MoveTo adds the new folder to the shown group and stores it.
        shadowOf(moveTo).receiveResult(request, shadowOf(newFolder).getResultCode(), result);

        ExpandableListAdapter list = ((ExpandableListView) moveTo.findViewById(R.id.elv_images)).getExpandableListAdapter();
        // The group now holds the existing folder plus the new one at child 1, shown as location
        // and room names joined by " + ".
        assertEquals(2, list.getChildrenCount(0));
        FolderModel added = (FolderModel) list.getChild(0, 1);
        assertEquals("Floor 2 + Bathroom", added.getShowName());
        // The stored folder keeps room id 12 and sits under a make-ready row whose root id matches
        // the chosen entry.
        FolderModel saved = DbHelper.getDbUtils(app).findById(FolderModel.class, added.getFolderId());
        assertEquals("12", saved.getRoomId());
        assertEquals("2000", DbHelper.getDbUtils(app).findById(MakeReadyModel.class, saved.getMakeReadyId()).getRootId());
    }

    @Test
    public void newFolderSaveAsksForEachMissingChoice() throws Exception {
        signIn();
        // A bare intent with no extras is enough for NewFolder's checks.
        NewFolderActivity newFolder = openNewFolder(new Intent(app, NewFolderActivity.class));
        int[] lists = {R.id.ll_make_ready, R.id.ll_location, R.id.ll_room};
        int[] messages = {R.string.please_select_make_ready, R.string.please_select_location, R.string.please_select_room};
        // Each pass taps save with the i-th choice still missing and expects that choice's message
        // with the screen left open, then picks entry 0 of that list so the next tap moves on;
        // save checks make ready, location, room in this order. The last pick is not followed by a
        // save.
        for (int i = 0; i < 3; i++) {
            newFolder.findViewById(R.id.btn_save).performClick();
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(newFolder.isFinishing());
            choose(newFolder, lists[i], 0);
        }
    }

    @Test
    public void tempFoldersAreReusedAndSavedOnce() throws Exception {
        openProperty(this, "P1001");
        Intent temp = tempIntent();
        MoveToActivity moveTo = Robolectric.buildActivity(MoveToActivity.class, temp).setup().get();
        // This first reply creates a temp folder before the count is taken, so the next step
        // measures only the matching case.
        newFolder(moveTo, "2", "Floor 2", "12", "Bathroom");
        // The repeat branch of addLocationFolder: linked to the saved folder, stored once.
        long before = folderCount();
        newFolder(moveTo, "1", "Floor 1", "10", "Kitchen");
        assertEquals(before + 1, folderCount());
        // D1001's folder is the saved one; its repeat flag and repeatId lead to the copy.
        FolderModel saved = DbHelper.getDbUtils(app).findById(FolderModel.class, image(this, "D1001").getFolderId());
        assertTrue(saved.getRepeat());
        FolderModel copy = DbHelper.getDbUtils(app).findById(FolderModel.class, saved.getRepeatId());
        assertEquals(saved.getFolderId(), copy.getRepeatId());

        // A later visit reuses the temp folder made for the same location and room.
        moveTo = Robolectric.buildActivity(MoveToActivity.class, temp).setup().get();
        // The count is retaken after the new activity's setup, so rows stored during setup are
        // excluded and only the new-folder reply is measured.
        before = folderCount();
        newFolder(moveTo, "2", "Floor 2", "12", "Bathroom");
        assertEquals(before, folderCount());
    }

    /** Each temp visit finds the copies of the saved groups and folders the first one made, linked both ways. */
    @Test
    public void tempModeCopiesSavedGroupsAndFoldersOnce() throws Exception {
        openProperty(this, "P1001");
        Intent temp = tempIntent();
        // Two full setups from the same intent; the temp make-ready count staying at 2 shows the
        // second visit copied nothing.
        Robolectric.buildActivity(MoveToActivity.class, temp).setup();
        Robolectric.buildActivity(MoveToActivity.class, temp).setup();

        DbUtils db = DbHelper.getDbUtils(app);
        assertEquals(2, db.count(Selector.from(MakeReadyModel.class).where("is_temp", "=", 1)));
        FolderModel saved = db.findById(FolderModel.class, image(this, "D1001").getFolderId());
        // From D1001's folder to its group: the group's repeatId names the group copy, whose
        // repeatId names it back, and the folder copy is filed under the group copy, not under the
        // saved group.
        MakeReadyModel savedGroup = db.findById(MakeReadyModel.class, saved.getMakeReadyId());
        assertTrue(savedGroup.getRepeat());
        assertEquals(savedGroup.getMakeReadyId(), db.findById(MakeReadyModel.class, savedGroup.getRepeatId()).getRepeatId());
        assertTrue(saved.getRepeat());
        FolderModel copy = db.findById(FolderModel.class, saved.getRepeatId());
        assertEquals(saved.getFolderId(), copy.getRepeatId());
        assertEquals(savedGroup.getRepeatId(), copy.getMakeReadyId());
    }

    /** A categories answer without the three lists leaves the choices empty. */
    @Test
    public void newFolderWithAnswerMissingListsOffersNothing() throws Exception {
        signIn();
        // Appending a path with an empty answer parameter to the host preference changes the base
        // URL every later request uses, so the categories reply comes from there.
        prefs().edit().putString("host", prefs().getString("host", "") + "/API/Profiles?answer=").commit();
        NewFolderActivity newFolder = openNewFolder(new Intent(app, NewFolderActivity.class));
        // With no entries to pick, save stops at the first check.
        newFolder.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.please_select_make_ready), ShadowToast.getTextOfLatestToast());
    }

    /** MoveTo as the chooser's editor opens it for P1001's temp rows. */
    private Intent tempIntent() {
        // One Intent object is reused for several builds; each build makes its own activity with
        // identical extras.
        return new Intent(app, MoveToActivity.class).putExtra("folderId", 0).putExtra("root_id", "1000")
                .putExtra("location_id", "3").putExtra("room_id", "13").putExtra("property_id", "P1001")
                .putExtra("is_temp_data", true);
    }

    private NewFolderActivity openNewFolder(Intent intent) throws Exception {
        NewFolderActivity newFolder = Robolectric.buildActivity(NewFolderActivity.class, intent).setup().get();
        // Waits until the categories preference is non-empty, so the drop-downs have entries
        // before choose() opens them.
        waitFor(() -> !prefs().getString("categories", "").isEmpty());
        return newFolder;
    }

    /** Opens one of NewFolder's drop-downs and taps an entry. */
    private void choose(NewFolderActivity newFolder, int layoutId, int position) {
        newFolder.findViewById(layoutId).performClick();
        // The drop-down opens as a popup window whose content is a ListView; the latest popup is
        // taken, so each choose() must follow its own click.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The position is passed as the id too.
        list.performItemClick(null, position, position);
    }

    /** Hands MoveTo the folder NewFolderActivity returns for a Pre Make Ready location and room. */
    private static void newFolder(MoveToActivity moveTo, String locationId, String location, String roomId, String room) {
        // NewFolderActivity is never built here: the started intent serves only as the request
        // receiveResult matches, and the reply imitates NewFolder's extras with RESULT_OK.
        moveTo.findViewById(R.id.btn_new_folder).performClick();
        Intent data = new Intent().putExtra("root_id", "1000").putExtra("root_name", "Pre Make Ready")
                .putExtra("location_id", locationId).putExtra("location_name", location)
                .putExtra("room_id", roomId).putExtra("room_name", room);
        shadowOf(moveTo).receiveResult(shadowOf(moveTo).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    private long folderCount() throws Exception {
        // Every folder row, temp or not, is counted, so a before and after difference shows the
        // rows one step added.
        return DbHelper.getDbUtils(app).count(Selector.from(FolderModel.class));
    }
}
