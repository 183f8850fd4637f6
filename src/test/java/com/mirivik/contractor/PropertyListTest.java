/*
 * Drives the property list of PropertyFragment inside a Robolectric-built MainActivity, against
 * the test server and a stub calendar provider that the tests register themselves. Each test signs
 * in, may seed the local database, switches simulated mobile data on or off, then calls start()
 * and works the list through real touch and click events: pull() for reloads, the search bar and
 * the sort popup. Assertions read the adapter, the cached rows for the signed-in email, the shared
 * preferences and the calendar events table. assertEvents() checks that table one-to-one against
 * the rows. start() must run before any helper that reads root or activity.
 */
package com.mirivik.contractor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mirivik.contractor.adapter.PropertyAdapter;
import com.mirivik.contractor.fragment.PropertyFragment;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.stubs.CalendarProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The property list of PropertyFragment (tab 0 of MainActivity). */
public class PropertyListTest extends AppTestCase {
    /**
     * Calendar provider tables, queried directly to check what the app wrote; tests that need them
     * register the stub provider under the same authority.
     */
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    private static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

    /**
     * Set by start(); every helper that reaches the list goes through root, so calling one before
     * start() fails.
     */
    private MainActivity activity;
    private View root;

    @Test
    public void showsServerPropertiesAndCachesThem() throws Exception {
        // Both image caches are emptied so the house photos must be fetched again, and the
        // placeholder shows until they arrive.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        startOnline();

        PropertyAdapter adapter = adapter();
        ListView list = listView().getRefreshableView();
        List<View> rows = new ArrayList<>();
        // Rows are built straight from the adapter rather than read from the laid-out list, so all
        // three exist even if the list has not been measured.
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        assertEquals("1208 Juniper Lane, Austin, TX 78704", text(rows.get(0), R.id.tv_property_address));
        assertEquals("12/31/2026", text(rows.get(0), R.id.tv_property_deadline));
        assertEquals("77 Harbor View Drive, Tampa, FL 33602", text(rows.get(1), R.id.tv_property_address));
        assertEquals("03/15/2026", text(rows.get(1), R.id.tv_property_deadline));
        assertEquals("5 Elm Court, Denver, CO 80203", text(rows.get(2), R.id.tv_property_address));
        // Only the second row shows the notify area; the other two keep it gone.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.rl_notify).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.rl_notify).getVisibility());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.rl_notify).getVisibility());

        // the house photos come from the server (16x16 there, unlike the 48x48 placeholder)
        ImageView photo0 = rows.get(0).findViewById(R.id.iv_property_house);
        ImageView photo1 = rows.get(1).findViewById(R.id.iv_property_house);
        // Photo loading is asynchronous, so the test polls until both bitmaps are 16 pixels wide;
        // photoWidth() gives -1 while no bitmap drawable is set.
        waitFor(() -> photoWidth(photo0) == 16 && photoWidth(photo1) == 16);

        // The fetched list is also saved to the database, and the categories reply is saved to
        // preferences.
        assertEquals(Arrays.asList("P1001", "P1002", "P1003"), ids(storedRows()));
        assertTrue(prefs().getString("categories", "").contains("Pre Make Ready"));
    }

    @Test
    public void showsCachedPropertiesOffline() throws Exception {
        signIn();
        grantAllPermissions();
        // The third row belongs to another email, so the list must not show it.
        store(row("P1001", server.email(), "1208 Juniper Lane", "12/31/2026"),
                row("P1002", server.email(), "77 Harbor View Drive", "03/15/2026"),
                row("P7001", "someone@example.com", "9 Other Street", "01/01/2026"));
        // Switching offline before start() leaves the fragment only the database to read.
        setOnline(false);
        start();

        assertEquals(Arrays.asList("P1001", "P1002"), ids(adapter().getProperties()));
        // No categories are stored when nothing was fetched from the server.
        assertFalse(prefs().contains("categories"));
    }

