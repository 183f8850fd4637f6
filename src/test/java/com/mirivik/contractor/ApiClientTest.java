/*
 * Checks how ApiClient.handleError turns failures into toasts, sign-outs and an upgrade dialog.
 * Each test first triggers a failure through a real screen against the StandInServer from
 * AppTestCase, waiting for the toast or dialog, then feeds handleError hand-built VolleyErrors for
 * cases the server flow does not reach.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.lib.view.CustomDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mirivik.contractor.http.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApiClient.handleError's rules, reached through the app's own calls where the server can fail them. */
public class ApiClientTest extends AppTestCase {

    /** Submits the stored (valid) profile from MyProfileActivity, as its save button does. */
    private MyProfileActivity submitProfile() {
        // These prefs fill the profile the activity opens with, so the save passes its own checks
        // and sends a request.
        prefs().edit().putString("first_name", "Dana").putString("last_name", "Reyes")
                .putString("phone", "5125550143").putString("company_name", "Reyes Renovations").commit();
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        activity.findViewById(R.id.my_profile_submit).performClick();
        return activity;
    }

    private void waitForToast(String text) throws InterruptedException {
        // Polls, running the main looper, until the newest toast has this exact text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String handle(Activity activity, VolleyError error) {
        // Cleared first so the text read back comes only from this call.
        ShadowToast.reset();
        new ApiClient<String>().handleError(error, activity);
        return ShadowToast.getTextOfLatestToast();
    }

    private static VolleyError status(int code, String body) {
        // A response with the given status and UTF-8 body, no headers and a zero network time,
        // wrapped as the error Volley would deliver.
        return new VolleyError(new NetworkResponse(code, body.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList()));
    }

    @Test
    public void badRequestToastsServerText() throws Exception {
        grantAllPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_layout_et_email)).setText(server.email());
        ((EditText) login.findViewById(R.id.login_layout_et_password)).setText("Wrong2026");
        login.findViewById(R.id.login_layout_btn_login).performClick();
        waitForToast("The user name or password is incorrect.");        // error_description
        // The failed login leaves the signed-in flag unset.
        assertFalse(prefs().getBoolean("user_has_logined", false));

        signIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.ce_old_password)).setText("Wrong2026");
        ((EditText) change.findViewById(R.id.ce_new_password)).setText("Renewed2027");
        ((EditText) change.findViewById(R.id.ce_confirm_password)).setText("Renewed2027");
        change.findViewById(R.id.my_profile_submit).performClick();
        waitForToast("The old password is incorrect.");                 // Message
        // The server still holds its original password, so the change was refused.
        assertEquals("Contractor2026", server.password());

        // A 400 whose JSON has neither error_description nor Message falls back to the generic
        // failure text.
        assertEquals(change.getString(R.string.common_request_failed), handle(change, status(400, "{}")));
    }

    @Test
    public void unauthorizedSignsOut() throws Exception {
        signIn();
        // A token the server rejects, plus a device-bind flag that the sign-out should clear.
        prefs().edit().putString("user_access_token", "Bearer expired")
                .putBoolean("bind_mobile_device_on_server", true).commit();

        MyProfileActivity activity = submitProfile();
        // Stops before the redirect's 1 s delay ends in System.exit.
        waitForToast(activity.getString(R.string.user_not_authorized));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Both keys are removed outright, not just set to false.
        assertFalse(prefs().contains("user_has_logined"));
        assertFalse(prefs().contains("bind_mobile_device_on_server"));
    }

    @Test
    public void oldVersionGetsUpgradeDialog() throws Exception {
        signIn();
        // The server now rejects the app's version, which AppUtil.getVersion supplies for the
        // "version" header.
        server.setMinimumVersion("2.0");

        MyProfileActivity activity = submitProfile();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.version_update),
                ((TextView) dialog.findViewById(R.id.cus_dialog_layout_tv_message)).getText().toString());
        dialog.findViewById(R.id.cus_dialog_layout_btn_yes).performClick();
        assertFalse(dialog.isShowing());
        // Confirming opens a VIEW intent for the app's own store listing.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mirivik.contractor", market.getDataString());
        // The submitted first name is stored on the server as well.
        assertEquals("Dana", server.profile().getString("FirstName"));
    }

    @Test
    public void otherFailuresToastByCause() throws Exception {
        signIn();
        // Nothing listens on port 1: the request gets no response.
        prefs().edit().putString("host", "http://127.0.0.1:1/ContractorPortalApi").commit();
        MyProfileActivity activity = submitProfile();
        waitForToast(activity.getString(R.string.service_wrong));

        // 500 and 404 each have their own message, 404 as literal text rather than a string
        // resource.
        assertEquals(activity.getString(R.string.service_not_available), handle(activity, status(500, "")));
        assertEquals("This URL not found", handle(activity, status(404, "")));
        // 408 and a Volley TimeoutError give the same retry text.
        assertEquals(activity.getString(R.string.request_timeout_with_try), handle(activity, status(408, "")));
        // Status codes with no dedicated text, such as 503 here, show the same message as a
        // request that got no response.
        assertEquals(activity.getString(R.string.service_wrong), handle(activity, status(503, "")));
        // A connection error counts as no network, separate from the server-side failures above.
        assertEquals(activity.getString(R.string.no_network),
                handle(activity, new NoConnectionError(new UnknownHostException("portal.example"))));
        assertEquals(activity.getString(R.string.request_timeout_with_try), handle(activity, new TimeoutError()));
    }
}
