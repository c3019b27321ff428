/*
 * Drives the comment features end to end through Robolectric-built screens against the stub server
 * in `server`. Each test seeds comments, likes, reports or notifications straight into
 * `server.store`, opens the screen that shows them, acts on its views, then polls with
 * `TestServer.waitUntil` until the screen or the store reaches the expected state. `publication`
 * and `shownThread` open a publication and wait for its thread. `message` reads a card's rendered
 * text. `notification` and `tapNotification` seed a notification and follow it. Tests that act as
 * a user log in before building the screen they use.
 */
package com.solsalor.android.comments;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.MediaActivity;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.views.CommentsView;
import com.solsalor.android.views.TextArea;
import com.solsalor.android.views.popup.CommentDialog;
import com.solsalor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.solsalor.android.comments.Threads.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the comment threads, each through the screen that offers it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest extends ServerTest {
    /** The publication screen as the app starts it, once the publication and its thread have loaded. */
    static PublicationActivity publication(String id, PublicationActivity.OpenMode mode) throws Exception {
        // The publication is chosen by the `publication_id` extra, and the same `to` extra that
        // `writeComment` expects from the feed carries the open mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationActivity.class).putExtra("publication_id", id);
        // A null mode leaves out the `to` extra, so the screen opens in its default state.
        if (mode != null) intent.putExtra("to", mode);
        // `setup()` runs the activity through create, start and resume, so its views exist before
        // the wait below looks at them.
        PublicationActivity activity = Robolectric.buildActivity(PublicationActivity.class, intent).setup().get();
        // The thread list gets its adapter only when the load is done, so this wait is the point
        // where callers can start reading rows.
        TestServer.waitUntil("the publication", () -> thread(activity).getAdapter() != null);
        return activity;
    }

    /** The publication's thread once it shows this many rows (comments plus the "new comment" row). */
    static RecyclerView shownThread(PublicationActivity activity, int rows) throws Exception {
        RecyclerView list = thread(activity);
        // The count must match exactly, and it includes the "new comment" row. For example, one
        // stored comment is awaited as 2 rows.
        TestServer.waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    static CharSequence message(View card) {
        // The message area's first child is the TextView holding the rendered text. Its text is
        // returned as a CharSequence so that mention spans survive and callers can cast it to
        // Spanned.
        return ((TextView) ((TextArea) card.findViewById(R.id.msg)).getChildAt(0)).getText();
    }

    @Test
    public void publicationThread() throws Exception {
        logInMaker();
        // The last argument orders the thread, and a smaller value is newer.
        // `loadPreviousComments` shows this: comment 34 (3600 - 34*60 = 1560) lands in row 1, the
        // newest slot.
        comment(server, MAKER, "publication", PUB, "First!", 7200);
        // The text carries a mention token in the `<id=...; nick=...>` form, which the card must
        // render as "@maker" with a clickable span.
        String newest = comment(server, TEAM, "publication", PUB, "Hi <id=\"" + MAKER + "\"; nick=\"maker\"> look", 3600).get("id").getAsString();
        // A reply to the newest comment. It adds no thread row, but it makes that card's replies
        // label read `answers` with 1.
        comment(server, MAKER, "comment", newest, "thanks", 60);
        // The like is written straight into the store. MAKER is logged in, so the card must show a
        // count of 1 and the liked state.
        JsonObject like = new JsonObject();
        like.addProperty("user_id", MAKER);
        like.addProperty("receiver_id", newest);
        like.addProperty("receiver_type", "comment");
        server.store.add("like", like);

        PublicationActivity activity = publication(PUB, null);
        // 3 rows are the two top-level comments plus the "new comment" row. The reply is not a row
        // of its own.
        RecyclerView list = shownThread(activity, 3);
        // the bottom row writes a new comment; the newest card sits above it, the older one above that
        assertTrue(row(list, 0).findViewById(R.id.newComment).isShown());
        View card = row(list, 1);
        assertEquals("solsalor", label(card, R.id.userNameComment));
        Spanned text = (Spanned) message(card);
        assertEquals("Hi @maker look", text.toString());
        ClickableSpan[] mention = text.getSpans(0, text.length(), ClickableSpan.class);
        // The clickable span covers the mention and its trailing space, "@maker ", not just the
        // nick.
        assertEquals("@maker ", text.subSequence(text.getSpanStart(mention[0]), text.getSpanEnd(mention[0])).toString());
        assertFalse(label(card, R.id.dateView).isEmpty());
        assertEquals(1, likes(card.findViewById(R.id.likeViewComment)));
        assertTrue(liked(card.findViewById(R.id.likeViewComment)));
        assertEquals(activity.getString(R.string.answers, 1), label(card, R.id.repliesView));
        assertEquals("First!", message(row(list, 2)).toString());
        assertEquals("maker", label(row(list, 2), R.id.userNameComment));
    }

    @Test
    public void itemCommentsTabs() throws Exception {
        // Each intent opens an item screen directly on its comments tab. The extra names differ
        // per screen, and the printable item passes its page under "material_page".
        Intent[] tabs = {
                new Intent(RuntimeEnvironment.getApplication(), MaterialActivity.class).putExtra("material_id", "mat-pla-red").putExtra("material_page", MaterialActivity.MaterialPage.COMMENTS),
                new Intent(RuntimeEnvironment.getApplication(), PrintableItemActivity.class).putExtra("printable_item_id", "pi-cube").putExtra("material_page", PrintableItemActivity.ItemPage.COMMENTS),
                new Intent(RuntimeEnvironment.getApplication(), PrintProfileActivity.class).putExtra("print_profile_id", "pp-pla-standard").putExtra("print_profile_page", PrintProfileActivity.PrintProfilePage.COMMENTS),
                new Intent(RuntimeEnvironment.getApplication(), ModelPrinterActivity.class).putExtra("model_printer_id", "mp-printco-one").putExtra("model_printer_page", ModelPrinterActivity.ModelPrinterPage.COMMENTS)};
        int[] titles = {R.string.have_you_used_this_material_, R.string.have_you_printed_this_model_, R.string.have_you_used_this_print_profile_, R.string.have_you_used_this_printer_};
        for (int i = 0; i < tabs.length; i++) {
            String title = RuntimeEnvironment.getApplication().getString(titles[i]);
            // The activity class is read from each intent's component, so one loop can build four
            // different screen types. This runs before any login.
            Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(tabs[i].getComponent().getClassName()), tabs[i]).setup();
            // Each screen type has its own empty-state question, so the loop waits for the title
            // that belongs to that tab.
            TestServer.waitUntil(title, () -> shown(title));
        }
        // the tab's button writes a comment on the item
        logInMaker();
        MaterialActivity material = Robolectric.buildActivity(MaterialActivity.class, tabs[0]).setup().get();
        // The test waits for the empty-state title before tapping the button, so the tap lands on
        // a loaded tab.
        TestServer.waitUntil("the empty tab", () -> text(material.getWindow().getDecorView(), material.getString(titles[0])) != null);
        material.findViewById(R.id.fab).performClick();
        send(material, "Prints fine at 200");
        TestServer.waitUntil("the comment", () -> text(material.getWindow().getDecorView(), "Prints fine at 200") != null);
        // `stored` lists the comments whose receiver is the given id. Exactly one shows that the
        // button posted on the material.
        assertEquals(1, stored(server, "mat-pla-red").size());

        // a server failure
        server.failNext.put("GET /comments", 500);
        MaterialActivity failed = Robolectric.buildActivity(MaterialActivity.class, tabs[0]).setup().get();
        String error = failed.getString(R.string.unable_to_load_comments);
        TestServer.waitUntil("the error", () -> error.contentEquals(((TextView) failed.findViewById(R.id.errorTxt)).getText()));
    }

    @Test
    public void loadPreviousComments() throws Exception {
        // There are 35 comments, and the ordering value falls by 60 per step, so comment 34 is the
        // newest and comment 0 the oldest.
        for (int i = 0; i < 35; i++) comment(server, TEAM, "publication", PUB, "comment " + i, 3600 - i * 60L);
        PublicationActivity activity = publication(PUB, null);
        // 30 newest, the "new comment" row at the bottom and "load previous" at the top
        RecyclerView list = shownThread(activity, 32);
        assertEquals("comment 34", message(row(list, 1)).toString());
        // Row 0 is the bottom row, so the highest position, 31, is the "load previous" row at the
        // top.
        row(list, 31).findViewById(R.id.loadPreviousComments).performClick();
        // the 5 older ones above, and no "load previous" any more
        shownThread(activity, 36);
        assertEquals("comment 0", message(row(list, 35)).toString());
        List<String> ids = new ArrayList<>();
        for (Object c : ((com.solsalor.android.adapters.CommentAdapter) list.getAdapter()).items) ids.add(((Comment2) c).commentId);
        // 35 distinct ids show that the second page added the 5 older comments without repeating
        // any of the first 30.
        assertEquals(35, new HashSet<>(ids).size());
    }

    @Test
    public void writeComment() throws Exception {
        logInMaker();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.rv);
        TestServer.waitUntil("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // The comment icon on the first feed card starts the publication screen. The test reads
        // the started intent from the shadow instead of following it.
        row(feed, 0).findViewById(R.id.commentView).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PublicationActivity.OpenMode.NEW_COMMENT, next.getSerializableExtra("to"));
        PublicationActivity activity = Robolectric.buildActivity(PublicationActivity.class, next).setup().get();
        // the sheet opens at once
        CommentDialog sheet = send(activity, "Nice print");
        TestServer.waitUntil("sent", () -> shown("Comment sent"));
        // After a successful send the sheet is no longer added to the activity.
        assertFalse(sheet.isAdded());
        assertEquals("Nice print", stored(server, PUB).get(0).get("text").getAsString());
        assertEquals("Nice print", message(row(shownThread(activity, 2), 1)).toString());
        String one = main.getResources().getQuantityString(R.plurals.comments, 1, 1);
        // The feed's count updates on the still-open main screen without rebuilding it. It is
        // compared with the plural string for 1.
        TestServer.waitUntil("the feed count", () -> one.equals(label(row(feed, 0), R.id.commentsTextView)));
    }

    @Test
    public void mentionSomeone() throws Exception {
        PublicationActivity activity = mentionMaker(" about it");
        TestServer.settle(2);
        // The store keeps the raw mention token. Only the screen turns it into "@maker".
        assertEquals("Ask <id=\"" + MAKER + "\"; nick=\"maker\"> about it", stored(server, PUB).get(0).get("text").getAsString());
        // Sending the mention must create exactly one `comment_mention` notification for the
        // mentioned user.
        assertEquals(1, server.store.where("notification", "receiver_id", MAKER, "type", "comment_mention").size());

        Spanned text = (Spanned) message(row(shownThread(activity, 2), 1));
        assertEquals("Ask @maker about it", text.toString());
        // The span is clicked directly with a null view, and that is enough for it to start the
        // profile screen checked below.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(null);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(MAKER, profile.getStringExtra("user_id"));
    }

    @Test
    public void mentionLeavesOtherWords() throws Exception {
        // The word "makers" after the mention must stay plain text, even though it begins with the
        // mentioned nick.
        mentionMaker(" about makers");
        assertEquals("Ask <id=\"" + MAKER + "\"; nick=\"maker\"> about makers", stored(server, PUB).get(0).get("text").getAsString());
    }

    /** The team writes "Ask @mak" on the publication, picks the one suggestion (maker), then sends the rest of the text and waits until it is stored. */
    private PublicationActivity mentionMaker(String rest) throws Exception {
        logInTeam();
        PublicationActivity activity = publication(PUB, null);
        activity.findViewById(R.id.commentView).performClick();
        CommentDialog sheet = sheet(activity);
        ((TextView) sheet.getView().findViewById(R.id.editView)).append("Ask @mak");
        RecyclerView suggestions = sheet.getView().findViewById(R.id.reciclerView);
        // The test waits for exactly one suggestion, so clicking row 0 picks maker.
        TestServer.waitUntil("suggestions", () -> suggestions.isShown() && suggestions.getAdapter().getItemCount() == 1);
        // Picking the suggestion replaces "@mak" with the full token, as the stored "Ask <token>
        // about it" in the callers shows. `rest` is then appended after it.
        row(suggestions, 0).performClick();
        send(activity, rest);
        // Sending is asynchronous, so the test waits for the store before returning.
        TestServer.waitUntil("sent", () -> stored(server, PUB).size() == 1);
        return activity;
    }

    @Test
    public void attachAnItem() throws Exception {
        logInMaker();
        PublicationActivity activity = publication(PUB, null);
        activity.findViewById(R.id.commentView).performClick();
        CommentDialog sheet = sheet(activity);
        // The attachment button opens the attachment choices, and the material option comes from
        // that menu.
        sheet.getView().findViewById(R.id.attachment).performClick();
        sheet.getView().findViewById(R.id.materialView).performClick();
        ArrayList<SearchActivity.SelectedItem> picked = new ArrayList<>();
        picked.add(new SearchActivity.SelectedItem("PLA Red", "mat-pla-red", null));
        // The activity receives a result holding one selected material, shaped as the search
        // screen returns it with its `selected_items` and `target` extras.
        answer(activity, 16, new Intent().putExtra("selected_items", picked).putExtra("target", Section.Target.MATERIAL));
        send(activity, "Used this one");
        TestServer.waitUntil("sent", () -> stored(server, PUB).size() == 1);
        // The attachment is stored inside the comment's `attachments` array, with its type and
        // title copied from the picked item.
        JsonObject attachment = stored(server, PUB).get(0).getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("material", attachment.get("attachment_type").getAsString());
        assertEquals("PLA Red", attachment.get("attachment_title").getAsString());

        View card = row(shownThread(activity, 2), 1);
        assertEquals("PLA Red", label(card, R.id.textView));
        // The card's icon view is tagged with the drawable it shows, so the spool icon can be
        // checked for a material attachment.
        assertEquals(R.drawable.ic_spool, card.findViewById(R.id.iconView).getTag());
        card.findViewById(R.id.mediaContainer).performClick();
        // Tapping the attachment opens a popup for the material, found by a text it shows.
        TestServer.waitUntil("the material popup", () -> text("Sunfil") != null);
    }

    @Test
    public void attachAPhoto() throws Exception {
        logInMaker();
        PublicationActivity activity = publication(PUB, null);
        activity.findViewById(R.id.commentView).performClick();
        // `attachPhoto` returns the bytes it attached, so they can be compared with what the
        // server received.
        byte[] png = attachPhoto(activity, sheet(activity));
        send(activity, "My print");
        TestServer.waitUntil("sent", () -> stored(server, PUB).size() == 1);
        JsonObject media = stored(server, PUB).get(0).getAsJsonArray("media").get(0).getAsJsonObject();
        assertEquals("image", media.get("type").getAsString());
        // The uploaded file is kept under the media id in `store.files`, and its bytes must match
        // exactly.
        assertArrayEquals(png, server.store.files.get(media.get("id").getAsString()));

        View card = row(shownThread(activity, 2), 1);
        assertTrue(card.findViewById(R.id.commentMediaImageView).isShown());
        // For an image the play icon stays hidden.
        assertFalse(card.findViewById(R.id.playIcon).isShown());
        card.findViewById(R.id.mediaContainer).performClick();
        assertEquals(MediaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replyToAComment() throws Exception {
        logInMaker();
        String parent = comment(server, TEAM, "publication", PUB, "Which nozzle?", 600).get("id").getAsString();
        PublicationActivity activity = publication(PUB, null);
        // The reply button on the only card starts a reply to that comment, so the next `send`
        // posts under it.
        row(shownThread(activity, 2), 1).findViewById(R.id.replyView).performClick();
        send(activity, "0.4 mm");
        // The reply is listed under the parent's id, with a `receiver_type` of "comment".
        TestServer.waitUntil("sent", () -> stored(server, parent).size() == 1);
        assertEquals("comment", stored(server, parent).get(0).get("receiver_type").getAsString());
        RecyclerView replies = row(thread(activity), 1).findViewById(R.id.repliesRecyclerView);
        // The replies list has the same layout as the thread: row 0 is its "new comment" row and
        // row 1 the newest reply.
        assertEquals("0.4 mm", message(row(replies, 1)).toString());
    }

    @Test
    public void showAndHideReplies() throws Exception {
        String parent = comment(server, TEAM, "publication", PUB, "Which nozzle?", 600).get("id").getAsString();
        comment(server, MAKER, "comment", parent, "0.4 mm", 300);
        // The second reply has the smaller value (200 vs 300), so it is newer and shows in row 1.
        comment(server, MAKER, "comment", parent, "or 0.6 mm", 200);
        PublicationActivity activity = publication(PUB, null);
        RecyclerView list = shownThread(activity, 2);
        String answers = activity.getString(R.string.answers, 2);
        assertEquals(answers, label(row(list, 1), R.id.repliesView));
        row(list, 1).findViewById(R.id.repliesView).performClick();
        RecyclerView replies = row(list, 1).findViewById(R.id.repliesRecyclerView);
        // 3 rows are the two replies plus the "new comment" row.
        TestServer.waitUntil("the replies", () -> replies.getAdapter() != null && replies.getAdapter().getItemCount() == 3);
        assertEquals("or 0.6 mm", message(row(replies, 1)).toString());
        // While the replies are expanded, the same label reads `hide_answers`.
        assertEquals(activity.getString(R.string.hide_answers), label(row(list, 1), R.id.repliesView));
        row(list, 1).findViewById(R.id.repliesView).performClick();
        // A second click collapses the replies. The label goes back to the count and the flipper
        // holding them is hidden.
        TestServer.waitUntil("collapsed", () -> answers.equals(label(row(list, 1), R.id.repliesView)));
        assertFalse(row(list, 1).findViewById(R.id.repliesViewFlipper).isShown());
    }

    @Test
    public void likeAComment() throws Exception {
        logInMaker();
        String id = comment(server, TEAM, "publication", PUB, "Welcome!", 600).get("id").getAsString();
        PublicationActivity activity = publication(PUB, null);
        View heart = row(shownThread(activity, 2), 1).findViewById(R.id.likeViewComment);
        // The click goes to the badge inside the like view, not to the like view itself.
        heart.findViewById(R.id.likeViewBadge).performClick();
        TestServer.waitUntil("liked", () -> server.store.where("like", "receiver_id", id, "user_id", MAKER).size() == 1);
        assertEquals(1, likes(heart));
        assertTrue(liked(heart));
        heart.findViewById(R.id.likeViewBadge).performClick();
        // Unliking deletes the stored like rather than flagging it.
        TestServer.waitUntil("unliked", () -> server.store.where("like", "receiver_id", id).isEmpty());
        assertEquals(0, likes(heart));
        assertFalse(liked(heart));
    }

    @Test
    public void deleteOwnComment() throws Exception {
        logInMaker();
        comment(server, MAKER, "publication", PUB, "Oops", 600);
        PublicationActivity activity = publication(PUB, null);
        // `menu` opens the card's menu and picks delete. `tap(buttonNext)` confirms in the dialog
        // that follows.
        menu(row(shownThread(activity, 2), 1), R.id.action_delete);
        tap(R.id.buttonNext);
        TestServer.waitUntil("deleted", () -> shown(activity.getString(R.string.comment_deleted)));
        assertTrue(stored(server, PUB).isEmpty());
        // Only the "new comment" row is left after the deletion.
        shownThread(activity, 1);
    }

    @Test
    public void reportAComment() throws Exception {
        logInMaker();
        String id = comment(server, TEAM, "publication", PUB, "Buy cheap filament here", 600).get("id").getAsString();
        PublicationActivity activity = publication(PUB, null);
        menu(row(shownThread(activity, 2), 1), R.id.action_report);
        tap(R.id.buttonNext);
        // For the spam reason an empty description is accepted. `CommentRulesTest` shows that the
        // "other" reason needs one.
        report(activity.getString(R.string.spam), "");
        TestServer.waitUntil("sent", () -> shown(activity.getString(R.string.report_sent)));
        JsonObject report = server.store.first("report", "target_id", id);
        assertEquals("comment", report.get("target_type").getAsString());
        assertEquals("spam", report.get("reason").getAsString());
        // `parent_id` holds the publication the reported comment sits on.
        assertEquals(PUB, report.get("parent_id").getAsString());
        // TEAM, who wrote the reported comment, gets one `reported_item` notification.
        assertEquals(1, server.store.where("notification", "receiver_id", TEAM, "type", "reported_item").size());
    }

    @Test
    public void moderatorDeletesAReportedComment() throws Exception {
        logInTeam();
        String id = comment(server, MAKER, "publication", PUB, "Rude words", 600).get("id").getAsString();
        JsonObject report = new JsonObject();
        report.addProperty("target_id", id);
        report.addProperty("target_type", "comment");
        report.addProperty("reason", "offensive");
        report.addProperty("msg", "Not nice");
        report.addProperty("user_id", MAKER);
        report.addProperty("parent_id", PUB);
        // The report is stored directly, and the notification targets the report's id, not the
        // comment's.
        notification(server, TEAM, "reported_item", server.store.add("report", report).get("id").getAsString());

        // `tapNotification` returns the intent that tapping the notification started, and it is
        // built here as the publication screen.
        PublicationActivity activity = (PublicationActivity) Robolectric.buildActivity(PublicationActivity.class, tapNotification()).setup().get();
        // Main-looper tasks due within the next 400 ms run before polling starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestServer.waitUntil("the report", () -> shown(activity.getString(R.string._s_reported, activity.getString(R.string.comment))));
        assertTrue(shown("maker"));
        assertTrue(shown(activity.getString(R.string.reason___s, activity.getString(R.string.offensive))));
        assertTrue(shown("Not nice"));
        CommentsView reported = (CommentsView) view(R.id.commentView);
        TestServer.waitUntil("the comment", () -> text(reported, "Rude words") != null);
        // On this screen the reported comment's own menu button stays hidden. Deletion goes
        // through `deleteView` instead.
        assertFalse(row(reported.findViewById(R.id.rv_comments_view), 0).findViewById(R.id.moreView).isShown());
        tap(R.id.deleteView);
        // `store.get` returns null once the comment has been removed.
        TestServer.waitUntil("deleted", () -> server.store.get("comment", id) == null);
    }

    @Test
    public void commentNotificationOpensTheCommentsPage() throws Exception {
        logInTeam();
        String parent = comment(server, TEAM, "print_profile", "pp-pla-standard", "Tuned for PLA", 600).get("id").getAsString();
        String reply = comment(server, MAKER, "comment", parent, "Works great", 60).get("id").getAsString();
        // The notification targets the reply. Opening it must lead through the parent comment to
        // the print profile's comments page.
        notification(server, TEAM, "new_comment", reply);
        Intent next = tapNotification();
        assertEquals(PrintProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pp-pla-standard", next.getStringExtra("print_profile_id"));
        assertEquals(PrintProfileActivity.PrintProfilePage.COMMENTS, next.getSerializableExtra("print_profile_page"));
    }

    @Test
    public void authorProfile() throws Exception {
        comment(server, TEAM, "publication", PUB, "Welcome!", 600);
        PublicationActivity activity = publication(PUB, null);
        row(shownThread(activity, 2), 1).findViewById(R.id.userImageComment).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(TEAM, profile.getStringExtra("user_id"));
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        TestServer.waitUntil("the author's profile", () -> text(screen.getWindow().getDecorView(), "The Solsalor team") != null);
    }

    /**
     * Stores an unread notification of the given type for `to`, pointing at `target`. Its title
     * and subtitle are both the type string.
     */
    static void notification(StubServer server, String to, String type, String target) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("receiver_id", to);
        n.addProperty("target_id", target);
        n.addProperty("created_at", System.currentTimeMillis());
        n.addProperty("title", type);
        n.addProperty("subtitle", type);
        n.addProperty("read", false);
        server.store.add("notification", n);
    }

    /** Opens the notifications, taps the first and answers what it starts. */
    static Intent tapNotification() throws Exception {
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView rows = notifications.findViewById(R.id.rv_notifications);
        TestServer.waitUntil("the notifications", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        row(rows, 0).performClick();
        // `peekNextStartedActivity` leaves the intent in place, so the `get` call below can still
        // take it once it exists.
        TestServer.waitUntil("the next screen", () -> shadowOf(notifications).peekNextStartedActivity() != null);
        return shadowOf(notifications).getNextStartedActivity();
    }
}
