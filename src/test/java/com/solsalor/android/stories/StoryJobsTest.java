package com.solsalor.android.stories;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.fragments.history.HistoryPageFragment;
import com.solsalor.android.helpers.TimeFormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 13's jobs, from the main screen as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest extends Stories {

    @Test
    public void stripShowsUnreadInColourAndReadGrey() throws Exception {
        logIn();
        assertEquals(Arrays.asList("dan", "bea", "cal grey"), circles(home()));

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
        HistoryPageFragment page = playing(viewer, "bea", 1);
        assertEquals(3, ((android.view.ViewGroup) page.progressView).getChildCount());
        long createdAt = server.store.get("history", "story-bea-2").get("created_at").getAsLong();
        assertEquals(TimeFormatUtils.formatDate(createdAt), ((TextView) page.rootView.findViewById(R.id.dateView)).getText().toString());
        TestServer.waitUntil("the read stories", () -> server.store.where("history_read", "user_id", VERA).size() == 4);

        int strips = (int) server.calls.stream().filter(STRIP::equals).count();
        page.rootView.findViewById(R.id.clearBtn).performClick();
        assertTrue(viewer.isFinishing());
        TestServer.waitUntil("the strip again", () -> server.calls.stream().filter(STRIP::equals).count() > strips && circles(main).contains("bea grey"));
    }
}
