package com.solsalor.android.stories;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.adapters.TabsPagerAdapter;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.fragments.history.HistoryPageFragment;
import com.solsalor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the story tests share: the seeded viewer vera, who follows bea (story 1 read, 2 with four
 * attachments and 3 a video unread), cal (one read story) and dan (one unread story for
 * followers, one private); vera has one story of her own. Screens opened as the app opens them.
 */
abstract class Stories {
    static final String VERA = "e1000000-0000-4000-8000-000000000001", BEA = "e1000000-0000-4000-8000-000000000002",
            CAL = "e1000000-0000-4000-8000-000000000003", DAN = "e1000000-0000-4000-8000-000000000004";
    static final String STRIP = "GET /history/users/last?load_next=1";
    private final List<ActivityController<?>> open = new ArrayList<>();
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        server.store.config.addProperty("rate_app_enabled", false);
    }

    @After
    public void stopServer() {
        Collections.reverse(open);
        for (ActivityController<?> c : open)
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        TestServer.stop();
    }

    static void logIn() throws Exception {
        TestServer.logIn("vera@stories.example", "vera1234");
    }

    <T extends Activity> T show(Class<T> type, Intent intent) {
        if (intent.getComponent() != null) assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** The next screen the activity started (consumed). */
    static Intent started(Activity from) throws Exception {
        TestServer.waitUntil("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The launcher, then the main screen it routes to, once the story strip has loaded. */
    MainActivity home() throws Exception {
        InitActivity init = show(InitActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = show(MainActivity.class, started(init));
        TestServer.waitUntil("the strip", () -> strip(main).getAdapter() != null && ((ViewFlipper) strip(main).getParent()).getDisplayedChild() == 1);
        return main;
    }

    static RecyclerView strip(MainActivity main) {
        return ((HomeFragment) main.currentFragment).historyImages.findViewById(R.id.rv_horizontal_images);
    }

    /** The strip's circles after the header, as nick to grey (laid out and bound). */
    static List<String> circles(MainActivity main) {
        RecyclerView rv = strip(main);
        View root = rv.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 800);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            boolean grey = ((ImageView) item.findViewById(R.id.imageView)).getColorFilter() != null;
            out.add(((TextView) item.findViewById(R.id.name)).getText() + (grey ? " grey" : ""));
        }
        return out;
    }

    /** Taps the strip's circle of that nick; the viewer it opens. */
    HistoriesActivity tapCircle(MainActivity main, String nick) throws Exception {
        RecyclerView rv = strip(main);
        List<String> nicks = circles(main);
        for (int i = 0; i < nicks.size(); i++)
            if (nicks.get(i).split(" ")[0].equals(nick)) rv.findViewHolderForAdapterPosition(i + 1).itemView.performClick();
        return show(HistoriesActivity.class, started(main));
    }

    static HistoryPageFragment page(HistoriesActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        return pager.getAdapter() == null ? null : (HistoryPageFragment) ((TabsPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static String nick(HistoryPageFragment page) {
        return page == null || page.rootView == null ? null : ((TextView) page.rootView.findViewById(R.id.userNameTextView)).getText().toString();
    }

    /** Waits until the viewer shows that user's story at that index, loaded (the spinner gone). */
    static HistoryPageFragment playing(HistoriesActivity viewer, String nick, int index) throws Exception {
        TestServer.waitUntil(nick + "'s story " + index, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            HistoryPageFragment page = page(viewer);
            if (page != null && page.rootView != null && !(page.actions instanceof Object[])) { HistoryPageFragment pg = page; page.progressView.setListener(() -> { new Throwable("DBGEND " + pg.currentIndex).printStackTrace(System.out); pg.onProgressFinished(); }); }
            if (page != null && page.rootView != null) System.out.println("DBG " + android.animation.ValueAnimator.getDurationScale() + " " + nick(page) + " " + page.currentIndex + " " + page.rootView.findViewById(R.id.loadingView).getVisibility() + " " + page.histories);
            return nick.equals(nick(page)) && page.currentIndex == index
                    && page.rootView.findViewById(R.id.loadingView).getVisibility() == View.GONE;
        });
        return page(viewer);
    }

    /** A tap on the left or right side of the story. */
    static void tap(HistoriesActivity viewer, boolean right) {
        View pager = viewer.findViewById(R.id.viewPager);
        float x = right ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f, y = pager.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Every window's root: the screens and the popups over them. */
    static boolean shows(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root.isShown() && texts(root).contains(text)) return true;
        return false;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the shown view whose text is exactly this (or its nearest clickable parent). */
    static void click(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = find(root, text);
            if (v != null && root.isShown()) {
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }
}
