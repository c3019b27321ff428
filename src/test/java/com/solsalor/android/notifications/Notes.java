package com.solsalor.android.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.helpers.SolsalorFirebaseMessagingService;
import com.solsalor.stubserver.StubServer;
import com.solsalor.stubserver.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.nikartm.support.ImageBadgeView;

import static org.robolectric.Shadows.shadowOf;

/** What the notification tests share: the seeded user, stored notifications, screens opened and closed as the app does. */
final class Notes {
    /** The seeded team user (seed.json), logged in by {@link #logIn()}. */
    static final String ME = "5a1f0c2e-0d7b-4e3a-9c1d-2b6f8e4a7c01";
    private static final List<ActivityController<?>> open = new ArrayList<>();

    private Notes() {
    }

    static void logIn() throws Exception {
        TestServer.logIn("team@solsalor.example", "solsalor1");
    }

    /** A notification for the team user, stored as the server stores one (created_at in seconds). */
    static JsonObject note(StubServer server, String type, String target) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("receiver_id", ME);
        n.addProperty("target_id", target);
        n.addProperty("title", "Title " + type);
        n.addProperty("subtitle", "<strong>bob</strong> did " + type);
        n.addProperty("read", false);
        return server.store.add("notification", n);
    }

    /** A user of the server with a nick and a password. */
    static String user(StubServer server, String nick) {
        JsonObject u = new JsonObject();
        u.addProperty("nick", nick);
        u.addProperty("name", nick);
        u.addProperty("email", nick + "@notes.example");
        u.addProperty("password", nick + "123");
        u.addProperty("terms_accepted", true);
        u.addProperty("level", "common");
        return Store.str(server.store.add("user", u), "id");
    }

    static <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** The launcher with this intent, closed once it routes, then the MainActivity it started. */
    static MainActivity launch(Intent intent) throws Exception {
        InitActivity init = show(InitActivity.class, intent);
        TestServer.waitUntil("the launcher to route", init::isFinishing);
        close(init);
        return show(MainActivity.class, started(init));
    }

    /** The intent of the next screen the activity started (consumed). */
    static Intent started(Activity from) throws Exception {
        TestServer.waitUntil("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The intent of the screen of this simple class name that the activity started (other screens it started are passed over). */
    static Intent opened(Activity from, String name) throws Exception {
        Intent[] hit = new Intent[1];
        TestServer.waitUntil("a started " + name, () -> {
            for (Intent next; hit[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().endsWith("." + name)) hit[0] = next;
            return hit[0] != null;
        });
        return hit[0];
    }

    /** The simple class name of the next screen the activity started (consumed), null if none. */
    static String startedName(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    /** Pauses, stops and destroys the screen, as leaving it for good does. */
    static void close(Activity activity) {
        for (ActivityController<?> c : open)
            if (c.get() == activity) c.pause().stop().destroy();
        open.removeIf(c -> c.get() == activity);
    }

    /** Ends every screen a test opened, once the app's calls in flight are answered. */
    static void closeAll() throws Exception {
        TestServer.closeAll(open);
    }

    /** Pauses the screen, as one covered by another is. */
    static void pause(Activity activity) {
        for (ActivityController<?> c : open)
            if (c.get() == activity) c.pause();
    }

    /** The count MainActivity's current tab shows on its alerts button; 0 while the badge is hidden. */
    static int badge(MainActivity main) throws Exception {
        ImageBadgeView view = main.findViewById(R.id.alertsBtn);
        java.lang.reflect.Field visible = ImageBadgeView.class.getDeclaredField("visibleBadge"), value = ImageBadgeView.class.getDeclaredField("badgeValue");
        visible.setAccessible(true);
        value.setAccessible(true);
        return visible.getBoolean(view) ? value.getInt(view) : 0;
    }

    /** The notification list laid out on a 480x800 screen, its rows bound. */
    static RecyclerView rows(NotificationActivity screen) {
        RecyclerView rv = screen.findViewById(R.id.rv_notifications);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** The list screen once its first page has landed. */
    static NotificationActivity list() throws Exception {
        NotificationActivity screen = show(NotificationActivity.class, new Intent());
        TestServer.waitUntil("the first page", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.findViewById(R.id.swipe)).isRefreshing());
        return screen;
    }

    /** A push as Firebase hands it to the app's messaging service, with the app in the foreground or not. */
    static void push(String notificationJson, boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        if (notificationJson != null) message.addData("data", notificationJson);
        Robolectric.setupService(SolsalorFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /** Shown popup windows (message bars, banners), not the screens. */
    static List<View> popups() {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown() && name.startsWith("PopupWindow")) out.add(root);
        }
        return out;
    }
}
