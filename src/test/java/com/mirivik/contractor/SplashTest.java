/*
 * Runs SplashActivity under Robolectric and checks which screen it opens after its delay, and
 * whether it refreshes the access token first. launch() builds and resumes the splash, and
 * nextScreen() advances the main looper's clock past the delay. The token tests seed the
 * preferences LoginActivity would leave behind before launching.
 */
package com.mirivik.contractor;

import android.os.Looper;

import com.mirivik.contractor.sync.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTestCase {

    private SplashActivity activity;
    private ShadowActivity splash;

    private void launch() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash = shadowOf(activity);
    }

    /** Nothing opens before 2.5 s; returns the screen that opens then, with the splash finished. */
    private String nextScreen() {
        // 2400 ms and then 200 more bracket the 2.5 s delay: nothing has started at 2.4 s, and by
        // 2.6 s a screen has started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(splash.peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        return splash.getNextStartedActivity().getComponent().getClassName();
    }

    /** Signs in as LoginActivity leaves it, with the password stored base64-encoded. */
    private void signInWithStoredPassword() throws Exception {
        signIn();
        prefs().edit().putString("user_password", StringUtils.encodeBase64(server.password())).commit();
    }

    @Test
    public void signedOutOpensLogin() {
        launch();
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void backDuringSplashOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Destroying the activity before the delay must cancel the pending launch; 3000 ms is well
        // past the delay.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void validTokenOpensMainWithoutRefresh() throws Exception {
        signInWithStoredPassword();
        String token = prefs().getString("user_access_token", "");

        launch();
        assertEquals(MainActivity.class.getName(), nextScreen());
        // A refresh would have replaced the token by now.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, prefs().getString("user_access_token", ""));
    }

    @Test
    public void expiredTokenIsRefreshedWithStoredPassword() throws Exception {
        signInWithStoredPassword();
        String stale = prefs().getString("user_access_token", "");
        // Signed in two hours ago with a one-minute token.
        long loginTime = System.currentTimeMillis() - 7_200_000L;
        prefs().edit().putLong("expires_in", 60).putLong("interval_days", loginTime).commit();

        launch();
        waitFor(() -> !stale.equals(prefs().getString("user_access_token", "")));
        // The new token is valid on the server, its lifetime is stored as 3600, and the stored
        // login time moves forward.
        assertTrue(server.isTokenValid(prefs().getString("user_access_token", "")));
        assertEquals(3600, prefs().getLong("expires_in", 0));
        assertTrue(prefs().getLong("interval_days", 0) > loginTime);
        // The main screen opens only after the refresh, so the test polls for the started activity
        // instead of stepping the clock by a fixed amount.
        waitFor(() -> splash.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
    }
}
