/*
 * Sells a single hour pack. setPack has to be called before the view is created: onCreateView
 * calls reload, which leads through refreshViews to bindPack, and the payment calls read pack.id.
 * A tap on the buy button shows a blocking loading popup and asks the base class for a card token.
 * onTokenReady charges the pack, a successful charge triggers confirmPack, and only a confirmed
 * pack posts its hours, shows success and closes the activity. Every server answer is moved to the
 * main thread through runOnUi and is dropped once the fragment has no activity.
 */
package com.solsalor.android.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.helpers.CountHolder;
import com.solsalor.android.model.PricingOption;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.StripeRequest;
import com.stripe.android.model.Token;

import org.greenrobot.eventbus.EventBus;

/**
 * Payment screen for one hour pack: the pack card, the card entry and the buy button. The pack is
 * paid and then confirmed; the bought hours are posted as a CountHolder.
 */
public class PackHoursPaymentFragment extends BasePaymentFragment {

    /**
     * Read by bindPack, onTokenReady and confirmPack, so it must be set before the buy button is
     * tapped.
     */
    private PricingOption pack;
    /**
     * The pack's position in the list, which picks its background.
     */
    private int index;

    public void setPack(PricingOption pack, int index) {
        this.pack = pack;
        this.index = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_pack_hours_payment);

        rootView.findViewById(R.id.btnContainer).setOnClickListener(this);
        rootView.findViewById(R.id.deleteCardView).setOnClickListener(this);

        reload();
        return rootView;
    }

    @Override
    public void refreshViews() {
        // The base class first toggles between the saved card and the input, then the pack card is
        // rebound on every refresh, including the one clearCard triggers.
        super.refreshViews();
        bindPack();
    }

    public void bindPack() {
        if (pack == null) {
            return;
        }
        LinearLayout containerView = rootView.findViewById(R.id.container);
        containerView.setBackground(getActivity().getDrawable(pack.getIcon(index)));
        ((TextView) rootView.findViewById(R.id.titleView)).setText(String.format(getString(R.string._d_hours_pack), pack.hours));
        ((TextView) rootView.findViewById(R.id.subtitleView)).setText(String.format(getString(R.string._d_hour_pack_to_control_your_printer_anywhere), pack.hours));
        ((TextView) rootView.findViewById(R.id.priceView)).setText(pack.formatPrice(getActivity(), true));
        TextView offerView = rootView.findViewById(R.id.offerView);
        // A zero or negative offer hides the saving line.
        if (pack.offer > 0) {
            offerView.setText(String.format(getString(R.string.save_d_with_this_pack), pack.offer));
            offerView.setVisibility(View.VISIBLE);
        } else {
            offerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnContainer:
                // The loading popup stays up until showError, showSuccessMessage or onCardError
                // dismisses it.
                showLoading(getString(R.string.processing_payment_));
                submitCard();
                break;
            case R.id.deleteCardView:
                // Forgets the saved card, so the next tap tokenizes the card typed into the input.
                clearCard();
                break;
        }
    }

    @Override
    public void onCardError() {
        super.onCardError();
        showError(getString(R.string.unable_to_process_payment));
    }

    @Override
    public void onTokenReady(Token token) {
        super.onTokenReady(token);
        // A null token pays with the saved card.
        new StripeRequest(getActivity()).payPremiumPack(token != null ? token.getId() : null, pack.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUi(() -> {
                    // A declined card is dropped so another one can be entered.
                    if (errorType == ErrorMapper.ErrorType.PAYMENT_INVALID_CARD) {
                        clearCard();
                        showError(getString(R.string.invalid_card__we_cant_process_the_subscription_request_with_this_card__please__try_again_or_use_another_card));
                        return;
                    }
                    // Any other failure keeps the card, so the user can retry with it.
                    showError(getString(R.string.unable_to_process_payment));
                });
            }

            @Override
            public void dismissError() {
                // dismissError is the success path of this ErrorHandler: the charge went through,
                // so the pack is confirmed next.
                runOnUi(() -> confirmPack());
            }
        });
    }

    public void confirmPack() {
        new StripeRequest(getActivity()).confirmPremiumPack(pack.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                // A failed confirmation shows the generic error and posts no hours.
                runOnUi(() -> showError(getString(R.string.unable_to_process_payment)));
            }

            @Override
            public void dismissError() {
                runOnUi(() -> {
                    // The printer screen takes the bought hours from the event.
                    EventBus.getDefault().post(new CountHolder(pack.hours));
                    showSuccessMessage(getString(R.string.pack_purchased));
                    // The activity may already be gone by the time the success message is shown.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                });
            }
        });
    }
}
