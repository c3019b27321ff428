/*
 * Covers the session around the main screen: logging out (including a failed first try), editing
 * the profile later, logging in from main, and a log-in the server no longer knows. home logs the
 * stub's maker account in with TestServer.logIn, then launches main and waits for HomeFragment.
 * holder opens FragmentHolderActivity on a given target screen, the way the app opens settings and
 * profile editing. Results are checked in the saved user, the cookie preferences and the server's
 * store.
 */
package com.solsalor.android.account;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.auth.LoginFragment;
import com.solsalor.android.auth.SocialLoginFragment;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.fragments.ProfileFragment;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.account.Ui.tap;
import static com.solsalor.android.account.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Log out (and its retry), edit the profile later, log in from main (which sends the push token), an expired log-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTest {
    private MainActivity home() throws Exception {
        TestServer.logIn("maker@solsalor.example", "maker123");
        // The log-in must come first so that main starts with a saved user.
        MainActivity main = LaunchTest.launchMain();
        TestServer.waitUntil("home", () -> main.currentFragment instanceof HomeFragment);
        return main;
    }

    private FragmentHolderActivity holder(FragmentHolderActivity.FragmentTarget target) {
        // The "target" extra selects which screen the holder activity shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHolderActivity.class).putExtra("target", target);
        return Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
    }

    @Test
    public void logOutClearsTheUserAndRestartsWhenLoginIsRequired() throws Exception {
        server.store.config.addProperty("login_required", true);
        MainActivity main = home();
        FragmentHolderActivity settings = holder(FragmentHolderActivity.FragmentTarget.PROFILE_SETTINGS);
        TestServer.waitUntil("the settings", () -> settings.findViewById(R.id.logoutView) != null);
        // Tapping log out opens a confirmation popup. Its buttonNext is tapped through Windows
        // because it lives in another window.
        tap(settings, R.id.logoutView);
        // Set after the popup opens, so the next confirm's logout POST answers 500.
        server.failNext.put("POST /users/logout", 500);
        Windows.tap(R.id.buttonNext);
        TestServer.waitUntil("the failure", () -> Windows.shows("Unable to logout"));
        // On failure the settings screen stays open, so confirming again is a retry.
        assertFalse(settings.isFinishing());
        Windows.tap(R.id.buttonNext);

        TestServer.waitUntil("the log-out", settings::isFinishing);
        // After the retry the saved user is gone, and no session remains on the server.
        assertNull(UserApi.loadSavedUser(main));
        assertEquals(0, server.store.sessions.size());
        // With login_required set, main finishes and starts the launcher again.
        TestServer.waitUntil("the restart", () -> main.isFinishing() && Ui.started(main, InitActivity.class));
    }

    @Test
    public void editedProfileIsSavedAndTheScreenCloses() throws Exception {
        home();
        FragmentHolderActivity edit = holder(FragmentHolderActivity.FragmentTarget.PROFILE_EDIT);
        EditText nick = ((CustomTextInputLayout) edit.findViewById(R.id.nickView)).getEditText();
        // The screen checks the user's own nick and shows it in the accent colour, not as taken.
        // Waiting for that colour means the check has finished.
        TestServer.waitUntil("the own nick shown free", () -> nick.getCurrentTextColor() == edit.getResources().getColor(R.color.colorAccentHover));
        assertEquals("maker", nick.getText().toString());

        type(edit, R.id.nameView, "Mia Rose");
        tap(edit, R.id.buttonNext);
        TestServer.waitUntil("the screen to close", edit::isFinishing);
        // The server stores the new name, and the next line checks the saved user was updated too.
        assertEquals("Mia Rose", Store.str(server.store.first("user", "nick", "maker"), "name"));
        assertEquals("Mia Rose", UserApi.loadSavedUser(edit).name);
    }

    @Test
    public void logInFromMainOpensTheProfileTab() throws Exception {
        MainActivity main = LaunchTest.launchMain();
        // Child 4 is the profile tab. For a guest it starts the log-in screen, and the selection
        // stays on item 2.
        main.bottomNavigation.getChildAt(4).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, main.bottomNavigation.getCurrentItem());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestServer.waitUntil("the sign-in choice", () -> login.currentFragment() instanceof SocialLoginFragment);
        tap(login, R.id.loginBtn);
        TestServer.waitUntil("the log-in form", () -> login.currentFragment() instanceof LoginFragment);
        type(login, R.id.emailView, "maker@solsalor.example");
        type(login, R.id.passwordView, "maker123");
        tap(login, R.id.loginBtn);
        // Main, still alive, switches to the profile tab once the log-in finishes in the other
        // activity.
        TestServer.waitUntil("the profile tab", () -> main.currentFragment instanceof ProfileFragment);
        assertEquals(4, main.bottomNavigation.getCurrentItem());
        // After the log-in the app sends its push token, which the server keeps as push_id.
        TestServer.waitUntil("the push token", () -> Store.str(server.store.first("user", "nick", "maker"), "push_id") != null);
    }

    @Test
    public void expiredLogInClearsTheUserAndOpensTheLogIn() throws Exception {
        TestServer.logIn("maker@solsalor.example", "maker123");
        // Clearing the server's sessions makes the cookie saved by logIn unknown to the server.
        server.store.sessions.clear();
        MainActivity main = LaunchTest.launchMain();
        // Main finds out on start and opens the log-in, after first clearing the saved user and
        // the auth cookie.
        TestServer.waitUntil("the log-in screen", () -> Ui.started(main, LoginActivity.class));
        assertNull(UserApi.loadSavedUser(main));
        assertNull(main.getSharedPreferences("cookies", Context.MODE_PRIVATE).getString("auth", null));
    }
}
