/*
 * Confirms and performs a logout through the server. The Next button starts logout, which shows a
 * loading popup until a callback closes it. On success the saved user is cleared, a ShareBuilder
 * event is posted on the default EventBus, and the host activity finishes. On failure an error
 * appears and this popup stays open.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;

import org.greenrobot.eventbus.EventBus;

import com.solsalor.android.R;
import com.solsalor.android.helpers.ShareBuilder;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;

public class LogoutPopup extends BasePopup {
    @LayoutRes
    private static int layoutId9 = com.solsalor.android.R.layout.popup_logout;

    /**
     * Loading popup for the logout request; dismissed by either callback.
     */
    private MessagePopup progressDialog;

    public LogoutPopup(Activity context) {
        super(context);

        addContentLayout(layoutId9);

        setTitleVisible(false);

        enableSwipeDismiss();

        contentView.findViewById(com.solsalor.android.R.id.buttonNext).setOnClickListener(this);

        showDetailsPage();
    }

    /**
     * Reached only from the Next button. Returns at once if there is no activity.
     */
    private void logout() {
        if (activity == null)
            return;

        progressDialog = new MessagePopup(activity);
        progressDialog.showLoading(activity.getString(com.solsalor.android.R.string.logout_in_progress));

        new UserRequest(activity).logout(new ApiClient.ErrorHandler() {
            // Failure path: only the loader closes and an error message appears, so the user can
            // retry from this popup.
            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        if (activity != null)
                            new MessagePopup(activity).showError(activity.getString(com.solsalor.android.R.string.unable_to_logout));
                    });
                }
            }

            // Success path, in order: clear the stored user, post the event to EventBus
            // subscribers, finish the activity, then close this popup.
            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        if (activity != null) {
                            UserApi.clearSavedUser((Context) activity);
                            EventBus.getDefault().post(new ShareBuilder());
                            activity.finish();
                        }
                        // This sits outside the activity check, so the popup closes even when that
                        // check fails.
                        dismiss();
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            case R.id.buttonNext:
                logout();
                break;
        }
    }
}
