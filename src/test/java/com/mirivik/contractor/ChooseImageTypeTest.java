/*
 * Drives ChooseImageTypeActivity under Robolectric and checks, through the shared database, what
 * each user path leaves behind. The paths covered are the make-ready/location/room choice and its
 * prompting toasts, camera and album photos stored as temp image rows, uploading into the
 * property's stored folders, discarding on back, surviving recreation, and clearing leftovers on a
 * later visit. Each test opens the screen through chooser(), which waits for the categories to
 * load, and then picks its choices with select(). shoot() and pickFromAlbum() stand in for the
 * camera and album apps by writing JPEG files and delivering their results. images() reads the
 * rows back through the IMAGES join, and expandAll() opens the lists to read the texts a user
 * would see.
 */
package com.mirivik.contractor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PhotoFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing make-ready/location/room and adding, confirming or discarding photos. */
@Config(qualifiers = "h1200dp")   // a tall screen, so the expanded lists show every row without scrolling
public class ChooseImageTypeTest extends AppTestCase {

    /** The property's images with their folder and group, as the chooser and the detail screen store them. */
    private static final String IMAGES = "SELECT i.image_name, i.image_local_path, i.is_temp, i.is_updated, i.createTime,"
            + " f.showName, f.is_temp AS folder_temp, m.rootId FROM com_mirivik_contractor_model_ImageModel i,"
            + " com_mirivik_contractor_model_FolderModel f, com_mirivik_contractor_model_MakeReadyModel m"
            + " WHERE i.folderId = f.id AND f.makeReadyId = m.id AND i.propertySubmissionId = ? ORDER BY i.image_name";

    /**
     * Runs before every test; locationDeniedForGoodIsNotAskedAgain later denies location itself,
     * overriding the grant made here.
     */
    @Before
    public void signedIn() throws Exception {
        signIn();
        grantAllPermissions();
    }

