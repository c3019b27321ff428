/*
 * Receives the user profile that scheduleStatusCheck fetches after a setup intent result and turns
 * it into the final outcome on the UI thread. An active subscription shows the success message,
 * and anything else shows the failure message, worded by the fragment's mode as in
 * SubscriptionPaymentFragment. It does nothing when the fragment has no activity, and fetch errors
 * and dismissals trigger no action.
 */
package com.solsalor.android.payment;

import com.solsalor.android.R;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.model.UserProfile;

class SubscriptionStatusListener implements UserApi.UserCallback {

    final SubscriptionPaymentFragment fragment;

    SubscriptionStatusListener(SubscriptionPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUser(UserProfile user) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(() -> {
            if (user.hasActiveSubscription(fragment.getActivity())) {
                fragment.showSuccessMessage(fragment.mode != null && fragment.mode != SubscriptionPaymentFragment.SubscriptionMode.CREATE ? fragment.getString(R.string.subscription_changed) : fragment.getString(R.string.subscribed_to_solsalor_premium));
            } else {
                fragment.showError(fragment.mode != null && fragment.mode != SubscriptionPaymentFragment.SubscriptionMode.CREATE ? fragment.getString(R.string.unable_to_change_subscription) : fragment.getString(R.string.unable_to_process_subscription));
            }
        });
    }

    @Override
    public void handleError(int reason, ErrorMapper.ErrorType errorType) {
    }

    @Override
    public void dismissError() {

    }
}
