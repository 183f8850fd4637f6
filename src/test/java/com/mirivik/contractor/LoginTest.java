/*
 * Robolectric tests for the sign-in screen. They cover a good sign-in that stores a token and
 * opens MainActivity, empty input that sends nothing, the clear icon inside the email field, the
 * server config switch that empties the local tables, and double back to exit. Each test starts
 * from login(), which grants every permission before the screen runs its start-up steps. enter()
 * fills both fields and presses the login button.
 */
package com.mirivik.contractor;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mirivik.contractor.config.ConfigValues;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.MakeReadyModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    private LoginActivity login() {
        grantAllPermissions();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void enter(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_layout_et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_layout_et_password)).setText(password);
        activity.findViewById(R.id.login_layout_btn_login).performClick();
    }

    @Test
    public void signsInAndOpensMain() throws Exception {
        LoginActivity activity = login();
        enter(activity, server.email(), server.password());

        // Sign-in completes asynchronously, so the test waits for the logged-in flag before
        // checking that the server accepts the stored token.
        waitFor(() -> prefs().getBoolean("user_has_logined", false));
        assertTrue(server.isTokenValid(prefs().getString("user_access_token", "")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is started with is_check set, the extra that makes it show the Wi-Fi-only
        // reminder.
        assertTrue(next.getBooleanExtra("is_check", false));
    }

    @Test
    public void emptyEmailOrPasswordSendsNothing() throws Exception {
        LoginActivity activity = login();
        String empty = activity.getString(R.string.email_or_password_is_empty);
        enter(activity, "", server.password());
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        // A password made only of spaces must count as empty, just like the empty email before it.
        enter(activity, server.email(), "   ");
        assertEquals(empty, ShadowToast.getTextOfLatestToast());

        // Two toasts and no dialog show that neither attempt went past the input check.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        // The sleep and idle give any delayed work time to run, so a missing token and no started
        // activity mean nothing was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("user_access_token"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearIconEmptiesField() {
        LoginActivity activity = login();
        EditText email = activity.findViewById(R.id.login_layout_et_email);
        email.requestFocus();
        email.setText(server.email());
        shadowOf(Looper.getMainLooper()).idle();

        // Both taps are at mid height. The first, near the left edge, must leave the text; the
        // second, at the centre of the right icon, clears it.
        int y = email.getHeight() / 2;
        tap(email, email.getPaddingLeft() + 5, y);
        assertEquals(server.email(), email.getText().toString());
        // The right compound drawable is index 2. The field is given focus and text first, so that
        // icon is there to measure.
        int icon = email.getCompoundDrawables()[2].getBounds().width();
        tap(email, email.getWidth() - email.getPaddingRight() - icon / 2, y);
        assertEquals("", email.getText().toString());
    }

    private static void tap(EditText field, float x, float y) {
        // DOWN and UP share a downTime, with UP 50 ms later at the same point, so the field sees
        // one complete tap.
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void configSwitchDropsLocalDataAndSetsHosts() throws Exception {
        // One row is saved in each of the four tables so the wipe after a config change can be
        // seen.
        DbUtils db = DbHelper.getDbUtils(app);
        PropertyModel property = new PropertyModel();
        property.setPropertySubmissionId("P1001");
        db.saveBindingId(property);
        db.saveBindingId(new MakeReadyModel());
        db.saveBindingId(new FolderModel());
        db.saveBindingId(new ImageModel());
        // The current host is kept to show that picking the item already checked leaves it alone.
        String host = prefs().getString("host", "");

        LoginActivity activity = login();
        activity.findViewById(R.id.login_layout_btn_config).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog must list ConfigValues.CONFIG_ITEMS in that order, so item indexes match the
        // stored config value.
        assertArrayEquals(ConfigValues.CONFIG_ITEMS, dialog.getItems());
        // The checked item (production, the default) changes nothing.
        dialog.clickOnItem(2);
        assertEquals(host, prefs().getString("host", ""));
        assertEquals(1, db.findAll(Selector.from(PropertyModel.class)).size());

        activity.findViewById(R.id.login_layout_btn_config).performClick();
        // Picking item 0 must store config 0, set sso_host and host to the values checked here,
        // and leave every table giving null from findAll. The message names any table that does
        // not.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The default of 2 stands for the item already checked, so a missing value would fail the
        // check for 0.
        assertEquals(0, prefs().getInt("config", 2));
        assertEquals("https://dev-sso.example", prefs().getString("sso_host", ""));
        assertEquals("http://dev-api.example/ContractorPortalApi", prefs().getString("host", ""));
        for (Class<?> table : new Class<?>[]{PropertyModel.class, MakeReadyModel.class, FolderModel.class, ImageModel.class}) {
            assertNull(table.getSimpleName(), db.findAll(Selector.from(table)));
        }
    }

    @Test
    public void doubleBackExits() {
        LoginActivity activity = login();
        // The same key event is sent twice: the first only shows the exit toast, and the second
        // finishes the screen.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
