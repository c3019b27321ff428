/*
 * Asks for the current and a new password, validates them, and sends the change to the server. The
 * Next button and the new-password field's listener both call changePassword. changePassword sends
 * the request only when validatePasswordChange returns null, and shows a loading popup until a
 * callback closes it. Success shows a confirmation and closes this popup; failure shows an error
 * and leaves it open.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.LayoutRes;

import kotlin.text.Regex;

import com.solsalor.android.R;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.views.CustomTextInputLayout;

public class EditPasswordPopup extends BasePopup {
    @LayoutRes
    private static int layoutId5 = com.solsalor.android.R.layout.popup_edit_password;
    /**
     * Loading popup for the request in flight; dismissed by either callback.
     */
    private MessagePopup progressDialog;

    public EditPasswordPopup(Activity context) {
        super(context);

        addContentLayout(layoutId5);

        setTitleVisible(false);

        enableSwipeDismiss();

        contentView.findViewById(com.solsalor.android.R.id.buttonNext).setOnClickListener(this);

        ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.newPasswordView)).setListener(() -> changePassword());

        final View activityRootView = context.findViewById(android.R.id.content);

        // Shift the popup above the soft keyboard
        addLayoutListener(activityRootView, () -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            // The offset is the hidden part of the root view plus a 130 margin. For example, a
            // 1800 root with a 1000 visible frame gives 930.
            int heightDiff = activityRootView.getHeight() - r.height() + 130;
            update(0, heightDiff, -1, -1);
        });

        showDetailsPage();
    }

    public void changePassword() {
        if (activity == null)
            return;

        // Both passwords are trimmed, so surrounding spaces are dropped before they are checked
        // and sent.
        String oldPassword = ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.passwordView)).getEditText().getText().toString().trim();
        String newPassword = ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.newPasswordView)).getEditText().getText().toString().trim();

        Text error = validatePasswordChange(oldPassword, newPassword);
        if (error != null) {
            new MessagePopup(activity).showError(error.text);
        } else {
            progressDialog = new MessagePopup(activity);
            progressDialog.showLoading(activity.getString(com.solsalor.android.R.string.changing_password));

            // These callbacks may arrive off the main thread, so their view work is posted with
            // runOnUiThread, and the activity is checked again inside the runnable.
            new UserRequest(activity).changePassword(oldPassword, newPassword, new ApiClient.ErrorHandler() {
                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            if (activity != null) {
                                // BAD_PASSWORD gets the invalid-current-password text; every other
                                // type, null included, gets the generic failure text.
                                if (errorType == ErrorMapper.ErrorType.BAD_PASSWORD)
                                    new MessagePopup(activity).showError(EditPasswordPopup.this.activity.getString(com.solsalor.android.R.string.invalid_current_password));
                                else
                                    new MessagePopup(activity).showError(EditPasswordPopup.this.activity.getString(com.solsalor.android.R.string.unable_to_change_password));
                            }

                        });
                    }
                }

                // The success path: it closes the loader, shows the confirmation and closes this
                // popup. No local profile data is changed.
                @Override
                public void dismissError() {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            if (activity != null) {
                                new MessagePopup(activity).showSuccess(activity.getString(com.solsalor.android.R.string.password_changed));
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
                changePassword();
                break;
        }
    }

    /**
     * Returns the first failing rule as a message, or null when valid. The order is empty current
     * password, empty new password, then the strength rules.
     */
    public Text validatePasswordChange(String oldPasswordStr, String newPasswordStr) {

        if ((oldPasswordStr == null || oldPasswordStr.length() == 0)) {
            return new Text(activity.getString(com.solsalor.android.R.string.please_enter_your_current_password));
        }

        if ((newPasswordStr == null || newPasswordStr.length() == 0)) {
            return new Text(activity.getString(com.solsalor.android.R.string.please_enter_a_new_password));
        } else {

            // The new password needs at least 8 characters, a letter and a digit
            boolean hasLetter = new Regex(".*[a-zA-Z]+.*").matches(newPasswordStr);
            // Kotlin's Regex.matches must match the whole string, which is why each pattern is
            // wrapped in ".*". Only ASCII letters and digits count.
            boolean hasNumber = new Regex(".*[0-9]+.*").matches(newPasswordStr);
            boolean valid = hasLetter && hasNumber;

            // For example, "abcd1234" passes, "abcdefgh" fails for lack of a digit, and "ab12"
            // fails on length.
            if (newPasswordStr.length() < 8 || !valid) {
                return new Text(activity.getString(com.solsalor.android.R.string.invalid_new_password));
            }
        }

        return null;
    }
}
