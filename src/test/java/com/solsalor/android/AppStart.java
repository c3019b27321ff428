package com.solsalor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solsalor.android.activities.InitActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: ./start): the replacement server on 127.0.0.1, the host settings pointed at
 * it, the launcher intent under Robolectric, then every activity the app goes on to, each printed
 * and drawn to target/screens/. -Dstart.email / -Dstart.password log a user in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + TestServer.start().baseUrl);
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty())
            System.out.println(TestServer.logIn(email, System.getProperty("start.password", "")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(InitActivity.class, launcher).setup().get();
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            Activity shown = activity;
            TestServer.waitUntil("the app to settle",
                    () -> shown.isFinishing() || shadowOf(shown).peekNextStartedActivity() != null);
            Thread.sleep(300);
            TestServer.waitUntil("idle", () -> true);
            System.out.println("showing: " + shown.getClass().getSimpleName());
            render(shown, screen + "-" + shown.getClass().getSimpleName() + ".png");
            Intent next = shadowOf(shown).getNextStartedActivity();
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        TestServer.stop();
    }

    private static void render(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name);
    }
}
