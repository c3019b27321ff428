/*
 * Popup that confirms a subscription cancellation. The text tells the user the subscription's
 * expiration date, and the user must type their nick, which is checked only for being non-empty. A
 * loading message is shown while StripeRequest cancels the subscription. On error the loading
 * message is dismissed and a bad-nick or generic error appears. On the dismissError path it shows
 * success, clears the subscription from the saved profile, notifies the listener and closes the
 * popup. Both callbacks do their UI work through runOnUiThread.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.google.gson.Gson;

import com.solsalor.android.R;
import com.solsalor.android.model.Subscription;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.StripeRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.CustomTextInputLayout;

public class CancelSubscriptionPopup extends BasePopup {

    /**
     * Static, so every instance inflates the same layout resource.
     */
    @LayoutRes
    private static int layoutRes = R.layout.popup_cancel_subscription;
    private MessagePopup loadingDialog;
    private CancelListener listener;

    public CancelSubscriptionPopup(Activity activity, Subscription subscription, CancelListener listener) {
        super(activity);

        this.listener = listener;
        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();
        contentView.findViewById(R.id.buttonCancel).setOnClickListener(this);
        contentView.findViewById(R.id.buttonDelete).setOnClickListener(this);

        // shift the popup when the soft keyboard changes the visible frame
        final View activityRootView = activity.findViewById(android.R.id.content);
        // heightDiff is the root height minus the visible frame height. For example, a root of
        // 2000 with a visible frame of 1200 gives 800, which moves the popup to y 550. With no
        // reduction the diff is 0, giving y -250.
        addLayoutListener(activityRootView, () -> {

            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            int heightDiff = activityRootView.getHeight() - r.height();
            update(0, heightDiff - 250, -1, -1);
        });

        TextView descriptionView = contentView.findViewById(R.id.descriptionView);
        // The expiration date is substituted into the string resource's format placeholder.
        descriptionView.setText(String.format(activity.getString(R.string.your_subscription_will_be_active_until_s_after_that_we_ll_not_charge_a_new_subscription_and_your_account_will_be_standard_again_files_stored_in_your_cloud_will_be_deleted_for_adjust_it_to_standard_account), subscription.getExpirationDate()));
        showDetailsPage();
    }

    public void cancelSubscription() {
        if(activity == null)
            return;

        // The nick is typed into the passwordView field. Trimming makes an input of only spaces
        // count as empty.
        String nick = ((CustomTextInputLayout)contentView.findViewById(R.id.passwordView)).getEditText().getText().toString().trim();
        // validatePassword returns null when the value is acceptable and an error Text otherwise.
        Text error = validatePassword(nick);

        if(error !=  null)
        {
            new MessagePopup(activity).showError(error.text);
            return;
        }

        // Held in a field so both network callbacks can dismiss it later.
        loadingDialog = new MessagePopup(activity);
        loadingDialog.showLoading(activity.getString(R.string.canceling_subscription_));
        new StripeRequest(activity).cancelSubscription(nick, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                // The activity is checked both before posting and again inside the posted block,
                // because it is read at two different moments.
                if(activity != null)
                activity.runOnUiThread(()->{
                    if(loadingDialog != null)
                    loadingDialog.dismiss();

                    if(activity == null)
                        return;

                    // Only BAD_PASSWORD maps to the invalid-nick message. Every other error type
                    // gets the generic message.
                    if(error == ErrorMapper.ErrorType.BAD_PASSWORD)
                        new MessagePopup(activity).showError(CancelSubscriptionPopup.this.activity.getString(R.string.invalid_nick_name));
                    else
                        new MessagePopup(activity).showError(CancelSubscriptionPopup.this.activity.getString(R.string.unable_to_cancel_subscription));
                });
            }

            @Override
            public void dismissError() {

                // This callback is handled as success: it shows the subscription-canceled message
                // and updates local state.
                if(activity != null)
                    activity.runOnUiThread(()->{

                        if(loadingDialog != null)
                            loadingDialog.dismiss();

                        if(activity != null) {
                            new MessagePopup(activity).showSuccess(CancelSubscriptionPopup.this.activity.getString(R.string.subscription_canceled));

                            // Clears the cached subscription so the stored profile matches the
                            // cancellation. The profile is written back as Gson JSON.
                            UserProfile profile = UserApi.loadSavedUser(CancelSubscriptionPopup.this.activity);
                            if(profile != null)
                            {
                                profile.subscription = null;
                                UserApi.saveUser(CancelSubscriptionPopup.this.activity,new Gson().toJson(profile));
                            }

                            // The listener runs after the profile has been re-saved, so it sees
                            // the updated local state.
                            if(listener != null)
                            listener.onCancel();
                        }

                        // The popup is dismissed even when the activity has become null.
                        dismiss();
                    });
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.buttonCancel:
                dismiss();
                break;
            case R.id.buttonDelete:
                cancelSubscription();
                break;
        }
    }

    /**
     * Returns an error for null or empty input, and null for any other value.
     */
    public Text validatePassword(String value) {
        if (value == null || value.length() == 0) {
            return new Text(activity.getString(R.string.please_enter_your_nick));
        }

        return null;
    }

    public interface CancelListener {
        void onCancel();
    }
}