    /**
     * Each action button checks the choices in a fixed order (make-ready, then location, then
     * room, then photos) and toasts the first one missing. That is why each tap below moves one
     * step further along.
     */
    @Test
    public void choosesMakeReadyLocationAndRoomAskingForEachMissingOne() throws Exception {
        ChooseImageTypeActivity chooser = chooser(new Intent().putExtra("property_id", "P1003"));
        // The categories loaded while chooser() waited are kept in the preferences under
        // "categories", and the make-ready names come from there.
        assertTrue(prefs().getString("categories", "").contains("Post Make Ready"));

        // Camera, album and upload all run the same checks, so the test can alternate buttons and
        // still expect the next missing choice each time.
        click(chooser, R.id.btn_camera);
        assertEquals(chooser.getString(R.string.please_select_make_ready), ShadowToast.getTextOfLatestToast());
        click(chooser, R.id.tv_post_make_ready);
        assertTrue(chooser.findViewById(R.id.tv_post_make_ready).isSelected());
        click(chooser, R.id.btn_album);
        assertEquals(chooser.getString(R.string.please_select_location), ShadowToast.getTextOfLatestToast());

        click(chooser, R.id.ll_location);
        // The expected order is not alphabetical, so the popup must keep the tags in the order
        // they were loaded; sorting them would fail this assert.
        assertEquals(List.of("Floor 1", "Floor 2", "Exterior"), shownTags());
        pick("Floor 2");
        assertEquals("Floor 2", ((TextView) chooser.findViewById(R.id.tv_location)).getText().toString());
        click(chooser, R.id.btn_upload_photos);
        assertEquals(chooser.getString(R.string.please_select_room), ShadowToast.getTextOfLatestToast());

        click(chooser, R.id.ll_room);
        assertEquals(List.of("Kitchen", "Living Room", "Bathroom", "Bedroom"), shownTags());
        pick("Bathroom");
        assertEquals("Bathroom", ((TextView) chooser.findViewById(R.id.tv_room)).getText().toString());
        click(chooser, R.id.btn_upload_photos);
        // With all three choices made but no photo yet, upload only toasts; the screen must stay
        // open rather than finish with an empty result.
        assertEquals(chooser.getString(R.string.please_add_photos), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
    }

    /**
     * A camera shot must be stored at once as a temp, updated row under a folder named "location +
     * room". Its rootId is 2000 here, when Post Make Ready was chosen.
     */
    @Test
    public void cameraPhotoBecomesPendingTempImage() throws Exception {
        ChooseImageTypeActivity chooser = chooser(new Intent().putExtra("property_id", "P1003"));
        select(chooser, R.id.tv_post_make_ready, "Floor 2", "Bathroom");
        File photo = shoot(chooser);

        List<DbModel> rows = images("P1003");
        assertEquals(1, rows.size());
        DbModel row = rows.get(0);
        assertEquals(photo.getName(), row.getString("image_name"));
        assertEquals(photo.getPath(), row.getString("image_local_path"));
        assertEquals(1, row.getInt("is_temp"));
        assertEquals(1, row.getInt("is_updated"));
        // The assertion message is the stored value itself, so a failure shows the actual text
        // against the pattern yyyy/MM/dd HH:mm:ss.
        assertTrue(row.getString("createTime"), row.getString("createTime").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Floor 2 + Bathroom", row.getString("showName"));
        assertEquals("2000", row.getString("rootId"));
        // The chooser's list shows the make-ready group, the folder label with its photo count in
        // brackets, and the photo's file name under it.
        assertTrue(expandAll(chooser).containsAll(List.of("Post Make Ready", "Floor 2 + Bathroom (1)", photo.getName())));
    }

    @Test
    public void albumPhotosBecomePendingTempImages() throws Exception {
        // Pre Make Ready is chosen here, so both rows are expected with rootId 1000, unlike the
        // camera test's 2000.
        ChooseImageTypeActivity chooser = chooser(new Intent().putExtra("property_id", "P1003"));
        select(chooser, R.id.tv_pre_make_ready, "Exterior", "Kitchen");
        List<File> photos = pickFromAlbum(chooser);

        List<DbModel> rows = images("P1003");
        assertEquals(2, rows.size());
        // IMAGES orders rows by image_name, and the two album names sort in the order
        // pickFromAlbum lists them, so rows.get(i) lines up with photos.get(i).
        for (int i = 0; i < 2; i++) {
            assertEquals(photos.get(i).getPath(), rows.get(i).getString("image_local_path"));
            assertEquals(1, rows.get(i).getInt("is_temp"));
            assertEquals(1, rows.get(i).getInt("is_updated"));
            assertFalse(rows.get(i).getString("createTime").isEmpty());
            assertEquals("Exterior + Kitchen", rows.get(i).getString("showName"));
            assertEquals("1000", rows.get(i).getString("rootId"));
        }
        assertTrue(expandAll(chooser).containsAll(List.of("Pre Make Ready", "Exterior + Kitchen (2)",
                "IMG_20260301_090000.jpg", "IMG_20260302_090000.jpg")));
    }

    /**
     * Unlike the P1003 tests, P1001 already has stored folders, and the chooser is opened from the
     * detail screen.
     */
    @Test
    public void uploadPhotosSavesThemIntoTheShownFolder() throws Exception {
        // Detail of P1001 has stored its server folders; Add Photos opens the chooser.
        PropertyModel property = new PropertyModel();
        property.setPropertySubmissionId("P1001");
        property.setPropertyAddress("1208 Juniper Lane, Austin, TX 78704");
        property.setUserEmail(server.email());
        DbHelper.getDbUtils(app).save(property);
        PropertyDetailActivity detail = Robolectric.buildActivity(PropertyDetailActivity.class,
                new Intent().putExtra("property_model", property)).setup().get();
        // Waiting for the detail's loading dialog to close ensures its folders are stored before
        // the chooser reads them.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(detail, R.id.btn_choose_image);
        // The intent the detail screen started is reused as it is, so the chooser receives exactly
        // the extras the detail put in it.
        Intent open = shadowOf(detail).getNextStartedActivity();

        ChooseImageTypeActivity chooser = chooser(open);
        select(chooser, R.id.tv_post_make_ready, "Floor 1", "Kitchen");
        pickFromAlbum(chooser);
        // Upload must end the chooser with RESULT_OK; that result is what the detail screen gets
        // back below.
        click(chooser, R.id.btn_upload_photos);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // The two photos joined the stored Post Make Ready folder; no temp rows are left.
        List<DbModel> rows = images("P1001");
        // Four rows in all, two of them the album photos; none may stay temp, and neither may
        // their folders.
        assertEquals(4, rows.size());
        for (DbModel row : rows) {
            assertEquals(0, row.getInt("is_temp"));
            assertEquals(0, row.getInt("folder_temp"));
        }
        // Only two non-temp folders exist in the whole table, so the photos went into the existing
        // Floor 1 + Kitchen folder instead of creating a third one.
        assertEquals(2, DbHelper.getDbUtils(app).findDbModelAll(new SqlInfo("SELECT id FROM"
                + " com_mirivik_contractor_model_FolderModel WHERE is_temp = 0")).size());
        // Delivering the chooser's result to the detail screen makes it rebuild its list from the
        // database, and the asserts after this read that list.
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, null);
        ExpandableListView groups = detail.findViewById(R.id.elv_images);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        List<String> texts = expandAll(detail);
        // The detail screen labels its folders as "(1/3)", unlike the chooser's "(n)". The texts
        // are passed as the message so a mismatch shows what was actually shown.
        assertTrue(texts.toString(), texts.containsAll(List.of("Floor 1 + Kitchen (1/3)", "IMG_20260302_090000.jpg")));
    }

    @Test
    public void backWithPhotosDiscardsThemAfterConfirm() throws Exception {
        ChooseImageTypeActivity chooser = chooser(new Intent().putExtra("property_id", "P1003"));
        select(chooser, R.id.tv_post_make_ready, "Floor 1", "Bedroom");
        File photo = shoot(chooser);
        assertEquals(1, images("P1003").size());

        // Back is pressed while a temp photo exists, so the screen must ask before discarding it
        // instead of finishing straight away.
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(chooser.getString(R.string.upload_cancel),
                ((TextView) dialog.findViewById(R.id.cus_dialog_layout_tv_message)).getText().toString());
        dialog.findViewById(R.id.cus_dialog_layout_btn_yes).performClick();

        // Confirming clears every level this session created: the image rows, the property's
        // make-ready rows and the shot file on disk.
        assertTrue(chooser.isFinishing());
        assertTrue(images("P1003").isEmpty());
        assertTrue(DbHelper.getDbUtils(app).findDbModelAll(new SqlInfo("SELECT id FROM"
                + " com_mirivik_contractor_model_MakeReadyModel WHERE propertySubmissionId = ?", "P1003")).isEmpty());
        assertFalse(photo.exists());
    }

    /** Recreated while the camera is open: this session's photo stays, and the shot joins the chosen folder. */
    @Test
    public void recreatedScreenKeepsPhotosAndChoice() throws Exception {
        // The controller is kept, not just the activity, so recreate() can rebuild the screen
        // while a second camera request is still open.
        ActivityController<ChooseImageTypeActivity> controller = Robolectric.buildActivity(ChooseImageTypeActivity.class,
                new Intent(app, ChooseImageTypeActivity.class).putExtra("property_id", "P1003")).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        select(controller.get(), R.id.tv_post_make_ready, "Floor 2", "Bathroom");
        File first = shoot(controller.get());
        // This second camera intent is left unanswered until after recreation, so its EXTRA_OUTPUT
        // URI was chosen by the old instance.
        click(controller.get(), R.id.btn_camera);
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();

        controller.recreate();
        ChooseImageTypeActivity chooser = controller.get();
        // The shot is written through the old instance's URI, so the new instance must still know
        // that output file and the chosen location and room to file it under Floor 2 + Bathroom.
        try (OutputStream out = chooser.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            jpeg(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
        List<DbModel> rows = images("P1003");
        assertEquals(2, rows.size());
        for (DbModel row : rows) {
            assertEquals("Floor 2 + Bathroom", row.getString("showName"));
            assertEquals("2000", row.getString("rootId"));
        }
        // The first photo must survive recreation; the new instance may not treat this session's
        // rows as leftovers from an earlier visit.
        assertTrue(first.exists());
        assertTrue(expandAll(chooser).contains("Floor 2 + Bathroom (2)"));
    }

    /** A new visit clears what an earlier one left: temp rows that repeat saved ones, and their photos. */
    @Test
    public void leftoverTempRowsAreClearedOnTheNextVisit() throws Exception {
        PropertyModel property = new PropertyModel();
        property.setPropertySubmissionId("P1001");
        property.setUserEmail(server.email());
        DbHelper.getDbUtils(app).save(property);
        // Opening the detail screen stores P1001's folders, so the leftover temp rows below have
        // saved rows to repeat.
        Robolectric.buildActivity(PropertyDetailActivity.class, new Intent().putExtra("property_model", property)).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // This first chooser is never finished, so its temp photo, rows and folder are exactly
        // what the next visit has to clear.
        ChooseImageTypeActivity left = chooser(new Intent().putExtra("property_id", "P1001"));
        select(left, R.id.tv_post_make_ready, "Floor 1", "Kitchen");
        File photo = shoot(left);

        // Merely opening a second chooser for the same property must clear the leftovers, before
        // any button is pressed.
        chooser(new Intent().putExtra("property_id", "P1001"));
        for (String table : new String[]{"MakeReady", "Folder", "Image"}) {
            assertTrue(table, DbHelper.getDbUtils(app).findDbModelAll(new SqlInfo("SELECT id FROM com_mirivik_contractor_model_"
                    + table + "Model WHERE is_temp = 1")).isEmpty());
        }
        assertTrue(DbHelper.getDbUtils(app).findDbModelAll(new SqlInfo("SELECT id FROM"
                + " com_mirivik_contractor_model_FolderModel WHERE is_repeat = 1")).isEmpty());
        assertFalse(photo.exists());
    }

    /** A categories answer without the three lists leaves nothing to choose. */
    @Test
    public void categoriesAnswerMissingListsOffersNothing() throws Exception {
        // The stored host is changed so the categories request gets the answer the method name
        // describes. With nothing loaded, tapping Pre Make Ready does not count as a choice.
        prefs().edit().putString("host", prefs().getString("host", "") + "/API/Profiles?answer=").commit();
        ChooseImageTypeActivity chooser = chooser(new Intent().putExtra("property_id", "P1003"));
        click(chooser, R.id.tv_pre_make_ready);
        click(chooser, R.id.btn_camera);
        assertEquals(chooser.getString(R.string.please_select_make_ready), ShadowToast.getTextOfLatestToast());
    }

    /** Location denied for good: a toast, and no request again. */
    @Test
    public void locationDeniedForGoodIsNotAskedAgain() throws Exception {
        ChooseImageTypeActivity chooser = chooser(new Intent().putExtra("property_id", "P1003"));
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Denying in the shadow as well as in the result array keeps any later permission check by
        // the activity consistent with the denial.
        shadowOf(app).denyPermissions(location);
        // The result is delivered directly with the request code the activity handles; the
        // expected outcome is a toast and no further activity started.
        chooser.onRequestPermissionsResult(102, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(chooser.getString(R.string.permission_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Starts the chooser and waits until the categories have loaded. */
    private ChooseImageTypeActivity chooser(Intent intent) throws Exception {
        // setup() runs the whole creation path, after which the latest dialog is the categories'
        // loading dialog. It is captured before waiting so that a later dialog cannot replace it
        // in the condition.
        ChooseImageTypeActivity chooser = Robolectric.buildActivity(ChooseImageTypeActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        return chooser;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The choices are made in the same order the screen asks for them: make-ready first, then
     * location, then room.
     */
    private void select(ChooseImageTypeActivity chooser, int makeReady, String location, String room) {
        click(chooser, makeReady);
        click(chooser, R.id.ll_location);
        pick(location);
        click(chooser, R.id.ll_room);
        pick(room);
    }

    private ListView popupList() {
        // Reads the popup from the application shadow; asserting that it is showing catches a
        // click that opened nothing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private List<String> shownTags() {
        ListView list = popupList();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf compares items by their toString, so the tags are matched by the text
            // the adapter holds.
            tags.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return tags;
    }

    private void pick(String tag) {
        ListView list = popupList();
        int position = shownTags().indexOf(tag);
        // Clicking with a null view still calls the list's item-click listener, just as a tap on
        // that row would.
        list.performItemClick(null, position, position);
    }

    /** Camera: the camera app writes the shot through EXTRA_OUTPUT's URI and returns OK. */
    private File shoot(ChooseImageTypeActivity chooser) throws Exception {
        // The chooser names the output file; the test resolves its last URI segment inside
        // PhotoFileUtils.getPhotoDir() so it can check that same file.
        click(chooser, R.id.btn_camera);
        Intent camera = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(PhotoFileUtils.getPhotoDir(), output.getLastPathSegment());
        try (OutputStream out = chooser.getContentResolver().openOutputStream(output)) {
            jpeg(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A non-empty file proves the URI really maps to that path before the OK result reaches
        // the chooser.
        assertTrue(photo.length() > 0);
        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    /** Album: two photos on the device come back under AlbumActivity's result key. */
    private List<File> pickFromAlbum(ChooseImageTypeActivity chooser) throws Exception {
        // The album must be opened as AlbumActivity with a selection limit of 100, as the extra
        // asserts.
        click(chooser, R.id.btn_album);
        Intent album = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(100, album.getIntExtra("extra_image_select_count", 0));
        // The photos are written to the public DCIM Camera folder, outside the app's photo dir.
        // albumPhotosBecomePendingTempImages checks that the rows keep these paths unchanged.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        List<File> photos = List.of(new File(dir, "IMG_20260301_090000.jpg"), new File(dir, "IMG_20260302_090000.jpg"));
        ArrayList<String> paths = new ArrayList<>();
        for (File photo : photos) {
            try (OutputStream out = new FileOutputStream(photo)) {
                jpeg(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(photo.getPath());
        }
        // The result carries the paths as a String ArrayList under
        // AlbumActivity.EXTRA_SELECTED_IMAGES, the key the chooser reads them from.
        shadowOf(chooser).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(AlbumActivity.EXTRA_SELECTED_IMAGES, paths));
        return photos;
    }

    /**
     * Makes a 16×16 single-colour bitmap that callers compress to JPEG; each source writes a
     * different colour.
     */
    private static Bitmap jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }

    /**
     * Rows come back one per image, joined with its folder and make-ready, and sorted by
     * image_name.
     */
    private List<DbModel> images(String propertyId) throws Exception {
        return DbHelper.getDbUtils(app).findDbModelAll(new SqlInfo(IMAGES, propertyId));
    }

    /** Expands every make-ready group and every folder in it, as a user would, and returns the shown texts. */
    private static List<String> expandAll(Activity activity) {
        // Outer groups are expanded first, and the looper is run so their child views exist before
        // the nested lists are looked up.
        ExpandableListView groups = activity.findViewById(R.id.elv_images);
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            groups.expandGroup(i);
        }
        idle();
        for (ExpandableListView folder : collect(groups, ExpandableListView.class, new ArrayList<>())) {
            // collect() includes the outer list itself, so it is skipped here and only the nested
            // folder lists are expanded.
            for (int i = 0; folder != groups && i < folder.getExpandableListAdapter().getGroupCount(); i++) {
                folder.expandGroup(i);
            }
        }
        idle();
        List<String> texts = new ArrayList<>();
        for (TextView view : collect(groups, TextView.class, new ArrayList<>())) {
            // Only views actually shown count, so texts inside collapsed or hidden rows are left
            // out.
            if (view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static void idle() {
        // Runs 100 ms of queued main-thread work, enough for the lists to lay out the rows just
        // expanded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Walks the tree depth-first, adding the root before its children, and appends every view of
     * the given type to out.
     */
    private static <T extends View> List<T> collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }
}
