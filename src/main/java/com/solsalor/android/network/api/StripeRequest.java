/*
 * Drives payment operations against the backend's Stripe endpoints: paying and confirming premium
 * packs, paying, modifying and retrying subscriptions, listing plans and packs, free and cancelled
 * subscriptions, and reading the customer's card. Each call stores its callback in the inherited
 * errorHandler field, optionally registers status-to-ErrorType mappings with setErrorMap, and
 * sends a JSON body or query map through execute with this object as listener. onSuccess walks a
 * fixed chain of instanceof checks on the stored callback and parses the body into the matching
 * type, so the callback interface a caller passes decides how the response is read. StripeStatus
 * and its enums are the Gson shape of payment status replies.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.PaymentCard;
import com.solsalor.android.model.Plan;
import com.solsalor.android.model.PricingOption;
import com.solsalor.android.model.Subscription.SubscriptionStatus;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper.ErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StripeRequest extends ApiClient implements ApiClient.ApiCallback {

    public StripeRequest(Context context) {
        super(context);
    }

    /**
     * Only an ErrorHandler is required here; unless it also implements one of the callback
     * interfaces below, onSuccess matches no branch and the reply body is not parsed.
     */
    public void payPremiumPack(final String token, final String packId, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        // token_id is left out of the body when token is null; HTTP 405 is registered as
        // PAYMENT_INVALID_CARD.
        if (token != null) {
            body.addProperty("token_id", token);
        }
        body.addProperty("pack_id", packId);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(405, ErrorType.PAYMENT_INVALID_CARD);
        setErrorMap(map);
        execute(buildPostRequest("/stripe/premium/pack/pay/", body.toString()), this);
    }

    public void confirmPremiumPack(final String packId, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("id", packId);
        execute(buildPutRequest("/stripe/premium/pack/confirm/", body.toString()), this);
    }

    public void paySubscription(final String token, final String planId, final StripeStatusCallback callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        if (token != null) {
            body.addProperty("token_id", token);
        }
        body.addProperty("plan_id", planId);
        // 409 is registered as PAYMENT_SUBSCRIPTION_ALREADY_ACTIVE and 405 as
        // PAYMENT_INVALID_CARD; modifySubscription registers the same pair but sends a PUT.
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(409, ErrorType.PAYMENT_SUBSCRIPTION_ALREADY_ACTIVE);
        map.put(405, ErrorType.PAYMENT_INVALID_CARD);
        setErrorMap(map);
        execute(buildPostRequest("/stripe/subscription/pay/", body.toString()), this);
    }

    public void modifySubscription(final String token, final String planId, final StripeStatusCallback callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        if (token != null) {
            body.addProperty("token_id", token);
        }
        body.addProperty("plan_id", planId);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(409, ErrorType.PAYMENT_SUBSCRIPTION_ALREADY_ACTIVE);
        map.put(405, ErrorType.PAYMENT_INVALID_CARD);
        setErrorMap(map);
        execute(buildPutRequest("/stripe/subscription/modify/", body.toString()), this);
    }

    public void retryPayment(final String token, final String invoiceId, final StripeStatusCallback callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        // Here token_id is added even when token is null, unlike the pay and modify calls.
        body.addProperty("token_id", token);
        body.addProperty("invoice_id", invoiceId);
        execute(buildPutRequest("/stripe/subscription/pay/reattempt/", body.toString()), this);
    }

    /**
     * The reply is parsed as a list of Plan, since onSuccess selects the parse from the
     * PremiumPacksCallback type rather than from the endpoint.
     */
    public void getSubscriptionPlans(final String currency, final String fingerprint, final PremiumPacksCallback callback) {
        errorHandler = callback;
        HashMap<String, Object> params = new HashMap<>();
        params.put("currency", currency);
        params.put("device_fingerprint", fingerprint);
        // The test-mode sample is a one-element list with a pricing plan; the query map is built
        // first but only used when the request is actually sent.
        ArrayList<Object> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createPricingPlan());
        if (handleTestMode(scopes, this)) {
            return;
        }
        execute(buildGetRequest("/stripe/subscription/plans/", params), this);
    }

    /**
     * With a SubscriptionPlansCallback the reply is read as a list of PricingOption.
     */
    public void getPremiumPacks(final String currency, final SubscriptionPlansCallback callback) {
        errorHandler = callback;
        HashMap<String, Object> params = new HashMap<>();
        params.put("currency", currency);
        execute(buildGetRequest("/stripe/premium/packs/", params), this);
    }

    public void subscribeFree(final String fingerprint, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("device_fingerprint", fingerprint);
        // 409 is registered as FREE_SUBSCRIPTION_ALREADY_USED, and the mapping is set before the
        // test-mode check, so it is in place either way.
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(409, ErrorType.FREE_SUBSCRIPTION_ALREADY_USED);
        setErrorMap(map);
        if (handleTestMode(null, this)) {
            return;
        }
        execute(buildPostRequest("/stripe/subscription/free/", body.toString()), this);
    }

    public void cancelSubscription(String fingerprint, ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        // The fingerprint argument is sent under the key "nick"; 422 is registered as
        // BAD_PASSWORD.
        body.addProperty("nick", fingerprint);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(422, ErrorType.BAD_PASSWORD);
        setErrorMap(map);
        if (handleTestMode(null, this)) {
            return;
        }
        execute(buildPostRequest("/stripe/subscription/cancel/", body.toString()), this);
    }

    public void getCards(final CardCallback callback) {
        errorHandler = callback;
        if (handleTestMode(null, this)) {
            return;
        }
        // The null query map is cast so the Map overload of buildGetRequest is chosen.
        execute(buildGetRequest("/stripe/customer/card/", (Map<String, Object>) null), this);
    }

    @Override
    public void onError(int errorCode) {
        errorHandler.handleError(errorCode, errorMapper.getErrorType(errorCode));
    }

    @Override
    public void onSuccess(String json) {
        // The checks run in this order and stop at the first interface the stored handler
        // implements, so a handler implementing several receives only one of these callbacks.
        if (errorHandler instanceof StripeStatusCallback) {
            StripeStatus paymentStatus = fromJson(json, StripeStatus.class);
            ((StripeStatusCallback) errorHandler).onPaymentStatus(paymentStatus);
        } else if (errorHandler instanceof PremiumPacksCallback) {
            ArrayList<Plan> plans = fromJsonList(json, Plan[].class);
            ((PremiumPacksCallback) errorHandler).onPacksLoaded(plans);
        } else if (errorHandler instanceof SubscriptionPlansCallback) {
            ArrayList<PricingOption> plans = fromJsonList(json, PricingOption[].class);
            ((SubscriptionPlansCallback) errorHandler).onPlansLoaded(plans);
        } else if (errorHandler instanceof ClientSecretCallback) {
            // The secret is read from the top-level client_secret field; nothing else in the body
            // is used.
            JsonObject jobject = new Gson().fromJson(json, JsonObject.class);
            String code = jobject.get("client_secret").getAsString();
            ((ClientSecretCallback) errorHandler).onClientSecret(code);
        } else if (errorHandler instanceof CardCallback) {
            try {
                JsonObject jobject = new Gson().fromJson(json, JsonObject.class);
                // getAsJsonObject casts the "card" member, so a value that is not an object, such
                // as JSON null, throws ClassCastException and is reported below as a null card.
                String json2 = jobject.getAsJsonObject("card").toString();
                PaymentCard paymentCard = fromJson(json2, PaymentCard.class);
                ((CardCallback) errorHandler).onCard(paymentCard);
            } catch (ClassCastException ex) {
                // "card" is not a JSON object
                ((CardCallback) errorHandler).onCard(null);
            }
        }
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    public interface CardCallback extends ErrorHandler {
        void onCard(PaymentCard card);
    }

    public interface StripeStatusCallback extends ErrorHandler {
        void onPaymentStatus(StripeStatus stripeStatus);
    }

    public interface PremiumPacksCallback extends ErrorHandler {
        void onPacksLoaded(ArrayList<Plan> plans);
    }

    public interface SubscriptionPlansCallback extends ErrorHandler {
        void onPlansLoaded(ArrayList<PricingOption> plans);
    }

    public interface ClientSecretCallback extends ErrorHandler {
        void onClientSecret(String secret);
    }

    /**
     * Gson mapping of a payment status reply; the callback receives it whole, with any field
     * absent from the JSON left null.
     */
    public static class StripeStatus {
        @Expose
        @SerializedName("payment_intent_status")
        public PaymentIntentStatus paymentIntentStatus;
        @Expose
        @SerializedName("payment_intent_id")
        public String paymentIntentId;
        @Expose
        @SerializedName("pending_setup_intent_status")
        public PendingSetupIntentStatus pendingSetupIntentStatus;
        @Expose
        @SerializedName("pending_setup_intent_id")
        public String pendingSetupIntentId;
        @Expose
        @SerializedName("subscription_status")
        public SubscriptionStatus subscriptionStatus;
        @Expose
        @SerializedName("invoice_id")
        public String invoiceId;

        public enum PendingSetupIntentStatus {
            @SerializedName("succeed")
            SUCCEED,
            @SerializedName("requires_payment_method")
            REQUIRES_PAYMENT_METHOD,
            @SerializedName("requires_action")
            REQUIRES_ACTION;
        }

        public enum PaymentIntentStatus {
            @SerializedName("succeed")
            SUCCEED,
            @SerializedName("requires_payment_method")
            REQUIRES_PAYMENT_METHOD,
            @SerializedName("requires_action")
            REQUIRES_ACTION;
        }
    }
}
