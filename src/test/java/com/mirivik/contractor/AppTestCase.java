/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static
 * singletons by reflection, binding prefs to this test's Application, starts a StandInServer and
 * stores its URLs as the sso_host and host prefs; after the test, the server is stopped. signIn,
 * grantAllPermissions and waitFor give subclasses the signed-in state, runtime permissions and a
 * way to let asynchronous work finish.
 */
package com.mirivik.contractor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lidroid.xutils.DbUtils;
import com.mirivik.contractor.http.RequestManager;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PrefsUtils;
import com.mirivik.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stand-in server on 127.0.0.1 for each test with the prefs host
 * and sso_host pointed at it, and the app's process-wide singletons bound to this test's
 * Application (the host starts one process per test, a device one per launch).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the same file that prefs() reads, so test writes and PrefsUtils reads see one
        // store.
        setStatic(PrefsUtils.class, "prefs", app.getSharedPreferences("contractor_user_table", Context.MODE_PRIVATE));
        setStatic(DbHelper.class, "dbUtils", null);
        // Clearing these drops instances bound to an earlier test's Application or server.
        setStatic(RequestManager.class, "instance", null);
        ((Map<?, ?>) getStatic(DbUtils.class, "instances")).clear();
        server = StandInServer.start(0);
        // Written before any activity in the test is built.
        prefs().edit().putString("sso_host", server.baseUrl())
                .putString("host", server.baseUrl() + StandInServer.PORTAL).commit();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("contractor_user_table", Context.MODE_PRIVATE);
    }

    /** The state LoginActivity leaves after a successful sign-in, with a token from the server. */
    protected void signIn() throws Exception {
        // A password-grant form for the server's credentials, each value URL-encoded.
        String form = "grant_type=password&username=" + URLEncoder.encode(server.email(), "UTF-8")
                + "&password=" + URLEncoder.encode(server.password(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/NewSecurityService/connect/token").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String body;
        // getInputStream throws on an error status, so a failed sign-in fails the test here.
        try (InputStream in = connection.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject token = new JSONObject(body);
        // Stores "<token_type> <access_token>" as the header value, and interval_days as now in
        // milliseconds, so DateUtil.getElapsedSeconds starts near 0.
        prefs().edit().putString("user_access_token", token.getString("token_type") + " " + token.getString("access_token"))
                .putLong("expires_in", token.getLong("expires_in"))
                .putLong("interval_days", System.currentTimeMillis())
                .putBoolean("user_has_logined", true)
                .putString("user_email", server.email())
                .commit();
    }

    protected void grantAllPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /** Runs the main looper (and the app's clock) until the condition holds, failing after 15 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, so the 15 s limit holds however far the looper's clock is
        // advanced.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the paused main looper's clock by 50 ms and runs what falls due, such as
            // delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Gives work on other threads, such as network calls, real time to progress.
            Thread.sleep(10);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Lets the reflection read and write fields not visible to this class.
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
