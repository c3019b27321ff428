package com.solsalor.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solsalor.android.R;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.UserApi;

/**
 * The launcher. Loads /config (ConfigApi stores it for loadConfig), then opens the login when the
 * config requires it and nobody is logged in, else MainActivity with the "link", "notification"
 * and "file_uri" extras taken from its own intent (also from a link or file VIEW intent).
 */
public class InitActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Child 0 of the flipper is the progress.
        showLoading();
        loadConfig();
    }

    public void loadConfig() {
        new ConfigApi(this).fetchConfig(new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> showErrorView(getString(R.string.error_loading_data)));
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> goNext());
            }
        });
    }

    @Override
    public void onRetry() {
        super.onRetry();
        loadConfig();
    }

    public void goNext() {
        AppConfig config = ConfigApi.loadConfig(this);
        if (config != null && config.loginRequired && !UserApi.hasActiveUser(this)) {
            LoginActivity.startFromInit(this);
        } else {
            Intent intent = getIntent();
            Intent main = new Intent(this, MainActivity.class);
            String link = intent.getStringExtra("link");
            String fileUri = intent.getStringExtra("file_uri");
            Uri data = intent.getData();
            if (data != null) {
                if ("content".equals(data.getScheme()) || "file".equals(data.getScheme())) {
                    fileUri = data.toString();
                } else {
                    link = data.toString();
                }
            }
            main.putExtra("link", link);
            main.putExtra("file_uri", fileUri);
            main.putExtra("notification", intent.getSerializableExtra("notification"));
            startActivity(main);
        }
        finish();
    }
}
