/*
 * Runs the sign-in screen against the stub server and plays Facebook's part by hand. The Facebook
 * button must start the SDK's FacebookActivity for a result, and the test then delivers that
 * result itself, either OK with a token or cancelled. The token decides the outcome. One unknown
 * to the server leads to the terms step and a newly stored user. One matching a seeded user's
 * facebook_id finishes log-in and routes through the launcher to home. A cancel shows the failure
 * message.
 */
package com.solsalor.android.account;

import android.app.Activity;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginResults;
import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.auth.RegisterTermsFragment;
import com.solsalor.android.auth.SocialLoginFragment;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.network.api.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.solsalor.android.Windows.shows;
import static com.solsalor.android.account.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Log-in with Facebook; the SDK's log-in screen is answered as Facebook would. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends ServerTest {
    /** Taps the Facebook button on the sign-in choice; returns the request to Facebook's screen. */
    private ShadowActivity.IntentForResult facebook(LoginActivity login) throws Exception {
        // The button is only there once the social sign-in fragment is current, so the tap waits
        // for it.
        TestServer.waitUntil("the sign-in choice", () -> login.currentFragment() instanceof SocialLoginFragment);
        tap(login, R.id.facebookBtn);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    @Test
    public void newFacebookUserGoesOnToTheTerms() throws Exception {
        LoginActivity login = LoginTest.launch(server);
        ShadowActivity.IntentForResult request = facebook(login);
        // The result data carries "token-new", which the server must store as the new user's
        // facebook_id, as checked below.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, LoginResults.token(request.intent, "token-new"));

        TestServer.waitUntil("the terms screen", () -> login.currentFragment() instanceof RegisterTermsFragment);
        assertNotNull(server.store.first("user", "facebook_id", "token-new"));
    }

    @Test
    public void knownFacebookUserStaysLoggedInOnHome() throws Exception {
        // Ties the seeded "maker" user to the token this test sends, so the server finds an
        // existing account for it.
        JsonObject known = server.store.first("user", "nick", "maker");
        known.addProperty("facebook_id", "token-maker");
        LoginActivity login = LoginTest.launch(server);
        ShadowActivity.IntentForResult request = facebook(login);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, LoginResults.token(request.intent, "token-maker"));

        TestServer.waitUntil("the log-in", login::isFinishing);
        // A finished log-in hands off to the launcher rather than to main; launchMain then replays
        // that route so the saved user can be checked on home.
        assertEquals(InitActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        MainActivity main = LaunchTest.launchMain();
        TestServer.waitUntil("home", () -> main.currentFragment instanceof HomeFragment);
        assertEquals("maker", UserApi.loadSavedUser(main).nick);
    }

    @Test
    public void cancelledFacebookLogInSaysSo() throws Exception {
        LoginActivity login = LoginTest.launch(server);
        ShadowActivity.IntentForResult request = facebook(login);
        // A cancel comes back with no data.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        TestServer.waitUntil("the message", () -> shows("Unable to access with facebook"));
    }
}
