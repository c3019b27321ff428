package com.solsalor.android.stories;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.HistoryCreateActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.fragments.history.HistoryPageFragment;
import com.solsalor.android.views.video.VideoViewHistory;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.Windows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the story jobs rest on: where playing starts, what is marked read, advancing, skipping, and the form's edge cases. */
@RunWith(RobolectricTestRunner.class)
public class StoryRulesTest extends Stories {
    static final String READ = "POST /history/users/last/read";

    @Test
    public void playStartsAtTheFirstUnreadAndSendsOnlyUnreadIds() throws Exception {
        logIn();
        MainActivity main = home();
        HistoriesActivity cal = tapCircle(main, "cal");
        playing(cal, "cal", 0);
        assertEquals(0, count(READ));
        page(cal).rootView.findViewById(R.id.clearBtn).performClick();

        playing(tapCircle(main, "bea"), "bea", 1);
        waitFor("the read call", () -> count(READ) > 0);
        assertEquals("[\"story-bea-2\",\"story-bea-3\"]", server.lastBody.get(READ).get("histories_ids").toString());
    }

    @Test
    public void anImageAdvancesAfterFiveSecondsAndAVideoAfterItsLength() throws Exception {
        logIn();
        HistoriesActivity viewer = tapCircle(home(), "bea");
        HistoryPageFragment page = playing(viewer, "bea", 1);
        advance(4500);
        assertEquals(1, page.currentIndex);
        advance(600);
        assertEquals(2, page.currentIndex);

        VideoViewHistory video = page.rootView.findViewById(R.id.videoView);
        waitFor("the video ready", () -> video.player.getPlaybackState() == Player.STATE_READY && page.rootView.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertEquals(1, playerViews(video));
        assertEquals(2000, video.getDuration());
        assertEquals(View.VISIBLE, video.getVisibility());
        advance(2100);
        playing(viewer, "cal", 0);
    }

    @Test
    public void anEmptyOrFailedListSkipsTheUserOrCloses() throws Exception {
        logIn();
        ProfileActivity bea = show(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", BEA));
        waitFor("bea's profile", () -> "bea".equals(text(bea, R.id.nickView)));
        server.failNext.put("GET /history/user/last", 404);
        bea.findViewById(R.id.userImageView).performClick();
        HistoriesActivity one = show(HistoriesActivity.class, started(bea));
        waitFor("the viewer closed", one::isFinishing);

        MainActivity main = home();
        long strips = count(STRIP);
        HistoriesActivity viewer = tapCircle(main, "dan");
        untilTaken(STRIP, strips);
        synchronized (server.store) { // the story lists wait while dan's story expires
            waitFor("dan's page", () -> "dan".equals(nick(page(viewer))));
            server.store.get("history", "story-dan-1").addProperty("created_at", Store.now() - 90000);
        }
        playing(viewer, "bea", 1);
    }

    @Test
    public void formKeepsOnePickPerSlotReenablesSendAfterTooLargeAndNeedsALogin() throws Exception {
        MainActivity loggedOut = home();
        circle(loggedOut, 0).performClick();
        assertEquals(LoginActivity.class.getName(), started(loggedOut).getComponent().getClassName());

        logIn();
        HistoryCreateActivity create = createFromCamera(home());
        pickMaterial(create, "PLA Red", "mat-pla-red");
        pickMaterial(create, "PLA Blue", "mat-pla-blue");
        server.maxUpload = 10;
        create.findViewById(R.id.sendView).performClick();
        waitFor("the message", () -> shows(create.getString(R.string.file_too_large)));
        assertTrue(create.findViewById(R.id.sendView).isEnabled());
        assertFalse(create.isFinishing());

        server.maxUpload = 1 << 20;
        create.findViewById(R.id.sendView).performClick();
        waitFor("the story stored", create::isFinishing);
        JsonObject story = server.store.where("history", "user_id", VERA, "privacy", "friends").get(0);
        assertEquals(1, story.getAsJsonArray("attachments").size());
        assertEquals("mat-pla-blue", Store.str(story.getAsJsonArray("attachments").get(0).getAsJsonObject(), "attachment_id"));
    }

    private static int playerViews(View v) {
        int n = v instanceof PlayerView ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += playerViews(((ViewGroup) v).getChildAt(i));
        return n;
    }
}
