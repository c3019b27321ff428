/*
 * Shows a thank-you screen for the user whose id arrives in the "user_id" extra. onCreate reads
 * that id and calls onRetry, which fetches the profile through UserApi and switches between
 * loading, error and content states. A loaded profile is rendered by showUser, which also wires
 * the invite button and the avatar tap.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;

public class SubscriptionMonthFreeActivity extends ParentActivity {

    private String userId;

    @Override
    public void onRetry() {
        super.onRetry();

        showLoading();

        // The callbacks may arrive off the main thread, so each one moves onto it before touching
        // views.
        new UserApi(this).fetchUser(userId, new UserApi.UserCallback() {
            @Override
            public void onUser(UserProfile userProfile) {
                runOnUiThread(() -> {
                    showUser(userProfile);
                });
            }

            @Override
            public void handleError(int httpCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    showErrorView(getString(R.string.unable_to_load_user));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showContent();
                });
            }
        });
    }

    /**
     * The extra key must match the one read in onCreate, or userId there is null.
     */
    public static void start(Activity activity, String userId) {
        Intent intent = new Intent(activity, SubscriptionMonthFreeActivity.class);
        intent.putExtra("user_id", userId);
        activity.startActivity(intent);
    }

    public void showUser(UserProfile userProfile) {
        TextView titleView = findViewById(R.id.titleView);
        CircularImageView avatarImageView = findViewById(R.id.imageView);
        userProfile.loadAvatar(this, avatarImageView);
        // The string resource is used as a format pattern, with the nick as its only argument.
        titleView.setText(String.format(getString(R.string.thank_you_for_invite_s), userProfile.nick));
        LinearLayout inviteBtn = findViewById(R.id.inviteBtnView);
        inviteBtn.setOnClickListener(v -> {
            // The handler is stored in the inherited resultListener field, so the activity keeps a
            // reference to it after the click returns.
            resultListener = new DeepLinkHandler(this);
            resultListener.inviteUser();
        });
        avatarImageView.setOnClickListener(v -> {
            // Opening the profile replaces this screen: finish removes it, so going back does not
            // return here.
            ProfileActivity.start(this, userId);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.activity_subscription_month_free);

        userId = getIntent().getStringExtra("user_id");

        onRetry();
    }
}
