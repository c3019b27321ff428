/*
 * Robolectric tests that drive the story features end to end against the stub server seeded by
 * Stories, as the viewer vera. Every test logs in first, reaches its screen the way a user would
 * (the home strip, a profile avatar, a notification) and opens the screens it needs with show. It
 * then taps through the screens and checks both what they show and what the server recorded in its
 * store or its call log. Frames are paused while a story viewer is open, so waits go through
 * waitFor, which lets a frame pass on each turn.
 */
package com.solsalor.android.stories;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.HistoryCreateActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.fragments.history.HistoryPageFragment;
import com.solsalor.android.helpers.TimeFormatUtils;
import com.solsalor.android.model.section.Section;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static com.solsalor.android.Windows.shows;
import static com.solsalor.android.Windows.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stories' jobs, from the main screen (or the screen the app opens them from) as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest extends Stories {

    @Test
    public void stripShowsUnreadInColourAndReadGrey() throws Exception {
        // Only users with an unread story show in colour; cal's one story is read, so his circle
        // alone carries " grey". The header at position 0 is never part of circles.
        logIn();
        assertEquals(Arrays.asList("dan", "bea", "cal grey"), circles(home()));

        // The next strip request answers 500; the reopened home must still hold exactly one item,
        // the "Your history" header, and show its label.
        server.failNext.put("GET /history/users/last", 500);
        MainActivity failed = home();
        assertEquals(1, strip(failed).getAdapter().getItemCount());
        assertTrue(shows(failed.getString(R.string.your_history)));
    }

    @Test
    public void watchStartsAtTheFirstUnreadAndMarksItRead() throws Exception {
        logIn();
        MainActivity main = home();
        HistoriesActivity viewer = tapCircle(main, "bea");
        // Index 1 is expected because bea's first story is read, so the viewer opens at her first
        // unread one, story-bea-2. Its progress bar has one segment per story, three in all.
        HistoryPageFragment page = playing(viewer, "bea", 1);
        assertEquals(3, page.progressView.getChildCount());
        long createdAt = server.store.get("history", "story-bea-2").get("created_at").getAsLong();
        // The date line is the stored created_at run through the same formatter, so the test does
        // not depend on the locale or the clock.
        assertEquals(TimeFormatUtils.formatDate(createdAt), ((TextView) page.rootView.findViewById(R.id.dateView)).getText().toString());
        // Four read marks for vera are expected once the viewer has recorded the story it plays.
        waitFor("the read stories", () -> server.store.where("history_read", "user_id", VERA).size() == 4);

        // Snapshot of the strip calls so far, so that the wait after closing can tell a fresh
        // strip request from the earlier ones.
        long strips = count(STRIP);
        page.rootView.findViewById(R.id.clearBtn).performClick();
        assertTrue(viewer.isFinishing());
        // Closing the viewer must refetch the strip, and bea then turns grey because her unread
        // story is now read.
        waitFor("the strip again", () -> count(STRIP) > strips && circles(main).contains("bea grey"));
    }

    @Test
    public void tapsStepAcrossUsersAndCloseWorksWhileLoading() throws Exception {
        logIn();
        MainActivity main = home();
        HistoriesActivity viewer = tapCircle(main, "bea");
        playing(viewer, "bea", 1);
        // A right tap moves on within bea's stories to the video (index 2). A right tap on her
        // last story crosses to cal at index 0, and a left tap there goes back to bea, who starts
        // again at index 0.
        tap(viewer, true);
        waitFor("bea's video", () -> page(viewer).currentIndex == 2);
        tap(viewer, true);
        playing(viewer, "cal", 0);
        tap(viewer, false);
        playing(viewer, "bea", 0);

        long strips = count(STRIP);
        HistoriesActivity loading = tapCircle(main, "cal");
        // This waits only on the server's call log and does not run the screen, so the strip
        // request is known to have arrived before the lock is taken.
        untilTaken(STRIP, strips);
        // While this lock on the store is held, the server cannot answer the story lists, so the
        // page stays in its loading state. Closing must still finish the activity with the spinner
        // showing.
        synchronized (server.store) { // the story lists wait
            waitFor("the page", () -> nick(page(loading)) != null);
            page(loading).rootView.findViewById(R.id.clearBtn).performClick();
            assertTrue(loading.isFinishing());
            assertEquals(View.VISIBLE, page(loading).rootView.findViewById(R.id.loadingView).getVisibility());
        }
    }

    @Test
    public void likeCountsOnTheServerAndOnScreen() throws Exception {
        logIn();
        // The heart stores a like whose receiver_type is "history". badge() reads the badge view's
        // private fields, and it gives 0 while the badge is hidden.
        HistoryPageFragment page = playing(tapCircle(home(), "bea"), "bea", 1);
        View heart = page.rootView.findViewById(R.id.likeViewBadge);
        heart.performClick();
        waitFor("the like", () -> server.store.where("like", "receiver_id", "story-bea-2", "receiver_type", "history").size() == 1);
        waitFor("the count", () -> badge(heart) == 1);
        TestServer.settle(2);
        // After settling, exactly one new_like notification must have gone to bea for the like.
        assertEquals(1, server.store.where("notification", "receiver_id", BEA, "type", "new_like").size());

        // A second tap takes the like back: the store row goes and the count returns to 0.
        heart.performClick();
        waitFor("the like removed", () -> server.store.where("like", "receiver_id", "story-bea-2").isEmpty());
        waitFor("the count", () -> badge(heart) == 0);
    }

    @Test
    public void badgesOpenTheirCardAndTheNickTheProfile() throws Exception {
        logIn();
        HistoriesActivity viewer = tapCircle(home(), "bea");
        HistoryPageFragment page = playing(viewer, "bea", 1);
        // story-bea-2 has four attachments, and each one shows its own badge.
        for (int id : new int[]{R.id.materialView, R.id.modelView, R.id.printSettingsView, R.id.printerView})
            assertEquals(View.VISIBLE, page.rootView.findViewById(id).getVisibility());
        page.rootView.findViewById(R.id.materialView).performClick();
        waitFor("the material card", () -> shows("PLA Red"));
        // Tapping the material badge must fetch that material by its id and show its card.
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("GET /material?") && c.contains("material_id=mat-pla-red")));

        // The author's nick opens ProfileActivity for bea's user id.
        page.rootView.findViewById(R.id.userNameTextView).performClick();
        Intent profile = started(viewer);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BEA, profile.getStringExtra("user_id"));
    }

    @Test
    public void ownStoryIsDeletedAndTheViewerCloses() throws Exception {
        logIn();
        HistoriesActivity viewer = ownStories(home());
        HistoryPageFragment page = playing(viewer, "vera", 0);
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.editView).getVisibility());
        // Delete asks for confirmation first; the dialog's delete button is tapped by its text.
        // The wait needs both the story gone from the store and the viewer finishing.
        page.rootView.findViewById(R.id.deleteView).performClick();
        tapText(viewer.getString(R.string.delete));
        waitFor("the story deleted", () -> server.store.get("history", "story-vera-1") == null && viewer.isFinishing());
        assertTrue(shows("History deleted"));
    }

    @Test
    public void createFromTheCameraWithPrivacyAndMaterial() throws Exception {
        logIn();
        MainActivity main = home();
        HistoryCreateActivity create = createFromCamera(main);
        // A new story starts with the privacy "Followers". The popup offers the other choices, and
        // "Public" is picked from it.
        assertEquals("Followers", text(create, R.id.privacyViewText));
        create.findViewById(R.id.privacyViewContainer).performClick();
        waitFor("the privacy choices", () -> shows("Private"));
        tapText("Public");
        assertEquals("Public", text(create, R.id.privacyViewText));
        pickMaterial(create, "PLA Red", "mat-pla-red");
        // The check icon on the material badge marks that a material is picked; with none picked
        // it shows the add icon instead.
        assertEquals(R.drawable.ic_check_circle_primary, badgeDrawable(create.findViewById(R.id.materialView)));

        long strips = count(STRIP);
        create.findViewById(R.id.sendView).performClick();
        waitFor("the story stored", () -> create.isFinishing());
        // Among vera's public stories, the one that is not story-vera-1 is the story just sent.
        // Its first attachment is the picked material, and its first media item is the camera's
        // image.
        JsonObject story = server.store.where("history", "user_id", VERA, "privacy", "public").stream().filter(h -> !"story-vera-1".equals(Store.str(h, "id"))).findFirst().get();
        assertEquals("mat-pla-red", Store.str(story.getAsJsonArray("attachments").get(0).getAsJsonObject(), "attachment_id"));
        assertEquals("image", Store.str(story.getAsJsonArray("media").get(0).getAsJsonObject(), "type"));
        waitFor("the strip again", () -> count(STRIP) > strips);
    }

    @Test
    public void editClearsTheMaterialAndTheViewerShowsIt() throws Exception {
        logIn();
        HistoriesActivity viewer = ownStories(home());
        HistoryPageFragment page = playing(viewer, "vera", 0);
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.materialView).getVisibility());
        page.rootView.findViewById(R.id.editView).performClick();
        HistoryCreateActivity edit = show(HistoryCreateActivity.class, started(viewer));
        // The edit form opens with the story's current material already picked. The search screen
        // receives that material as its current selection, labelled mat-petg-black.
        assertEquals(R.drawable.ic_check_circle_primary, badgeDrawable(edit.findViewById(R.id.materialView)));

        edit.findViewById(R.id.materialView).performClick();
        ShadowActivity.IntentForResult search = shadowOf(edit).getNextStartedActivityForResult();
        ArrayList<SearchActivity.SelectedItem> current = (ArrayList<SearchActivity.SelectedItem>) search.intent.getSerializableExtra("selected_items");
        assertEquals("mat-petg-black", current.get(0).label);
        // Handing back an empty selection clears the material, so the badge returns to the add
        // icon.
        shadowOf(edit).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("selected_items", new ArrayList<SearchActivity.SelectedItem>()).putExtra("target", Section.Target.MATERIAL));
        assertEquals(R.drawable.ic_add_primary, badgeDrawable(edit.findViewById(R.id.materialView)));

        edit.findViewById(R.id.sendView).performClick();
        waitFor("the change saved", edit::isFinishing);
        // Saving leaves the stored story with no attachments. The viewer page that is still open
        // then hides its material badge.
        assertEquals(0, server.store.get("history", "story-vera-1").getAsJsonArray("attachments").size());
        waitFor("the badge hidden", () -> page.rootView.findViewById(R.id.materialView).getVisibility() == View.GONE);
    }

    @Test
    public void profileAvatarOpensNewStoriesOrSaysThereAreNone() throws Exception {
        logIn();
        // A profile avatar opens a viewer that holds only that user's page (adapter count 1),
        // starting at bea's first unread story. Delete and edit stay hidden because the story is
        // not the viewer's own.
        ProfileActivity bea = show(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", BEA));
        waitFor("bea's profile", () -> "bea".equals(text(bea, R.id.nickView)));
        bea.findViewById(R.id.userImageView).performClick();
        HistoriesActivity viewer = show(HistoriesActivity.class, started(bea));
        HistoryPageFragment page = playing(viewer, "bea", 1);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, page.rootView.findViewById(R.id.deleteView).getVisibility());
        assertEquals(View.GONE, page.rootView.findViewById(R.id.editView).getVisibility());

        // cal has no unread story, so his avatar shows the "no new histories" message and starts
        // no screen.
        ProfileActivity cal = show(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", CAL));
        waitFor("cal's profile", () -> "cal".equals(text(cal, R.id.nickView)));
        cal.findViewById(R.id.userImageView).performClick();
        waitFor("the message", () -> shows(cal.getString(R.string.there_arent_new_histories)));
        assertEquals(null, shadowOf(cal).getNextStartedActivity());
    }

    @Test
    public void likeNotificationOpensOwnStories() throws Exception {
        logIn();
        // The notification points at the like through target_id, the id that store.add gave to the
        // like row.
        JsonObject like = new JsonObject();
        like.addProperty("user_id", BEA);
        like.addProperty("receiver_id", "story-vera-1");
        like.addProperty("receiver_type", "history");
        JsonObject note = new JsonObject();
        note.addProperty("type", "new_like");
        note.addProperty("receiver_id", VERA);
        note.addProperty("target_id", Store.str(server.store.add("like", like), "id"));
        note.addProperty("title", "New like");
        note.addProperty("subtitle", "<strong>bea</strong> likes your history");
        note.addProperty("read", false);
        server.store.add("notification", note);

        NotificationActivity list = show(NotificationActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        RecyclerView rows = list.findViewById(R.id.rv_notifications);
        // The list is measured and laid out by hand on each turn, because the RecyclerView creates
        // no row until it has a size.
        waitFor("the row", () -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            return rows.getChildCount() == 1;
        });
        rows.getChildAt(0).performClick();
        Intent stories = started(list);
        assertEquals(HistoriesActivity.class.getName(), stories.getComponent().getClassName());
        playing(show(HistoriesActivity.class, stories), "vera", 0);
        // getBooleanExtra defaults to true here, so a false result means the intent set load_next
        // to false explicitly.
        assertFalse(stories.getBooleanExtra("load_next", true));
    }
}
