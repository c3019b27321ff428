/*
 * Registers new accounts by email and checks the invite referral that goes with them. registerForm
 * writes invite_referral into the default preferences, opens LoginActivity without an intent, and
 * moves from the sign-in choice to the register form. Each test submits the form and reads the new
 * user back from the stub server's store. This shows whether the referral was forwarded.
 */
package com.solsalor.android.account;

import android.preference.PreferenceManager;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.auth.RegisterFragment;
import com.solsalor.android.auth.RegisterTermsFragment;
import com.solsalor.android.auth.SocialLoginFragment;
import com.solsalor.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.solsalor.android.Windows.shows;
import static com.solsalor.android.account.Ui.tap;
import static com.solsalor.android.account.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A new account by email, with the invite it came from. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTest {
    private LoginActivity registerForm(String inviteReferral) throws Exception {
        // commit writes synchronously, so the referral is stored before the activity starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("invite_referral", inviteReferral).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestServer.waitUntil("the sign-in choice", () -> login.currentFragment() instanceof SocialLoginFragment);
        tap(login, R.id.newAccountBtn);
        TestServer.waitUntil("the register form", () -> login.currentFragment() instanceof RegisterFragment);
        return login;
    }

    @Test
    public void registerOpensTheTermsAndTellsTheInviter() throws Exception {
        // A UUID-shaped referral, which the next test contrasts with one that is not.
        String inviter = "7c2d9e41-3b5a-4f60-8e1d-9a0b2c4d6e11";
        LoginActivity login = registerForm(inviter);
        type(login, R.id.emailView, "new@solsalor.example");
        type(login, R.id.passwordView, "secret123");
        tap(login, R.id.registerBtn);

        TestServer.waitUntil("the terms screen", () -> login.currentFragment() instanceof RegisterTermsFragment);
        // The account created on the server carries the referral taken from the preferences.
        assertEquals(inviter, Store.str(server.store.first("user", "email", "new@solsalor.example"), "invite_referral"));
    }

    @Test
    public void usedEmailIsRefusedAndABadInviteIsNotSent() throws Exception {
        // A referral that is not UUID-shaped must be left out of the request while registration
        // still succeeds.
        LoginActivity login = registerForm("not-a-uuid");
        type(login, R.id.emailView, "maker@solsalor.example");
        type(login, R.id.passwordView, "secret123");
        tap(login, R.id.registerBtn);
        // The stub server already holds an account with this email, so the first attempt is
        // refused.
        TestServer.waitUntil("the email in use message", () -> shows("This email is already in use"));

        // Only the email is changed; the password typed earlier stays in its field.
        type(login, R.id.emailView, "other@solsalor.example");
        tap(login, R.id.registerBtn);
        TestServer.waitUntil("the terms screen", () -> login.currentFragment() instanceof RegisterTermsFragment);
        assertFalse(server.store.first("user", "email", "other@solsalor.example").has("invite_referral"));
    }
}
