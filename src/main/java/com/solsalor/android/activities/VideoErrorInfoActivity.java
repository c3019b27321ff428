/*
 * Explains a video loading error and can show a plugin-version hint. onCreate reads the
 * "plugin_version" extra set by start and compares it with lastPluginVersion from the config
 * returned by ConfigApi.loadConfig. The done button finishes the activity.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.network.api.ConfigApi;

/**
 * Shows information about a video loading error, including a plugin
 * version hint when the reported plugin version is older than the
 * newest known one.
 */
public class VideoErrorInfoActivity extends ParentActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.activity_video_error);
        ((LinearLayout) findViewById(R.id.doneButton)).setOnClickListener(this::onClick);

        showContent();

        TextView pluginVersionView = findViewById(R.id.pluginVersion);
        int currentPluginVersion = this.getIntent().getIntExtra("plugin_version", 0);
        // getIntExtra returns 0 when the extra is missing, so 0 counts as no known version, and
        // the hint is hidden without loading the config.
        if (currentPluginVersion == 0) {
            pluginVersionView.setVisibility(View.GONE);
            return;
        }
        int newestPluginVersion = ConfigApi.loadConfig(this).lastPluginVersion;
        // For example, current 3 with newest 5 shows the hint; current 5 with newest 5, or current
        // 6, hides it.
        if (currentPluginVersion < newestPluginVersion) {
            pluginVersionView.setVisibility(View.VISIBLE);
        } else {
            pluginVersionView.setVisibility(View.GONE);
        }
    }

    public static void start(Activity activity, int pluginVersion) {
        Intent intent = new Intent(activity, VideoErrorInfoActivity.class);
        // The key must match the one read in onCreate; passing 0 hides the hint.
        intent.putExtra("plugin_version", pluginVersion);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.doneButton:
                finish();
                break;
        }
    }
}
