/*
 * Tests MainActivity's profile tab and the screens its rows open: editing the profile, changing
 * the password, the Wi-Fi-only and auto-save switches, About and log out. openProfile builds
 * MainActivity, switches to the profile tab and waits for the server profile to land in
 * preferences. clickRow finds a row by its icon, and openRow also builds the activity that row
 * starts. The validation tests build the forms directly, assert on the latest toast after each
 * submit, and then check that the server state is unchanged.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.lib.view.CustomDialog;
import com.mirivik.contractor.adapter.ProfileAdapter;
import com.mirivik.stubs.CalendarProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    /**
     * openProfile sets this, and clickRow and openRow read it, so tests must call openProfile
     * first.
     */
    private MainActivity main;

    /** Signed in, opens MainActivity's profile tab and waits for the profile (E8) to load. */
    private void openProfile() throws Exception {
        signIn();
        grantAllPermissions();
        // The calendar content provider stub is registered before MainActivity is built.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbp_main_item_profile).performClick();
        // Waits until the first_name preference holds the server's value, which shows the profile
        // load has been stored.
        waitFor(() -> "Dana".equals(prefs().getString("first_name", null)));
    }

    /** Taps the profile row with this icon and returns the row. */
    private View clickRow(int icon) {
        ListView rows = main.findViewById(R.id.lv_profile_items);
        ProfileAdapter adapter = (ProfileAdapter) rows.getAdapter();
        int position = 0;
        // Scans adapter positions until the row map's icon entry equals the given resource id, so
        // rows are found independently of their order.
        while ((Integer) adapter.getItemMap(position).get("icon") != icon) {
            position++;
        }
        // getChildAt counts only attached children, so the adapter position is shifted by the
        // first visible one: position 5 with first visible 2 is child 3.
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        rows.performItemClick(row, position, position);
        return row;
    }

    /** Taps the row and starts the screen it opens, checking it is of the given class. */
    private <T extends Activity> T openRow(int icon, Class<T> screen) {
        clickRow(icon);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String submit(Activity activity) {
        activity.findViewById(R.id.my_profile_submit).performClick();
        // Returns the latest toast, whether it is a validation message or the server reply.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void profileTabShowsServerProfile() throws Exception {
        openProfile();
        // The profile load stores last name, phone and company; the shown name is first and last
        // name joined by a space.
        assertEquals("Reyes", prefs().getString("last_name", null));
        assertEquals("5125550143", prefs().getString("phone", null));
        assertEquals("Reyes Renovations", prefs().getString("company_name", null));
        assertEquals("Dana Reyes", ((TextView) main.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals(server.email(), ((TextView) main.findViewById(R.id.tv_profile_email)).getText().toString());
    }

    @Test
    public void editsMyProfile() throws Exception {
        openProfile();
        MyProfileActivity edit = openRow(R.mipmap.my_profile, MyProfileActivity.class);
        assertEquals("Dana", ((EditText) edit.findViewById(R.id.ce_first_name)).getText().toString());
        // The last name is left as loaded, so the server must still hold it after the submit.
        type(edit, R.id.ce_first_name, "Jordan");
        type(edit, R.id.ce_phone, "5125550199");
        type(edit, R.id.ce_company_name, "Jordan Builds");
        submit(edit);

        // The finish follows the server reply, so the test waits for it before reading the toast.
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.profile_submit_success), ShadowToast.getTextOfLatestToast());
        JSONObject profile = server.profile();
        assertEquals("Jordan", profile.getString("FirstName"));
        assertEquals("Reyes", profile.getString("LastName"));
        assertEquals("5125550199", profile.getString("Phone"));
        assertEquals("Jordan Builds", profile.getString("CompanyName"));
        assertEquals("Jordan", prefs().getString("first_name", null));
        assertEquals("5125550199", prefs().getString("phone", null));
        assertEquals("Jordan Builds", prefs().getString("company_name", null));
    }

    @Test
    public void profileChecksStopBeforeSending() throws Exception {
        signIn();
        // Seeding the profile preferences fills the form, so each step below breaks one field
        // while the others stay valid.
        prefs().edit().putString("first_name", "Dana").putString("last_name", "Reyes")
                .putString("phone", "5125550143").putString("company_name", "Reyes Renovations").commit();
        MyProfileActivity edit = Robolectric.buildActivity(MyProfileActivity.class).setup().get();

        // Checks run first name, last name, phone, company; a lone space counts as empty, a digit
        // makes a first name invalid while a hyphen passes, and a phone starting with 0 is
        // invalid.
        type(edit, R.id.ce_first_name, " ");
        assertEquals(edit.getString(R.string.first_name_is_empty), submit(edit));
        type(edit, R.id.ce_first_name, "D4na");
        assertEquals(edit.getString(R.string.first_name_is_invalid), submit(edit));
        type(edit, R.id.ce_first_name, "Dana-Lee");
        type(edit, R.id.ce_last_name, "");
        assertEquals(edit.getString(R.string.last_name_is_empty), submit(edit));
        type(edit, R.id.ce_last_name, "Reyes");
        type(edit, R.id.ce_phone, "0125550143");
        assertEquals(edit.getString(R.string.phone_is_invalid), submit(edit));
        type(edit, R.id.ce_phone, "5125550143");
        type(edit, R.id.ce_company_name, "");
        assertEquals(edit.getString(R.string.company_name_is_empty), submit(edit));

        // No dialog was ever shown, the screen stays open and the server's first name is
        // unchanged, so nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(edit.isFinishing());
        assertEquals("Dana", server.profile().getString("FirstName"));
    }

    @Test
    public void changesPasswordAndSignsOut() throws Exception {
        openProfile();
        // The token is read before the change so its invalidation can be checked afterwards.
        String token = prefs().getString("user_access_token", "");
        ChangePasswordActivity change = openRow(R.mipmap.lock, ChangePasswordActivity.class);
        type(change, R.id.ce_old_password, server.password());
        type(change, R.id.ce_new_password, "Renewed2027");
        type(change, R.id.ce_confirm_password, "Renewed2027");
        submit(change);

        // Stops at the toast, before the redirect's 1 s delay ends in System.exit.
        String success = change.getString(R.string.password_update_success);
        waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Renewed2027", server.password());
        // user_has_logined is removed from preferences, not only set false.
        assertFalse(prefs().contains("user_has_logined"));
        // The end-session call (E2) needs no main-looper time to reach the server.
        for (int i = 0; i < 500 && server.isTokenValid(token); i++) {
            Thread.sleep(10);
        }
        assertFalse(server.isTokenValid(token));
    }

    @Test
    public void passwordChecksStopBeforeSending() throws Exception {
        signIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        // An empty form gives the empty-password message first; then a new password without a
        // capital fails, then a missing confirmation, then a mismatch.
        assertEquals(change.getString(R.string.password_is_empty), submit(change));
        type(change, R.id.ce_old_password, server.password());
        type(change, R.id.ce_new_password, "renewed2027");
        assertEquals(change.getString(R.string.password_is_invalid), submit(change));
        type(change, R.id.ce_new_password, "Renewed2027");
        assertEquals(change.getString(R.string.confirm_password_is_empty), submit(change));
        type(change, R.id.ce_confirm_password, "Renewed2028");
        assertEquals(change.getString(R.string.password_confirmation_not_match), submit(change));

        assertNull(ShadowDialog.getLatestDialog());
        // The server still holds the seeded password.
        assertEquals("Contractor2026", server.password());
    }

    @Test
    public void wifiOnlyAndAutoSaveRowsFlipTheirPrefs() throws Exception {
        openProfile();
        View wifi = clickRow(R.mipmap.wifi);
        // The first tap flips only_wifi from true to false and deselects its toggle, and
        // save_photo flips from false to true; the second taps flip both back.
        assertFalse(prefs().getBoolean("only_wifi", true));
        assertFalse(wifi.findViewById(R.id.iv_setting).isSelected());
        View save = clickRow(R.mipmap.save);
        assertTrue(prefs().getBoolean("save_photo", false));
        assertTrue(save.findViewById(R.id.iv_setting).isSelected());

        clickRow(R.mipmap.wifi);
        clickRow(R.mipmap.save);
        assertTrue(prefs().getBoolean("only_wifi", false));
        assertFalse(prefs().getBoolean("save_photo", true));

        // the Wi-Fi row's view, recycled for the About row, shows About's done icon and no toggle
        ListView rows = main.findViewById(R.id.lv_profile_items);
        // Passing the Wi-Fi row as convertView for the row second from the end makes the adapter
        // rebind a recycled view, which must then show the done icon and hide the toggle.
        View recycled = rows.getAdapter().getView(rows.getCount() - 2, wifi, rows);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.iv_done).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.iv_setting).getVisibility());
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        openProfile();
        AboutActivity about = openRow(R.mipmap.hpa, AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void logsOut() throws Exception {
        openProfile();
        String token = prefs().getString("user_access_token", "");
        clickRow(R.mipmap.logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Log out asks in a CustomDialog with the logout text before anything is sent.
        assertTrue(dialog instanceof CustomDialog);
        assertEquals(main.getString(R.string.logout_content),
                ((TextView) dialog.findViewById(R.id.cus_dialog_layout_tv_message)).getText().toString());
        dialog.findViewById(R.id.cus_dialog_layout_btn_yes).performClick();

        waitFor(() -> !server.isTokenValid(token));
        // After log out user_has_logined is false but user_email stays stored; LoginActivity
        // starts and main finishes.
        assertFalse(prefs().getBoolean("user_has_logined", true));
        assertEquals(server.email(), prefs().getString("user_email", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
