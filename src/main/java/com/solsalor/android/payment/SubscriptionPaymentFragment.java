/*
 * Runs the card payment screen for starting, changing or reactivating a premium subscription plan.
 * The host sets the plan and mode, and bindPlan fills in the plan summary, terms and button label.
 * The pay button goes through submitPayment, which either starts card entry or resumes a
 * subscription left waiting on a setup or payment intent. A card token lands in onTokenReady,
 * which retries an open invoice or creates or modifies the subscription through StripeRequest, and
 * every server reply is handled by applySubscriptionResult. Intent confirmations return through
 * onActivityResult, and success refreshes the user, posts the message on the EventBus and finishes
 * the activity.
 */
package com.solsalor.android.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.StripeRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Plan;
import com.solsalor.android.model.Subscription;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.helpers.NameHolder;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.social.FacebookEventLogger;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.model.Token;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionPaymentFragment extends BasePaymentFragment {
    public enum SubscriptionMode{
        CREATE, EDIT
    }
    /**
     * This field is package-visible so SubscriptionStatusListener can read it. A null or CREATE
     * value selects the new-subscription wording, any other value selects the change wording, and
     * bindPlan may switch it to EDIT.
     */
    SubscriptionMode mode;
    private Plan plan;
    /**
     * Holds the last server status that still needs the user, which is a trial with a pending
     * setup intent or an incomplete or past-due payment. submitPayment resumes from it, and
     * onTokenReady reuses its invoice id; it is cleared when an intent result returns or the flow
     * finishes.
     */
    private StripeRequest.StripeStatus pendingResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_subscription_payment);

        // All three buttons are handled by onClick below.
        rootView.findViewById(R.id.payBtn).setOnClickListener(this);
        rootView.findViewById(R.id.changePlanView).setOnClickListener(this);
        rootView.findViewById(R.id.deleteCardView).setOnClickListener(this);

        reload();
        return rootView;
    }

    @Override
    public void onCardError() {
        super.onCardError();
        // The change-failure text is chosen only for a non-null mode other than CREATE; a null
        // mode counts as a new subscription, the same rule every message choice in this class
        // follows.
        showError(getString(this.mode != null && this.mode != SubscriptionMode.CREATE ? R.string.unable_to_change_subscription : R.string.unable_to_process_subscription));
        // Event logging is best effort: any exception is swallowed so it cannot replace the error
        // already shown.
        try {
            new FacebookEventLogger(getActivity()).logPaymentInfo(false);

        } catch (Exception ex){
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.payBtn:
                submitPayment();
                break;
            case R.id.changePlanView:
                // Change plan behaves exactly like the back button.
                getActivity().onBackPressed();
                break;
            case R.id.deleteCardView:
                clearCard();
                break;
        }
    }

    private void submitPayment(){
        // The loading text is raised before branching, so each path below starts with it showing.
        showLoading(getString(this.mode != null && this.mode != SubscriptionMode.CREATE ? R.string.changing_subscription_ : R.string.processing_subscription_));
        where_to_go:
        if (this.pendingResult != null) {
            // For example, a trial whose setup intent is REQUIRES_ACTION re-runs the confirmation
            // with the stored intent id and asks for no new card, while REQUIRES_PAYMENT_METHOD
            // collects a fresh card.
            switch (this.pendingResult.subscriptionStatus) {
                case TRIAL:
                    if (this.pendingResult.pendingSetupIntentStatus != null) {
                        switch (this.pendingResult.pendingSetupIntentStatus) {
                            case REQUIRES_PAYMENT_METHOD:{
                                // we need a new card
                                submitCard();
                                return;
                            }
                            case REQUIRES_ACTION:{
                                confirmSetupIntent(this.pendingResult.pendingSetupIntentId);
                                break;
                            }
                        }
                    } else {
                        // A trial with no pending setup intent needs nothing more, so the tap only
                        // reports success.
                        showSuccessMessage(getString(this.mode != null && this.mode != SubscriptionMode.CREATE ? R.string.subscription_changed : R.string.trial_started));
                    }
                    // Leaves the whole labeled if block once the trial case is handled.
                    break where_to_go;
                case INCOMPLETE:
                case PAST_DUE:{
                    // Only these two payment intent states start another request; any other state
                    // returns here.
                    switch (this.pendingResult.paymentIntentStatus){
                        case REQUIRES_PAYMENT_METHOD:{
                            // we need a new card
                            submitCard();
                            return;
                        }
                        case REQUIRES_ACTION:{
                            confirmPaymentIntent(this.pendingResult.paymentIntentId);
                            return;
                        }
                    }
                    return;
                }
            }
        } else {
            // With no earlier result this is a first attempt, so it starts with card entry.
            submitCard();
        }
    }

    private void finishWithMessage(String message) {
        // go back
        Activity activity = getActivity();
        if (activity != null) {
            // This calls the parent version directly, because this class's override refetches the
            // user and would route straight back into this method.
            super.showSuccessMessage(message);
            pendingResult = null;
            // Wraps the message in a NameHolder for any EventBus subscriber, then closes the
            // payment screen.
            EventBus.getDefault().post(new NameHolder(message));
            activity.finish();
        }
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        bindPlan(plan);
    }

    @Override
    public void showSuccessMessage(@NonNull final String message) {
        // Refreshes the current user from the server before leaving. The error and dismiss
        // callbacks both finish with the message, and nothing happens without an activity.
        final Activity activity = getActivity();
        if (activity != null) {
            UserApi userApi = new UserApi(activity);
            userApi.fetchCurrentUser(new UserApi.UserCallback() {
                @Override
                public void handleError(int reason, ErrorMapper.ErrorType errorType) {
                    activity.runOnUiThread(() -> finishWithMessage(message));
                }

                @Override
                public void onUser(UserProfile user) {
                }

                @Override
                public void dismissError() {
                    activity.runOnUiThread(() -> finishWithMessage(message));
                }
            });
        }
    }

    /**
     * Must be called before binding or paying, since bindPlan and the create and modify requests
     * all read this field.
     */
    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public void bindPlan(Plan plan){
        if (plan == null) {
            return;
        }

        TextView titleView = rootView.findViewById(R.id.titleView);
        TextView priceView = rootView.findViewById(R.id.priceView);
        TextView periodView = rootView.findViewById(R.id.periodView);
        TextView termsView = rootView.findViewById(R.id.termsView);
        TextView cancelTermsView = rootView.findViewById(R.id.cancelTermsView);
        LinearLayout planContainer = rootView.findViewById(R.id.planContainer);
        TextView trialView = rootView.findViewById((R.id.trialView));
        titleView.setText(plan.title);
        priceView.setText(plan.getPriceLabel(getActivity(), false));
        periodView.setText(plan.getPeriodLabel(getActivity()));
        planContainer.setBackground(getActivity().getDrawable(plan.getIconRes()));
        // The terms text gets the price label, a period word and the link word; a period of 12
        // selects year, and any other value, such as 1, selects month.
        String termsLabel = String.format(getString(R.string.you_authorize_solsalor_to_automatically_charge_you_s_each_s_until_you_cancel_if_the_price_changes_we_ll_notify_you_beforehand_you_can_check_your_renewal_date_or_cancel_anytime_via_your_profile_settings_no_partial_refunds_s), plan.getPriceLabel(getActivity(), false), getString(plan.period == 12 ? R.string.year : R.string.month), getString(R.string.view_terms));
        AppConfig config = ConfigApi.loadConfig(getContext());
        // With a saved config and a trial plan, the standard terms are embedded in the trial
        // sentence with their first character lowercased, so a leading Y becomes y and the text
        // reads as a continuation.
        if (config !=null && plan.freeTrial) {
            trialView.setVisibility(View.VISIBLE);
            trialView.setText(String.format(getString(R.string._d_days_free_trial), config.trialDays));
            termsLabel = String.format(getString(R.string.you_are_signing_up_for_a_d_day_free_trial_if_you_don_t_cancel_before_the_trial_ends_s), config.trialDays, termsLabel.substring(0, 1).toLowerCase() + termsLabel.substring(1));
        } else {
            trialView.setVisibility(View.GONE);
        }
        // Without a saved config, both terms links fall back to a fixed terms address.
        TextLinkUtils.setLinkText(getActivity(), termsView, termsLabel, getActivity().getString(R.string.view_terms), config != null ? config.termsUrl : "https://service.example/terms", R.color.colorAccent);
        TextLinkUtils.setLinkText(getActivity(), cancelTermsView, getString(R.string.cancel_anytime_s), getActivity().getString(R.string.view_terms), config != null ? config.termsUrl : "https://service.example/terms", R.color.colorWhite);
        TextView btnText = rootView.findViewById(R.id.btnText);
        // A free plan or one that is not current gets the start or modify label by mode. A paid
        // current plan either offers reactivation when paused or otherwise forces EDIT mode, which
        // also changes every later message.
        if (plan.price == 0 || !plan.current){
            btnText.setText(this.mode == SubscriptionMode.CREATE ? getString(R.string.start_solsalor_premium) : getString(R.string.modify_subscription));
        } else {
            if (plan.status == Subscription.SubscriptionStatus.PAUSED) {
                btnText.setText(getString(R.string.reactivate_subscription));
            } else {
                this.mode = SubscriptionMode.EDIT;
                btnText.setText(getString(R.string.modify_subscription));
            }
        }

        try {
            // The price is divided by 100 for the log, so a price of 999 is logged as 9.99.
            new FacebookEventLogger(getActivity()).logCheckoutInitiated(plan.title, plan.id, "premium", 1, plan.currency, plan.price/100.f);
        } catch (Exception ex){
        }
    }

    public void setMode(SubscriptionMode mode) {
        this.mode = mode;
    }

    @Override
    public void onTokenReady(Token token) {
        super.onTokenReady(token);
        // A pending result that carries an invoice id takes priority, and the new card retries
        // that invoice instead of starting another subscription. Otherwise CREATE creates a
        // subscription, and any other mode, null included, modifies one.
        if (this.pendingResult!=null && this.pendingResult.invoiceId!=null) {
            changePaymentMethod(token, this.pendingResult.invoiceId);
        } else if (this.mode == SubscriptionMode.CREATE){
            createSubscription(token);
        } else {
            updateSubscription(token);
        }

        try {
            new FacebookEventLogger(getActivity()).logPaymentInfo(true);
        } catch (Exception ex){
        }
    }

    public void scheduleStatusCheck(){
        // new Handler() binds to the calling thread's looper, so the check runs there after 5000
        // ms, and the fetch is skipped if the fragment has lost its activity by then.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }
            UserApi userApi = new UserApi(getActivity());
            userApi.fetchCurrentUser(new SubscriptionStatusListener(SubscriptionPaymentFragment.this));
        }, 5000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The request code decides which of the two handlers reports. A setup result is not
        // inspected: success or error alike drops the pending state and rechecks the user profile
        // after the delay.
        stripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
            @Override
            public void onSuccess(@NonNull SetupIntentResult result) {
                pendingResult = null;
                scheduleStatusCheck();
            }

            @Override
            public void onError(@NonNull Exception e) {
                pendingResult = null;
                scheduleStatusCheck();

            }
        });
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(@NonNull PaymentIntentResult result) {
                // Clearing the pending state means the next pay tap starts over with card entry.
                pendingResult = null;
                final PaymentIntent paymentIntent = result.getIntent();
                final StripeIntent.Status status = paymentIntent.getStatus();
                // The outcome decides first. For succeeded, unknown or any other outcome, the
                // intent status decides: Succeeded shows success, RequiresPaymentMethod clears the
                // card and asks for another, and any other status shows nothing.
                switch (result.getOutcome()) {
                    case PaymentIntentResult.Outcome.CANCELED:
                        showError(getString(R.string.subscription_request_cancelled));
                        break;
                    case PaymentIntentResult.Outcome.FAILED:
                        showError(mode != null && mode!=SubscriptionMode.CREATE ? getString(R.string.unable_to_change_subscription) : getString(R.string.unable_to_process_subscription));
                        break;
                    case PaymentIntentResult.Outcome.TIMEDOUT:
                        showError(getString(R.string.subscription_request_incomplete));
                        break;
                    case PaymentIntentResult.Outcome.SUCCEEDED:
                    case PaymentIntentResult.Outcome.UNKNOWN:
                    default:
                        if (status == StripeIntent.Status.Succeeded) {
                            showSuccessMessage(mode != null && mode!=SubscriptionMode.CREATE ? getString(R.string.subscription_changed) : getString(R.string.subscribed_to_solsalor_premium));
                        } else if (StripeIntent.Status.RequiresPaymentMethod.equals(status)) {
                            clearCard();
                            showError(getString(R.string.invalid_card__we_cant_process_the_subscription_request_with_this_card__please__try_again_or_use_another_card));
                        }
                        break;
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                pendingResult = null;
                showError(mode != null && mode!=SubscriptionMode.CREATE ? getString(R.string.unable_to_change_subscription) : getString(R.string.unable_to_process_subscription));
            }
        });
    }

    private void changePaymentMethod(Token token, String invoiceId) {
        StripeRequest stripeRequest = new StripeRequest(getActivity());
        // Retries payment of the given invoice with the new card token, and the reply is handled
        // exactly like a create or modify reply.
        stripeRequest.retryPayment(token.getId(), invoiceId, new StripeRequest.StripeStatusCallback() {

            @Override
            public void onPaymentStatus(StripeRequest.StripeStatus status) {
                runOnUi(()-> {
                    applySubscriptionResult(status);
                });
            }

            @Override
            public void handleError(int reason, ErrorMapper.ErrorType errorType) {
                runOnUi(()-> {
                    showError(mode != null && mode!=SubscriptionMode.CREATE ? getString(R.string.unable_to_change_subscription) : getString(R.string.unable_to_process_subscription));
                });
            }

            @Override
            public void dismissError() {

            }
        });
    }

    private void createSubscription(Token token){
        StripeRequest stripeRequest = new StripeRequest(getActivity());
        // A null token is sent as a null id, and the plan must already be set through setPlan.
        stripeRequest.paySubscription(token != null ? token.getId() : null, plan.id, new StripeRequest.StripeStatusCallback() {

            @Override
            public void onPaymentStatus(StripeRequest.StripeStatus status) {
                runOnUi(()-> {
                    applySubscriptionResult(status);
                });
            }

            @Override
            public void handleError(int reason, ErrorMapper.ErrorType errorType) {
                runOnUi(()-> {
                    // An already active subscription counts as success, so the user still leaves
                    // the screen.
                    if (errorType == ErrorMapper.ErrorType.PAYMENT_SUBSCRIPTION_ALREADY_ACTIVE){
                        showSuccessMessage(getString(R.string.subscription_already_active));
                    } else if (errorType == ErrorMapper.ErrorType.PAYMENT_INVALID_CARD) {
                        showError(getString(R.string.invalid_card__we_cant_process_the_subscription_request_with_this_card__please__try_again_or_use_another_card));
                    } else {
                        showError(getString(R.string.unable_to_process_subscription));
                    }
                });
            }

            @Override
            public void dismissError() {

            }
        });
    }

    private void updateSubscription(Token token){
        StripeRequest stripeRequest = new StripeRequest(getActivity());
        // Same shape as createSubscription, but every server error is shown with the
        // change-failure text, whatever the mode.
        stripeRequest.modifySubscription(token != null ? token.getId() : null, plan.id, new StripeRequest.StripeStatusCallback() {

            @Override
            public void onPaymentStatus(StripeRequest.StripeStatus status) {
                runOnUi(()-> {
                    applySubscriptionResult(status);
                });
            }

            @Override
            public void handleError(int reason, ErrorMapper.ErrorType errorType) {
                runOnUi(()-> {
                    showError(getString(R.string.unable_to_change_subscription));
                });
            }

            @Override
            public void dismissError() {

            }
        });
    }

    // stores the new subscription status on the saved user profile
    public void setSubscriptionStatus(Subscription.SubscriptionStatus status){
        FragmentActivity activity = getActivity();
        if (activity!=null) {
            UserProfile userProfile = UserApi.loadSavedUser(activity);
            if (userProfile != null) {
                // Replaces any existing subscription object with a new one that holds only the
                // status; the builder writes only the profile fields marked with the Gson Expose
                // annotation.
                userProfile.subscription = new Subscription();
                userProfile.subscription.status = status;
                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                builder.excludeFieldsWithoutExposeAnnotation();
                UserApi.saveUser(activity, builder.create().toJson(userProfile));
            }
        }
    }

    private void applySubscriptionResult(final StripeRequest.StripeStatus status){
        // TRIAL and PAST_DUE or INCOMPLETE keep the status in pendingResult so a later pay tap can
        // resume, while ACTIVE completes at once and keeps nothing.
        switch (status.subscriptionStatus) {
            case TRIAL:{
                pendingResult = status;
                if (status.pendingSetupIntentStatus != null) {
                    switch (status.pendingSetupIntentStatus) {
                        case REQUIRES_PAYMENT_METHOD:{
                            // invalid card, so clear it
                            clearCard();
                            showError(getString(R.string.invalid_card__we_cant_process_the_subscription_request_with_this_card__please__try_again_or_use_another_card));
                            break;
                        }
                        case REQUIRES_ACTION:{
                            // action is required to confirm the card
                            confirmSetupIntent(status.pendingSetupIntentId);
                            break;
                        }
                    }
                } else {
                    // With no pending setup intent the trial is in place, so the saved profile is
                    // updated before the success flow closes the screen.
                    setSubscriptionStatus(status.subscriptionStatus);
                    showSuccessMessage(mode != null && mode!=SubscriptionMode.CREATE ? getString(R.string.subscription_changed) : getString(R.string.trial_started));
                    final Activity activity = getActivity();
                    if (activity!=null) {
                        try {
                            // The currency is uppercased and the price divided by 100 for logging;
                            // for example, usd and 1999 are logged as USD and 19.99.
                            new FacebookEventLogger(activity).logSubscribe(status.invoiceId, plan.currency.toUpperCase(), plan.price / 100.f);
                            new FacebookEventLogger(activity).logStartTrial(status.invoiceId, plan.currency.toUpperCase(), plan.price / 100.f);
                        } catch (Exception ex){
                        }
                    }
                }
                break;
            }
            case ACTIVE:{
                setSubscriptionStatus(status.subscriptionStatus);
                showSuccessMessage(mode != null && mode!=SubscriptionMode.CREATE ? getString(R.string.subscription_changed) : getString(R.string.subscribed_to_solsalor_premium));
                final Activity activity = getActivity();
                if (activity!=null) {
                    try {
                        new FacebookEventLogger(activity).logSubscribe(status.invoiceId, plan.currency.toUpperCase(), plan.price / 100.f);
                    } catch (Exception ex){
                    }
                }
                break;
            }
            case PAST_DUE:
            case INCOMPLETE: {
                pendingResult = status;
                // REQUIRES_PAYMENT_METHOD clears the card so a new one can be entered, and
                // REQUIRES_ACTION starts confirmation of the stored payment intent; other states
                // leave only the stored result.
                switch (status.paymentIntentStatus) {
                    case REQUIRES_PAYMENT_METHOD:{
                        // invalid card, so clear it
                        clearCard();
                        showError(getString(R.string.invalid_card__we_cant_process_the_subscription_request_with_this_card__please__try_again_or_use_another_card));
                        break;
                    }
                    case REQUIRES_ACTION: {
                        // action is required to confirm the card
                        confirmPaymentIntent(status.paymentIntentId);
                        break;
                    }
                }
                break;
            }
        }
    }
}