    @Test
    public void pullingReloadsFromServer() throws Exception {
        signIn();
        grantAllPermissions();
        // Registers the stub calendar so the reload can write deadline events.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        store(row("P0999", server.email(), "Old Address", "01/01/2026"));
        setOnline(false);
        start();
        // The offline start shows only the one cached row.
        assertEquals(Arrays.asList("P0999"), ids(adapter().getProperties()));

        setOnline(true);
        pull();
        // Waits for both the new count and the end of refreshing, because the adapter may update
        // before the header resets.
        waitFor(() -> adapter().getCount() == 3 && !listView().isRefreshing());
        assertEquals(Arrays.asList("P1001", "P1002", "P1003"), ids(adapter().getProperties()));
        // P0999 is gone from the database after the reload, so the cache holds exactly the server
        // list.
        assertEquals(Arrays.asList("P1001", "P1002", "P1003"), ids(storedRows()));
        // properties new to the cache get their deadline events too
        assertEvents(storedRows());
    }

    @Test
    public void nonArrayAnswerKeepsCachedRowsAndEvents() throws Exception {
        startOnline();
        List<PropertyModel> rows = storedRows();
        // the portal answers the list request with a JSON object
        prefs().edit().putString("host", prefs().getString("host", "") + "/API/Properties/Categories?list=").commit();
        pull();
        waitFor(() -> !listView().isRefreshing());
        // The adapter and the database keep the earlier three rows, and the first row keeps its
        // event id, so this answer neither deleted nor recreated anything.
        assertEquals(ids(rows), ids(adapter().getProperties()));
        assertEquals(ids(rows), ids(storedRows()));
        assertEvents(storedRows());
        assertEquals(rows.get(0).getEventId(), storedRows().get(0).getEventId());
    }

    @Test
    public void pullWithoutCalendarPermissionAsksFirst() throws Exception {
        signIn();
        // Only storage permissions are granted; calendar read and write stay denied, which is what
        // makes each pull show the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Starting offline avoids a load at start, so the first server load happens on the pull
        // below.
        setOnline(false);
        start();
        setOnline(true);

        // Cancel still loads, without calendar events
        pull();
        // The dialog is taken from Robolectric's record of the latest dialog, and its message is
        // read from the decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.cus_dialog_layout_tv_message).contains("lacks calendar permissions"));
        dialog.findViewById(R.id.cus_dialog_layout_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> adapter().getCount() == 3 && !listView().isRefreshing());
        for (PropertyModel row : storedRows()) {
            // An event id of 0 marks a row with no calendar event.
            assertEquals(0, row.getEventId());
        }

        // Setting opens the app's settings; coming back with both permissions reloads, with events
        pull();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cus_dialog_layout_btn_yes).performClick();
        assertFalse(dialog.isShowing());
        // Choosing settings ends the refresh at once; the reload only comes with the activity
        // result.
        assertFalse(listView().isRefreshing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        grantAllPermissions();
        // The result code is RESULT_CANCELED, yet the reload still runs because both calendar
        // permissions are now held.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Polls until the first row's event id is non-zero, which shows that events were written
        // during this reload.
        waitFor(() -> storedRows().get(0).getEventId() != 0 && !listView().isRefreshing());
        assertEquals(Arrays.asList("P1001", "P1002", "P1003"), ids(storedRows()));
        assertEvents(storedRows());

        // refused again later: the rows keep their events
        List<PropertyModel> withEvents = storedRows();
        // Revoking calendar access again makes the next pull ask once more.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        pull();
        ShadowDialog.getLatestDialog().findViewById(R.id.cus_dialog_layout_btn_cancel).performClick();
        waitFor(() -> !listView().isRefreshing());
        assertEvents(withEvents);
        // Cancelling that reload keeps the existing events: the events table and the rows' event
        // ids stay as they were.
        assertEquals(withEvents.get(1).getEventId(), storedRows().get(1).getEventId());
    }

    @Test
    public void deadlinesBecomeCalendarEvents() throws Exception {
        startOnline();
        List<PropertyModel> rows = storedRows();
        assertEquals(Arrays.asList("P1001", "P1002", "P1003"), ids(rows));
        assertEvents(rows);
        // Reminders are looked up by the first row's event id.
        try (Cursor reminders = app.getContentResolver().query(REMINDERS, null, Reminders.EVENT_ID + "=?",
                new String[]{String.valueOf(rows.get(0).getEventId())}, Reminders.MINUTES)) {
            // Each deadline event carries four reminders.
            assertEquals(4, reminders.getCount());
        }

        // the cached P1002 had another deadline, and P0999 is no longer returned
        PropertyModel moved = rows.get(1);
        // Changing the stored deadline makes it differ from the server's, so the reload must
        // replace this row's event.
        moved.setInspectionDeadline("03/01/2026");
        DbHelper.getDbUtils(app).update(moved, "inspectionDeadline");
        // A real event is inserted for P0999 so that its removal can be checked; assertEvents()
        // counts every event and would fail if this one remained.
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, 1);
        event.put(Events.TITLE, "Old Address");
        PropertyModel gone = row("P0999", server.email(), "Old Address", "01/01/2026");
        gone.setEventId(ContentUris.parseId(app.getContentResolver().insert(EVENTS, event)));
        store(gone);
        pull();
        waitFor(() -> !listView().isRefreshing());

