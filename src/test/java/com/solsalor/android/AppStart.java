package com.solsalor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: ./start): the replacement server on 127.0.0.1, the host settings pointed at
 * it, the launcher intent under Robolectric, then every activity the app goes on to, each printed
 * and drawn to target/screens/. -Dstart.email / -Dstart.password log a user in first,
 * -Dstart.loginRequired=true serves a config that requires a log-in, and -Dstart.taps="A|B" taps
 * the views showing those texts one after another, as a person would ("tab:N" taps tab N, "id:name" the view with that id).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private int screens;

    @Test
    public void start() throws Exception {
        StubServer server = TestServer.start();
        System.out.println("server: " + server.baseUrl);
        if (Boolean.getBoolean("start.loginRequired"))
            server.store.config.addProperty("login_required", true);
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty())
            System.out.println(TestServer.logIn(email, System.getProperty("start.password", "")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = follow(Robolectric.buildActivity(InitActivity.class, launcher).setup().get());
        for (String text : System.getProperty("start.taps", "").split("\\|")) {
            if (text.isEmpty())
                continue;
            View view = text.startsWith("tab:") ? tabs(activity.getWindow().getDecorView(), text.substring(4))
                    : text.startsWith("id:") ? activity.findViewById(activity.getResources()
                            .getIdentifier(text.substring(3), "id", activity.getPackageName()))
                    : find(activity.getWindow().getDecorView(), text);
            if (view == null) {
                System.out.println("no view shows \"" + text + "\" on " + activity.getClass().getSimpleName());
                break;
            }
            System.out.println("tap: " + text);
            view.performClick();
            activity = follow(activity);
        }
        TestServer.stop();
    }

    /** Lets the app settle, shows each activity it starts, and returns the one left on top. */
    private Activity follow(Activity activity) throws Exception {
        stack.push(activity);
        while (true) {
            for (int i = 0; i < 40; i++)
                TestServer.waitUntil("idle", () -> true);
            Activity top = stack.peek();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (top.isFinishing())
                stack.pop();
            if (next != null && next.getComponent() != null)
                stack.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
            else if (stack.isEmpty())
                return top;
            if (stack.peek() == top || next == null) {
                System.out.println("showing: " + stack.peek().getClass().getSimpleName());
                render(stack.peek());
                if (next == null)
                    return stack.pop();
            }
        }
    }

    /** "tab:N": tab N (from 0) of the first tab bar shown. */
    private static View tabs(View view, String index) {
        if (view instanceof TabLayout)
            return ((TabLayout) view).getTabAt(Integer.parseInt(index)).view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tabs(((ViewGroup) view).getChildAt(i), index);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            while (view != null && !view.isClickable())
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void render(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = ++screens + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name);
    }
}
