/*
 * The tests drive MainActivity through Robolectric after AppTestCase's sign-in. They check tab
 * switching and the title bar, the Wi-Fi banner's response to a connectivity broadcast, the
 * reminder dialog shown when started with is_check, and that the three tab fragments are added
 * only once storage is granted. start() grants storage before building the screen. The permission
 * tests instead build it ungranted and play the system permission screen's reply through
 * answerPermissionRequest. setWifi changes only the shadow connectivity state, so the screen sees
 * a change only through a later check or broadcast.
 */
package com.mirivik.contractor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirivik.contractor.fragment.ProfileFragment;
import com.mirivik.contractor.fragment.PropertyFragment;
import com.mirivik.contractor.fragment.UploadedFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's storage permission gate, tabs, Wi-Fi banner and Wi-Fi-only reminder. */
public class MainActivityTest extends AppTestCase {
    /**
     * Both storage permissions, in the order the screen must request them; answerPermissionRequest
     * asserts this exact array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void tabsSwitchPagesAndWifiBannerFollowsWifi() throws Exception {
        // Wi-Fi is set before the screen is built, so the banner is visible right after setup.
        setWifi(true);
        MainActivity activity = start(new Intent());
        ViewPager pager = activity.findViewById(R.id.main_layout_viewpager);
        TextView title = activity.findViewById(R.id.tv_title);
        View titleBar = activity.findViewById(R.id.ll_title);
        View banner = activity.findViewById(R.id.ll_wifi_connect);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Each footer button selects a page. Sync is page 1 with its own title, profile is page 2
        // and hides the title bar, and property is page 0 and shows the bar again.
        activity.findViewById(R.id.rbp_main_item_sync).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.title_sync_list), title.getText().toString());

        activity.findViewById(R.id.rbp_main_item_profile).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, titleBar.getVisibility());

        activity.findViewById(R.id.rbp_main_item_property).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals(activity.getString(R.string.title_property_list), title.getText().toString());

        // a connectivity change reaches the receiver registered while the activity is resumed
        setWifi(false);
        // waitFor is used because the receiver may handle the broadcast after sendBroadcast
        // returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void wifiOnlyReminderCancelOpensProfileTab() throws Exception {
        // Started with is_check, as after sign-in, the screen shows the Wi-Fi-only reminder dialog
        // at once.
        MainActivity activity = start(new Intent().putExtra("is_check", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.profile_item_name_wifi),
                ((TextView) dialog.findViewById(R.id.cus_dialog_layout_tv_message)).getText().toString());

        // Cancel closes the dialog and checks the profile footer button, which moves the pager to
        // page 2.
        dialog.findViewById(R.id.cus_dialog_layout_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(R.id.rbp_main_item_profile, ((RadioGroup) activity.findViewById(R.id.main_layout_radiogroup_foot)).getCheckedRadioButtonId());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_layout_viewpager)).getCurrentItem());
    }

    @Test
    public void fragmentsWaitForStoragePermission() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No tab fragment is added before storage is granted.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // a denial explains and asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With the rationale flag set, the denial shows the permission message and still adds no
        // fragments.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        shadowOf(app).grantPermissions(STORAGE);
        // Storage is granted in the shadow too, so it agrees with the answer that reports it
        // granted. Idling lets the fragments be added in pager order: property, uploaded, profile.
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PropertyFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof UploadedFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(2) instanceof ProfileFragment);
    }

    @Test
    public void storageDeniedForGoodIsNotAskedAgain() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No rationale flag is set, so the denial reads as final: the screen shows the permission
        // message and starts nothing further.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The system's answer to the pending storage request, as the permission screen returns it. */
    private void answerPermissionRequest(MainActivity activity, int result) {
        // The request shows up as a started activity with ACTION_REQUEST_PERMISSIONS, and its
        // names must match STORAGE before any answer is sent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(STORAGE, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The reply carries one result per name, so both storage permissions get the same answer.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
    }

    /** Signed in with storage granted; the property tab's calendar request stays unanswered. */
    private MainActivity start(Intent intent) throws Exception {
        signIn();
        shadowOf(app).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    /**
     * Replaces the Wi-Fi NetworkInfo in the shadow ConnectivityManager. It is marked available and
     * either connected or disconnected, in both its detailed and its simple state.
     */
    private void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
