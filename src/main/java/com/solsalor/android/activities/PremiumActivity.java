/*
 * Runs the subscription purchase flow: a plan list, then a payment fragment for the chosen plan
 * and mode. Each step replaces the one before and goes on the back stack, so back returns one step
 * and closes the activity from the first step. Retry shows the content again and reloads the top
 * fragment, and activity results reach the current fragment after the base listener.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.model.Plan;
import com.solsalor.android.payment.PremiumPlansFragment;
import com.solsalor.android.payment.SubscriptionPaymentFragment;

public class PremiumActivity extends ParentActivity {

    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.activity_premium);
        // The content view is shown before the fragment transaction commits.
        showContent();

        showPlanFragment();
    }

    public void showPlanFragment() {
        replaceFragment(new PremiumPlansFragment());
    }

    public static void startPremium(Activity activity) {
        activity.startActivity(new Intent(activity, PremiumActivity.class));
    }

    public void showPurchaseFragment(Plan plan, SubscriptionPaymentFragment.SubscriptionMode mode) {
        SubscriptionPaymentFragment fragment = new SubscriptionPaymentFragment();
        fragment.setPlan(plan);
        fragment.setMode(mode);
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
        // One entry means only the plan list remains; popping it would leave the container empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A payment result is passed on to whichever fragment is on top.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
