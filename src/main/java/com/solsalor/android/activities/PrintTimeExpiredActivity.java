/*
 * Tells the user that their time for controlling a printer from the app is used up, with text and
 * a button that depend on whether the saved user has an active subscription. Subscribers are
 * offered hour packs, and others are offered premium. The premium hours in the text come from the
 * app config's maxPrintTimePremium. The button opens the matching purchase screen and closes this
 * one.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.UserApi;

public class PrintTimeExpiredActivity extends ParentActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PrintTimeExpiredActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_print_time_expired);

        TextView subtitleView = findViewById(R.id.subtitleView);
        TextView subtitleView2 = findViewById(R.id.subtitleView2);
        TextView btnText = findViewById(R.id.btnText);

        UserProfile user = UserApi.loadSavedUser(this);
        if (user.hasActiveSubscription(this)) {
            subtitleView.setText(getString(R.string.you_have_consumed_the_time_of_your_premium_subscription_to_control_your_printer_from_solsalor));
            subtitleView2.setText(getString(R.string.get_extra_time_with_one_of_our_hour_packs));
            btnText.setText(getString(R.string.packs));
        } else {
            subtitleView.setText(getString(R.string.you_have_consumed_the_free_monthly_time_to_control_your_printer_from_solsalor));
            AppConfig config = ConfigApi.loadConfig(this);
            subtitleView2.setText(String.format(
                    getString(R.string.become_premium_member_and_get_dh_monthly_and_many_more_benefits), config.maxPrintTimePremium / 3600));
            btnText.setText(getString(R.string.get_premium));
        }

        LinearLayout renewBtnView = findViewById(R.id.renewBtnView);
        renewBtnView.setOnClickListener(view -> {
            // The subscription is checked again at tap time to choose the screen that matches the
            // text shown.
            if (user.hasActiveSubscription(this)) {
                PremiumPackHoursActivity.startPackHours(this);
            } else {
                PremiumActivity.startPremium(this);
            }
            // This screen closes after either purchase screen is opened, so back does not return
            // to it.
            finish();
        });
        showContent();
    }
}
