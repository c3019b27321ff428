package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.solsalor.android.R;

/**
 * Shown from the free-subscription-near-to-expire notification: tells the user the free month ends
 * soon and offers premium, on the same screen as SubscriptionCancelledActivity.
 */
public class SubscriptionFreeNearToExpire extends SubscriptionCancelledActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SubscriptionFreeNearToExpire.class));
    }

    @Override
    protected int messageId() {
        return R.string.your_free_subscription_will_expire_soon;
    }
}
