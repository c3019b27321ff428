/*
 * Tests for the publication screen and the feed card actions that lead to it: opening it in
 * normal, deleted and missing states, its media pager and video playback, deleting one's own
 * publication, reporting another user's, and attaching a material. Helpers seed the stub store
 * before feed() launches. otherGroup adds a second user and group, media registers a media record
 * with a file behind it, and withMedia puts media on the welcome publication and opens its screen.
 * Popup menus are read and driven through ShadowPopupMenu's latest menu, so menu() and choose()
 * refer only to the menu opened last.
 */
package com.solsalor.android.home;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;


import com.google.android.exoplayer2.Player;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MediaActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.views.MediaView;
import com.solsalor.android.views.video.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The publication screen, its media, delete, report and attach. */
@RunWith(RobolectricTestRunner.class)
public class PublicationScreenTest extends HomeTestBase {
    /**
     * Id of the second user, added by otherGroup.
     */
    static final String OTHER = "user-other";

    /**
     * Unlike the launch in PublicationCreateTest, this waits for at least one card and lays the
     * list out so card() can reach it.
     */
    MainActivity feed() throws Exception {
        logIn();
        MainActivity main = launch();
        TestServer.waitUntil("the feed", () -> FeedTest.home(main).adapter != null && !FeedTest.home(main).adapter.items.isEmpty());
        layOut(FeedTest.list(main));
        return main;
    }

    /** Another user's group, where the seeded user is a plain member. */
    void otherGroup() {
        // OTHER owns the group and the seeded user joins as a plain member; both memberships are
        // accepted.
        JsonObject u = new JsonObject();
        u.addProperty("id", OTHER);
        u.addProperty("nick", "maker2");
        server.store.add("user", u);
        JsonObject g = new JsonObject();
        g.addProperty("id", "group-other");
        g.addProperty("title", "Other makers");
        g.addProperty("privacy", "public");
        g.addProperty("access", "free");
        g.addProperty("user_id", OTHER);
        server.store.add("group", g);
        for (String[] m : new String[][]{{OTHER, "owner"}, {ME, "user"}}) {
            JsonObject member = new JsonObject();
            member.addProperty("group_id", "group-other");
            member.addProperty("user_id", m[0]);
            member.addProperty("type", m[1]);
            member.addProperty("status", "accepted");
            server.store.add("member", member);
        }
    }

    /**
     * Reads the private visibleBadge field by reflection; getDeclaredField searches only the
     * view's own class, so a view without that field throws NoSuchFieldException.
     */
    static boolean badge(View view) throws Exception {
        java.lang.reflect.Field f = view.getClass().getDeclaredField("visibleBadge");
        f.setAccessible(true);
        return f.getBoolean(view);
    }

    /** Gives the welcome publication these media, opens its screen and waits until the pager's first page is laid out. */
    PublicationActivity withMedia(JsonObject... items) throws Exception {
        // Replaces the welcome publication's media before the feed loads, then lays out the pager
        // so that its first page has a view.
        JsonArray medias = new JsonArray();
        for (JsonObject m : items) medias.add(m);
        server.store.get("publication", "pub-welcome").add("media", medias);
        MainActivity main = feed();
        PublicationActivity screen = screen(main, new Intent(main, PublicationActivity.class).putExtra("publication_id", "pub-welcome"));
        MediaView pager = screen.findViewById(R.id.mediaView);
        layOut(pager);
        TestServer.waitUntil("the first page", () -> pager.fragments.get(0).getView() != null);
        return screen;
    }

