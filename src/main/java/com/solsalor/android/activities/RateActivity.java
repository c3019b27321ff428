package com.solsalor.android.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Description;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.RateApi;

/**
 * Asks the user to rate the app in the store, with the title and text the server gives for /rate.
 * It is asked at most once per install, and only while the config enables it.
 */
public class RateActivity extends ParentActivity {

    /**
     * Set while a /rate request runs, so repeated resumes do not ask twice.
     */
    private static boolean requesting = false;

    public static void showIfNeeded(Activity activity) {
        AppConfig config = ConfigApi.loadConfig(activity);
        if (config == null || !config.rateAppEnabled || requesting) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("rate_shown", false)) {
            return;
        }
        requesting = true;
        new RateApi(activity).fetchRate(new RateApi.RateListener() {
            @Override
            public void onSuccess(Description description) {
                activity.runOnUiThread(() -> {
                    // An answer without a title means there is nothing to ask now.
                    if (description != null && description.title != null && !activity.isFinishing()) {
                        prefs.edit().putBoolean("rate_shown", true).apply();
                        Intent intent = new Intent(activity, RateActivity.class);
                        intent.putExtra("description", description);
                        activity.startActivity(intent);
                    }
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                requesting = false;
            }

            @Override
            public void dismissError() {
                requesting = false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_rate);

        Description description = (Description) getIntent().getSerializableExtra("description");
        ((TextView) findViewById(R.id.titleView)).setText(description.title);
        ((TextView) findViewById(R.id.subtitleView)).setText(description.description);

        findViewById(R.id.rateBtnView).setOnClickListener(v -> {
            openStore();
            finish();
        });
        findViewById(R.id.laterView).setOnClickListener(v -> finish());
        showContent();
    }

    /**
     * Opens the app's store page, in the store app when there is one, else in the browser.
     */
    private void openStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
