/*
 * Helpers shared by the comment tests: they log in seeded accounts, seed comments straight into
 * the stub server's store and read them back, and find views on screen and in popups. Lookups
 * search the windows that Windows.windows() returns and skip hidden views, so only what a user
 * could see is matched. Actions that click (tap, menu, report, answer) idle the main looper
 * afterwards, so the app's posted work has run before the test checks anything. sheet must find
 * the open CommentDialog before send or attachPhoto can use its views.
 */
package com.solsalor.android.comments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.CommentDialog;
import com.solsalor.stubserver.Store;
import com.solsalor.stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.nikartm.support.ImageBadgeView;

import static org.junit.Assert.assertEquals;
import static com.solsalor.android.Windows.windows;
import static org.robolectric.Shadows.shadowOf;

/** What the comment tests share: seeded users and comments, and reading the screen and its popups. */
final class Threads {
    static final String TEAM = "5a1f0c2e-0d7b-4e3a-9c1d-2b6f8e4a7c01", MAKER = "7c2d9e41-3b5a-4f60-8e1d-9a0b2c4d6e11";
    static final String PUB = "pub-welcome";

    private Threads() {
    }

    static void logInMaker() throws Exception {
        TestServer.logIn("maker@solsalor.example", "maker123");
    }

    static void logInTeam() throws Exception {
        TestServer.logIn("team@solsalor.example", "solsalor1");
    }

    /** A comment stored on the server as if posted that many seconds ago. */
    static JsonObject comment(StubServer server, String userId, String receiverType, String receiverId, String text, long secondsAgo) {
        // The comment is written straight into the store rather than posted through the app, with
        // empty media and attachments arrays. created_at is Store.now() minus secondsAgo, so
        // secondsAgo 3600 stores a comment that is 3600 units older than now. The stored object
        // that store.add returns is handed back.
        JsonObject c = new JsonObject();
        c.addProperty("user_id", userId);
        c.addProperty("receiver_type", receiverType);
        c.addProperty("receiver_id", receiverId);
        c.addProperty("text", text);
        c.addProperty("created_at", Store.now() - secondsAgo);
        c.add("media", new com.google.gson.JsonArray());
        c.add("attachments", new com.google.gson.JsonArray());
        return server.store.add("comment", c);
    }

    static List<JsonObject> stored(StubServer server, String receiverId) {
        // These are every stored comment whose receiver_id equals the given id, whoever wrote
        // them.
        return server.store.where("comment", "receiver_id", receiverId);
    }

    /** The first shown view (in any window) that is a TextView with exactly this text. */
    static TextView text(String text) {
        // Each window is searched depth-first in the order windows() gives, and the first match
        // found wins.
        for (View w : windows()) {
            TextView t = text(w, text);
            if (t != null) return t;
        }
        return null;
    }

