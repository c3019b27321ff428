/*
 * Drives a group screen under Robolectric against the test server to check how the group's share
 * link reaches the user. The test logs in, opens the group, taps its info view, and then uses
 * share to tap the first card of the member strip. A first attempt with the link request failing
 * must show the error text, and a second must show the link popup. popupLink waits for and returns
 * the shown window that holds the link field. Each later step reopens the popup through the
 * activity's result listener, taps one share target and checks the intent or message it produces.
 */
package com.solsalor.android.home;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.views.CustomTextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's link shared through the link popup. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends HomeTestBase {

    /** The group's info page, its share entry tapped, the popup shown. */
    static void share(GroupActivity group) throws Exception {
        // The share entry is the first card of the horizontal image strip, so this only works once
        // the info page has been opened and the strip exists; the test waits for that before
        // calling.
        RecyclerView strip = group.findViewById(R.id.rv_horizontal_images);
        card(strip, 0).performClick();
    }

    static View popupLink() throws Exception {
        // The wait and the lookup use the same test: a shown window that contains the link field.
        // reduce((a, b) -> b) keeps the last match, so if several qualify, the one windows() lists
        // last is used.
        TestServer.waitUntil("the link popup", () -> windows().stream().anyMatch(r -> r.findViewById(R.id.customTextInput) != null && r.isShown()));
        return windows().stream().filter(r -> r.findViewById(R.id.customTextInput) != null && r.isShown()).reduce((a, b) -> b).get();
    }

    @Test
    public void groupLinkShared() throws Exception {
        logIn();
        GroupActivity group = open(GroupActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("group_id", "group-makers"));
        TestServer.waitUntil("the group", () -> group.findViewById(R.id.infoView) != null && group.findViewById(R.id.infoView).isShown());
        group.findViewById(R.id.infoView).performClick();
        TestServer.waitUntil("the members", () -> group.findViewById(R.id.rv_horizontal_images) != null);
        // The expected link is the server's base URL plus the share path for the same group id
        // opened above, and every later check compares against this exact string.
        String link = server.baseUrl + "/s/g/group-makers";

        // A 500 is queued for the link request, so this first share must end on the
        // unable-to-share text; the second share below is expected to return the link.
        server.failNext.put("GET /share/link", 500);
        share(group);
        TestServer.waitUntil("the error", () -> shows(group.getString(R.string.unable_to_share)));

        share(group);
        View popup = popupLink();
        CustomTextInputLayout field = popup.findViewById(R.id.customTextInput);
        assertEquals(link, field.getEditText().getText().toString());
        // Tapping the field itself copies the link, checked next as the clipboard's first item
        // together with the confirmation text.
        field.getEditText().performClick();
        ClipboardManager clipboard = (ClipboardManager) group.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shows(group.getString(R.string.link_copied_to_clipboard)));

        // The popup is reopened directly with the known link instead of going back through the
        // server; false is passed for every target below.
        group.resultListener.showSharePopup(link, false);
        popupLink().findViewById(R.id.whatsAppView).performClick();
        // This target's intent arrives wrapped in a chooser, so the real share intent is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(group).getNextStartedActivity();
        Intent whatsApp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(link, whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        group.resultListener.showSharePopup(link, false);
        popupLink().findViewById(R.id.emailView).performClick();
        Intent mail = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The link sits inside the mail URI's data, so the data string is decoded before it is
        // searched.
        assertTrue(android.net.Uri.decode(mail.getDataString()).contains(link));

        // granted at install, as Android does for a normal permission the manifest declares
        shadowOf(group.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        group.resultListener.showSharePopup(link, false);
        popupLink().findViewById(R.id.facebookView).performClick();
        // The started activity can appear only after further work, hence the wait; peek leaves it
        // queued for the get that follows.
        TestServer.waitUntil("the Facebook share", () -> shadowOf(group).peekNextStartedActivity() != null);
        assertTrue(shadowOf(group).getNextStartedActivity().getComponent().getClassName().startsWith("com.facebook."));

        group.resultListener.showSharePopup(link, false);
        popupLink().findViewById(R.id.messengerView).performClick();
        // This target is expected to show a not-available message rather than start an activity.
        assertTrue(shows(group.getString(R.string.facebook_messenger_not_available)));
    }
}
