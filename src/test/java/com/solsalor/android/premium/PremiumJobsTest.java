/*
 * Runs the premium flows end to end under Robolectric against the test server that Pay provides,
 * and checks both the text on screen and what the server recorded: its call list, the last body
 * per call and the stored subscriptions and users. Each test first sets how the server answers
 * billing (paid, unpaid or needing an extra step), then acts through button clicks or fragment
 * methods, and polls with TestServer.waitUntil until the asynchronous result shows. The static
 * helpers at the end open settings, reach the plans from settings, and capture and replay the
 * Stripe SDK's relay activity; PremiumRulesTest reuses them. The EventBus default instance is
 * shared state, so hourPacks unregisters its subscriber in a finally block.
 */
package com.solsalor.android.premium;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.PremiumPackHoursActivity;
import com.solsalor.android.helpers.CountHolder;
import com.solsalor.android.model.Subscription;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.payment.PackHoursPaymentFragment;
import com.solsalor.android.payment.PremiumPlansFragment;
import com.solsalor.android.payment.SubscriptionPaymentFragment;
import com.solsalor.android.views.CustomTextInputLayout;
import com.stripe.android.view.PaymentRelayActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.solsalor.android.Windows.find;
import static com.solsalor.android.Windows.shown;
import static com.solsalor.android.premium.Pay.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium jobs: plans, free trial, subscribe by card, retry, change, 3-D Secure, status check, hour packs, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest extends Pay {
    /**
     * A user whose time has run out sees three plan cards with their prices and trial text, and
     * the plans request identifies the device.
     */
    @Test
    public void plansFromTheExpiredTimeScreen() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        ViewGroup cards = premium.findViewById(R.id.plansContainer);
        // The cards, the page indicator and the pager adapter must all count three, so a missing
        // plan shows up in each of them.
        assertEquals(3, cards.getChildCount());
        String shown = shown();
        for (String text : new String[]{"Free trial", "Monthly", "Yearly", "4.99", "49.99", "7 days free trial"})
            assertTrue(text + " in " + shown, shown.contains(text));
        assertEquals(3, ((ViewGroup) premium.findViewById(R.id.containerIndicator)).getChildCount());
        assertEquals(3, ((ViewPager) premium.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The plans request must carry the device fingerprint as a query parameter; DEVICE comes
        // from Pay.
        assertTrue(server.calls.stream().anyMatch(c -> c.startsWith("GET /stripe/subscription/plans/") && c.contains("device_fingerprint=" + DEVICE)));
    }

    /**
     * The first user on this device gets the trial. A second user on the same device gets no trial
     * card, and a forced activation is refused by the server.
     */
    @Test
    public void freeTrialOncePerDevice() throws Exception {
        setBillingPaid(server, true);
        // The main activity is kept as the context for reading the saved user back after the
        // trial.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("erin")).setup().get();
        PremiumActivity premium = plans();
        tapPlan(premium, "plan-trial");
        // A successful trial finishes the plans activity, so its finishing state marks the end of
        // the call.
        TestServer.waitUntil("the trial", premium::isFinishing);
        // The trial is checked in two places: the locally saved user and the subscription the
        // server stored.
        assertEquals(Subscription.SubscriptionStatus.TRIAL, UserApi.loadSavedUser(main).subscription.status);
        assertEquals("trialing", subscriptionOf(server, ERIN).get("status").getAsString());
        assertTrue(shown().contains("Free subscription active"));

        logIn("frank");
        PremiumActivity other = plans();
        // findViewWithTag returns null when no view in the tree carries the tag.
        assertNull("no trial offered on this device again", other.getWindow().getDecorView().findViewWithTag("plan-trial"));
        ((PremiumPlansFragment) other.currentFragment()).activateFreeSubscription();
        // The trial card is hidden, so the fragment method is called directly above; this checks
        // that the server refuses too, not only the UI.
        TestServer.waitUntil("already used", () -> shown().contains("Free subscription already used"));
        assertNull(subscriptionOf(server, FRANK));
    }

    /**
     * No billing outcome is set here, and the card is expected to be declined. The payment screen
     * stays open with the card input shown again.
     */
    @Test
    public void subscribeDeclined() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        SubscriptionPaymentFragment pay = payment(premium, "plan-year");
        pay.onTokenReady(token("tok_visa"));
        TestServer.waitUntil("the decline", () -> shown().contains(INVALID_CARD));
        assertFalse(premium.isFinishing());
        // After a decline the input widget is visible and the saved-card view is gone, so the user
        // can type a different card.
        assertEquals(View.VISIBLE, premium.findViewById(R.id.cardInputWidget).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.cardView).getVisibility());
        // lastBody maps each "METHOD path" to the JSON body the server last received on it.
        assertEquals("tok_visa", server.lastBody.get("POST /stripe/subscription/pay/").get("token_id").getAsString());
        assertNull(subscriptionOf(server, ERIN));
    }

    /**
     * A paid yearly subscription ends with the success message, an active status on the server,
     * and the cancel and change rows in settings.
     */
    @Test
    public void subscribePaid() throws Exception {
        setBillingPaid(server, true);
        // MainActivity is set up before subscribing, so the main screen is running while the
        // subscription completes.
        Robolectric.buildActivity(MainActivity.class, logIn("erin")).setup();
        subscribe("plan-year");
        TestServer.waitUntil("the message", () -> shown().contains("Subscribed to solsalor premium"));
        assertEquals("active", subscriptionOf(server, ERIN).get("status").getAsString());
        FragmentHolderActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cancelSubscriptionView).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.changeSubscriptionView).getVisibility());
    }

    /**
     * After a decline, a second card must go to the reattempt endpoint, naming the open invoice,
     * instead of posting pay again.
     */
    @Test
    public void retryWithAnotherCard() throws Exception {
        logIn("erin");
        PremiumActivity premium = plans();
        SubscriptionPaymentFragment pay = payment(premium, "plan-year");
        pay.onTokenReady(token("tok_declined"));
        TestServer.waitUntil("the decline", () -> shown().contains(INVALID_CARD));
        // The invoice is read right after the decline. At that point the only stored invoice is
        // the one the declined payment created.
        String invoice = server.store.all("invoice").get(0).get("id").getAsString();
        pay.onTokenReady(token("tok_second"));
        // The reattempt key appears in lastBody only once that call has reached the server, so it
        // marks the retry.
        TestServer.waitUntil("the retry", () -> server.lastBody.containsKey("PUT /stripe/subscription/pay/reattempt/"));
        JsonObject retry = server.lastBody.get("PUT /stripe/subscription/pay/reattempt/");
        assertEquals(invoice, retry.get("invoice_id").getAsString());
        assertEquals("tok_second", retry.get("token_id").getAsString());
    }

    /**
     * A monthly subscriber changes to yearly from settings. The saved card is reused, so the
     * modify call carries no token.
     */
    @Test
    public void changePlan() throws Exception {
        setBillingPaid(server, true);
        logIn("erin");
        subscribe("plan-month");
        PremiumActivity premium = plansFromSettings();
        String shown = shown();
        assertTrue(shown.contains("Current plan"));
        assertTrue(shown.contains("Change to this plan"));
        SubscriptionPaymentFragment pay = payment(premium, "plan-year");
        // The card saved by the first subscription is shown masked, so no new card has to be
        // typed.
        assertEquals("•••• 4242 12/30", ((TextView) premium.findViewById(R.id.cardView)).getText().toString());
        // Pressing pay here sends the change using the saved card, with no onTokenReady call.
        premium.findViewById(R.id.payBtn).performClick();
        TestServer.waitUntil("the change", premium::isFinishing);
        assertTrue(shown().contains("Subscription changed"));
        assertEquals("plan-year", subscriptionOf(server, ERIN).get("plan_id").getAsString());
        // The modify body has no token_id because no new card was tokenized.
        assertFalse(server.lastBody.get("PUT /stripe/subscription/modify/").has("token_id"));
    }

    /**
     * The server asks for an extra authentication step. Pressing pay again while that step is open
     * must not post a second payment. When the step fails, no subscription is made.
     */
    @Test
    public void threeDSecureStepThroughTheSdk() throws Exception {
        setBillingActionRequired(server);
        logIn("erin");
        PremiumActivity premium = plans();
        SubscriptionPaymentFragment pay = payment(premium, "plan-year");
        // stripeAnswers from Pay prepares the fragment's Stripe client before a token is handed
        // in.
        stripeAnswers(pay.stripe);
        pay.onTokenReady(token("tok_3ds"));
        // The first relay start is only waited for; the second click must start another relay step
        // of its own.
        ShadowActivity.IntentForResult step = relay(premium, 50000);
        premium.findViewById(R.id.payBtn).performClick();
        step = relay(premium, 50000);
        // Exactly one pay POST is recorded: the second click reused the pending payment instead of
        // posting again.
        assertEquals(1, server.calls.stream().filter(c -> c.startsWith("POST /stripe/subscription/pay/")).count());
        answer(premium, step);
        TestServer.waitUntil("the failure", () -> shown().contains("Unable to process subscription"));
        assertNull(subscriptionOf(server, ERIN));
    }

    /**
     * After the setup step's result comes back, a delayed status check asks the server again.
     * Billing is switched to paid before that, so the check finds a trialing subscription.
     */
    @Test
    public void statusCheckAfterTheSetupStep() throws Exception {
        setBillingActionRequired(server);
        Robolectric.buildActivity(MainActivity.class, logIn("erin")).setup();
        PremiumActivity premium = plans();
        SubscriptionPaymentFragment pay = payment(premium, "plan-month");
        stripeAnswers(pay.stripe);
        pay.onTokenReady(token("tok_trial"));
        ShadowActivity.IntentForResult step = relay(premium, 50001);
        // Switching billing before the answer means the later status check sees a paid
        // subscription, not the action-required one.
        setBillingPaid(server, true);
        answer(premium, step);
        TestServer.waitUntil("the status check 5 s later", () -> {
            // Each poll advances Robolectric's main looper clock by one second, so a delayed
            // status check posted on the main thread gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return premium.isFinishing();
        });
        TestServer.waitUntil("the message", () -> shown().contains("Subscribed to solsalor premium"));
        assertEquals("trialing", subscriptionOf(server, ERIN).get("status").getAsString());
    }

    /**
     * A subscriber buys a 10-hour pack, and the purchase is posted on EventBus as a CountHolder. A
     * later declined 5-hour pack posts nothing.
     */
    @Test
    public void hourPacks() throws Exception {
        setBillingPaid(server, true);
        logIn("erin");
        subscribe("plan-year");
        Printer printer = new Printer();
        // A local reference to the list, which the assertions read after the purchases.
        List<Integer> bought = printer.bought;
        // Registering before the purchase matters, because a plain EventBus post reaches only
        // subscribers registered at that time.
        EventBus.getDefault().register(printer);
        try {
            PremiumPackHoursActivity packs = Robolectric.buildActivity(PremiumPackHoursActivity.class, timeExpired("Packs")).setup().get();
            // Pack cards load asynchronously; three cards mean the list is complete.
            TestServer.waitUntil("the packs", () -> ((ViewGroup) packs.findViewById(R.id.packsContainer)).getChildCount() == 3);
            assertTrue(shown().contains("10 hours pack"));
            tapPlan(packs, "pack-10");
            // The pay button belongs to the payment fragment, so the test waits for that fragment
            // and for the saved card to be shown.
            TestServer.waitUntil("the pack payment", () -> packs.currentFragment() instanceof PackHoursPaymentFragment && packs.findViewById(R.id.cardView).isShown());
            ((PackHoursPaymentFragment) packs.currentFragment()).rootView.findViewById(R.id.btnContainer).performClick();
            TestServer.waitUntil("the purchase", packs::isFinishing);
            // One event with count 10 arrives, and the server adds the same hours to the user.
            assertEquals(List.of(10), bought);
            assertEquals(10, server.store.get("user", ERIN).get("pack_hours").getAsInt());
            assertTrue(shown().contains("Pack purchased"));

            // From here the server declines payments, so the second pack must fail.
            setBillingPaid(server, false);
            PremiumPackHoursActivity again = Robolectric.buildActivity(PremiumPackHoursActivity.class, timeExpired("Packs")).setup().get();
            TestServer.waitUntil("the packs", () -> ((ViewGroup) again.findViewById(R.id.packsContainer)).getChildCount() == 3);
            tapPlan(again, "pack-5");
            TestServer.waitUntil("the pack payment", () -> again.currentFragment() instanceof PackHoursPaymentFragment && again.findViewById(R.id.cardView).isShown());
            ((PackHoursPaymentFragment) again.currentFragment()).rootView.findViewById(R.id.btnContainer).performClick();
            TestServer.waitUntil("the decline", () -> shown().contains(INVALID_CARD));
            // The declined purchase posts no event, so the list still holds only the first pack.
            assertEquals(List.of(10), bought);
        } finally {
            // Unregistering in finally keeps this subscriber from receiving purchases posted by
            // later tests.
            EventBus.getDefault().unregister(printer);
        }
    }

    /**
     * The subscriber cancels by typing their own nick into the popup. The cancel row then hides,
     * the server marks the subscription paused, and the plans offer reactivation.
     */
    @Test
    public void cancelSubscription() throws Exception {
        setBillingPaid(server, true);
        logIn("erin");
        subscribe("plan-year");
        FragmentHolderActivity settings = settings();
        settings.findViewById(R.id.cancelSubscriptionView).performClick();
        // The popup is ready once its text about the active-until date is shown.
        TestServer.waitUntil("the popup", () -> shown().contains("active until"));
        // The nick is typed into the field whose id is passwordView, and the delete button on the
        // same popup confirms.
        CustomTextInputLayout nick = find(R.id.passwordView);
        nick.getEditText().setText("erin");
        ((View) nick.getRootView().findViewById(R.id.buttonDelete)).performClick();
        // The button click is just above; the success message is the sign that the cancel call
        // finished.
        TestServer.waitUntil("the cancel", () -> shown().contains("Subscription canceled"));
        assertEquals(View.GONE, settings.findViewById(R.id.cancelSubscriptionView).getVisibility());
        assertEquals("paused", subscriptionOf(server, ERIN).get("status").getAsString());
        plansFromSettings();
        assertTrue(shown().contains("Reactivate"));
    }

    /** Stands for PrinterControlActivity: takes the bought hours from the event. */
    public static class Printer {
        /**
         * Holds the hour counts in the order the events arrive.
         */
        final List<Integer> bought = new ArrayList<>();

        /**
         * EventBus finds this method through the annotation and delivers every posted CountHolder
         * to it.
         */
        @Subscribe
        public void onPackHoursPurchased(CountHolder event) {
            bought.add(event.count);
        }
    }

    /** A subscriber's way to the plans: settings, "Change subscription". */
    static PremiumActivity plansFromSettings() throws Exception {
        // Robolectric does not launch activities by itself. The intent the change row started is
        // read from the shadow and built into a real PremiumActivity.
        FragmentHolderActivity settings = settings();
        settings.findViewById(R.id.changeSubscriptionView).performClick();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Any plan card at all means the plans have loaded.
        TestServer.waitUntil("the plans", () -> ((ViewGroup) premium.findViewById(R.id.plansContainer)).getChildCount() > 0);
        return premium;
    }

    /**
     * Opens the profile settings screen and returns it once the subscription rows are inflated.
     */
    static FragmentHolderActivity settings() throws Exception {
        // The "target" extra selects which fragment the holder activity shows.
        Intent intent = new Intent().putExtra("target", FragmentHolderActivity.FragmentTarget.PROFILE_SETTINGS);
        FragmentHolderActivity settings = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
        // The cancel row exists only after the settings fragment has been inflated, so its
        // presence marks the screen as ready.
        TestServer.waitUntil("the settings", () -> settings.findViewById(R.id.cancelSubscriptionView) != null);
        return settings;
    }

    /** The SDK's step started for this request code: its relay activity. */
    static ShadowActivity.IntentForResult relay(Activity activity, int requestCode) throws Exception {
        // getNextStartedActivityForResult removes each intent as it is read, and other activities
        // may start first. Every start is therefore kept, so none is lost while looking for the
        // wanted request code.
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        try {
            TestServer.waitUntil("the SDK's step " + requestCode, () -> {
                ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
                if (next != null) started.add(next);
                // The wait ends once any captured start carries the wanted request code.
                return started.stream().anyMatch(s -> s.requestCode == requestCode);
            });
        } catch (AssertionError e) {
            // On a timeout, every captured start and the screen text are printed before the
            // failure is rethrown.
            for (ShadowActivity.IntentForResult s : started) System.out.println("started: " + s.requestCode + " " + s.intent);
            System.out.println("shown: " + shown());
            throw e;
        }
        // The wait above ended on a match, so the Optional has a value.
        ShadowActivity.IntentForResult step = started.stream().filter(s -> s.requestCode == requestCode).findFirst().get();
        // The step must target the Stripe SDK's PaymentRelayActivity, not some other screen.
        assertEquals(PaymentRelayActivity.class.getName(), step.intent.getComponent().getClassName());
        return step;
    }

    /** Runs the SDK's relay activity and hands its result back as Android would. */
    static void answer(Activity activity, ShadowActivity.IntentForResult step) {
        // Building the relay activity from the captured intent runs it, and it is expected to
        // finish at once with its result set.
        PaymentRelayActivity relay = Robolectric.buildActivity(PaymentRelayActivity.class, step.intent).setup().get();
        assertTrue(relay.isFinishing());
        // receiveResult matches the captured intent to its request code and delivers the relay's
        // result code and data to the waiting activity, as Android would after the relay closes.
        shadowOf(activity).receiveResult(step.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
    }
}
