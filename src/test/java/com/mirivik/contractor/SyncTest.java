/*
 * Starts the app's main and detail screens under Robolectric against the in-process server and
 * checks the sync tab. It checks which properties the tab lists, how a row shows pending work or a
 * finished sync, that a recycled row keeps its own property's state while another property
 * uploads, and that Sync All sends a new photo, an image edit and a folder comment. Test data is
 * made by writing database rows directly through DbUtils, as the app's screens save them, and the
 * tab is opened afterwards so its fragment reads them. Results are checked in three places: the
 * row's texts, the local rows' is_updated and is_done flags, and the server's own answers fetched
 * with the signed-in token.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.fragment.UploadedFragment;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.stubs.CalendarProvider;
import com.mirivik.stubs.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sync list, and syncing a submission from its row. The static helpers set up the rows the
 * app makes before a sync and are shared with SubmissionSyncerTest and NotifyTest.
 */
public class SyncTest extends AppTestCase {

    @Test
    public void listsPendingAndAllSyncedProperties() throws Exception {
        signInWithProperties(this);
        openDetail(this, "P1001");
        openDetail(this, "P1002");
        // Only P1001 gets pending work, so it should show Sync All with notify hidden, while P1002
        // shows All Synced with notify visible.
        editFolderComment(folder("P1001", "1000"), "Grout redone");

        ListView list = syncTab(this);
        // The list has header views, so rows are counted on the wrapped adapter; two saved
        // properties give two rows.
        assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        View pending = row(list, "P1001"), synced = row(list, "P1002");
        assertEquals("Sync All", text(pending, R.id.tv_all_sync));
        assertEquals(View.GONE, pending.findViewById(R.id.btn_notify).getVisibility());
        assertEquals("All Synced", text(synced, R.id.tv_all_sync));
        assertEquals(View.VISIBLE, synced.findViewById(R.id.btn_notify).getVisibility());

        // another account with no rows here: the tab switch's reload empties the list
        prefs().edit().putString("user_email", "other@example.com").commit();
        ((Activity) list.getContext()).findViewById(R.id.rbp_main_item_profile).performClick();
        // The properties were saved with the server account's email, so once user_email names
        // another account none of them is listed.
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    /** A row's views recycled for another property during an upload keep showing that property. */
    @Test
    public void recycledRowIsNotRedrawnBySync() throws Exception {
        prefs().edit().putBoolean("only_wifi", false).commit();
        signInWithProperties(this);
        openDetail(this, "P1001");
        openDetail(this, "P1002");
        // Both properties get pending work, so both rows offer Sync All.
        editFolderComment(folder("P1001", "1000"), "Grout redone");
        editFolderComment(folder("P1002", "1000"), "Tiles reset");
        ListView list = syncTab(this);
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // ListView positions count header views first, so they are subtracted to get adapter
        // positions.
        int first = list.getPositionForView(row(list, "P1001")) - list.getHeaderViewsCount();
        int other = list.getPositionForView(row(list, "P1002")) - list.getHeaderViewsCount();

        // A row view built by the adapter outside the list, so the test decides when it is
        // rebound.
        View views = adapter.getView(first, null, list);
        views.findViewById(R.id.rl_right).performClick();
        // Sync All opens a confirmation dialog; the sync starts only on its yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.cus_dialog_layout_btn_yes).performClick();
        // Rebinds the same views to P1002 while P1001 syncs, as a list does when a row scrolls
        // away.
        adapter.getView(other, views, list);
        // Waits until P1001's model is flagged failed, so the sync's callbacks have all run.
        waitFor(() -> ((PropertyModel) adapter.getItem(first)).getFailed());
        // The rebound views must still show P1002's state and stay clickable, so P1001's callbacks
        // did not draw into them.
        assertEquals("Sync All", text(views, R.id.tv_all_sync));
        assertTrue(views.findViewById(R.id.rl_right).isEnabled());
        assertEquals("All Synced", text(row(list, "P1001"), R.id.tv_all_sync));
    }

    @Test
    public void syncsNewPhotoCommentAndFolder() throws Exception {
        prefs().edit().putBoolean("only_wifi", false).commit();
        signInWithProperties(this);
        openDetail(this, "P1001");
        FolderModel folder = folder("P1001", "1000");
        // A new local photo, pending upload.
        ImageModel photo = takePhoto(folder, "IMG_20260301_120000.jpg");
        // EditActivity.updateComment / updateThumb on the done image D1001
        ImageModel done = db().findFirst(Selector.from(ImageModel.class).where("documentId", "=", "D1001"));
        // Only comment, thumb and is_updated are written; thumb 1 should come back from the server
        // as Mark 1.
        done.setComment("Counter replaced");
        done.setThumb(1);
        done.setUpdated(true);
        db().update(done, "comment", "thumb", "is_updated");
        editFolderComment(folder, "Grout redone");

        ListView list = syncTab(this);
        // Sync All opens a confirmation dialog first; the sync starts only on yes.
        row(list, "P1001").findViewById(R.id.rl_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure the pictures you want to upload are all your photos?",
                text(confirm.getWindow().getDecorView(), R.id.cus_dialog_layout_tv_message));
        confirm.findViewById(R.id.cus_dialog_layout_btn_yes).performClick();
        // The row's text flips once the sync has finished; every check below relies on that.
        waitFor(() -> "All Synced".equals(text(row(list, "P1001"), R.id.tv_all_sync)));

        ImageModel uploaded = db().findById(ImageModel.class, photo.getImageId());
        assertTrue(uploaded.getDone());
        assertFalse(uploaded.getUpdated());
        // The server held two images for P1001; the upload makes three.
        assertEquals(3, server.imageIds("P1001").size());
        assertTrue(server.imageIds("P1001").contains(uploaded.getDocumentId()));
        // The server returns the uploaded bytes as it stored them, so the thumb must match the
        // local file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(photo.getLocalPath()).toPath()),
                get(this, "/API/Images/thumb/" + uploaded.getDocumentId() + "/100"));
        assertFalse(db().findById(ImageModel.class, done.getImageId()).getUpdated());
        // Raw SQL reads is_done directly; the table name is the class's full name with dots as
        // underscores, DbUtils's default naming.
        DbModel syncedFolder = db().findDbModelFirst(new SqlInfo(
                "SELECT is_updated, is_done FROM com_mirivik_contractor_model_FolderModel WHERE id = ?", folder.getFolderId()));
        assertFalse(syncedFolder.getBoolean("is_updated"));
        assertTrue(syncedFolder.getBoolean("is_done"));
        // Without a Timestamp the server answers with every folder and image not deleted.
        JSONObject onServer = new JSONObject(new String(get(this, "/API/Properties/images?PropertySubmissionId=P1001"), "UTF-8"));
        // Index 0 relies on the server listing images in stored order, which updates leave
        // unchanged.
        JSONObject d1001 = onServer.getJSONArray("PropertyImages").getJSONObject(0);
        assertEquals("D1001", d1001.getJSONObject("Document").getString("DocumentId"));
        assertEquals("Counter replaced", d1001.getString("Comment"));
        assertEquals(1, d1001.getInt("Mark"));
        assertEquals("Grout redone", onServer.getJSONArray("PropertyFolders").getJSONObject(0).getString("Comment"));
    }

