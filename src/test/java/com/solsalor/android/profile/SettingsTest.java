/*
 * Tests of the account settings screen, which openSettings reaches through the own profile's more
 * menu; ThingiverseTest reuses it. Each test logs in, opens settings for that same user and checks
 * that the rows match the account. The form tests submit bad input first: a locally rejected value
 * leaves the server untouched, and a server rejection shows its message. A valid submission
 * follows, after which both server.store and the saved user are checked. Store and config changes
 * are made before logIn and openSettings, so the screen that opens reflects them.
 */
package com.solsalor.android.profile;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.helpers.UnitUtils;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.PrivacyLevel;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.onboarding.ProfileSettingsFragment;
import com.solsalor.android.search.SearchFragment;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.profile.People.*;
import static com.solsalor.android.profile.ProfileTest.openProfile;
import static com.solsalor.android.profile.ProfileTest.text;
import static com.solsalor.android.profile.ProfileTest.waitForHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account settings: rows, e-mail, password, deletion, privacy, units. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends People {
    /** Own profile, more, Settings: the settings screen as the app opens it. */
    static FragmentHolderActivity openSettings(String userId, String nick) throws Exception {
        // The assertion that Report is hidden confirms this is the viewer's own profile, so userId
        // must belong to the user who is logged in.
        ProfileActivity own = openProfile(userId);
        waitForHeader(own, nick);
        own.findViewById(R.id.moreBtn2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.action_report).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_settings));
        // The activity started by the Settings item is not run on its own; its intent is taken
        // from the shadow and built as a FragmentHolderActivity.
        Intent next = shadowOf(own).getNextStartedActivity();
        FragmentHolderActivity settings = Robolectric.buildActivity(FragmentHolderActivity.class, next).setup().get();
        // A shown logoutView is the sign that the settings fragment has been laid out.
        TestServer.waitUntil("the settings", () -> settings.findViewById(R.id.logoutView) != null && settings.findViewById(R.id.logoutView).isShown());
        return settings;
    }

    /**
     * The id belongs to the CustomTextInputLayout wrapper, so the text goes into its inner
     * EditText.
     */
    private static void type(int id, String text) throws Exception {
        ((CustomTextInputLayout) find(id)).getEditText().setText(text);
    }

    private static int layoutListeners(FragmentHolderActivity settings) {
        // The observer's private listener list is read by reflection, with null counted as no
        // listeners. changeEmail compares this count before and after its popup.
        Object listeners = ReflectionHelpers.getField(settings.findViewById(android.R.id.content).getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean rowShown(FragmentHolderActivity settings, int id) {
        return settings.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rowsFollowTheAccount() throws Exception {
        logIn("alice");
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        // Alice sees the verify, e-mail and password rows and the Thingiverse import, but no
        // subscription rows and no units row.
        assertTrue(rowShown(settings, R.id.verifyEmail));
        assertTrue(rowShown(settings, R.id.emailView) && rowShown(settings, R.id.passwordView));
        assertFalse(rowShown(settings, R.id.changeSubscriptionView) || rowShown(settings, R.id.cancelSubscriptionView));
        assertTrue(rowShown(settings, R.id.thingiverseImport));
        assertFalse(rowShown(settings, R.id.unitsView));

        // Bob gets a facebook_id and an active subscription, and config turns the import off.
        // After he logs in, the verify and e-mail rows vanish, both subscription rows appear and
        // the import row hides.
        server.store.get("user", BOB).addProperty("facebook_id", "fb-bob");
        com.google.gson.JsonObject sub = new com.google.gson.JsonObject();
        sub.addProperty("status", "active");
        server.store.get("user", BOB).add("subscription", sub);
        server.store.config.addProperty("thingiverse_import_enabled", false);
        logIn("bob");
        settings = openSettings(BOB, "bob");
        assertFalse(rowShown(settings, R.id.verifyEmail));
        assertFalse(rowShown(settings, R.id.emailView) || rowShown(settings, R.id.passwordView));
        assertTrue(rowShown(settings, R.id.changeSubscriptionView) && rowShown(settings, R.id.cancelSubscriptionView));
        assertFalse(rowShown(settings, R.id.thingiverseImport));
    }

    @Test
    public void verifyEmail() throws Exception {
        logIn("alice");
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        settings.findViewById(R.id.verifyEmail).performClick();
        tap(R.id.buttonNext);
        TestServer.waitUntil("the mail", () -> shown().contains(settings.getString(R.string.we_have_sent_a_verification_email_to_you_email_address)));
        // The verification mail is the first outbox entry, addressed to alice's e-mail. Afterwards
        // the option to send it is gone.
        assertEquals("alice@mail.example", Store.str(server.outbox.get(0), "to"));
        assertFalse(shown().contains(settings.getString(R.string.send_verification_email)));
    }

    @Test
    public void changeEmail() throws Exception {
        logIn("bob");
        FragmentHolderActivity settings = openSettings(BOB, "bob");
        // Counted before the e-mail popup opens, so the final assertion shows that closing it
        // removed its layout listener.
        int layoutListeners = layoutListeners(settings);
        settings.findViewById(R.id.emailView).performClick();
        // "bob.new@mail" fails the e-mail check and a blank password fails the password check,
        // both before any mail goes out.
        type(R.id.emailView, "bob.new@mail");
        type(R.id.passwordView, "bobpass1");
        tap(R.id.buttonNext);
        assertTrue(shown().contains(settings.getString(R.string.please_enter_a_valid_email)));
        type(R.id.emailView, "bob.new@mail.example");
        type(R.id.passwordView, " ");
        tap(R.id.buttonNext);
        assertTrue(shown().contains(settings.getString(R.string.please_enter_your_current_password)));
        assertTrue(server.outbox.isEmpty());

        // A wrong password returns the server's "invalid password" message, and carol's address
        // returns "already in use". The valid change stores the new e-mail and marks the saved
        // user as unverified.
        type(R.id.passwordView, "wrong1");
        tap(R.id.buttonNext);
        TestServer.waitUntil("the wrong password", () -> shown().contains(settings.getString(R.string.invalid_password)));
        type(R.id.emailView, "carol@mail.example");
        type(R.id.passwordView, "bobpass1");
        tap(R.id.buttonNext);
        TestServer.waitUntil("the address in use", () -> shown().contains(settings.getString(R.string.this_email_is_already_in_use)));

        type(R.id.emailView, "bob.new@mail.example");
        tap(R.id.buttonNext);
        TestServer.waitUntil("the change", () -> shown().contains(settings.getString(R.string.we_have_sent_an_email_for_verify_your_new_email_address)));
        assertEquals("bob.new@mail.example", Store.str(server.store.get("user", BOB), "email"));
        assertFalse(UserApi.loadSavedUser(settings).emailVerified);
        assertEquals("the closed popup's keyboard listener is gone", layoutListeners, layoutListeners(settings));
    }

    @Test
    public void changePassword() throws Exception {
        logIn("alice");
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        settings.findViewById(R.id.passwordView).performClick();
        // "abcdefgh" is refused as a new password before the current one is checked, while
        // "newpass42" passes the same check.
        type(R.id.passwordView, "alicepass1");
        type(R.id.newPasswordView, "abcdefgh");
        tap(R.id.buttonNext);
        assertTrue(shown().contains(settings.getString(R.string.invalid_new_password)));
        type(R.id.passwordView, "wrong1");
        type(R.id.newPasswordView, "newpass42");
        tap(R.id.buttonNext);
        TestServer.waitUntil("the wrong password", () -> shown().contains(settings.getString(R.string.invalid_current_password)));
        type(R.id.passwordView, "alicepass1");
        tap(R.id.buttonNext);
        TestServer.waitUntil("the change", () -> shown().contains(settings.getString(R.string.password_changed)));
        // The new password is proven by a fresh login through TestServer.logIn.
        assertEquals("logged in as alice", TestServer.logIn("alice@mail.example", "newpass42"));
    }

    @Test
    public void deleteAccount() throws Exception {
        logIn("alice");
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        settings.findViewById(R.id.deleteAccountView).performClick();
        // Deletion is confirmed by typing the nick into the passwordView field. "bob" is refused
        // as an invalid nick, while "alice" succeeds and sets delete_at on the stored user.
        type(R.id.passwordView, "bob");
        tap(R.id.buttonDelete);
        TestServer.waitUntil("the wrong nick", () -> shown().contains(settings.getString(R.string.invalid_nick_name)));
        type(R.id.passwordView, "alice");
        tap(R.id.buttonDelete);
        TestServer.waitUntil("the deletion", () -> shown().contains(settings.getString(R.string.your_account_will_be_completely_delete_in_7_days)));
        assertNotNull(Store.str(server.store.get("user", ALICE), "delete_at"));
    }

    @Test
    public void privacy() throws Exception {
        logIn("alice");
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        settings.findViewById(R.id.privacyView).performClick();
        TestServer.waitUntil("the privacy page", () -> settings.findViewById(R.id.publicView) != null && settings.findViewById(R.id.publicView).isShown());
        // Alice starts public. Tapping publicViewText again clears it, leaving no choice, so Next
        // asks for a privacy setting. A third tap rechecks public before private is picked.
        assertTrue(((RadioButton) settings.findViewById(R.id.publicView)).isChecked());
        settings.findViewById(R.id.publicViewText).performClick();
        settings.findViewById(R.id.buttonNext).performClick();
        assertTrue(shown().contains(settings.getString(R.string.please_specify_profile_privacy)));
        settings.findViewById(R.id.publicViewText).performClick();
        settings.findViewById(R.id.privateViewText).performClick();
        assertFalse(((RadioButton) settings.findViewById(R.id.publicView)).isChecked());
        settings.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the privacy", () -> shown().contains(settings.getString(R.string.profile_privacy_saved)));
        assertEquals("private", Store.str(server.store.get("user", ALICE), "profile_privacy"));
        // The server row and the saved user both become private.
        assertEquals(PrivacyLevel.PRIVATE, UserApi.loadSavedUser(settings).profilePrivacy);

        // Once alice is private, bob's follow of her stays pending.
        logIn("bob");
        ProfileActivity alicePage = openProfile(ALICE);
        waitForHeader(alicePage, "alice");
        alicePage.findViewById(R.id.followBtn1443).performClick();
        TestServer.waitUntil("the request", () -> alicePage.getString(R.string.request_sent).equals(text(alicePage, R.id.followText)));
        assertEquals("pending", People.status(server, BOB, ALICE));
    }

    @Test
    public void units() throws Exception {
        logIn("alice");
        FragmentHolderActivity settings = openSettings(ALICE, "alice");
        ((ProfileSettingsFragment) settings.currentFragment()).openUnits();
        TestServer.waitUntil("the units", () -> ((CustomTextInputLayout) find(R.id.temperatureView)).getEditText().hasOnClickListeners());
        ((CustomTextInputLayout) find(R.id.temperatureView)).getEditText().performClick();
        TestServer.waitUntil("the choices", () -> shown().contains("Imperial f"));
        tapText("Imperial f");
        tap(R.id.optionsHeader);
        tap(R.id.buttonNext);
        assertTrue(shown().contains(settings.getString(R.string.units_saved)));
        assertEquals(UnitUtils.UnitSystem.IMPERIAL, UnitUtils.getStoredUnit(settings, UnitUtils.UnitType.TEMPERATURE));
        Filament pla = new Filament();
        pla.minTemp = 190;
        pla.maxTemp = 220;
        // The stored imperial temperature unit changes how filament ranges read: 190 °C is 190 ×
        // 9/5 + 32 = 374 °F and 220 °C is 428 °F.
        assertEquals("374 - 428 ºF", pla.getTemperatureRange(settings));
    }

    @Test
    public void logOut() throws Exception {
        Intent start = logIn("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getChildAt(4).performClick();
        TestServer.waitUntil("the profile", () -> main.findViewById(R.id.moreBtn) != null && main.findViewById(R.id.moreBtn).isShown());
        main.findViewById(R.id.moreBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_settings));
        FragmentHolderActivity settings = Robolectric.buildActivity(FragmentHolderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestServer.waitUntil("the settings", () -> settings.findViewById(R.id.logoutView) != null);
        settings.findViewById(R.id.logoutView).performClick();
        tap(R.id.buttonNext);
        // The settings activity finishing marks the end of log-out. After it, the saved user and
        // all sessions are gone, and main is back on item 2 with a SearchFragment.
        TestServer.waitUntil("the log-out", settings::isFinishing);
        assertNull(UserApi.loadSavedUser(main));
        assertTrue(server.store.sessions.isEmpty());
        assertEquals(2, main.bottomNavigation.getCurrentItem());
        assertTrue(main.currentFragment instanceof SearchFragment);
    }
}
