/*
 * Stand-in for the device that hosts the app (here the host is Robolectric): it starts the
 * stand-in server, registers the device's calendar provider, points the prefs host and sso_host at
 * the server, starts the app as Android does (the Application class, then the launcher activity
 * named by the manifest) and lets it run, printing each screen it reaches with its texts and saving
 * a PNG of it under target/screens/. It creates none of the app's classes itself.
 * Run: mvn -B -ntp test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.mirivik.stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivik.stubs.CalendarProvider;
import com.mirivik.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("contractor_user_table", Context.MODE_PRIVATE).edit()
                    .putString("sso_host", server.baseUrl())
                    .putString("host", server.baseUrl() + StandInServer.PORTAL)
                    .commit();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
            Activity current = start(launch);
            File screens = new File("target/screens");
            screens.mkdirs();
            int shown = 0;
            show(current, new File(screens, (++shown) + "-" + current.getClass().getSimpleName() + ".png"));
            // Let the app run as on a device for ten seconds of its time; follow each screen it opens.
            for (int step = 0; step < 100; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(app).getNextStartedActivity();
                // Intents with no component are only logged, never resolved or shown, unlike on a
                // device, where Android would open the matching system screen.
                if (next != null && next.getComponent() == null) {
                    // Not one of the app's screens (e.g. the system's permission dialog).
                    System.out.println("System screen: " + next.getAction());
                } else if (next != null) {
                    current = start(next);
                    show(current, new File(screens, (++shown) + "-" + current.getClass().getSimpleName() + ".png"));
                }
            }
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getName() + " " + texts + " -> " + png);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
