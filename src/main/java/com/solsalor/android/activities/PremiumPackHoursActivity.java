/*
 * Runs the purchase flow for packs of hours: a list of packs, then a payment fragment for the
 * chosen pricing option and hour count. Each step replaces the one before and is added to the back
 * stack, so back goes one step back and closes the activity from the list. Retry shows the content
 * again and reloads the top fragment, and activity results go to the current fragment after the
 * base listener.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.model.PricingOption;
import com.solsalor.android.payment.PackHoursFragment;
import com.solsalor.android.payment.PackHoursPaymentFragment;

public class PremiumPackHoursActivity extends ParentActivity {


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.activity_premium);
        // The content view is shown before the list fragment is committed.
        showContent();

        showHoursList();
    }

    public void showHoursList() {
        replaceFragment(new PackHoursFragment());
    }

    public static void startPackHours(Activity activity) {
        activity.startActivity(new Intent(activity, PremiumPackHoursActivity.class));
    }

    public void showHoursDetail(PricingOption pricingOption, int hours) {
        PackHoursPaymentFragment fragment = new PackHoursPaymentFragment();
        fragment.setPack(pricingOption, hours);
        replaceFragment(fragment);
    }

    @Override
    public void onRetry() {
        super.onRetry();
        reloadCurrentFragment();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // A count of one means only the pack list is left, so the activity finishes instead of
        // popping it.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The payment fragment on top receives the result after the base class's resultListener.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
