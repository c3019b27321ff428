package com.solsalor.android.premium;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.PrintTimeExpiredActivity;
import com.solsalor.android.payment.SubscriptionPaymentFragment;
import com.solsalor.stubserver.Store;
import com.solsalor.stubserver.StubServer;
import com.stripe.android.AnalyticsRequestExecutor;
import com.stripe.android.ApiRequestExecutor;
import com.stripe.android.Stripe;
import com.stripe.android.StripeResponse;
import com.stripe.android.model.Token;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium tests: two users, the device id, the start, the plan screen as the app reaches it, and
 * what Stripe's servers would answer (they are not rebuilt and never reached).
 */
abstract class Pay extends ServerTest {
    static final String ERIN = "e2170000-0000-4000-8000-000000000005", FRANK = "f2a70000-0000-4000-8000-000000000006";
    static final String DEVICE = "android-id-of-this-phone";
    static final String INVALID_CARD = "Invalid card we cant process";

    Pay() {
        super(Pay::seed);
    }

    static void seed(StubServer server) {
        for (String[] u : new String[][]{{ERIN, "erin"}, {FRANK, "frank"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u[0]);
            o.addProperty("email", u[1] + "@pay.example");
            o.addProperty("password", u[1] + "pass1");
            o.addProperty("nick", u[1]);
            o.addProperty("name", u[1]);
            o.addProperty("email_verified", true);
            o.addProperty("terms_accepted", true);
            server.store.add("user", o);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // the SDK's fraud-signal call would go to Stripe: off, as no run leaves this machine
        Stripe.setAdvancedFraudSignalsEnabled(false);
    }

    /** Logs the nick in by the app's request, then the start (InitActivity loads /config); returns MainActivity's intent. */
    static Intent logIn(String nick) throws Exception {
        assertEquals("logged in as " + nick, TestServer.logIn(nick + "@pay.example", nick + "pass1"));
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestServer.waitUntil("the config", init::isFinishing);
        return shadowOf(init).getNextStartedActivity();
    }

    /** Printer time used up: PrintTimeExpiredActivity, its button ("Get premium" or "Packs"); returns the next screen's intent. */
    static Intent timeExpired(String button) throws Exception {
        PrintTimeExpiredActivity expired = Robolectric.buildActivity(PrintTimeExpiredActivity.class).setup().get();
        assertEquals(button, ((TextView) expired.findViewById(R.id.btnText)).getText().toString());
        expired.findViewById(R.id.renewBtnView).performClick();
        return shadowOf(expired).getNextStartedActivity();
    }

    /** The plans screen, reached from the expired-time screen, once its cards are shown. */
    static PremiumActivity plans() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, timeExpired("Get premium")).setup().get();
        TestServer.waitUntil("the plans", () -> ((ViewGroup) premium.findViewById(R.id.plansContainer)).getChildCount() > 0);
        return premium;
    }

    /** Taps the button of the plan card. */
    static void tapPlan(Activity activity, String planId) {
        activity.getWindow().getDecorView().findViewWithTag(planId).performClick();
    }

    /** The payment screen of the plan, once its card entry or saved card shows. */
    static SubscriptionPaymentFragment payment(PremiumActivity premium, String planId) throws Exception {
        tapPlan(premium, planId);
        TestServer.waitUntil("the payment screen", () -> premium.currentFragment() instanceof SubscriptionPaymentFragment
                && premium.findViewById(R.id.payBtn) != null && premium.findViewById(R.id.payBtn).isShown());
        return (SubscriptionPaymentFragment) premium.currentFragment();
    }

    /** Subscribes the logged-in user to the plan by card, as a user does (billing must answer paid). */
    static void subscribe(String planId) throws Exception {
        PremiumActivity premium = plans();
        payment(premium, planId).onTokenReady(token("tok_first"));
        TestServer.waitUntil("the subscription", premium::isFinishing);
    }

    /** The token Stripe answers for an entered test card. */
    static Token token(String id) throws Exception {
        return Token.fromJson(new JSONObject("{\"id\":\"" + id + "\",\"object\":\"token\",\"type\":\"card\",\"livemode\":false,"
                + "\"created\":1600000000,\"used\":false,\"card\":{\"id\":\"card_1\",\"object\":\"card\",\"brand\":\"Visa\","
                + "\"last4\":\"4242\",\"exp_month\":12,\"exp_year\":2030,\"funding\":\"credit\",\"country\":\"US\"}}"));
    }