    // ---- shared setup: the rows the app makes ----

    static DbUtils db() {
        // Every helper uses the app's own DbUtils from DbHelper, so rows written here are the ones
        // the app reads.
        return DbHelper.getDbUtils(RuntimeEnvironment.getApplication());
    }

    /** Signed in, with the property rows PropertyFragment stores from the server's list (E4). */
    static void signInWithProperties(AppTestCase test) throws Exception {
        test.signIn();
        test.grantAllPermissions();
        // The server's property list for the signed-in account, fetched with its token.
        JSONArray list = new JSONArray(new String(get(test, "/API/Properties"), "UTF-8"));
        for (int i = 0; i < list.length(); i++) {
            PropertyModel property = new PropertyModel();
            property.setPropertySubmissionId(list.getJSONObject(i).getString("PropertySubmissionId"));
            property.setPropertyAddress(list.getJSONObject(i).getString("PropertyAddress"));
            property.setUserEmail(test.server.email());
            // An empty synced time means not yet loaded; openDetail waits for it to become
            // non-empty.
            property.setSyncedTime("");
            db().save(property);
        }
    }

    /** The detail screen as PropertyFragment's row opens it, once it has stored E6's folders and images. */
    static PropertyDetailActivity openDetail(AppTestCase test, String id) throws Exception {
        Intent intent = new Intent(test.app, PropertyDetailActivity.class)
                .putExtra("property_model", db().findById(PropertyModel.class, id));
        PropertyDetailActivity detail = Robolectric.buildActivity(PropertyDetailActivity.class, intent).setup().get();
        // Returns only once the synced time is set; a database error ends the wait with an
        // AssertionError rather than looping.
        test.waitFor(() -> {
            try {
                return !db().findById(PropertyModel.class, id).getSyncedTime().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return detail;
    }

    /** The property's folder of the given category, as E6 stored it. */
    static FolderModel folder(String propertyId, String category) throws Exception {
        // Goes through MakeReadyModel, whose rootId is matched against the category, then takes
        // the first folder with its makeReadyId; with no such MakeReadyModel the next line throws
        // NullPointerException.
        MakeReadyModel makeReady = db().findFirst(Selector.from(MakeReadyModel.class)
                .where("propertySubmissionId", "=", propertyId).and("rootId", "=", category));
        return db().findFirst(Selector.from(FolderModel.class).where("makeReadyId", "=", makeReady.getMakeReadyId()));
    }

    /** FolderSettingActivity.saveComment. */
    static void editFolderComment(FolderModel folder, String comment) throws Exception {
        folder.setComment(comment);
        folder.setUpdated(true);
        // Writes only these two columns, so other fields of the passed object cannot overwrite the
        // row.
        db().update(folder, "comment", "is_updated");
    }

    /** A camera shot (a real JPEG on the device) added to the folder as EditActivity's camera result adds it. */
    static ImageModel takePhoto(FolderModel folder, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        // A 16x16 blue bitmap saved as JPEG gives a small real file, so the upload sends real
        // bytes that syncsNewPhotoCommentAndFolder compares afterwards.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MakeReadyModel makeReady = db().findById(MakeReadyModel.class, folder.getMakeReadyId());
        ImageModel model = new ImageModel(file.getPath(), 30.26, -97.74);
        model.setImageName(name);
        model.setImageSize(file.length());
        model.setLocationId(folder.getLocationId());
        model.setLocationName(folder.getLocationName());
        model.setRoomId(folder.getRoomId());
        model.setRoomName(folder.getRoomName());
        model.setFolderId(folder.getFolderId());
        model.setCreateTime("2026/03/01 12:00:00");
        model.setUpdated(true);
        model.setPropertySubmissionId(makeReady.getPropertySubmissionId());
        // The pref's email ties the row to the signed-in account.
        model.setUserEmail(PrefsUtils.getPref("user_email", "").toString());
        // saveBindingId writes the generated id back into model, so getImageId works on the
        // returned object.
        db().saveBindingId(model);
        return model;
    }

    /** MainActivity (its fragments resume and read the database) with the sync tab chosen. */
    static ListView syncTab(AppTestCase test) throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbp_main_item_sync).performClick();
        UploadedFragment fragment = null;
        // Keeps the last UploadedFragment found; if there is none, fragment stays null and the
        // next line throws.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadedFragment) fragment = (UploadedFragment) f;
        }
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Waits until at least one row view has been laid out, since row() searches only child
        // views.
        test.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    static View row(ListView list, String id) {
        try {
            // Matches rows by address text: the first child with a matching address wins, and null
            // comes back if the row is not a current child, e.g. scrolled off.
            String address = db().findById(PropertyModel.class, id).getPropertyAddress();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (address.equals(text(list.getChildAt(i), R.id.tv_property_address))) return list.getChildAt(i);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    static String text(View parent, int id) {
        // Null-safe: a missing parent or view gives null, not an exception.
        View view = parent == null ? null : parent.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** A portal GET with the signed-in token. */
    static byte[] get(AppTestCase test, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(test.server.baseUrl() + StandInServer.PORTAL + path).openConnection();
        // The stored token already carries the Bearer prefix the server requires.
        connection.setRequestProperty("Authorization", test.prefs().getString("user_access_token", ""));
        // A 4xx or 5xx answer makes getInputStream throw IOException, so a failed GET fails the
        // calling test.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
