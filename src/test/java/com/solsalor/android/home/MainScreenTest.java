/*
 * Tests the main screen's bottom navigation, the rate prompt, the screens opened when the feed
 * gets auth errors, and logging out. Each test launches through the launcher in HomeTestBase,
 * logged in or not. tab() clicks a bottom navigation child, and logOut() drives the settings
 * screen. Config flags such as rate_app_enabled and login_required are set in the store before the
 * launch they should affect.
 */
package com.solsalor.android.home;

import android.content.Intent;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.RateActivity;
import com.solsalor.android.fragments.GroupsFragment;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.fragments.ProfileFragment;
import com.solsalor.android.fragments.UserPrintersFragment;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.search.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs, the rate prompt and the auth events on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HomeTestBase {

    /**
     * Clicks the tab at the given index in the bottom navigation bar.
     */
    static void tab(MainActivity main, int position) throws Exception {
        main.bottomNavigation.getChildAt(position).performClick();
        // The condition holds at once, so any effect here comes from the waiting call itself
        // rather than from a state being reached.
        TestServer.waitUntil("the tab", () -> true);
    }

    @Test
    public void tabsShowTheirScreens() throws Exception {
        logIn();
        MainActivity main = launch();
        assertTrue(main.currentFragment instanceof HomeFragment);
        Class<?>[] screens = {HomeFragment.class, GroupsFragment.class, SearchFragment.class, UserPrintersFragment.class, ProfileFragment.class};
        // Walking backwards from the last tab means every click changes the selection; home is
        // selected at launch and is clicked last, after it has been left.
        for (int i = screens.length - 1; i >= 0; i--) {
            tab(main, i);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(main.currentFragment));
            assertEquals(i, main.bottomNavigation.getCurrentItem());
        }
    }

    @Test
    public void loggedOutStartsOnExplore() throws Exception {
        // Logged out, the app starts on the tab at index 2.
        MainActivity main = launch();
        assertTrue(main.currentFragment instanceof SearchFragment);
        assertEquals(2, main.bottomNavigation.getCurrentItem());
        // The profile tab needs an account: it starts the log-in screen, and the selection stays
        // on index 2.
        tab(main, 4);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("the profile tab stays unselected", 2, main.bottomNavigation.getCurrentItem());
    }

    @Test
    public void rateAskedOnceWhileEnabled() throws Exception {
        logIn();
        // With rate_app_enabled absent, a launch whose feed has loaded starts nothing.
        MainActivity off = launch();
        TestServer.waitUntil("the feed", () -> ((HomeFragment) off.currentFragment).adapter != null);
        assertNull(shadowOf(off).getNextStartedActivity());

        server.store.config.addProperty("rate_app_enabled", true);
        MainActivity main = launch();
        // Once the flag is set, the next launch starts the prompt without any tap.
        TestServer.waitUntil("the prompt", () -> shadowOf(main).peekNextStartedActivity() != null);
        RateActivity rate = open(RateActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(shows("Do you like Solsalor?"));
        rate.findViewById(R.id.rateBtnView).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        // The rate button opens the store listing for this package and closes the prompt.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(rate.isFinishing());

        // A second activity built from the same intent goes through pause and resume; the first
        // activity must not have started a further prompt.
        org.robolectric.Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().pause().resume();
        TestServer.settle(2);
        assertNull("asked once", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void authErrorsOpenLogInOrPremium() throws Exception {
        logIn();
        MainActivity main = launch();
        HomeFragment home = (HomeFragment) main.currentFragment;
        TestServer.waitUntil("the feed", () -> home.adapter != null);
        // Each status is armed for one reload: 402 leads to the premium screen, 412 leads to
        // log-in with the user signed out, and 401 leads to log-in.
        server.failNext.put("GET /publications", 402);
        home.reload();
        TestServer.waitUntil("the premium screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        server.failNext.put("GET /publications", 412);
        home.reload();
        TestServer.waitUntil("the log-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse("logged out", UserApi.hasActiveUser(main));

        server.failNext.put("GET /publications", 401);
        home.reload();
        TestServer.waitUntil("the log-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs out through the settings screen, as the profile tab opens it. */
    static void logOut(MainActivity main) throws Exception {
        // Opens the settings holder as the profile tab would, taps log out, confirms in the dialog
        // by the button's text, and waits for settings to finish.
        android.app.Activity settings = open(FragmentHolderActivity.class, new Intent(main, FragmentHolderActivity.class)
                .putExtra("target", FragmentHolderActivity.FragmentTarget.PROFILE_SETTINGS));
        TestServer.waitUntil("the settings", () -> settings.findViewById(R.id.logoutView) != null);
        settings.findViewById(R.id.logoutView).performClick();
        tapText(settings.getString(R.string.logout));
        TestServer.waitUntil("the log-out", settings::isFinishing);
    }

    @Test
    public void logOutGoesToExploreOrTheStart() throws Exception {
        logIn();
        MainActivity main = launch();
        logOut(main);
        // Logging out without login_required moves the screen to the explore tab at index 2.
        assertTrue(main.currentFragment instanceof SearchFragment);
        assertEquals(2, main.bottomNavigation.getCurrentItem());

        // With login_required on, logging out sends the app back to the start activity and
        // finishes the main screen.
        server.store.config.addProperty("login_required", true);
        logIn();
        MainActivity again = launch();
        logOut(again);
        assertEquals(InitActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
