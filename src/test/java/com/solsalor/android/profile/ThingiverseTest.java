/*
 * Tests of the Thingiverse import, reached from the settings row on alice's own profile. signIn
 * stands in for the sign-in page: it taps authorize and hands the web view client a redirect
 * carrying a code. With "abc" the import lists the things in the store's thingiverse_thing table;
 * with "denied" access is refused. The ticked rows become alice's printable_item rows, and they
 * then show on her profile.
 */
package com.solsalor.android.profile;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.profile.People.*;
import static com.solsalor.android.profile.ProfileTest.openProfile;
import static com.solsalor.android.profile.ProfileTest.waitForHeader;
import static com.solsalor.android.profile.SettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing Thingiverse models: sign-in, the ticked list, the import, its errors. */
@RunWith(RobolectricTestRunner.class)
public class ThingiverseTest extends People {
    /** Authorize, then the Thingiverse sign-in page redirects with this code (no page loads here). */
    private static void signIn(FragmentHolderActivity activity, String code) {
        // Authorize must be tapped first so that the webView and its client exist.
        activity.findViewById(R.id.authorizeView).performClick();
        WebView web = activity.findViewById(R.id.webView);
        // Calling the client's shouldOverrideUrlLoading directly delivers the redirect as if the
        // page had loaded it; only the code parameter differs between tests.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://redirect.example?redirect_uri=redirect.example&code=" + code);
    }

    /**
     * Alice must already be logged in, because openSettings opens ALICE's own profile.
     */
    private static FragmentHolderActivity openImport() throws Exception {
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        settings.findViewById(R.id.thingiverseImport).performClick();
        TestServer.waitUntil("the import page", () -> settings.findViewById(R.id.authorizeView) != null && settings.findViewById(R.id.authorizeView).isShown());
        return settings;
    }

    @Test
    public void importFromSettings() throws Exception {
        logIn("alice");
        FragmentHolderActivity activity = openImport();
        signIn(activity, "abc");
        RecyclerView things = activity.findViewById(R.id.thingiverseAdapter);
        // The list counts as ready once it is shown with three rows bound.
        TestServer.waitUntil("the things", () -> things.isShown() && things.getChildCount() == 3);
        // Clicking each whole row still leaves nothing selected: the import says at least one file
        // is needed and stores nothing, while the checkbox clicks that follow do select.
        for (int i = 0; i < 3; i++)
            things.getChildAt(i).performClick();
        activity.findViewById(R.id.importButton).performClick();
        assertTrue(shown().contains(activity.getString(R.string.select_at_least_one_file)));
        assertTrue(server.store.where("printable_item", "user_id", ALICE).isEmpty());
        ((CheckBox) things.getChildAt(0).findViewById(R.id.checkView)).performClick();
        ((CheckBox) things.getChildAt(2).findViewById(R.id.checkView)).performClick();
        activity.findViewById(R.id.importButton).performClick();
        TestServer.waitUntil("the done page", () -> activity.findViewById(R.id.doneButton).isShown());
        // Ticking rows 0 and 2 imports two items, and the thing with thingiverse_id 7002 is not
        // among them.
        assertEquals(2, server.store.where("printable_item", "user_id", ALICE).size());
        assertEquals(null, server.store.first("printable_item", "thingiverse_id", "7002"));
        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());

        ProfileActivity profile = openProfile(ALICE);
        waitForHeader(profile, "alice");
        TestServer.waitUntil("the models", () -> shown().contains("Gear wheel") && shown().contains("Plant pot"));
    }

    @Test
    public void refusedOrEmptyAccount() throws Exception {
        logIn("alice");
        FragmentHolderActivity activity = openImport();
        signIn(activity, "denied");
        // After the refusal the authorize button shows again, so the same activity can sign in
        // once more.
        TestServer.waitUntil("the refusal", () -> shown().contains(activity.getString(R.string.unable_to_access_to_thingiverse)));
        TestServer.waitUntil("authorize again", () -> activity.findViewById(R.id.authorizeView).isShown());

        // Emptying the thing table makes the next sign-in find no files, and authorize stays
        // shown.
        server.store.table("thingiverse_thing").clear();
        signIn(activity, "abc");
        TestServer.waitUntil("no files", () -> shown().contains(activity.getString(R.string.we_don_t_find_files_on_your_thingiverse_account)));
        assertTrue(activity.findViewById(R.id.authorizeView).isShown());
    }

    @Test
    public void offeredByTheProfileButton() throws Exception {
        logIn("alice");
        ProfileActivity profile = openProfile(ALICE);
        waitForHeader(profile, "alice");
        TestServer.waitUntil("the empty models tab", () -> shown().contains(profile.getString(R.string.your_3d_models)));
        // The fab on one's own profile starts PrintableItemCreateActivity; its intent is built as
        // a FragmentHolderActivity, whose skip button finishes it.
        profile.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(PrintableItemCreateActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        FragmentHolderActivity skip = Robolectric.buildActivity(FragmentHolderActivity.class, next).setup().get();
        TestServer.waitUntil("the skip button", () -> skip.findViewById(R.id.skipBtn) != null && skip.findViewById(R.id.skipBtn).isShown());
        skip.findViewById(R.id.skipBtn).performClick();
        assertTrue(skip.isFinishing());
    }
}
