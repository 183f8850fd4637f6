/*
 * Robolectric tests for EditActivity, the folder screen reached from a property's detail screen.
 * They cover row selection and select-all, swipe delete, the location listener's lifecycle, a
 * final location denial, size text under a comma locale, and cached photo cleanup. The static
 * helpers at the bottom lay the path each test takes: openProperty stores a property and opens its
 * detail screen, and editIntent taps the folder's Edit in that screen's list. openEdit or addPhoto
 * then start EditActivity from the recorded intent, and row, image, imageRow and imageAt read the
 * outcome from the view or the database. The helpers are package-visible so FolderSettingTest can
 * reuse them, and they rely on AppTestCase's app, server, prefs and waitFor.
 */
package com.mirivik.contractor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.adapter.MakeReadyAdapter;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PhotoFileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditTest extends AppTestCase {

    @Test
    public void checksRowsThenSelectsAllAndBackReturnsOk() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // Adds one camera photo so the list has two rows, which the select-all checks at positions
        // 0 and 1 rely on.
        addPhoto(detail, "Pre Make Ready");
        EditActivity edit = openEdit(detail, "Pre Make Ready");
        TextView title = edit.findViewById(R.id.tv_detail);
        TextView selectAll = edit.findViewById(R.id.tv_select_all);
        assertEquals("Floor 1 + Kitchen (1/2)", title.getText().toString());

        // Checking one row switches the toolbar into selection mode: the title becomes a count of
        // checked files, select-all appears and the settings icon is hidden.
        row(edit, 0).findViewById(R.id.ll_check).performClick();
        assertEquals("1 file selected", title.getText().toString());
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.iv_setting).getVisibility());

        // Select-all checks every row, so the count goes from 1 to 2 and the button's own label
        // changes to its cancel text.
        selectAll.performClick();
        assertEquals("2 files selected", title.getText().toString());
        assertEquals("Cancel All", selectAll.getText().toString());
        assertTrue(row(edit, 0).findViewById(R.id.iv_select).isSelected());
        assertTrue(row(edit, 1).findViewById(R.id.iv_select).isSelected());

        // Back is passed straight to onKeyDown. Even with rows still selected it must finish the
        // screen with RESULT_OK.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void swipeDeleteRemovesRowsAndClosesDialog() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // The photo file is kept so the end of the test can check that both its row and its file
        // are gone.
        File photo = addPhoto(detail, "Pre Make Ready");
        EditActivity edit = openEdit(detail, "Pre Make Ready");
        RecyclerView list = edit.findViewById(R.id.recycler_view);

        // Each pass deletes whatever row is on top, so left is the count expected afterwards: with
        // two rows it goes 2 to 1, then 1 to 0.
        for (int left = 1; left >= 0; left--) {
            row(edit, 0).findViewById(R.id.delete).performClick();
            // Delete asks through a dialog, and only its confirm button deletes. The dialog must
            // be closed once it has.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.cus_delete_btn).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(left, list.getAdapter().getItemCount());
        }
        // D1001 keeps its row, flagged deleted and updated, and is read as a raw row so the flags
        // can be read by column name. The camera photo has no row left and its file is removed.
        DbModel done = imageRow(this, "D1001");
        assertTrue(done.getBoolean("is_deleted") && done.getBoolean("is_updated"));
        assertNull(imageAt(this, photo));
        assertFalse(photo.exists());
    }

    /** Location updates end with the screen; a location denial for good is not asked again. */
    @Test
    public void locationUpdatesEndWithScreenAndFinalDenialIsNotAskedAgain() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // Built through a controller rather than openEdit, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                editIntent(detail, "Pre Make Ready")).setup();
        // The shadow location manager records the registered listeners, so the screen's
        // locationListener field can be looked up in them directly.
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(location.getLocationUpdateListeners().contains(controller.get().locationListener));
        // Tearing the screen down must unregister that same listener object.
        controller.pause().stop().destroy();
        assertFalse(location.getLocationUpdateListeners().contains(controller.get().locationListener));

        // A second screen is opened to receive the permission answer.
        EditActivity edit = openEdit(detail, "Pre Make Ready");
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // No rationale flag is set, so the denial reads as one made for good. The screen must show
        // the permission message and start no further activity.
        shadowOf(app).denyPermissions(permissions);
        edit.onRequestPermissionsResult(102, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(edit.getString(R.string.permission_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    /** Sizes are formatted and read back in the device's locale, here one with a decimal comma. */
    @Test
    public void rowSizesShowUnderACommaLocale() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        Locale locale = Locale.getDefault();
        // The default locale is swapped for one with a decimal comma, and restored in finally so
        // later tests keep the original.
        Locale.setDefault(Locale.GERMANY);
        try {
            EditActivity edit = openEdit(detail, "Pre Make Ready");
            // The pattern accepts only a dot as separator, so under the German default the size
            // must still read as digits, dot, digits and MB, for example 0.01MB.
            assertTrue(((TextView) row(edit, 0).findViewById(R.id.tv_image_size)).getText().toString().matches("\\d+\\.\\d+MB"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cachedPhotoIsDeletedOnlyUnderAppFoldersWhenNotKept() throws Exception {
        // Four JPEGs are placed in the photo, compress and picture cache folders and in the camera
        // folder under the storage root.
        String root = PhotoFileUtils.getStorageRoot();
        File photo = jpeg(new File(PhotoFileUtils.getPhotoDir(), "IMG_1.jpg"));
        File compressed = jpeg(new File(PhotoFileUtils.getCompressDir(), "IMG_2.jpg"));
        File cached = jpeg(new File(PhotoFileUtils.getPicCacheDir(), "IMG_3.jpg"));
        File camera = jpeg(new File(root + "/DCIM/Camera", "IMG_4.jpg"));

        // With save_photo on, deleting a file from the photo folder is refused. commit writes the
        // flag before the call reads it.
        prefs().edit().putBoolean("save_photo", true).commit();
        PhotoFileUtils.deleteCachedPhoto(app, photo.getPath());
        assertTrue(photo.exists());

        // With save_photo off only the photo and compress folders lose their files. The picture
        // cache and camera folders keep theirs, and an empty path must not throw.
        prefs().edit().putBoolean("save_photo", false).commit();
        for (File file : new File[] {photo, compressed, cached, camera}) {
            PhotoFileUtils.deleteCachedPhoto(app, file.getPath());
        }
        PhotoFileUtils.deleteCachedPhoto(app, "");
        assertFalse(photo.exists());
        assertFalse(compressed.exists());
        assertTrue(cached.exists());
        assertTrue(camera.exists());
    }

    // ---- setup shared by this job group's tests ----

    /**
     * Signs in, stores the property row as PropertyFragment stores E4's list and opens its detail
     * screen with that model, as a list tap does, until E6's rows are stored.
     */
    static PropertyDetailActivity openProperty(AppTestCase t, String propertyId) throws Exception {
        t.grantAllPermissions();
        t.signIn();
        PropertyModel property = new PropertyModel();
        property.setPropertySubmissionId(propertyId);
        property.setUserEmail(t.server.email());
        // An empty synced time is the marker the wait below polls: the property only counts as
        // loaded once that value has been replaced.
        property.setSyncedTime("");
        DbHelper.getDbUtils(t.app).save(property);
        Intent intent = new Intent(t.app, PropertyDetailActivity.class).putExtra("property_model", property);
        PropertyDetailActivity detail = Robolectric.buildActivity(PropertyDetailActivity.class, intent).setup().get();
        // stored() reloads the row from the database on every poll instead of reading the local
        // object, which is never changed.
        t.waitFor(() -> !"".equals(stored(t, propertyId).getSyncedTime()));
        return detail;
    }

    /** The folder list PropertyDetail shows inside a make-ready group, built as its list builds it. */
    static ExpandableListView folderList(PropertyDetailActivity detail, String rootName) {
        ExpandableListView groups = detail.findViewById(R.id.elv_images);
        MakeReadyAdapter adapter = (MakeReadyAdapter) groups.getExpandableListAdapter();
        // Walks the groups until the root name matches. There is no bound, so the name must be
        // present.
        int g = 0;
        while (!rootName.equals(((MakeReadyModel) adapter.getGroup(g)).getRootName())) g++;
        // Child 0 of a group is itself an ExpandableListView of folders, so it is built on demand
        // through getChildView with no view to reuse.
        return (ExpandableListView) adapter.getChildView(g, 0, true, null, groups);
    }

    /** Taps the "Edit" of the group's folder; returns the intent the app started. */
    static Intent editIntent(PropertyDetailActivity detail, String rootName) {
        ExpandableListView folders = folderList(detail, rootName);
        // Group 0 of the folder list is taken as the folder. Its Edit link starts an activity,
        // which Robolectric records instead of launching.
        folders.getExpandableListAdapter().getGroupView(0, false, null, folders).findViewById(R.id.tv_edit).performClick();
        // getNextStartedActivity also takes the intent off the queue, so each call to editIntent
        // yields the intent from its own tap.
        return shadowOf(detail).getNextStartedActivity();
    }

    static EditActivity openEdit(PropertyDetailActivity detail, String rootName) {
        // setup runs create, start and resume, so the returned screen already has its list bound.
        return Robolectric.buildActivity(EditActivity.class, editIntent(detail, rootName)).setup().get();
    }

    /** Takes a photo into the folder through EditActivity's camera path, then goes back to detail. */
    static File addPhoto(PropertyDetailActivity detail, String rootName) throws Exception {
        Intent editIntent = editIntent(detail, rootName);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent).setup().get();
        // The add button opens a picker dialog, and its take-photo button fires
        // ACTION_IMAGE_CAPTURE with an output Uri.
        edit.findViewById(R.id.rbp_item_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cus_photo_from_dialog_layout_btn_take_photo).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs, so the test writes a real JPEG into the photo folder, named after the
        // Uri's last segment, where the app expects the capture.
        File photo = jpeg(new File(PhotoFileUtils.getPhotoDir(), output.getLastPathSegment()));
        // RESULT_OK with no data plays the part of a camera that wrote its picture to
        // EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        // Back sets the edit screen's result, which is then handed to the detail screen as the
        // answer to its edit request.
        edit.findViewById(R.id.iv_back).performClick();
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        return photo;
    }

    static View row(EditActivity edit, int position) {
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        // Idling the main looper lets pending adapter updates lay out. Without it
        // findViewHolderForAdapterPosition can find no holder for a row not yet bound.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static File jpeg(File file) throws Exception {
        // Parent folders are created first because the app's folders may not exist yet. A 16x16
        // bitmap is then compressed so the file is a valid JPEG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static PropertyModel stored(AppTestCase t, String propertyId) {
        // Checked exceptions are rethrown as AssertionError so this lookup can run inside the
        // waitFor lambda.
        try {
            return DbHelper.getDbUtils(t.app).findFirst(Selector.from(PropertyModel.class).where("propertySubmissionId", "=", propertyId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static ImageModel image(AppTestCase t, String documentId) throws Exception {
        return DbHelper.getDbUtils(t.app).findFirst(Selector.from(ImageModel.class).where("documentId", "=", documentId));
    }

    static DbModel imageRow(AppTestCase t, String documentId) throws Exception {
        // Raw SQL returns a DbModel, so is_deleted and is_updated can be read by column name. The
        // table name is written out as the model's class name with underscores.
        return DbHelper.getDbUtils(t.app).findDbModelFirst(new SqlInfo(
                "SELECT * FROM com_mirivik_contractor_model_ImageModel WHERE documentId = ?", documentId));
    }

    static ImageModel imageAt(AppTestCase t, File localFile) throws Exception {
        // Finds the image by its local file path. It returns null once no row points at that file.
        return DbHelper.getDbUtils(t.app).findFirst(Selector.from(ImageModel.class).where("image_local_path", "=", localFile.getPath()));
    }
}
