/*
 * Hosts a single ProfileFragment for the user named by the "user_id" extra. The back button and
 * the back icon both close the screen, and a retry reloads the current fragment.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ProfileFragment;

public class ProfileActivity extends ParentActivity {

    public static void start(Activity activity, String userName) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        // The user name is stored under the key "user_id", which onCreate reads back for the
        // fragment.
        intent.putExtra("user_id", userName);
        activity.startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRetry() {
        super.onRetry();
        reloadCurrentFragment();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backView:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_profile);
        findViewById(R.id.backView).setOnClickListener(this);
        showContent();
        // The fragment gets its user name before it is placed, and the content area is shown
        // first.
        ProfileFragment fragment = new ProfileFragment();
        fragment.setUserName(getIntent().getStringExtra("user_id"));
        replaceFragment(fragment);
    }
}
