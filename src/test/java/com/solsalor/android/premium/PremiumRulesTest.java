/*
 * Covers the rules and failure paths the premium flows depend on: load errors and retry, back
 * navigation, unusual pay answers, card validation before any call, status checks that still find
 * no payment, the nick check on cancel, the app-wide payment-required redirect, missing config or
 * country, and answers that arrive after the screen is gone. It uses Pay's server and helpers,
 * plus relay, answer and settings from PremiumJobsTest. Failures are staged through
 * server.failNext, which maps a "METHOD path" to an error status, and server.overrides, which
 * replaces the handler for a call. Most results are checked against the server's call log through
 * count.
 */
package com.solsalor.android.premium;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.StripeRequest;
import com.solsalor.android.payment.PremiumPlansFragment;
import com.solsalor.android.payment.SubscriptionPaymentFragment;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.model.PaymentCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.solsalor.android.Windows.find;
import static com.solsalor.android.Windows.shown;
import static com.solsalor.android.premium.Pay.*;
import static com.solsalor.android.premium.PremiumJobsTest.answer;
import static com.solsalor.android.premium.PremiumJobsTest.relay;
import static com.solsalor.android.premium.PremiumJobsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the premium jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PremiumRulesTest extends Pay {
    /**
     * Counts the recorded calls that start with the given method and path. The method is part of
     * the prefix, so after a decline and a reattempt, count("POST /stripe/subscription/pay/") is 1
     * while the PUT reattempt call adds nothing to it.
     */
    private long count(String call) {
        return server.calls.stream().filter(c -> c.startsWith(call)).count();
    }

    /**
     * A 500 on the plans shows the load error, and retry loads the three plans. Back from the
     * payment screen rebuilds the plans with their feature pages, and a second back closes the
     * screen.
     */
    @Test
    public void plansErrorThenRetryAndBackFromPayment() throws Exception {
        logIn("erin");
        // Only the plans request is made to fail, so the retry that follows can succeed.
        server.failNext.put("GET /stripe/subscription/plans/", 500);
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, timeExpired("Get premium")).setup().get();
        TestServer.waitUntil("the error", () -> shown().contains("Unable to load premium plans"));
        premium.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the plans", () -> ((ViewGroup) premium.findViewById(R.id.plansContainer)).getChildCount() == 3);

        payment(premium, "plan-year");
        premium.onBackPressed();
        // The fragment switch and its inflated view can arrive apart, so the wait needs both.
        TestServer.waitUntil("the plans again", () -> premium.currentFragment() instanceof PremiumPlansFragment
                && premium.findViewById(R.id.plansContainer) != null);
        PremiumPlansFragment plans = (PremiumPlansFragment) premium.currentFragment();
        assertEquals(3, ((ViewPager) premium.findViewById(R.id.viewPager)).getAdapter().getCount());
        TestServer.waitUntil("feature pages drawn", () -> shown().contains("Control your printers"));
        // The feature pages are child fragments of the plans fragment, and they must be attached
        // again after coming back.
        assertTrue(plans.getChildFragmentManager().getFragments().size() > 0);
        // With the plans showing, back has nothing left to pop, so it finishes the activity.
        premium.onBackPressed();
        assertTrue(premium.isFinishing());
    }

    /**
     * A 409 from pay is treated as a subscription that is already active: the screen closes with
     * that message, not an error.
     */
    @Test
    public void payAnswers409AsAlreadyActive() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        server.failNext.put("POST /stripe/subscription/pay/", 409);
        payment(premium, "plan-year").onTokenReady(token("tok_again"));
        TestServer.waitUntil("the answer", premium::isFinishing);
        assertTrue(shown().contains("Subscription already active"));
    }

    /**
     * Pressing pay with an empty card widget fails validation on the device, so no pay request is
     * sent.
     */
    @Test
    public void incompleteCardIsRefusedWithoutACall() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        payment(premium, "plan-year");
        premium.findViewById(R.id.payBtn).performClick();
        TestServer.waitUntil("the refusal", () -> shown().contains(INVALID_CARD));
        assertEquals(0, count("POST /stripe/subscription/pay/"));
    }

    /**
     * A declined monthly plan is sent again through a second pay POST with the new token, never
     * through the reattempt endpoint that a declined yearly plan uses.
     */
    @Test
    public void declinedTrialNeedsACardThenPostsPayAgain() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        SubscriptionPaymentFragment pay = payment(premium, "plan-month");
        pay.onTokenReady(token("tok_trial"));
        TestServer.waitUntil("the decline", () -> shown().contains(INVALID_CARD));
        // The first POST must name the monthly plan, which is why this path differs from the
        // yearly retry.
        assertTrue(server.lastBody.get("POST /stripe/subscription/pay/").get("plan_id").getAsString().equals("plan-month"));
        pay.onTokenReady(token("tok_trial_2"));
        TestServer.waitUntil("the second pay", () -> count("POST /stripe/subscription/pay/") == 2);
        assertEquals("tok_trial_2", server.lastBody.get("POST /stripe/subscription/pay/").get("token_id").getAsString());
        assertEquals(0, count("PUT /stripe/subscription/pay/reattempt/"));
        assertNull(subscriptionOf(server, ERIN));
    }

    /**
     * Billing stays in the action-required state, so after the relay step the status check still
     * finds no payment. The error is shown and the screen stays open.
     */
    @Test
    public void statusCheckWhileStillUnpaid() throws Exception {
        setBillingActionRequired(server);
        logIn("erin");
        PremiumActivity premium = plans();
        SubscriptionPaymentFragment pay = payment(premium, "plan-month");
        stripeAnswers(pay.stripe);
        pay.onTokenReady(token("tok_trial"));
        ShadowActivity.IntentForResult step = relay(premium, 50001);
        answer(premium, step);
        TestServer.waitUntil("the status check", () -> {
            // Advancing the main looper one second per poll lets the delayed status check run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shown().contains("Unable to process subscription");
        });
        assertFalse(premium.isFinishing());
        assertNull(subscriptionOf(server, ERIN));
    }

    /**
     * A blank nick is refused on the device without a cancel call. A nick that is not the user's
     * own gets an invalid-nick message, and the subscription stays active.
     */
    @Test
    public void cancelNeedsTheOwnNick() throws Exception {
        setBillingPaid(server, true);
        logIn("erin");
        subscribe("plan-year");
        FragmentHolderActivity settings = settings();
        settings.findViewById(R.id.cancelSubscriptionView).performClick();
        CustomTextInputLayout nick = find(R.id.passwordView);
        nick.getRootView().findViewById(R.id.buttonDelete).performClick();
        TestServer.waitUntil("the blank refusal", () -> shown().contains("Please enter your nick"));
        // The blank check happens before any network call, so the cancel endpoint has not been
        // hit.
        assertEquals(0, count("POST /stripe/subscription/cancel/"));
        nick.getEditText().setText("frank");
        nick.getRootView().findViewById(R.id.buttonDelete).performClick();
        TestServer.waitUntil("the wrong nick", () -> shown().contains("Invalid nick name"));
        assertEquals("active", subscriptionOf(server, ERIN).get("status").getAsString());
        // The cancel row stays visible because nothing was canceled.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cancelSubscriptionView).getVisibility());
    }

    /**
     * A 402 on an unrelated request, here the saved-card lookup, still opens the plans screen.
     */
    @Test
    public void anyPaymentRequiredAnswerOpensThePlans() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("erin")).setup().get();
        server.failNext.put("GET /stripe/customer/card/", 402);
        // The callback does nothing, because the test checks only the redirect the 402 triggers.
        new StripeRequest(main).getCards(new StripeRequest.CardCallback() {
            @Override
            public void onCard(PaymentCard card) {
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
            }

            @Override
            public void dismissError() {
            }
        });
        TestServer.waitUntil("the plans screen", () -> {
            // Each poll takes the next started intent off the queue until one targets
            // PremiumActivity.
            android.content.Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PremiumActivity.class.getName());
        });
    }

    @Test
    public void plansWithoutAConfigAfterARotationAndWithoutACountry() throws Exception {
        logIn("erin");
        Intent getPremium = timeExpired("Get premium");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("config").commit();  // the start's /config not fetched
        ActivityController<PremiumActivity> premium = Robolectric.buildActivity(PremiumActivity.class, getPremium).setup();
        // Without the stored config the screen must still load all three plans.
        TestServer.waitUntil("the plans", () -> ((ViewGroup) premium.get().findViewById(R.id.plansContainer)).getChildCount() == 3);
        premium.recreate();  // a rotation restores the feature pages
        TestServer.waitUntil("the plans again", () -> ((ViewGroup) premium.get().findViewById(R.id.plansContainer)).getChildCount() == 3);
        // The feature page text after recreation shows that the pages were rebuilt.
        assertTrue(shown().contains("Control your printers"));

        RuntimeEnvironment.setQualifiers("en");  // a language with no country: no currency to price in
        Robolectric.buildActivity(PremiumActivity.class, getPremium).setup();
        // The same intent, now without a country, ends in the load error instead of plans.
        TestServer.waitUntil("the error", () -> shown().contains("Unable to load premium plans"));
    }

    /**
     * The pay answer is held back until the user has left the payment screen; when it arrives it
     * must be dropped without any thread crashing.
     */
    @Test
    public void aPaymentAnswerAfterLeavingTheScreenIsDropped() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        CountDownLatch left = new CountDownLatch(1);
        // The override blocks the server's pay handler on the latch, then runs the normal handling
        // through table.call, which decides the answer.
        server.overrides.put("POST /stripe/subscription/pay/", (body, me, table) -> {
            left.await();
            return table.call();
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected into the list, so a crash caused by
        // the late answer is seen by the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            payment(premium, "plan-year").onTokenReady(token("tok_visa"));
            premium.onBackPressed();  // back to the plans while the card is declined
            // Idling the main looper lets the back navigation finish before the answer is
            // released.
            shadowOf(Looper.getMainLooper()).idle();
            left.countDown();
            // Gives the released answer time to arrive and be handled.
            TestServer.settle(3);
        } finally {
            // The previous handler is restored in finally, so later tests keep normal crash
            // reporting.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means the late answer was handled without an exception.
        assertEquals(List.of(), crashes);
    }
}
