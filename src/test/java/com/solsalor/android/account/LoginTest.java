/*
 * Drives the sign-in screens under Robolectric against the stub server that ServerTest provides,
 * checking both what the screens show and what the server stored. launch puts login_required into
 * the server config and starts the launcher. It checks that the launcher saved the config and
 * routed to LoginActivity, then builds that activity from the routed intent. loginForm goes one
 * step further, tapping "Log in" on the sign-in choice. Every test starts there. The screens react
 * asynchronously, so each step is awaited with TestServer.waitUntil rather than asserted at once.
 */
package com.solsalor.android.account;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.auth.LoginFragment;
import com.solsalor.android.auth.RecoverPasswordFragment;
import com.solsalor.android.auth.SocialLoginFragment;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.Windows.shows;
import static com.solsalor.android.account.Ui.done;
import static com.solsalor.android.account.Ui.tap;
import static com.solsalor.android.account.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fresh install reaches the sign-in, logs in by email or recovers the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
    /** The launcher with login_required and no complete saved user: the log-in screen it opens. */
    static LoginActivity launch(StubServer server) throws Exception {
        // Set before the launcher is built, since the launcher routes by the config it loads and
        // stores.
        server.store.config.addProperty("login_required", true);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The launcher finishes once it has started its next screen, so finishing marks the end of
        // routing.
        TestServer.waitUntil("the launcher to route", init::isFinishing);
        // Takes the started intent off the shadow's queue, so later reads see only newer starts.
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The stored config shows the launcher fetched it from the server before routing.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(init).getString("config", null));

        // Built from the routed intent so LoginActivity receives whatever extras the launcher put
        // in it.
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** A fresh install: the launcher, then "Log in" on the sign-in choice. */
    static LoginActivity loginForm(StubServer server) throws Exception {
        LoginActivity login = launch(server);
        TestServer.waitUntil("the sign-in choice", () -> login.currentFragment() instanceof SocialLoginFragment);
        // The sign-in choice and the log-in form both have a view with R.id.loginBtn. Here it hits
        // the choice's button; after the form appears, the same id is the form's submit.
        tap(login, R.id.loginBtn);
        TestServer.waitUntil("the log-in form", () -> login.currentFragment() instanceof LoginFragment);
        return login;
    }

    @Test
    public void emailLogInKeepsTheSessionAndRestarts() throws Exception {
        LoginActivity login = loginForm(server);
        type(login, R.id.emailView, "maker@solsalor.example");
        type(login, R.id.passwordView, "maker123");
        tap(login, R.id.loginBtn);

        // A successful log-in finishes the screen and restarts the launcher, which the next line
        // checks.
        TestServer.waitUntil("the log-in", login::isFinishing);
        assertEquals(InitActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        // The session is kept as the "auth" entry of the "cookies" preferences.
        assertNotNull(app.getSharedPreferences("cookies", Context.MODE_PRIVATE).getString("auth", null));
        assertEquals("maker", UserApi.loadSavedUser(app).nick);
    }

    @Test
    public void badInputSendsNothingAndWrongPasswordIsAMismatch() throws Exception {
        LoginActivity login = loginForm(server);
        // Tapping with both fields empty must stop at local validation.
        tap(login, R.id.loginBtn);
        TestServer.waitUntil("the empty email message", () -> shows("Please enter an email"));
        type(login, R.id.emailView, "maker@solsalor.example");
        // "abcdefgh" has eight characters yet still draws the password rule message, so the check
        // covers more than the length.
        type(login, R.id.passwordView, "abcdefgh");
        tap(login, R.id.loginBtn);
        TestServer.waitUntil("the password rule", () -> shows("minimum lenght 8 characters"));
        // Neither rejected attempt reached the server's session list.
        assertTrue(server.store.sessions.isEmpty());

        type(login, R.id.passwordView, "wrong1234");
        // The keyboard's Done key in the password field submits like the button.
        done(login, R.id.passwordView);
        TestServer.waitUntil("the mismatch message", () -> shows("Email password mismatch"));
        assertTrue(server.store.sessions.isEmpty());
    }

    @Test
    public void recoverPasswordSendsTheMailOrSaysNoAccount() throws Exception {
        LoginActivity login = loginForm(server);
        // On the log-in form this id opens the recovery form; on the recovery form the same id
        // sends the request.
        tap(login, R.id.recoverPasswordBtn);
        TestServer.waitUntil("the recovery form", () -> login.currentFragment() instanceof RecoverPasswordFragment);

        type(login, R.id.emailView, "nobody@solsalor.example");
        tap(login, R.id.recoverPasswordBtn);
        TestServer.waitUntil("the unknown email message", () -> shows("There arent any account with this email"));

        type(login, R.id.emailView, "maker@solsalor.example");
        // Done in the email field sends the recovery request without the button.
        done(login, R.id.emailView);
        TestServer.waitUntil("the success message", () -> shows("We have sent an email for recover your password"));
    }

    @Test
    public void backPopsTheFormButWaitsForTheLogIn() throws Exception {
        LoginActivity login = loginForm(server);
        // Back on the form returns to the sign-in choice instead of closing the activity.
        login.onBackPressed();
        TestServer.waitUntil("the sign-in choice", () -> login.currentFragment() instanceof SocialLoginFragment);
        assertFalse(login.isFinishing());

        tap(login, R.id.loginBtn);
        TestServer.waitUntil("the log-in form", () -> login.currentFragment() instanceof LoginFragment);
        type(login, R.id.emailView, "maker@solsalor.example");
        type(login, R.id.passwordView, "maker123");
        tap(login, R.id.loginBtn);
        // Back is pressed while the log-in request is still running. The form stays put and the
        // log-in still completes.
        login.onBackPressed();
        assertTrue(login.currentFragment() instanceof LoginFragment);
        TestServer.waitUntil("the log-in", login::isFinishing);
    }
}
