/*
 * Collects a new email address and the current password, checks them locally, and only then asks
 * the server to change the account email. The constructor wires both the Next button and the
 * password field's listener to changeEmail, and keeps the popup above the soft keyboard. A loading
 * popup stays up while the request runs. On success the saved profile is marked unverified and
 * this popup closes. On failure an error message appears and this popup stays open so the user can
 * try again.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.google.gson.Gson;

import com.solsalor.android.R;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.views.CustomTextInputLayout;

public class EditEmailPopup extends BasePopup {
    @LayoutRes
    private static int layoutId4 = com.solsalor.android.R.layout.popup_edit_email;
    /**
     * Loading popup for the request in flight; replaced on each send and dismissed by whichever
     * callback arrives first.
     */
    private MessagePopup progressDialog;

    public EditEmailPopup(Activity context) {
        super(context);

        addContentLayout(layoutId4);

        setTitleVisible(false);

        enableSwipeDismiss();

        contentView.findViewById(com.solsalor.android.R.id.buttonNext).setOnClickListener(this);

        ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.passwordView)).setListener(() -> changeEmail());

        final View activityRootView = context.findViewById(android.R.id.content);

        // Shift the popup above the soft keyboard
        addLayoutListener(activityRootView, () -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            // The offset is the root view height minus the visible frame (the area the keyboard
            // covers) plus a fixed 130 margin. For example, a 1800 root with a 1000 frame gives
            // 800 + 130 = 930, and about 130 with the keyboard closed.
            int heightDiff = activityRootView.getHeight() - r.height() + 130;
            update(0,heightDiff,-1,-1);
        });

        showDetailsPage();
    }

    public void changeEmail() {
        if (activity == null)
            return;

        // Both values are trimmed, so leading and trailing spaces are neither validated nor sent.
        String email = ((CustomTextInputLayout)contentView.findViewById(com.solsalor.android.R.id.emailView)).getEditText().getText().toString().trim();
        String password = ((CustomTextInputLayout)contentView.findViewById(com.solsalor.android.R.id.passwordView)).getEditText().getText().toString().trim();

        Text error = validateEmailChange(email,password);
        if (error != null) {
            new MessagePopup(activity).showError(error.text);
        } else {
            progressDialog = new MessagePopup(activity);
            progressDialog.showLoading(activity.getString(com.solsalor.android.R.string.changing_email));

            // These callbacks may arrive off the main thread, so each posts its view work through
            // runOnUiThread and checks the activity again inside the runnable.
            new UserRequest(activity).changeEmail(email, password, new ApiClient.ErrorHandler() {
                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            if (activity != null) {
                                // Only the two known error types get their own text; any other
                                // type, including null, falls through to the generic failure
                                // message.
                                if (errorType == ErrorMapper.ErrorType.BAD_PASSWORD) {
                                    new MessagePopup(activity).showError(EditEmailPopup.this.activity.getString(com.solsalor.android.R.string.invalid_password));
                                } else if (errorType == ErrorMapper.ErrorType.EMAIL_IN_USE) {
                                    new MessagePopup(activity).showError(EditEmailPopup.this.activity.getString(com.solsalor.android.R.string.this_email_is_already_in_use));
                                }else {
                                    new MessagePopup(activity).showError(EditEmailPopup.this.activity.getString(com.solsalor.android.R.string.unable_to_change_email));
                                }
                            }
                        });
                    }
                }

                // Treated as the success path: it closes the loader, updates the stored profile
                // and closes this popup.
                @Override
                public void dismissError() {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            if (activity != null) {
                                UserProfile user = UserApi.loadSavedUser(activity);
                                // The new address is not yet confirmed, so the stored profile is
                                // flagged unverified and written back as JSON.
                                user.emailVerified = false;
                                UserApi.saveUser(activity, new Gson().toJson(user));

                                new MessagePopup(activity).showSuccess(activity.getString(com.solsalor.android.R.string.we_have_sent_an_email_for_verify_your_new_email_address));
                            }
                            // This sits outside the activity check, so the popup closes even when
                            // that check fails.
                            dismiss();
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            case R.id.buttonNext:
                changeEmail();
                break;
        }
    }

    /**
     * Returns the first problem found as a message, or null when both inputs pass. The checks run
     * in order: empty email, email not matching the platform email pattern, empty password. For
     * example, "name@" with any password stops at the pattern check.
     */
    public Text validateEmailChange(String emailStr, String passwordStr) {

        if ((emailStr == null || emailStr.length() == 0)) {
            return new Text(activity.getString(com.solsalor.android.R.string.please_enter_your_email));
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                return new Text(activity.getString(com.solsalor.android.R.string.please_enter_a_valid_email));
            }
        }

        if ((passwordStr == null || passwordStr.length() == 0)) {
            return new Text(activity.getString(com.solsalor.android.R.string.please_enter_your_current_password));
        }

        return null;
    }
}
