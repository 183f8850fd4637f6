/*
 * Robolectric tests for the folder settings screen opened from EditActivity's settings icon. They
 * cover editing the folder comment, moving the folder into the other make-ready category, refusing
 * a move when no other category is known, and deleting the folder. Each test uses EditTest's
 * static helpers to store the property and open the edit screen, then drives the settings screen
 * and checks the folder and image rows in the database. Results are handed back by hand with
 * receiveResult, because Robolectric records started activities but never runs them.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.sync.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.mirivik.contractor.EditTest.addPhoto;
import static com.mirivik.contractor.EditTest.image;
import static com.mirivik.contractor.EditTest.imageAt;
import static com.mirivik.contractor.EditTest.openEdit;
import static com.mirivik.contractor.EditTest.openProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FolderSettingTest extends AppTestCase {

    @Test
    public void folderCommentIsSavedAndBothScreensClose() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        EditActivity edit = openEdit(detail, "Pre Make Ready");
        FolderSettingActivity setting = openSetting(edit);
        // The folder id is read from the stored image before any change, so the folder row can be
        // fetched by id afterwards.
        int folderId = image(this, "D1001").getFolderId();
        assertEquals("Floor 1 + Kitchen", ((TextView) setting.findViewById(R.id.tv_detail)).getText().toString());

        // The comment item starts CommentActivity with the current text, and the test builds that
        // screen from the recorded intent.
        setting.findViewById(R.id.rbp_item_comment).performClick();
        Intent request = shadowOf(setting).getNextStartedActivity();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, request).setup().get();
        EditText input = comment.findViewById(R.id.et_comment);
        assertEquals("Before cleaning", input.getText().toString());
        input.setText("After cleaning");
        comment.findViewById(R.id.tv_confirm).performClick();
        // The comment screen's code and data go back to the settings screen, which must save the
        // text, flag the folder updated and finish with RESULT_OK.
        shadowOf(setting).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

        DbModel folder = folderRow(folderId);
        assertEquals("After cleaning", folder.getString("comment"));
        assertTrue(folder.getBoolean("is_updated"));
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // That OK is fed on to the edit screen, which must close with OK as well. The intent
        // answered is the one that opened settings, still queued because openSetting only peeked
        // at it.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void moveJoinsTheFolderToTheOtherCategory() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // The categories pref the app keeps from E5 (NewFolder and ChooseImageType fetch it).
        Robolectric.buildActivity(NewFolderActivity.class).setup();
        // Move builds its choice from this pref, so the test waits until it is stored.
        waitFor(() -> !prefs().getString("categories", "").isEmpty());
        // A camera photo is added so the move is shown to carry it along with the stored images.
        File photo = addPhoto(detail, "Pre Make Ready");
        // Both folder ids are taken before the move; afterwards D1001 is expected in D1002's
        // folder.
        int preFolder = image(this, "D1001").getFolderId();
        int postFolder = image(this, "D1002").getFolderId();
        FolderSettingActivity setting = openSetting(openEdit(detail, "Pre Make Ready"));

        setting.findViewById(R.id.rbp_item_move).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog names the one other category as the destination, and confirming it moves the
        // folder there.
        assertEquals("Post Make Ready", ((TextView) dialog.findViewById(R.id.dialog_delete_cancel_tv_message)).getText().toString());
        dialog.findViewById(R.id.cus_delete_btn).performClick();

        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // The source folder row is removed outright rather than flagged. Both its images take the
        // other folder's id, and D1001 is flagged updated.
        assertNull(DbHelper.getDbUtils(app).findById(FolderModel.class, preFolder));
        assertEquals(postFolder, image(this, "D1001").getFolderId());
        assertTrue(image(this, "D1001").getUpdated());
        assertEquals(postFolder, imageAt(this, photo).getFolderId());
        FolderModel post = DbHelper.getDbUtils(app).findById(FolderModel.class, postFolder);
        // Follows the destination folder to its make-ready to check that the merge landed in the
        // other category.
        assertEquals("2000", DbHelper.getDbUtils(app).findById(MakeReadyModel.class, post.getMakeReadyId()).getRootId());
    }

    /** With no categories stored there is no other category, so Move offers nothing. */
    @Test
    public void moveWithoutOtherCategoryStaysOnTheScreen() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        int folderId = image(this, "D1001").getFolderId();
        FolderSettingActivity setting = openSetting(openEdit(detail, "Pre Make Ready"));
        // With no categories pref at all the click does nothing and the screen stays open.
        setting.findViewById(R.id.rbp_item_move).performClick();
        assertFalse(setting.isFinishing());
        // nor with a stored answer that lacks the category list
        prefs().edit().putString("categories", "{}").commit();
        setting.findViewById(R.id.rbp_item_move).performClick();
        assertFalse(setting.isFinishing());
        // The image keeps its folder, so neither click moved anything.
        assertEquals(folderId, image(this, "D1001").getFolderId());
    }

    @Test
    public void deleteFlagsTheFolderAndRemovesItsImages() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        File photo = addPhoto(detail, "Pre Make Ready");
        int folderId = image(this, "D1001").getFolderId();
        FolderSettingActivity setting = openSetting(openEdit(detail, "Pre Make Ready"));

        // Delete asks for confirmation, and only the dialog's confirm button goes ahead.
        setting.findViewById(R.id.rbp_item_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cus_delete_btn).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // The folder row stays, with is_deleted and is_updated set, while its image rows are
        // removed and the camera photo's file is deleted from disk.
        DbModel folder = folderRow(folderId);
        assertTrue(folder.getBoolean("is_deleted"));
        assertTrue(folder.getBoolean("is_updated"));
        assertNull(image(this, "D1001"));
        assertNull(imageAt(this, photo));
        assertFalse(photo.exists());
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so a test can later take it with
     * getNextStartedActivity and answer it on the edit screen.
     */
    private static FolderSettingActivity openSetting(EditActivity edit) {
        edit.findViewById(R.id.iv_setting).performClick();
        Intent intent = shadowOf(edit).peekNextStartedActivity();
        return Robolectric.buildActivity(FolderSettingActivity.class, intent).setup().get();
    }

    /**
     * The folder is read as a raw row so is_deleted and is_updated can be checked by column name.
     */
    private DbModel folderRow(int id) throws Exception {
        return DbHelper.getDbUtils(app).findDbModelFirst(new SqlInfo(
                "SELECT * FROM com_mirivik_contractor_model_FolderModel WHERE id = ?", id));
    }
}
