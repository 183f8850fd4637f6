/*
 * Tests the property detail screen against the test server: opening from the main list, reloading
 * after a server-side removal, the info toggle, the leave prompt with pending photos and the
 * confirm before adding photos. open builds the screen and waits for its loading dialog to close,
 * and detailIntent builds the intent the list would. Results are checked in the stored rows
 * through the IMAGES join and in the folder list that expandAll opens level by level. Native
 * graphics mode makes decoded thumbnails real bitmaps, so shownColor can read their pixels.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.stubs.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The property detail screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertyDetailTest extends AppTestCase {

    /**
     * Joins each image of a property to its folder and that folder's make-ready group; ordering by
     * documentId puts D1001 before D1002.
     */
    private static final String IMAGES = "SELECT i.documentId, i.is_done, i.image_url, f.showName, m.rootId"
            + " FROM com_mirivik_contractor_model_ImageModel i, com_mirivik_contractor_model_FolderModel f,"
            + " com_mirivik_contractor_model_MakeReadyModel m WHERE i.folderId = f.id AND f.makeReadyId = m.id"
            + " AND i.propertySubmissionId = ? ORDER BY i.documentId";

    @Before
    public void signedIn() throws Exception {
        // Every test starts signed in with permissions granted.
        signIn();
        grantAllPermissions();
    }

    @Test
    public void opensFromListWithServerFoldersAndThumbnails() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The list fills asynchronously and position returns -1 until P1001 is found, so this
        // waits for a position past 0.
        waitFor(() -> position(list, "P1001") > 0);
        int position = position(list, "P1001");
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PropertyDetailActivity.class.getName(), next.getComponent().getClassName());

        PropertyDetailActivity detail = open(next);
        // Opening stored both server images, done, with the same image_url and folder name, but in
        // different roots, so one folder name appears under two groups.
        List<DbModel> rows = images("P1001");
        assertEquals(2, rows.size());
        for (DbModel row : rows) {
            assertEquals(1, row.getInt("is_done"));
            assertEquals("API/Images/", row.getString("image_url"));
            assertEquals("Floor 1 + Kitchen", row.getString("showName"));
        }
        assertEquals("D1001", rows.get(0).getString("documentId"));
        assertEquals("1000", rows.get(0).getString("rootId"));
        assertEquals("2000", rows.get(1).getString("rootId"));
        assertEquals("1208 Juniper Lane, Austin, TX 78704", text(detail, R.id.tv_property_address));

        // The texts include both group names, the folder label with its count, both image names
        // and a note.
        List<String> texts = expandAll(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("Post Make Ready", "Pre Make Ready",
                "Floor 1 + Kitchen (1/1)", "IMG_20260105_093000.jpg", "IMG_20260112_141500.jpg", "Stained counter")));
        // With images, the no-image view is hidden and notify is enabled.
        assertEquals(View.GONE, detail.findViewById(R.id.rl_no_image).getVisibility());
        assertTrue(detail.findViewById(R.id.btn_notify).isEnabled());

        // Thumbnails come from the server, which answers only requests with the Authorization header.
        List<ImageView> thumbs = collect(detail.findViewById(R.id.elv_images), ImageView.class,
                R.id.iv_property_house, new ArrayList<>());
        // Two thumbnails must be bound before their pixels are checked.
        assertEquals(2, thumbs.size());
        // Passes once one thumbnail shows red and the other green, so both images loaded into
        // separate views.
        waitFor(() -> thumbs.stream().map(PropertyDetailTest::shownColor).collect(Collectors.toSet())
                .equals(Set.of(Color.RED, Color.GREEN)));
    }

    @Test
    public void reopenAppliesServerRemoval() throws Exception {
        // A first open stores both rows, and finishing it leaves them in the database.
        open(detailIntent("P1001")).finish();
        assertEquals(2, images("P1001").size());

        removeOnServer("P1001", "D1001");
        // After the removal, reopening drops D1001's row, and Pre Make Ready leaves the list since
        // it has no images left.
        PropertyDetailActivity detail = open(detailIntent("P1001"));
        List<DbModel> rows = images("P1001");
        assertEquals(1, rows.size());
        assertEquals("D1002", rows.get(0).getString("documentId"));
        List<String> texts = expandAll(detail);
        assertTrue(texts.contains("Post Make Ready"));
        assertFalse(texts.contains("Pre Make Ready"));
    }

    @Test
    public void infoExpandsAndCollapses() throws Exception {
        PropertyDetailActivity detail = open(detailIntent("P1003"));
        // P1003 has no images, so the no-image view shows; the expand control hides the info
        // section and a second tap shows it again.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_no_image).getVisibility());

        detail.findViewById(R.id.ll_property_info_expand).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.rl_property_detail).getVisibility());
        detail.findViewById(R.id.ll_property_info_expand).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_property_detail).getVisibility());
    }

    @Test
    public void leavingWithPendingPhotosAsksAndSyncReturnsOk() throws Exception {
        PropertyDetailActivity detail = open(detailIntent("P1001"));
        // Two make-ready groups: the chooser opens without the confirm dialog.
        detail.findViewById(R.id.btn_choose_image).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChooseImageTypeActivity.class.getName(), chooser.getComponent().getClassName());

        // The chooser saved a photo that is not uploaded yet, and returns OK.
        ImageModel pending = new ImageModel("/sdcard/HPA/photo/IMG_20260301_100000.jpg");
        pending.setImageName("IMG_20260301_100000.jpg");
        // The row is written directly into D1002's folder as a local image flagged updated, with
        // no document id set.
        pending.setFolderId(DbHelper.getDbUtils(app).findDbModelFirst(new SqlInfo(
                "SELECT folderId FROM com_mirivik_contractor_model_ImageModel WHERE documentId = ?", "D1002")).getInt("folderId"));
        pending.setPropertySubmissionId("P1001");
        pending.setUserEmail(server.email());
        pending.setUpdated(true);
        DbHelper.getDbUtils(app).saveBindingId(pending);
        // An OK result reloads the list, and the folder label count becomes (1/2).
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(expandAll(detail).contains("Floor 1 + Kitchen (1/2)"));

        // Going back with a pending photo asks; the dialog's cancel button reads Sync and finishes
        // the screen with RESULT_OK.
        detail.findViewById(R.id.iv_back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView sync = dialog.findViewById(R.id.cus_dialog_layout_btn_cancel);
        assertEquals("Sync", sync.getText().toString());
        sync.performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void addPhotosWithOneGroupConfirmsFirst() throws Exception {
        // P1002 has one make-ready group, so adding photos asks for agreement first and starts
        // nothing yet.
        PropertyDetailActivity detail = open(detailIntent("P1002"));
        detail.findViewById(R.id.btn_choose_image).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.pre_make_ready_agree_msg),
                ((TextView) dialog.findViewById(R.id.cus_dialog_layout_tv_message)).getText().toString());
        TextView agree = dialog.findViewById(R.id.cus_dialog_layout_btn_yes);
        assertEquals(detail.getString(R.string.agree), agree.getText().toString());

        agree.performClick();
        // Agreeing starts the chooser for result, carrying the property id.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChooseImageTypeActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("P1002", chooser.getStringExtra("property_id"));
        assertEquals(102, shadowOf(detail).getNextStartedActivityForResult().requestCode);
    }

    // ---- helpers ----

    /** The detail intent the property list builds, for a property the list has stored. */
    private Intent detailIntent(String id) throws Exception {
        // A stored property is passed as is; otherwise a minimal row with placeholder address and
        // deadline is saved first.
        PropertyModel property = DbHelper.getDbUtils(app).findById(PropertyModel.class, id);
        if (property != null) {
            return new Intent(app, PropertyDetailActivity.class).putExtra("property_model", property);
        }
        property = new PropertyModel();
        property.setPropertySubmissionId(id);
        property.setPropertyAddress(id + " address");
        property.setInspectionDeadline("12/31/2026");
        property.setUserEmail(server.email());
        DbHelper.getDbUtils(app).save(property);
        return new Intent(app, PropertyDetailActivity.class).putExtra("property_model", property);
    }

    /** Starts the detail screen and waits until its image fetch has finished. */
    private PropertyDetailActivity open(Intent intent) throws Exception {
        PropertyDetailActivity detail = Robolectric.buildActivity(PropertyDetailActivity.class, intent).setup().get();
        // Right after setup the loading dialog is the latest; it is captured before waiting
        // because later dialogs would replace it as latest.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        return detail;
    }

    private static int position(ListView list, String id) {
        // The adapter is rechecked on each pass, since it may still be null before the list loads;
        // -1 means not found.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PropertyModel && id.equals(((PropertyModel) item).getPropertySubmissionId())) {
                return i;
            }
        }
        return -1;
    }

    private List<DbModel> images(String propertyId) throws Exception {
        return DbHelper.getDbUtils(app).findDbModelAll(new SqlInfo(IMAGES, propertyId));
    }

    /** POST removeimage as another device of the same account would. */
    private void removeOnServer(String propertyId, String documentId) throws Exception {
        // Posts straight to the server with the app's stored host and token, outside the app, so
        // the app sees the removal only when it reloads.
        HttpURLConnection connection = (HttpURLConnection) new URL(prefs().getString("host", "")
                + "/API/images/removeimage").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", prefs().getString("user_access_token", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            // The JSON body is built by string concatenation of the two ids.
            out.write(("{\"PropertySubmissionId\":\"" + propertyId + "\",\"DocumentId\":\"" + documentId + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The server must answer 200 and no longer list the document for the property.
        assertEquals(200, connection.getResponseCode());
        assertFalse(server.imageIds(propertyId).contains(documentId));
    }

    /** Expands every make-ready group and every folder in it, as a user would, and returns the shown texts. */
    private List<String> expandAll(Activity activity) {
        ExpandableListView groups = activity.findViewById(R.id.elv_images);
        // Folder lists inside groups exist only after their group expands and the looper runs, so
        // expansion takes two passes with idle() between.
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            groups.expandGroup(i);
        }
        idle();
        for (ExpandableListView folder : collect(groups, ExpandableListView.class, View.NO_ID, new ArrayList<>())) {
            // collect includes the outer list itself, which is skipped so its groups are not
            // expanded twice.
            if (folder != groups) {
                for (int i = 0; i < folder.getExpandableListAdapter().getGroupCount(); i++) {
                    folder.expandGroup(i);
                }
            }
        }
        idle();
        List<String> texts = new ArrayList<>();
        for (TextView view : collect(groups, TextView.class, View.NO_ID, new ArrayList<>())) {
            // Only shown texts count, so views under collapsed rows are left out.
            if (view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static void idle() {
        // Advances the main looper's clock 100 ms, running the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The views of the type (and id, unless NO_ID) under view, view included. */
    private static <T extends View> List<T> collect(View view, Class<T> type, int id, List<T> out) {
        // Walks depth-first, parent before children; NO_ID matches any id.
        if (type.isInstance(view) && (id == View.NO_ID || view.getId() == id)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, id, out);
            }
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The seed images are 16x16 JPEGs, D1001 red and D1002 green: the color of a 16x16 bitmap shown, else 0. */
    private static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Anything but a bitmap 16 pixels wide gives 0.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap().getWidth() != 16) {
            return 0;
        }
        // The centre pixel (8, 8) is sampled, and a channel must beat both others by more than 80:
        // (250, 20, 30) gives RED, (30, 240, 40) gives GREEN and (120, 100, 90) gives 0.
        int pixel = ((BitmapDrawable) drawable).getBitmap().getPixel(8, 8);
        int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
        return red > green + 80 && red > blue + 80 ? Color.RED : green > red + 80 && green > blue + 80 ? Color.GREEN : 0;
    }
}