        List<PropertyModel> reloaded = storedRows();
        assertEquals(Arrays.asList("P1001", "P1002", "P1003"), ids(reloaded));
        assertEquals(rows.get(0).getEventId(), reloaded.get(0).getEventId());
        assertEquals(rows.get(2).getEventId(), reloaded.get(2).getEventId());
        // P1002's new event was inserted after P0999's, so its id is larger, while P1001 and P1003
        // keep their ids.
        assertTrue(reloaded.get(1).getEventId() > gone.getEventId());
        assertEvents(reloaded);
    }

    @Test
    public void searchFiltersByAddressOrDeadline() throws Exception {
        startWithSortableRows();
        // Opening search shows the search bar and disables pulling, so a drag cannot reload while
        // the list is filtered.
        root.findViewById(R.id.rl_property_list_search).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_property_list_search_and_cancel).getVisibility());
        assertEquals(PullToRefreshBase.Mode.DISABLED, listView().getMode());
        TextView search = root.findViewById(R.id.et_property_list_search);

        // Matching ignores case and covers both fields: the lower-case query matches B's address,
        // a year fragment matches only A's deadline, and the upper-case query matches C's address.
        search.setText("aspen");
        assertEquals(Arrays.asList("B"), ids(adapter().getProperties()));
        search.setText("/2027");
        assertEquals(Arrays.asList("A"), ids(adapter().getProperties()));
        search.setText("CEDAR");
        assertEquals(Arrays.asList("C"), ids(adapter().getProperties()));

        // Cancel clears the text, restores the search button and pull mode, and lists every row in
        // earliest-deadline order rather than the A, B, C load order.
        root.findViewById(R.id.tv_property_list_cancel).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_property_list_search).getVisibility());
        assertEquals(Arrays.asList("C", "B", "A"), ids(adapter().getProperties()));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, listView().getMode());
    }

    @Test
    public void sortOptionsOrderAndReset() throws Exception {
        startWithSortableRows();
        // Deadlines compare as dates, not strings: C's deadline is earliest, yet its text sorts
        // after A's, because A's text begins with a lower month.
        assertEquals(Arrays.asList("C", "B", "A"), sortBy(R.id.ll_id_on));   // deadline, earliest first
        assertEquals(Arrays.asList("A", "B", "C"), sortBy(R.id.ll_id_no));   // latest first
        // Address order ignores case, so B's lower-case address sorts before A's.
        assertEquals(Arrays.asList("B", "A", "C"), sortBy(R.id.ll_pa_az));   // address A-Z
        assertEquals(Arrays.asList("C", "A", "B"), sortBy(R.id.ll_pa_za));   // address Z-A
        // tapping the active option again goes back to the earliest deadline first
        assertEquals(Arrays.asList("C", "B", "A"), sortBy(R.id.ll_pa_za));
        // After a reset, the first tap on the latest-first option applies it and a second tap
        // resets to earliest first again.
        assertEquals(Arrays.asList("A", "B", "C"), sortBy(R.id.ll_id_no));
        assertEquals(Arrays.asList("C", "B", "A"), sortBy(R.id.ll_id_no));
    }

    // ---- helpers ----

    /** Offline, so the rows come from the database: deadlines and addresses sort in different orders. */
    private void startWithSortableRows() throws Exception {
        signIn();
        grantAllPermissions();
        store(row("A", server.email(), "Birch Street", "01/05/2027"),
                row("B", server.email(), "aspen Road", "11/30/2026"),
                row("C", server.email(), "Cedar Avenue", "02/01/2026"));
        setOnline(false);
        start();
        // The offline load keeps database order A, B, C, which only the latest-first option also
        // produces.
        assertEquals(Arrays.asList("A", "B", "C"), ids(adapter().getProperties()));
    }

    /**
     * Opens the sort popup, taps the given option and returns the resulting ids; the popup must be
     * showing before the tap and closed after it.
     */
    private List<String> sortBy(int option) {
        root.findViewById(R.id.iv_sort).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(option).performClick();
        assertFalse(popup.isShowing());
        return ids(adapter().getProperties());
    }

    private void startOnline() throws Exception {
        signIn();
        grantAllPermissions();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        start();
        // Waits for the three server rows, the end of refreshing and the stored categories, so
        // later assertions see a finished first load.
        waitFor(() -> adapter().getCount() == 3 && !listView().isRefreshing() && prefs().contains("categories"));
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists when it is looked up; root keeps its old value if no PropertyFragment is
        // attached.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PropertyFragment) {
                root = fragment.getView();
            }
        }
    }

    /** A pull gesture on the list: down at the top, drag down past the header's height, up. */
    private void pull() {
        shadowOf(Looper.getMainLooper()).idle();   // lets the list lay out its header
        PullToRefreshListView view = listView();
        // All events share one down time, and each move is stamped y milliseconds after it.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The moves run from y=30 to y=390 in 20-pixel steps, nineteen events in all, and the up
        // comes at y=400 after 500 ms, a drag of 390 pixels from the down at y=10.
        for (int y = 30; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }

    private PullToRefreshListView listView() {
        return root.findViewById(R.id.pull_refresh_list);
    }

    private PropertyAdapter adapter() {
        // ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
        // added, so the PropertyAdapter inside is unwrapped.
        ListAdapter adapter = listView().getRefreshableView().getAdapter();
        return (PropertyAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    /** Mobile data on or off; Wi-Fi off. */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, online);
        // Offline leaves no active network at all, while both per-type entries stay set but
        // disconnected.
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The arguments are the detailed state, the network type, subtype 0, available true and
        // the coarse state, kept in step with each other.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Exactly one event per row, with the row's event id, the address as title, 09:00 on the deadline. */
    private void assertEvents(List<PropertyModel> rows) {
        // Events come ordered by id and the rows are sorted by event id, so walking both together
        // pairs each row with its event; the count check fails on any stray or missing event.
        try (Cursor events = app.getContentResolver().query(EVENTS, null, null, null, Events._ID)) {
            assertEquals(rows.size(), events.getCount());
            List<PropertyModel> byEvent = new ArrayList<>(rows);
            byEvent.sort((a, b) -> Long.compare(a.getEventId(), b.getEventId()));
            for (PropertyModel row : byEvent) {
                assertTrue(events.moveToNext());
                assertEquals(row.getEventId(), events.getLong(events.getColumnIndex(Events._ID)));
                assertEquals(row.getPropertyAddress(), events.getString(events.getColumnIndex(Events.TITLE)));
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(events.getLong(events.getColumnIndex(Events.DTSTART)));
                // The start time is read in the default time zone and formatted as month/day/year
                // with two-digit month and day, to compare with the stored deadline text.
                assertEquals(row.getInspectionDeadline(), String.format("%02d/%02d/%d",
                        start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.YEAR)));
                assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
            }
        }
    }

    private static PropertyModel row(String id, String email, String address, String deadline) {
        PropertyModel row = new PropertyModel();
        row.setPropertySubmissionId(id);
        row.setUserEmail(email);
        row.setPropertyAddress(address);
        row.setInspectionDeadline(deadline);
        row.setSyncedTime("");
        return row;
    }

    private void store(PropertyModel... rows) throws Exception {
        DbHelper.getDbUtils(app).saveAll(Arrays.asList(rows));
    }

    private List<PropertyModel> storedRows() {
        try {
            // Only rows of the signed-in email are returned; the checked DbException becomes an
            // AssertionError so that waitFor lambdas can call this method.
            return DbHelper.getDbUtils(app).findAll(Selector.from(PropertyModel.class).where("user_email", "=", server.email()));
        } catch (DbException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> ids(List<PropertyModel> rows) {
        List<String> ids = new ArrayList<>();
        for (PropertyModel row : rows) {
            ids.add(row.getPropertySubmissionId());
        }
        return ids;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int photoWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns -1 when the drawable is not a bitmap, so width checks keep polling.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }
}
