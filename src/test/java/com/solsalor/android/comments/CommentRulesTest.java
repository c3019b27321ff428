/*
 * Checks the limits and failure paths that the comment jobs rest on: a blank or failed send,
 * visitors and non-members, reply counts, like roll-back, a failed delete, replies to replies,
 * report descriptions and the mention-token format. It reuses `publication`, `shownThread` and
 * `message` from `CommentJobsTest` and the static helpers from `Threads`, seeding the stub server
 * before building screens. Most tests check that the screen shows the right message and that
 * `server.store` is left unchanged.
 */
package com.solsalor.android.comments;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.CommentApi;
import com.solsalor.android.views.popup.CommentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.solsalor.android.comments.CommentJobsTest.message;
import static com.solsalor.android.comments.CommentJobsTest.publication;
import static com.solsalor.android.comments.CommentJobsTest.shownThread;
import static com.solsalor.android.comments.Threads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the comment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommentRulesTest extends ServerTest {
    @Test
    public void sheetRefusesBlankTextAndTooLargeFiles() throws Exception {
        logInMaker();
        PublicationActivity activity = publication(PUB, null);
        activity.findViewById(R.id.commentView).performClick();
        // Text that is only spaces is refused on the client, and the sheet stays open for the next
        // step.
        CommentDialog sheet = send(activity, "   ");
        assertTrue(shown(activity.getString(R.string.please_write_a_comment)));

        // The stub's upload limit is set to 10, which the attached photo exceeds, so the send
        // fails on the server side.
        server.maxUpload = 10;
        attachPhoto(activity, sheet);
        send(activity, "A big one");
        TestServer.waitUntil("the error", () -> shown(activity.getString(R.string.error_sending_comment)));
        // After the failure the sheet is still added and no comment is stored.
        assertTrue(sheet.isAdded());
        assertTrue(stored(server, PUB).isEmpty());
    }

    @Test
    public void visitorsLogInAndNonMembersMayNotWrite() throws Exception {
        comment(server, TEAM, "publication", PUB, "Welcome!", 600);
        PublicationActivity visitor = publication(PUB, null);
        // Without a login, the "new comment" row sends the visitor to the login screen.
        row(shownThread(visitor, 2), 0).findViewById(R.id.newComment).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(visitor).getNextStartedActivity().getComponent().getClassName());

        JsonObject stranger = new JsonObject();
        // A fresh user who is not a member of the publication's group.
        for (String[] kv : new String[][]{{"email", "sam@solsalor.example"}, {"password", "sam12345"}, {"nick", "sam"}, {"name", "Sam"}})
            stranger.addProperty(kv[0], kv[1]);
        stranger.addProperty("terms_accepted", true);
        server.store.add("user", stranger);
        TestServer.logIn("sam@solsalor.example", "sam12345");
        PublicationActivity activity = publication(PUB, null);
        View card = row(shownThread(activity, 2), 1);
        activity.findViewById(R.id.commentView).performClick();
        // The comment button only shows the not-member message.
        assertTrue(shown(activity.getString(R.string.you_aren_t_member_of_the_group)));
        card.findViewById(R.id.likeViewBadge).performClick();
        assertEquals(0, likes(card.findViewById(R.id.likeViewComment)));
        // The like tap leaves the count at 0, opens no dialog fragment tagged "dialog" and stores
        // no like.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(server.store.all("like").isEmpty());
    }

    @Test
    public void replyingUnderThreeAnswersShowsFour() throws Exception {
        logInMaker();
        String parent = comment(server, TEAM, "publication", PUB, "Which nozzle?", 600).get("id").getAsString();
        for (int i = 0; i < 3; i++) comment(server, TEAM, "comment", parent, "answer " + i, 300 - i);
        PublicationActivity activity = publication(PUB, null);
        RecyclerView list = shownThread(activity, 2);
        row(list, 1).findViewById(R.id.repliesView).performClick();
        RecyclerView replies = row(list, 1).findViewById(R.id.repliesRecyclerView);
        // 4 rows are the three answers plus the "new comment" row.
        TestServer.waitUntil("the replies", () -> replies.getAdapter() != null && replies.getAdapter().getItemCount() == 4);
        // Row 0 of the replies list is its "new comment" row, so the next send replies to the
        // parent.
        row(replies, 0).findViewById(R.id.newComment).performClick();
        send(activity, "0.4 mm");
        TestServer.waitUntil("the reply listed", () -> text(row(list, 1), "0.4 mm") != null);
        assertEquals(4, stored(server, parent).size());
        // Collapsing shows the updated count, and it must include the new reply: 3 + 1 = 4.
        row(list, 1).findViewById(R.id.repliesView).performClick();
        String four = activity.getString(R.string.answers, 4);
        TestServer.waitUntil(four, () -> four.equals(label(row(list, 1), R.id.repliesView)));
    }

    @Test
    public void likeIsRolledBackWhenTheServerRefuses() throws Exception {
        logInMaker();
        String id = comment(server, TEAM, "publication", PUB, "Welcome!", 600).get("id").getAsString();
        PublicationActivity activity = publication(PUB, null);
        View heart = row(shownThread(activity, 2), 1).findViewById(R.id.likeViewComment);
        // The comment is removed after the card is shown, so the like request is refused.
        server.store.remove("comment", id);
        heart.findViewById(R.id.likeViewBadge).performClick();
        // The heart turns liked at once, before the server answers.
        assertTrue(liked(heart));
        // After the refusal the liked state is undone and the count goes back to 0.
        TestServer.waitUntil("the roll-back", () -> !liked(heart));
        assertEquals(0, likes(heart));
    }

    @Test
    public void deletingACommentGoneFromTheServerKeepsTheRow() throws Exception {
        logInMaker();
        String id = comment(server, MAKER, "publication", PUB, "Oops", 600).get("id").getAsString();
        PublicationActivity activity = publication(PUB, null);
        RecyclerView list = shownThread(activity, 2);
        // With the comment already gone from the store, the delete request fails. The row must
        // keep its text and an error must show.
        server.store.remove("comment", id);
        menu(row(list, 1), R.id.action_delete);
        tap(R.id.buttonNext);
        TestServer.waitUntil("the error", () -> shown(activity.getString(R.string.unable_to_delete_comment)));
        assertEquals("Oops", message(row(list, 1)).toString());
    }

    @Test
    public void aReplyTakesNoReplies() throws Exception {
        logInMaker();
        String parent = comment(server, TEAM, "publication", PUB, "Which nozzle?", 600).get("id").getAsString();
        String reply = comment(server, TEAM, "comment", parent, "0.4 mm", 300).get("id").getAsString();
        List<Object> answer = new ArrayList<>();
        // Posts through the API directly, with a reply as the receiver. The callback records
        // either the comment or the error type.
        new CommentApi(RuntimeEnvironment.getApplication()).postComment(reply, Receivable.ReceiverType.COMMENT, "deeper", null, null, new CommentApi.CommentCallback() {
            public void onComment(Comment2 comment) { answer.add(comment); }
            public void handleError(int code, ErrorMapper.ErrorType type) { answer.add(type); }
            public void dismissError() { }
        }, null);
        TestServer.waitUntil("the answer", () -> !answer.isEmpty());
        // A reply cannot take replies: the error type is `SUBCOMMENT_NOT_ALLOWED` and nothing is
        // stored under it.
        assertEquals(ErrorMapper.ErrorType.SUBCOMMENT_NOT_ALLOWED, answer.get(0));
        assertTrue(stored(server, reply).isEmpty());
    }

    @Test
    public void reportForOtherReasonsNeedsADescription() throws Exception {
        logInMaker();
        comment(server, TEAM, "publication", PUB, "Hmm", 600);
        PublicationActivity activity = publication(PUB, null);
        menu(row(shownThread(activity, 2), 1), R.id.action_report);
        tap(R.id.buttonNext);
        // The "other" reason with a description of only spaces is refused, and the prompt for more
        // detail is shown.
        report(activity.getString(R.string.other), "  ");
        assertTrue(shown(activity.getString(R.string.add_more_info_about_report_in_description_area)));
        TestServer.settle(2);
        // After waiting, the store still has no report, so nothing was sent.
        assertTrue(server.store.all("report").isEmpty());
    }

    @Test
    public void mentionTokensRoundTrip() {
        String id = "7c2d9e41-3b5a-4f60-8e1d-9a0b2c4d6e11";
        // The nick loses its "@" and space: "@mia maker" becomes "miamaker" inside the token.
        String token = TextLinkUtils.formatMention(id, "@mia maker");
        assertEquals("<id=\"" + id + "\"; nick=\"miamaker\">", token);
        assertEquals(id, TextLinkUtils.extractId(token));
        assertEquals("miamaker", TextLinkUtils.extractNick(token));
        List<String> clicked = new ArrayList<>();
        // The second token's id is uppercased, so only the lowercase one is turned into a link.
        Spanned text = TextLinkUtils.linkifyMentions("hi " + token + " and " + token.replace(id, id.toUpperCase()), clicked::add);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // The first token renders as "@miamaker", and the uppercased one stays as raw token text.
        assertEquals("hi @miamaker and <id=\"" + id.toUpperCase() + "\"; nick=\"miamaker\">", text.toString());
        spans[0].onClick(null);
        // Clicking the span passes the mentioned user's id to the callback.
        assertEquals(id, clicked.get(0));
    }
}