    /**
     * Stripe's servers are not rebuilt: the SDK of this payment screen is answered here on this
     * machine. A setup intent is answered as Stripe would once the card holder confirmed it
     * (succeeded); every other call finds no route to Stripe; analytics go nowhere.
     */
    static void stripeAnswers(Stripe stripe) throws Exception {
        ApiRequestExecutor answers = (ApiRequestExecutor) Proxy.newProxyInstance(Pay.class.getClassLoader(), new Class[]{ApiRequestExecutor.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "Stripe stand-in";
                    String url = ((com.stripe.android.StripeRequest) args[0]).getBaseUrl();
                    if (url.contains("/v1/setup_intents/seti_")) {
                        String id = url.substring(url.indexOf("seti_")).split("[/?]")[0];
                        return new StripeResponse(200, "{\"id\":\"" + id + "\",\"client_secret\":\"" + id + "_secret_answered\",\"object\":\"setup_intent\",\"created\":1600000000,"
                                + "\"livemode\":false,\"status\":\"succeeded\",\"usage\":\"off_session\",\"payment_method_types\":[\"card\"]}", new HashMap<>());
                    }
                    throw new UnknownHostException("api.stripe.com (Stripe's servers are not rebuilt here)");
                });
        AnalyticsRequestExecutor nowhere = request -> { };
        Object repository = get(stripe, "stripeRepository"), controller = get(stripe, "paymentController");
        for (Object repo : new Object[]{repository, get(controller, "stripeRepository")}) {
            set(repo, "stripeApiRequestExecutor", answers);
            set(repo, "analyticsRequestExecutor", nowhere);
        }
        set(controller, "analyticsRequestExecutor", nowhere);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static final String PAY = "POST /stripe/subscription/pay/", MODIFY = "PUT /stripe/subscription/modify/",
            REATTEMPT = "PUT /stripe/subscription/pay/reattempt/", FREE = "POST /stripe/subscription/free/", PACK = "POST /stripe/premium/pack/pay/";

    /**
     * The stub server declines every card; here Stripe accepts it (false: declines again). Paid: the plan or
     * trial becomes active and the card is kept, a pack waits for its confirm; what a 3-D Secure step left pending settles.
     */
    static void setBillingPaid(StubServer server, boolean paid) {
        for (String call : List.of(PAY, MODIFY, REATTEMPT, FREE, PACK)) server.overrides.remove(call);
        if (!paid) return;
        for (String call : List.of(PAY, MODIFY, REATTEMPT)) server.overrides.put(call, (body, me, table) -> charged(server, body, me, table.call(), true));
        server.overrides.put(FREE, (body, me, table) -> {
            try { return table.call(); } catch (RuntimeException e) { if (!"PAYMENT_DECLINED".equals(e.getMessage())) throw e; }
            me.addProperty("free_trial_used", true);
            if (body.has("device_fingerprint")) {
                JsonObject device = new JsonObject();
                device.add("fingerprint", body.get("device_fingerprint"));
                server.store.add("trial_device", device);
            }
            me.add("subscription", subscription(server, server.store.first("plan", "card_needed", "false"), "trialing"));
            return new JsonObject();
        });
        server.overrides.put(PACK, (body, me, table) -> {
            try { return table.call(); } catch (RuntimeException e) { if (!body.has("token_id") && !me.has("stripe_card") || !"PAYMENT_INVALID_CARD".equals(e.getMessage())) throw e; }
            me.add("stripe_pending_pack", body.get("pack_id"));
            return new JsonObject();
        });
        synchronized (server.store) {
            for (JsonObject u : server.store.all("user")) if (u.has("stripe_pending")) settle(u, u.getAsJsonObject("stripe_pending"));
        }
    }

    /** Charges ask for a 3-D Secure step (requires_action); the subscription stays pending until billing turns paid. */
    static void setBillingActionRequired(StubServer server) {
        for (String call : List.of(PAY, MODIFY, REATTEMPT)) server.overrides.put(call, (body, me, table) -> charged(server, body, me, table.call(), false));
    }

    /** The server's declined answer to a charge, made paid (or requires_action, the subscription kept pending). */
    private static Object charged(StubServer server, JsonObject body, JsonObject me, Object declined, boolean paid) {
        JsonObject s = (JsonObject) declined;
        boolean trial = "trialing".equals(s.get("subscription_status").getAsString());
        String planId = body.has("plan_id") ? body.get("plan_id").getAsString()
                : server.store.get("invoice", body.get("invoice_id").getAsString()).get("plan_id").getAsString();
        JsonObject sub = subscription(server, server.store.get("plan", planId), trial ? "trialing" : "active");
        if (paid) {
            s.addProperty("subscription_status", trial ? "trialing" : "active");
            if (!trial) s.addProperty("payment_intent_status", "succeed");
            s.remove("pending_setup_intent_status");
            s.remove("pending_setup_intent_id");
            settle(me, sub);
        } else {
            s.addProperty(trial ? "pending_setup_intent_status" : "payment_intent_status", "requires_action");
            me.add("stripe_pending", sub);
        }
        return s;
    }

    private static JsonObject subscription(StubServer server, JsonObject plan, String status) {
        JsonObject sub = new JsonObject();
        sub.addProperty("status", status);
        sub.add("plan_id", plan.get("id"));
        sub.add("plan", plan.deepCopy());
        sub.addProperty("expiration_date", Store.now() + (status.equals("trialing") ? server.store.config.get("trial_days").getAsLong() * 86400 : plan.get("period").getAsLong() * 30 * 86400));
        return sub;
    }

    private static void settle(JsonObject me, JsonObject sub) {
        me.add("subscription", sub);
        if ("trialing".equals(sub.get("status").getAsString())) me.addProperty("free_trial_used", true);
        JsonObject card = new JsonObject();
        card.addProperty("last4", "4242");
        card.addProperty("exp_year", 2030);
        card.addProperty("exp_month", 12);
        me.add("stripe_card", card);
        me.remove("stripe_pending");
    }

    static JsonObject subscriptionOf(StubServer server, String userId) {
        JsonObject u = server.store.get("user", userId);
        return u.has("subscription") ? u.getAsJsonObject("subscription") : null;
    }
}
