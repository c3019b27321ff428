/*
 * The first subtitle comes from messageId, which subclasses override to reuse this screen with
 * another message. The second subtitle is filled in only when a config is stored. The button opens
 * the premium screen and closes this one.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.network.api.ConfigApi;

/**
 * Shown from the subscription-cancelled notifications: tells the user the subscription ended and
 * offers premium again.
 */
public class SubscriptionCancelledActivity extends ParentActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SubscriptionCancelledActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same message-and-button layout as the print time screen.
        addLayout(R.layout.activity_print_time_expired);

        TextView subtitleView = findViewById(R.id.subtitleView);
        TextView subtitleView2 = findViewById(R.id.subtitleView2);
        TextView btnText = findViewById(R.id.btnText);

        subtitleView.setText(getString(messageId()));
        AppConfig config = ConfigApi.loadConfig(this);
        // Without a stored config, the second subtitle keeps the text from the layout.
        if (config != null) {
            // The division is an integer division, so 7200 gives 2 and 5400 gives 1.
            subtitleView2.setText(String.format(
                    getString(R.string.become_premium_member_and_get_dh_monthly_and_many_more_benefits), config.maxPrintTimePremium / 3600));
        }
        btnText.setText(getString(R.string.get_premium));

        findViewById(R.id.renewBtnView).setOnClickListener(view -> {
            PremiumActivity.startPremium(this);
            // Finishing here means going back from the premium screen does not return to this
            // message.
            finish();
        });
        showContent();
    }

    /**
     * onCreate reads this once to set the first subtitle.
     */
    protected int messageId() {
        return R.string.subscription_canceled;
    }
}
