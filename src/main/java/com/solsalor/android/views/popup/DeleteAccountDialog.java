/*
 * Asks for a password and requests account deletion. The constructor inflates the content, wires
 * the cancel and delete buttons to onClick and moves the popup up as the keyboard opens.
 * deleteAccount checks the trimmed input, shows a loading popup and calls UserRequest. Both
 * outcomes close the loader on the UI thread; an error shows a message based on the error type,
 * and success shows a message and dismisses the popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.views.CustomTextInputLayout;

public class DeleteAccountDialog extends BasePopup
{
    @LayoutRes
    private static int layoutId3 = R.layout.popup_delete_account;
    /**
     * Loading popup shown while the request runs; the callbacks dismiss it.
     */
    private MessagePopup progressDialog;

    public DeleteAccountDialog(Activity activity2)
    {
        super(activity2);
        this.addContentLayout(layoutId3);
        this.setTitleVisible(false);
        this.enableSwipeDismiss();
        this.contentView.findViewById(R.id.buttonCancel).setOnClickListener(this);
        this.contentView.findViewById(R.id.buttonDelete).setOnClickListener(this);

        // push the popup above the soft keyboard
        View root = activity2.findViewById(android.R.id.content);
        // Recomputed on every layout pass. For example, a root height of 2000 with a visible frame
        // height of 1200 gives keypadHeight 800, and the popup is updated with y = 550; when no
        // keyboard is shown, keypadHeight is 0 and y is -250.
        addLayoutListener(root, () -> {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int screenHeight = root.getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keyboard is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.height();

            this.update(0, keypadHeight-250, -1, -1);
        });

        this.showDetailsPage();
    }

    public void deleteAccount()
    {
        if(this.activity != null) {
            // The input is trimmed, so spaces around it are not sent.
            CustomTextInputLayout textInputLayout = this.contentView.findViewById(R.id.passwordView);
            String password = textInputLayout.getEditText().getText().toString().trim();
            // A non-null result means the input was rejected, and no request is made.
            Text errorMessage = this.validatePassword(password);
            if(errorMessage != null) {
                new MessagePopup(this.activity).showError(errorMessage.text);
            } else {
                this.progressDialog = new MessagePopup(this.activity);
                this.progressDialog.showLoading(this.activity.getString(R.string.deleting_account));
                UserRequest userRequest = new UserRequest(this.activity);
                userRequest.deleteAccount(password, new ApiClient.ErrorHandler() {
                    @Override
                    public void handleError(int statusCode, ErrorMapper.ErrorType error) {

                        Activity activity2 = activity;
                        if(activity2 != null) {
                            activity2.runOnUiThread(() -> {
                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Activity activity3 = DeleteAccountDialog.this.activity;
                                if(activity3 != null) {
                                    // BAD_PASSWORD gets its own message; every other error type
                                    // shares the generic failure message.
                                    if(error == ErrorMapper.ErrorType.BAD_PASSWORD) {
                                        new MessagePopup(activity3).showError(DeleteAccountDialog.this.activity.getString(R.string.invalid_nick_name));
                                    } else {
                                        new MessagePopup(activity3).showError(DeleteAccountDialog.this.activity.getString(R.string.unable_to_delete_account));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void dismissError() {

                        Activity activity2 = activity;
                        if(activity2 != null) {
                            activity2.runOnUiThread(() -> {
                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Activity activity3 = DeleteAccountDialog.this.activity;
                                if(activity3 != null) {
                                    new MessagePopup(activity3)
                                            .showSuccess(DeleteAccountDialog.this.activity.getString(R.string.your_account_will_be_completely_delete_in_7_days));
                                }
                                // Runs even when the activity reference has been cleared, so the
                                // popup closes after a successful request.
                                DeleteAccountDialog.this.dismiss();
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // The base class handles the click first, then the two buttons are dispatched.
        super.onClick(view);
        switch(view.getId())
        {
            case R.id.buttonCancel:
                this.dismiss();
                break;
            case R.id.buttonDelete:
                this.deleteAccount();
                break;
        }
    }

    /**
     * Returns a message for null or empty input and null otherwise; callers trim beforehand, so
     * input made only of spaces is rejected too.
     */
    public Text validatePassword(String password) {
        if(password == null || password.length() == 0) {
            return new Text(this.activity.getString(R.string.please_enter_your_nick));
        }
        return null;
    }
}
