/*
 * Opens a user's badges screen by clicking the badge count on their profile. It checks that the
 * user's own badges are listed and that a badge's info can be shown, then checks the load-error,
 * retry and empty states. The users and alice's two badges are seeded by People.
 */
package com.solsalor.android.profile;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.BadgesActivity;
import com.solsalor.android.activities.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.profile.People.*;
import static com.solsalor.android.profile.ProfileTest.openProfile;
import static com.solsalor.android.profile.ProfileTest.text;
import static com.solsalor.android.profile.ProfileTest.waitForHeader;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A user's badges, as the badge count of the profile opens them. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest extends People {
    /**
     * Robolectric records a started activity instead of launching it, so the intent is taken from
     * the profile's shadow and the badges screen is built from it with setup.
     */
    private static BadgesActivity openBadges(ProfileActivity profile) {
        profile.findViewById(R.id.badgesView).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(BadgesActivity.class, next).setup().get();
    }

    @Test
    public void ownBadgesAndTheirInfo() throws Exception {
        logIn("alice");
        ProfileActivity profile = openProfile(ALICE);
        waitForHeader(profile, "alice");
        BadgesActivity badges = openBadges(profile);
        RecyclerView cards = badges.findViewById(R.id.rv_badges);
        // Alice has two seeded user_badge rows, so the list is complete at two cards.
        TestServer.waitUntil("the badges", () -> cards.isShown() && cards.getChildCount() == 2);
        // On your own profile the title reads your_badges.
        assertEquals(badges.getString(R.string.your_badges), text(badges, R.id.titleView));
        tapText("Maker");
        TestServer.waitUntil("the badge info", () -> shown().contains("Shared a 3D model"));
    }

    @Test
    public void failedLoadThenNone() throws Exception {
        logIn("alice");
        ProfileActivity profile = openProfile(BOB);
        waitForHeader(profile, "bob");
        // Removing bob's user row makes the badge load fail; the removed object is kept so the
        // same row can be put back.
        JsonObject bob = server.store.remove("user", BOB);
        BadgesActivity badges = openBadges(profile);
        TestServer.waitUntil("the error", () -> shown().contains(badges.getString(R.string.unable_to_load_badges)));
        server.store.add("user", bob);
        badges.findViewById(R.id.retryBtn).performClick();
        // Bob has no badges, so after a successful retry the empty state shows, with his nick
        // formatted into the message.
        TestServer.waitUntil("no badges", () -> badges.findViewById(R.id.noSubtitleView).isShown());
        assertEquals(String.format(badges.getString(R.string._dont_have_badges_yet), "bob"), text(badges, R.id.noSubtitleView));
    }
}