    JsonObject media(String type, String name) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("title", name);
        // The id is read only after store.add, whose call gives m its id, so the URL pointing at
        // the file is built afterwards; the three bytes are the file's content in the store.
        server.store.add("media", m);
        m.addProperty("url", server.baseUrl + "/files/" + m.get("id").getAsString());
        server.store.files.put(m.get("id").getAsString(), new byte[]{1, 2, 3});
        return m;
    }

    PublicationActivity screen(MainActivity main, Intent started) throws Exception {
        PublicationActivity screen = open(PublicationActivity.class, started);
        // Waits for either the author's name or the load error, so the same helper serves the
        // found, deleted and missing cases.
        TestServer.waitUntil("the publication", () -> "Solsalor".contentEquals(((android.widget.TextView) screen.findViewById(R.id.userNameTextView)).getText()) || shows(screen.getString(R.string.unable_to_load_publication)));
        return screen;
    }

    static MenuItem menu(int id) {
        // This is always the most recently shown popup, so a menu must be opened before menu() or
        // choose() is called.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu.getMenu().findItem(id);
    }

    static void choose(int id) {
        // Calls the item listener directly instead of clicking a menu item view.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu(id));
    }

    @Test
    public void publicationScreenShowsItOrWhatWentWrong() throws Exception {
        MainActivity main = feed();
        View card = card(FeedTest.list(main), 0);
        // The comment button starts the screen in NEW_COMMENT mode, while tapping the card itself
        // opens it for this publication.
        card.findViewById(R.id.commentView).performClick();
        assertEquals(PublicationActivity.OpenMode.NEW_COMMENT, shadowOf(main).getNextStartedActivity().getSerializableExtra("to"));
        card.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("pub-welcome", started.getStringExtra("publication_id"));
        PublicationActivity screen = screen(main, started);
        assertTrue(shows("Welcome to the makers group"));
        assertTrue(shows("Makers"));
        // For a live publication the model badge and the more button are visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.modelView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.moreView).getVisibility());

        // A deleted_at of 100 marks the publication deleted, and the more, like and comments views
        // are then gone.
        server.store.get("publication", "pub-welcome").addProperty("deleted_at", 100);
        // new Intent(started) copies the original intent, so each state gets its own screen.
        PublicationActivity deleted = screen(main, new Intent(started));
        assertEquals(View.GONE, deleted.findViewById(R.id.moreView).getVisibility());
        assertEquals(View.GONE, deleted.findViewById(R.id.likeView).getVisibility());
        assertEquals(View.GONE, deleted.findViewById(R.id.commentsView).getVisibility());

        // With the record removed, the screen shows the load error.
        server.store.remove("publication", "pub-welcome");
        PublicationActivity missing = screen(main, new Intent(started));
        assertTrue(shows(missing.getString(R.string.unable_to_load_publication)));
    }

    @Test
    public void reloadShowsTheNewMedia() throws Exception {
        PublicationActivity screen = withMedia(media("image", "photo.png"));
        MediaView pager = screen.findViewById(R.id.mediaView);
        JsonArray edited = new JsonArray();
        // The edit swaps the image for a single model; onRetry reloads, and the first page becomes
        // a ModelFragment.
        edited.add(media("stl", "cube.stl"));
        server.store.get("publication", "pub-welcome").add("media", edited);
        screen.onRetry();
        TestServer.waitUntil("the new pages", () -> pager.fragments.get(0) instanceof MediaView.ModelFragment);
        layOut(pager);
        TestServer.waitUntil("the model page", () -> pager.fragments.get(0).getView() != null);
    }

    @Test
    public void pagerOpensEachKindAndPausesVideo() throws Exception {
        PublicationActivity screen = withMedia(media("video", "clip.mp4"), media("image", "photo.png"), media("stl", "cube.stl"));
        MediaView pager = screen.findViewById(R.id.mediaView);
        // Pages follow the media order: video, image, model.
        MediaView.VideoFragment video = (MediaView.VideoFragment) pager.fragments.get(0);
        // Tapping the thumbnail starts playback; paging away with setCurrentItem pauses it.
        video.getView().findViewById(R.id.containerThumbnail).performClick();
        VideoView player = video.getView().findViewById(R.id.videoView);
        assertTrue(player.player.getPlayWhenReady());
        pager.setCurrentItem(1, false);
        layOut(pager);
        assertFalse("swiped away, the video pauses", player.player.getPlayWhenReady());

        TestServer.waitUntil("the image page", () -> pager.fragments.get(1).getView() != null);
        // The image page opens the full-screen media activity, and the model page opens the object
        // viewer.
        pager.fragments.get(1).getView().performClick();
        assertEquals(MediaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        pager.setCurrentItem(2, false);
        layOut(pager);
        TestServer.waitUntil("the model page", () -> pager.fragments.get(2).getView() != null);
        pager.fragments.get(2).getView().performClick();
        assertEquals(ObjectViewerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loneVideoPlaysInTheCard() throws Exception {
        JsonArray medias = new JsonArray();
        JsonObject clip = media("video", "clip.mp4");
        medias.add(clip);
        // The publication has a single video, so the card's grid has one cell.
        server.store.get("publication", "pub-welcome").add("media", medias);
        MainActivity main = feed();
        View grid = card(FeedTest.list(main), 0).findViewById(R.id.multipleMediaView);
        // Three levels down the grid's first child is the thumbnail view that takes the click.
        View thumbnail = ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) grid).getChildAt(0)).getChildAt(0)).getChildAt(0);
        thumbnail.performClick();
        // After the tap a VideoView appears inside the grid and plays the media's own URL.
        VideoView video = find(grid, VideoView.class);
        assertNotNull("the video plays inline", video);
        assertTrue(video.player.getPlayWhenReady());
        assertEquals(clip.get("url").getAsString(), video.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(video.player.getPlaybackState() != Player.STATE_IDLE);
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null when none matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void ownPublicationDeleted() throws Exception {
        MainActivity main = feed();
        PublicationActivity screen = screen(main, new Intent(main, PublicationActivity.class).putExtra("publication_id", "pub-welcome"));
        // On one's own publication the menu offers delete and edit but not report.
        screen.findViewById(R.id.moreView).performClick();
        assertTrue(menu(R.id.action_delete).isVisible());
        assertTrue(menu(R.id.action_edit).isVisible());
        assertFalse(menu(R.id.action_report).isVisible());
        choose(R.id.action_delete);
        // The dialog's delete button is tapped by its text; the screen closes, deleted_at is set
        // in the store and the feed drops the card.
        tapText(screen.getString(R.string.delete));
        TestServer.waitUntil("the deletion", () -> screen.isFinishing());
        assertTrue(shows(screen.getString(R.string.publication_deleted)));
        assertTrue(server.store.get("publication", "pub-welcome").get("deleted_at").getAsLong() != 0);
        assertEquals(0, FeedTest.home(main).adapter.getItemCount());
    }

    @Test
    public void othersPublicationReported() throws Exception {
        otherGroup();
        // This is the newest publication, so it is card 0 in the feed.
        JsonObject p = publication("group-other", OTHER, "Buy my filament");
        MainActivity main = feed();
        card(FeedTest.list(main), 0).findViewById(R.id.optionsView).performClick();
        // On another user's publication, report is visible and delete is not.
        assertTrue(menu(R.id.action_report).isVisible());
        assertFalse(menu(R.id.action_delete).isVisible());
        choose(R.id.action_report);
        tapText(main.getString(R.string.report));
        // The report popup is found among the open windows as the one holding reasonView.
        View popup = windows().stream().filter(r -> r.findViewById(R.id.reasonView) != null).findFirst().get();
        // Sending with no reason shows the specify-reason message.
        popup.findViewById(R.id.buttonNext).performClick();
        assertTrue(shows(main.getString(R.string.specify_reason)));

        android.widget.EditText reason = ((com.solsalor.android.views.CustomTextInputLayout) popup.findViewById(R.id.reasonView)).getEditText();
        // The test waits until the reason field has a click listener before tapping it.
        TestServer.waitUntil("the reason field", reason::hasOnClickListeners);
        reason.performClick();
        // The tap opens a second window listing reasons, which is laid out on each poll until Spam
        // shows.
        View picker = windows().stream().filter(r -> r.findViewById(R.id.rv_popup_adapter) != null).findFirst().get();
        TestServer.waitUntil("the reasons", () -> { layOut(picker); return shows("Spam"); });
        tapText("Spam");
        picker.findViewById(R.id.optionsHeader).performClick();
        assertEquals("Spam", reason.getText().toString());
        // The first send fails with 500 and the popup stays open; the second send stores a report
        // for this publication with reason spam.
        server.failNext.put("POST /report", 500);
        popup.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the failure", () -> shows(main.getString(R.string.unable_to_send_report)));
        assertTrue("the popup stays", windows().contains(popup));
        popup.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the report", () -> shows(main.getString(R.string.report_sent)));
        JsonObject report = server.store.all("report").get(0);
        assertEquals(p.get("id").getAsString(), report.get("target_id").getAsString());
        assertEquals("publication", report.get("target_type").getAsString());
        assertEquals("spam", report.get("reason").getAsString());
    }

    @Test
    public void attachmentsAddedOrShown() throws Exception {
        otherGroup();
        // allow_attachments is set to false on the record that publication() returns.
        JsonObject closed = publication("group-other", OTHER, "No attachments here");
        closed.addProperty("allow_attachments", false);
        // Welcome becomes the oldest, so the closed publication is card 0 and welcome is card 1.
        server.store.get("publication", "pub-welcome").addProperty("created_at", 1);
        MainActivity main = feed();
        // A card with no attachments hides its material slot.
        assertEquals("the feed hides an empty slot", View.GONE, card(FeedTest.list(main), 0).findViewById(R.id.materialView).getVisibility());
        PublicationActivity closedScreen = open(PublicationActivity.class, new Intent(main, PublicationActivity.class).putExtra("publication_id", closed.get("id").getAsString()));
        TestServer.waitUntil("the publication", () -> shown(closedScreen).contains("No attachments here"));
        // On a publication closed to attachments, tapping material shows the not-provided message.
        closedScreen.findViewById(R.id.materialView).performClick();
        assertTrue(shows(main.getString(R.string.material_not_provided)));

        PublicationActivity screen = screen(main, new Intent(main, PublicationActivity.class).putExtra("publication_id", "pub-welcome"));
        View material = screen.findViewById(R.id.materialView);
        assertFalse(badge(material));
        // Tapping material and choosing attach starts search for a result with request code 16,
        // which the test answers with one selected material.
        material.performClick();
        tapText(main.getString(R.string.attach_material));
        org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(16, search.requestCode);
        ArrayList<SearchActivity.SelectedItem> picked = new ArrayList<>();
        picked.add(new SearchActivity.SelectedItem("PLA Red", "mat-pla-red", null));
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra("selected_items", picked).putExtra("target", com.solsalor.android.model.section.Section.Target.MATERIAL));
        // After confirming, the last stored attachment is the chosen material, and the badges on
        // both the screen and the feed card turn on.
        tapText(main.getString(R.string.attach_it));
        TestServer.waitUntil("the attachment", () -> shows("Material attached"));
        JsonArray stored = server.store.get("publication", "pub-welcome").getAsJsonArray("attachments");
        assertEquals("mat-pla-red", stored.get(stored.size() - 1).getAsJsonObject().get("attachment_id").getAsString());
        assertTrue(badge(material));
        assertTrue("the feed card shows it too", badge(card(FeedTest.list(main), 1).findViewById(R.id.materialView)));

        // With a material attached, the same tap shows a popup naming it.
        material.performClick();
        TestServer.waitUntil("the material popup", () -> shows("PLA Red"));
    }
}
