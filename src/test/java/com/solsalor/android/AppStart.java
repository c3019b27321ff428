package com.solsalor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: ./start): the replacement server on 127.0.0.1, the host settings pointed at
 * it, the launcher intent under Robolectric, then every activity the app goes on to, each printed
 * and drawn to target/screens/. -Dstart.email / -Dstart.password log a user in first,
 * -Dstart.loginRequired=true serves a config that requires a log-in, and -Dstart.taps="A|B" taps
 * the views showing those texts one after another, as a person would ("tab:N" taps tab N, "id:name" the view with that id,
 * "id:name=TEXT" types TEXT into it). Texts are looked for in the top activity and the dialogs and popups above it, and
 * an activity that finishes hands its result to the one that started it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, IntentForResult> startedBy = new HashMap<>();
    private final Set<View> closed = new HashSet<>();
    private int screens;

    @Test
    public void start() throws Exception {
        // Native graphics looks up its JNI classes once, on first use: on this thread, as an image loader's
        // thread doing it first can abort the run ("Class not found: java/nio/FloatBuffer").
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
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
            String typed = text.startsWith("id:") && text.contains("=") ? text.substring(text.indexOf('=') + 1) : null;
            String name = typed == null ? text.substring(Math.min(3, text.length())) : text.substring(3, text.indexOf('='));
            View view = text.startsWith("tab:") ? tabs(activity.getWindow().getDecorView(), text.substring(4))
                    : text.startsWith("id:") ? byId(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()))
                    : byText(activity, text);
            if (view == null) {
                System.out.println("no view shows \"" + text + "\" on " + activity.getClass().getSimpleName());
                break;
            }
            if (view instanceof TextInputLayout)
                view = ((TextInputLayout) view).getEditText();
            if (typed == null)
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView))
                    view = (View) view.getParent();
            else {
                System.out.println("type: " + text);
                TextView input = (TextView) view;
                input.requestFocus();
                input.setText(typed);
                if (input instanceof AutoCompleteTextView) {
                    // Robolectric's windows never get the focus that lets the suggestions drop down by themselves.
                    AutoCompleteTextView suggesting = (AutoCompleteTextView) input;
                    TestServer.waitUntil("suggestions", () -> suggesting.getAdapter().getCount() > 0);
                    suggesting.showDropDown();
                }
                activity = follow(activity);
                continue;
            }
            System.out.println("tap: " + text);
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else
                view.performClick();
            activity = follow(activity);
        }
        TestServer.stop();
    }

    /** Lets the app settle, shows each activity it starts, and returns the one left on top. */
    private Activity follow(Activity activity) throws Exception {
        stack.push(activity);
        while (true) {
            TestServer.settle(40);
            Activity top = stack.peek();
            Intent next = shadowOf(top).getNextStartedActivity();
            IntentForResult request = next == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (top.isFinishing()) {
                stack.pop();
                closed.add(top.getWindow().getDecorView());
                IntentForResult by = startedBy.remove(top);
                if (by != null && by.requestCode >= 0 && !stack.isEmpty())
                    shadowOf(stack.peek()).receiveResult(by.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            if (next != null && next.getComponent() != null) {
                stack.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
                startedBy.put(stack.peek(), request);
            } else if (stack.isEmpty())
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

    /** The windows a person sees, newest first: the activity's own and the dialogs and popups above it. */
    private List<View> windows(Activity activity) {
        List<View> roots = Windows.windows();
        roots.removeAll(closed);
        Collections.reverse(roots);
        int own = roots.indexOf(activity.getWindow().getDecorView());
        return own < 0 ? roots : roots.subList(0, own + 1);
    }

    private View byText(Activity activity, String text) {
        for (View root : windows(activity)) {
            View found = find(root, text);
            if (found != null)
                return found;
        }
        return null;
    }

    private View byId(Activity activity, int id) {
        for (View root : windows(activity)) {
            View found = root.findViewById(id);
            if (found != null && found.isShown())
                return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            return view;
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
