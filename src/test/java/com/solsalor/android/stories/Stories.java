package com.solsalor.android.stories;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.CameraActivity;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.HistoryCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.stubserver.Seed;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.adapters.TabsPagerAdapter;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.fragments.history.HistoryPageFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.nikartm.support.ImageBadgeView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the story tests share: the seeded viewer vera, who follows bea (story 1 read, 2 with four
 * attachments and 3 a video unread), cal (one read story) and dan (one unread story for
 * followers, one private); vera has one story of her own, with a material. Screens opened as the
 * app opens them.
 */
abstract class Stories extends ServerTest {
    static final String VERA = "e1000000-0000-4000-8000-000000000001", BEA = "e1000000-0000-4000-8000-000000000002",
            CAL = "e1000000-0000-4000-8000-000000000003", DAN = "e1000000-0000-4000-8000-000000000004";
    static final String STRIP = "GET /history/users/last?load_next=1";
    private final List<ActivityController<?>> open = new ArrayList<>();

    @After
    public void closeScreens() throws Exception {
        // Frames run again (a paused frame would hold back the answers' posts), then the calls in flight are answered.
        ShadowChoreographer.setPaused(false);
        advance(16);
        TestServer.closeAll(open);
    }

    static void logIn() throws Exception {
        TestServer.logIn("vera@stories.example", "vera1234");
    }

    <T extends Activity> T show(Class<T> type, Intent intent) {
        if (intent.getComponent() != null) assertEquals(type.getName(), intent.getComponent().getClassName());
        // While stories play, frames (their progress bars) run only as the clock is advanced, as on a device.
        if (type == HistoriesActivity.class) ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** The next screen the activity started (consumed). */
    static Intent started(Activity from) throws Exception {
        waitFor("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The launcher, then the main screen it routes to, once the story strip has loaded. */
    MainActivity home() throws Exception {
        InitActivity init = show(InitActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = show(MainActivity.class, started(init));
        if (!(main.currentFragment instanceof HomeFragment)) main.bottomNavigation.getChildAt(0).performClick();
        waitFor("the strip", () -> strip(main).getAdapter() != null && ((ViewFlipper) strip(main).getParent()).getDisplayedChild() == 1);
        return main;
    }

    static RecyclerView strip(MainActivity main) {
        return ((HomeFragment) main.currentFragment).historyImages.findViewById(R.id.rv_horizontal_images);
    }

    /** The strip's circle at that position (0 is "Your history"), laid out and bound. */
    static View circle(MainActivity main, int position) throws Exception {
        RecyclerView rv = strip(main);
        waitFor("circle " + position, () -> {
            View root = rv.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 800);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The strip's circles after the header, as nick to grey; none while it loads. */
    static List<String> circles(MainActivity main) throws Exception {
        RecyclerView rv = strip(main);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < rv.getAdapter().getItemCount() && ((ViewFlipper) rv.getParent()).getDisplayedChild() == 1; i++) {
            View item = circle(main, i);
            boolean grey = ((ImageView) item.findViewById(R.id.imageView)).getColorFilter() != null;
            out.add(((TextView) item.findViewById(R.id.name)).getText() + (grey ? " grey" : ""));
        }
        return out;
    }

    /** Taps the strip's circle of that nick; the viewer it opens. */
    HistoriesActivity tapCircle(MainActivity main, String nick) throws Exception {
        waitFor("the strip", () -> !circles(main).isEmpty());
        List<String> nicks = circles(main);
        for (int i = 0; i < nicks.size(); i++)
            if (nicks.get(i).split(" ")[0].equals(nick)) circle(main, i + 1).performClick();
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
        waitFor(nick + "'s story " + index, () -> {
            HistoryPageFragment page = page(viewer);
            return nick.equals(nick(page)) && page.currentIndex == index
                    && page.rootView.findViewById(R.id.loadingView).getVisibility() == View.GONE;
        });
        return page(viewer);
    }

    /** Waits as TestServer.waitUntil does, letting a frame pass each turn (frames are paused while stories play). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestServer.waitUntil(what, () -> {
            advance(1);
            return condition.call();
        });
    }

    /** Lets that much time pass, frame by frame. */
    static void advance(long ms) {
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A tap on the left or right side of the story. */
    static void tap(HistoriesActivity viewer, boolean right) {
        View pager = viewer.findViewById(R.id.viewPager);
        float x = right ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f, y = pager.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    long count(String call) {
        return server.calls.stream().filter(call::equals).count();
    }

    /** Waits, without running the screen, until the server has taken one more such call than before. */
    void untilTaken(String call, long before) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; count(call) == before && System.currentTimeMillis() < end; ) Thread.sleep(5);
    }

    /** The viewer of one's own stories, opened from the avatar on one's profile tab. */
    HistoriesActivity ownStories(MainActivity main) throws Exception {
        main.bottomNavigation.getChildAt(4).performClick();
        waitFor("the own profile", () -> "vera".equals(text(main, R.id.nickView)));
        main.findViewById(R.id.userImageView).performClick();
        return show(HistoriesActivity.class, started(main));
    }

    /** "Your history" opens the front camera; the photo it hands back (a PNG) opens the story form. */
    HistoryCreateActivity createFromCamera(MainActivity main) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        circle(main, 0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(CameraActivity.CameraFacing.FRONT.toString(), PreferenceManager.getDefaultSharedPreferences(main).getString("cameraInUse", ""));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.png");
        Files.write(file.toPath(), Seed.png());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("image", file.getAbsolutePath()));
        return show(HistoryCreateActivity.class, started(main));
    }

    /** Taps the material slot and picks that material in the search screen it opens (request 16, one item). */
    static void pickMaterial(HistoryCreateActivity create, String title, String id) {
        create.findViewById(R.id.materialView).performClick();
        ShadowActivity.IntentForResult search = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(16, search.requestCode);
        assertEquals(Section.Target.MATERIAL, search.intent.getSerializableExtra("target"));
        assertEquals(SearchFragment2.SelectionMode.SINGLE_SELECTION, search.intent.getSerializableExtra("mode"));
        ArrayList<SearchActivity.SelectedItem> picked = new ArrayList<>();
        picked.add(new SearchActivity.SelectedItem(title, id, null));
        shadowOf(create).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("selected_items", picked).putExtra("target", Section.Target.MATERIAL));
    }

    static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The number a badge view shows (0 while hidden). */
    static int badge(View view) throws Exception {
        Field visible = ImageBadgeView.class.getDeclaredField("visibleBadge"), value = ImageBadgeView.class.getDeclaredField("badgeValue");
        visible.setAccessible(true);
        value.setAccessible(true);
        return visible.getBoolean(view) ? value.getInt(view) : 0;
    }

    /** The drawable resource a badge view draws its badge with. */
    static int badgeDrawable(View view) throws Exception {
        Field background = ImageBadgeView.class.getDeclaredField("badgeBackground");
        background.setAccessible(true);
        return shadowOf((Drawable) background.get(view)).getCreatedFromResId();
    }
}
