package com.mirivik.contractor;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void signsInAndOpensMain() throws Exception {
        grantAllPermissions();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_layout_et_email)).setText(server.email());
        ((EditText) activity.findViewById(R.id.login_layout_et_password)).setText(server.password());
        activity.findViewById(R.id.login_layout_btn_login).performClick();

        waitFor(() -> prefs().getBoolean("user_has_logined", false));
        assertTrue(server.isTokenValid(prefs().getString("user_access_token", "")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_check", false));
    }
}