    static TextView text(View v, String text) {
        // An invisible or gone view is dropped together with its whole subtree, so text under a
        // hidden parent is never found. contentEquals needs the whole text to match, so "Hi" does
        // not match "Hi there".
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static boolean shown(String text) {
        return text(text) != null;
    }

    static RecyclerView thread(Activity activity) {
        // The list is found in two steps, first the comments container and then its RecyclerView,
        // so it resolves only inside that container.
        return activity.findViewById(R.id.commentsView).findViewById(R.id.rv_comments_view);
    }

    /** The card at this adapter position of the list, laid out. */
    static View row(RecyclerView list, int position) throws Exception {
        TestServer.waitUntil("row " + position, () -> {
            // A RecyclerView binds holders only after measure and layout. It is measured 1080 wide
            // and at most 20000 tall, then laid out at that height. This is repeated on every poll
            // because the items may arrive later; a position that falls beyond that height never
            // binds, and the wait times out.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The comment sheet open on this screen, once its views exist. */
    static CommentDialog sheet(AppCompatActivity activity) throws Exception {
        TestServer.waitUntil("the comment sheet", () -> {
            // The fragment must exist and also have its view, because send and attachPhoto reach
            // into getView() straight away.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            return f != null && f.getView() != null;
        });
        return (CommentDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Types the text into the open sheet and taps Send. */
    static CommentDialog send(AppCompatActivity activity, String text) throws Exception {
        CommentDialog sheet = sheet(activity);
        ((EditText) sheet.getView().findViewById(R.id.editView)).append(text);
        sheet.getView().findViewById(R.id.send).performClick();
        return sheet;
    }

    /** The last shown view with this id, the newest window first. */
    static View view(int id) {
        List<View> windows = windows();
        // The loop walks backwards so the newest window wins. isShown also needs every ancestor to
        // be visible, so a view inside a dismissed popup is skipped.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    static void tap(int id) {
        View v = view(id);
        // The error gives the id's resource entry name, which makes a missing view easy to trace
        // in the failure message.
        if (v == null) throw new AssertionError("nothing to tap: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The like count a LikeView's badge draws. */
    static int likes(View likeView) throws Exception {
        // The badge count is read by reflection from ImageBadgeView's private badgeValue field,
        // since it is only drawn and not exposed. The value is unboxed to int.
        Field value = ImageBadgeView.class.getDeclaredField("badgeValue");
        value.setAccessible(true);
        return (int) value.get(likeView.findViewById(R.id.likeViewBadge));
    }

    static boolean liked(View likeView) {
        // The liked state is read from the badge view's tag, compared with the ic_heart drawable
        // id. Comparing from the Integer side makes a null tag read as not liked instead of
        // throwing.
        return Integer.valueOf(R.drawable.ic_heart).equals(likeView.findViewById(R.id.likeViewBadge).getTag());
    }

    /** Answers the screen's last request for a result (the picker, the camera) as that screen would. */
    static void answer(Activity activity, int requestCode, Intent data) {
        // Only the next pending request is taken. Its code must equal requestCode before RESULT_OK
        // and data are delivered back to the activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a photo for the open sheet: camera permission granted, the camera answers a PNG. */
    static byte[] attachPhoto(Activity activity, CommentDialog sheet) throws Exception {
        // Both permissions are granted before the attachment button is clicked, so the sheet goes
        // on to the camera option instead of asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        sheet.getView().findViewById(R.id.attachment).performClick();
        sheet.getView().findViewById(R.id.cameraView).performClick();
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        // The decoded bytes go into a file in the cache dir. Its path reaches the sheet under the
        // "image" extra, and the same bytes are returned so a test can compare them with what the
        // server received.
        File photo = new File(activity.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), png);
        // 13 has to match the request code the sheet used when it started the camera, or the
        // assertion in answer fails.
        answer(activity, 13, new Intent().putExtra("image", photo.getPath()));
        return png;
    }

    /** Opens a card's menu and picks the item, which must be the only one offered. */
    static void menu(View card, int item) {
        card.findViewById(R.id.moreView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            assertEquals(menu.getMenu().getItem(i).getItemId() == item, menu.getMenu().getItem(i).isVisible());
        // The shadow's click listener is called directly with the item, in place of a touch on the
        // popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the open report popup: the reason from its picker, the description, then Report. */
    static void report(String reason, String description) {
        CustomTextInputLayout reasonView = (CustomTextInputLayout) view(R.id.reasonView);
        // The global-layout pass is dispatched by hand, so any layout listener on the field runs
        // before its edit text is clicked to open the reason picker.
        reasonView.getViewTreeObserver().dispatchOnGlobalLayout();
        reasonView.getEditText().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView reasons = (RecyclerView) view(R.id.rv_popup_adapter);
        // The reason list is measured and laid out so its rows exist as children. Then every row
        // whose subtree shows the reason text is clicked.
        reasons.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        reasons.layout(0, 0, 1080, reasons.getMeasuredHeight());
        for (int i = 0; i < reasons.getChildCount(); i++)
            if (text(reasons.getChildAt(i), reason) != null) reasons.getChildAt(i).performClick();
        // Because tap idles the looper after each click, the picker's and the header's handlers
        // have run before the description is set and Report is pressed.
        tap(R.id.optionsHeader);
        ((CustomTextInputLayout) view(R.id.desciptionView)).getEditText().setText(description);
        tap(R.id.buttonNext);
    }

    static String label(View row, int id) {
        // The view with this id inside the row is cast to TextView, so the id must name one. Its
        // current text is returned as a plain String.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
