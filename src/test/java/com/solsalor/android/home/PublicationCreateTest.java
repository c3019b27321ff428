/*
 * Tests for writing a publication: from the group screen with one picked photo, with an upload the
 * server refuses for its size, and by editing an existing one from the feed card's menu.
 * formFromGroup opens the group screen, taps its button and opens the form it starts, keeping the
 * group screen in groupScreen for later checks. pickPhoto answers the gallery chooser with a small
 * file from the cache directory. After each save the tests compare the server store with the lists
 * and screens that are already open.
 */
package com.solsalor.android.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.activities.PublicationCreateActivity;
import com.solsalor.android.views.CustomTextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A publication created from the group screen and edited from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PublicationCreateTest extends HomeTestBase {

    /**
     * Waits only for the adapter, unlike the feed helpers that also wait for the first page's
     * cards.
     */
    MainActivity feed() throws Exception {
        logIn();
        MainActivity main = launch();
        TestServer.waitUntil("the feed", () -> FeedTest.home(main).adapter != null);
        return main;
    }

    static EditText text(Activity form) {
        // The text field sits inside a custom input layout, so its EditText is taken from there.
        return ((CustomTextInputLayout) form.findViewById(R.id.publicationText)).getEditText();
    }

    /** Picks a photo from the gallery through the strip's "+". */
    static void pickPhoto(Activity form) throws Exception {
        // Position 0 of the image strip is the add entry; choosing the gallery starts a
        // GET_CONTENT request, and the test answers its result directly.
        RecyclerView strip = form.findViewById(R.id.rv_horizontal_images);
        card(strip, 0).performClick();
        tapText(form.getString(R.string.gallery));
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Writes eight bytes to a file under the cache directory and returns its file URI as the
        // picked content.
        File photo = new File(form.getCacheDir(), "source/photo.png");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /**
     * Set by each formFromGroup call so that a test can check the group list after publishing.
     */
    GroupActivity groupScreen;

    PublicationCreateActivity formFromGroup(MainActivity main) throws Exception {
        // Opens the makers group and waits for its list; the add button must start the form with
        // the same group_id.
        GroupActivity group = open(GroupActivity.class, new Intent(main, GroupActivity.class).putExtra("group_id", "group-makers"));
        TestServer.waitUntil("the group", () -> group.adapter != null);
        groupScreen = group;
        group.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(group).getNextStartedActivity();
        assertEquals("group-makers", started.getStringExtra("group_id"));
        return open(PublicationCreateActivity.class, started);
    }

    @Test
    public void createdFromTheGroupScreen() throws Exception {
        MainActivity main = feed();
        PublicationCreateActivity form = formFromGroup(main);
        GroupActivity group = groupScreen;
        // Submitting with no text and no media shows the empty-publication message instead of
        // posting.
        form.findViewById(R.id.buttonNext).performClick();
        assertTrue(shows(form.getString(R.string.you_cant_publish_an_empty_publication)));

        text(form).setText("My first benchy");
        pickPhoto(form);
        form.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the publishing", form::isFinishing);
        // The stored record is found by its text, and it must carry exactly one media item of type
        // image.
        JsonObject stored = server.store.all("publication").stream().filter(p -> "My first benchy".equals(p.get("text").getAsString())).findFirst().get();
        assertEquals(1, stored.getAsJsonArray("media").size());
        assertEquals("image", stored.getAsJsonArray("media").get(0).getAsJsonObject().get("type").getAsString());
        // Both the open group screen and the home feed list the new publication first.
        assertEquals("My first benchy", group.adapter.items.get(0).text);
        assertEquals("My first benchy", FeedTest.home(main).adapter.items.get(0).text);
    }

    @Test
    public void tooBigUploadKeepsTheForm() throws Exception {
        MainActivity main = feed();
        PublicationCreateActivity form = formFromGroup(main);
        // A limit of 4 bytes is below the eight that pickPhoto writes, so the upload fails, the
        // form stays open and the submit button is enabled again.
        server.maxUpload = 4;
        text(form).setText("Huge photo");
        pickPhoto(form);
        form.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the failure", () -> shows(form.getString(R.string.unable_to_upload_media)));
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.buttonNext).isEnabled());
    }

    @Test
    public void editedFromTheMenu() throws Exception {
        // Gives the welcome publication one image media so that the edit form shows it in the
        // strip.
        JsonObject photo = new JsonObject();
        photo.addProperty("type", "image");
        photo.addProperty("url", "/files/none");
        server.store.add("media", photo);
        JsonArray medias = new JsonArray();
        medias.add(photo);
        server.store.get("publication", "pub-welcome").add("media", medias);
        MainActivity main = feed();
        // The publication screen is opened first so the test can check that it also shows the
        // edit.
        PublicationActivity screen = open(PublicationActivity.class, new Intent(main, PublicationActivity.class).putExtra("publication_id", "pub-welcome"));
        TestServer.waitUntil("the publication", () -> shows("Welcome to the makers group"));
        // The edit starts from the feed card's options menu, not from the publication screen.
        card(FeedTest.list(main), 0).findViewById(R.id.optionsView).performClick();
        PublicationScreenTest.choose(R.id.action_edit);
        PublicationCreateActivity form = open(PublicationCreateActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(text(form).getText().toString().startsWith("Welcome to the makers group"));

        // Position 1 is the existing photo, after the add entry at 0; removing it should leave the
        // saved media empty.
        card(form.findViewById(R.id.rv_horizontal_images), 1).performClick();
        tapText(form.getString(R.string.remove));
        text(form).setText("Edited welcome");
        form.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the saving", form::isFinishing);
        JsonObject stored = server.store.get("publication", "pub-welcome");
        assertEquals("Edited welcome", stored.get("text").getAsString());
        assertEquals(0, stored.getAsJsonArray("media").size());
        assertEquals("Edited welcome", FeedTest.home(main).adapter.items.get(0).text);
        // The screen's text view holds the text in its first child.
        assertEquals("Edited welcome", ((android.widget.TextView) ((android.view.ViewGroup) screen.findViewById(R.id.text)).getChildAt(0)).getText().toString());
    }
}
