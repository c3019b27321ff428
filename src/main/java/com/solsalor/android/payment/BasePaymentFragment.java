package com.solsalor.android.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.PaymentCard;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.StripeRequest;
import com.solsalor.android.views.popup.MessagePopup;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

/**
 * Card entry shared by the payment screens. The layout holds a CardMultilineWidget (cardInputWidget),
 * the customer's saved card (cardView) and a delete-card action (deleteCardView). submitCard turns
 * the entered card into a Stripe token, or uses the saved card with a null token, and hands it to
 * onTokenReady; 3-D Secure steps the server asks for run through stripe with the activity, whose
 * onActivityResult hands the result to the top fragment once.
 */
public class BasePaymentFragment extends ParentFragment {

    public Stripe stripe;
    /**
     * The customer's saved card, or null when a card has to be entered.
     */
    public PaymentCard card;
    private MessagePopup loadingPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        stripe = new Stripe(getActivity().getApplicationContext(), getString(R.string.stripe_publishable_key));
        return rootView;
    }

    /**
     * Loads the saved card, then shows the screen whether or not there is one.
     */
    @Override
    public void reload() {
        super.reload();
        new StripeRequest(getActivity()).getCards(new StripeRequest.CardCallback() {
            @Override
            public void onCard(PaymentCard paymentCard) {
                card = paymentCard;
            }

            @Override
            public void handleError(int reason, ErrorMapper.ErrorType errorType) {
                showForm();
            }

            @Override
            public void dismissError() {
                showForm();
            }
        });
    }

    private void showForm() {
        runOnUi(() -> {
            refreshViews();
            showContent();
        });
    }

    /**
     * Shows the saved card with its delete action, or the card input when there is none.
     */
    public void refreshViews() {
        CardMultilineWidget cardInputWidget = rootView.findViewById(R.id.cardInputWidget);
        TextView cardView = rootView.findViewById(R.id.cardView);
        View deleteCardView = rootView.findViewById(R.id.deleteCardView);
        if (card != null) {
            cardView.setText(String.format(getString(R.string.card_ending_in_s_expires_d_d), card.lastFourDigits, card.expMonth, card.expYear % 100));
            cardView.setVisibility(View.VISIBLE);
            deleteCardView.setVisibility(View.VISIBLE);
            cardInputWidget.setVisibility(View.GONE);
        } else {
            cardView.setVisibility(View.GONE);
            deleteCardView.setVisibility(View.GONE);
            cardInputWidget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The saved card is paid with a null token. An incomplete entered card is refused here; a
     * card Stripe cannot tokenize goes to onCardError.
     */
    public void submitCard() {
        if (card != null) {
            onTokenReady(null);
            return;
        }
        CardMultilineWidget cardInputWidget = rootView.findViewById(R.id.cardInputWidget);
        CardParams cardParams = cardInputWidget.getCardParams();
        if (cardParams == null) {
            showError(getString(R.string.invalid_card__we_cant_process_the_subscription_request_with_this_card__please__try_again_or_use_another_card));
            return;
        }
        stripe.createCardToken(cardParams, new ApiResultCallback<Token>() {
            @Override
            public void onSuccess(@NonNull Token token) {
                onTokenReady(token);
            }

            @Override
            public void onError(@NonNull Exception e) {
                onCardError();
            }
        });
    }

    /**
     * Forgets the saved card and empties the input, so a new card has to be entered.
     */
    public void clearCard() {
        card = null;
        CardMultilineWidget cardInputWidget = rootView.findViewById(R.id.cardInputWidget);
        cardInputWidget.clear();
        refreshViews();
    }

    /**
     * Subclasses pay with the token here; null means the saved card.
     */
    public void onTokenReady(Token token) {
    }

    public void onCardError() {
        dismissLoading();
    }

    /**
     * The server confirmed the setup intent and Stripe needs the user (3-D Secure); the result
     * arrives through stripe.onSetupResult.
     */
    public void confirmSetupIntent(String clientSecret) {
        stripe.handleNextActionForSetupIntent(getActivity(), clientSecret);
    }

    /**
     * Same as confirmSetupIntent for a payment intent; the result arrives through
     * stripe.onPaymentResult.
     */
    public void confirmPaymentIntent(String clientSecret) {
        stripe.handleNextActionForPayment(getActivity(), clientSecret);
    }

    /**
     * Blocks touches until the next message.
     */
    public void showLoading(String message) {
        dismissLoading();
        loadingPopup = new MessagePopup(getActivity());
        loadingPopup.showLoading(message);
        loadingPopup.disableTouch();
    }

    public void showError(String message) {
        dismissLoading();
        if (getActivity() != null) {
            new MessagePopup(getActivity()).showError(message);
        }
    }

    public void showSuccessMessage(@NonNull String message) {
        dismissLoading();
        if (getActivity() != null) {
            new MessagePopup(getActivity()).showSuccess(message);
        }
    }

    /**
     * Answers arrive off the main thread; a detached fragment drops them.
     */
    protected void runOnUi(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private void dismissLoading() {
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }
}
