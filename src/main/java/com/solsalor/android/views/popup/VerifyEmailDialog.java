/*
 * Popup with one button that asks the server to send a verification email. The constructor
 * inflates the content and routes the button to onClick, which calls sendVerificationEmail. That
 * method shows a loading popup and calls UserRequest.verifyEmail. Both callbacks close the loader
 * on the UI thread: a failure shows an error and leaves the popup open, and success shows a
 * confirmation and dismisses it.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserRequest;

public class VerifyEmailDialog extends BasePopup
{
    @LayoutRes
    private static int layoutId2 = R.layout.popup_verify_email;
    /**
     * Created for each request and closed by either callback.
     */
    private MessagePopup progressDialog;

    public VerifyEmailDialog(Activity activity2)
    {
        super(activity2);
        this.addContentLayout(layoutId2);
        this.setTitleVisible(false);
        this.enableSwipeDismiss();
        this.contentView.findViewById(R.id.buttonNext).setOnClickListener(this);
        this.showDetailsPage();
    }

    /**
     * Does nothing when the activity reference is null; each tap starts a new request with a new
     * loading popup.
     */
    public void sendVerificationEmail()
    {
        if(this.activity != null) {
            progressDialog = new MessagePopup(activity);
            progressDialog.showLoading(activity.getString(R.string.sending_verification_email));
            UserRequest userRequest = new UserRequest(activity);
            userRequest.verifyEmail(new ApiClient.ErrorHandler() {
                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType error) {
                    // The activity is read again when the callback arrives, and the UI work is
                    // skipped once it is gone.
                    Activity activity2 = VerifyEmailDialog.this.activity;
                    if(activity2 != null) {
                        activity2.runOnUiThread(() -> {
                            if(VerifyEmailDialog.this.progressDialog != null) {
                                VerifyEmailDialog.this.progressDialog.dismiss();
                            }
                            Activity activity3 = VerifyEmailDialog.this.activity;
                            if(activity3 != null) {
                                new MessagePopup(activity3)
                                        .showError(VerifyEmailDialog.this.activity.getString(R.string.unable_to_send_verification_email));
                            }
                        });
                    }
                }

                @Override
                public void dismissError() {

                    Activity activity2 = VerifyEmailDialog.this.activity;
                    if(activity2 != null) {
                        activity2.runOnUiThread(() -> {
                            if(VerifyEmailDialog.this.progressDialog != null) {
                                VerifyEmailDialog.this.progressDialog.dismiss();
                            }
                            Activity activity3 = VerifyEmailDialog.this.activity;
                            if(activity3 != null) {
                                new MessagePopup(activity3)
                                        .showSuccess(VerifyEmailDialog.this.activity.getString(R.string.we_have_sent_a_verification_email_to_you_email_address));
                            }
                            // Dismissal happens only on success, so after an error the user can
                            // tap the button again.
                            VerifyEmailDialog.this.dismiss();
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        // Any other view is left to the base class handling above.
        if(view.getId() == R.id.buttonNext) {
            sendVerificationEmail();
        }
    }
}
