/*
 * Hosts one of four screens, chosen by the "target" intent extra, and sets the navigation title to
 * match. It is launched for a result with request code 15. Both the back button and system back
 * finish the activity outright, with no fragment-by-fragment back navigation. A main-thread
 * subscriber closes the activity when a GroupHolder event arrives while the profile editor is
 * shown.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.onboarding.ProfileEditFragment;
import com.solsalor.android.onboarding.ProfileSettingsFragment;
import com.solsalor.android.onboarding.ThingiverseImportFragment;
import com.solsalor.android.helpers.GroupHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentHolderActivity extends ParentActivity {

    public enum FragmentTarget {
        PROFILE_EDIT,
        PROFILE_SETTINGS,
        THINGIVERSE_IMPORT_FILES,
        THINGIVERSE_IMPORT_FILES_SKIP
    }

    public FragmentTarget target;

    public static void launch(Activity activity, FragmentTarget type) {
        final Intent i = new Intent(activity, FragmentHolderActivity.class);
        i.putExtra("target", type);
        activity.startActivityForResult(i, 15);
    }

    public void setNavTitle(String title) {
        TextView titleText = findViewById(R.id.titleNav);
        titleText.setText(title);
    }

    /**
     * Finishing directly means system back never steps through fragments inside this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.backView:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_fragment_holder);


        View back = findViewById(R.id.backView);
        back.setOnClickListener(this);
        // Content is shown before the target is known, so a missing or null target leaves an empty
        // holder rather than a loading state.
        showContent();

        target = (FragmentTarget) getIntent().getSerializableExtra("target");
        showTarget(target);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder holder) {
        // Only PROFILE_EDIT closes on this event. Every other target ignores it.
        switch (target) {
            case PROFILE_EDIT:
                finish();
                break;
        }
    }

    public void showTarget(FragmentTarget target) {
        // A null target changes nothing and keeps the previous target field.
        if (target == null) {
            return;
        }

        this.target = target;
        switch (target) {
            case PROFILE_EDIT: {
                ProfileEditFragment fragment = new ProfileEditFragment();
                fragment.setMode(ProfileEditFragment.ProfileMode.EDIT);
                replaceFragment(fragment);
                setNavTitle(getString(R.string.edit_profile));
                break;
            }
            case PROFILE_SETTINGS: {
                ProfileSettingsFragment fragment = new ProfileSettingsFragment();
                replaceFragment(fragment);
                setNavTitle(getString(R.string.account_settings));
                break;
            }
            // The two import targets differ only in the skip flag, which is set on the fragment
            // after replaceFragment.
            case THINGIVERSE_IMPORT_FILES: {
                ThingiverseImportFragment fragment = new ThingiverseImportFragment();
                replaceFragment(fragment);
                fragment.setShowSkip(false);
                setNavTitle(getString(R.string.import_files));
                break;
            }
            case THINGIVERSE_IMPORT_FILES_SKIP: {
                ThingiverseImportFragment fragment = new ThingiverseImportFragment();
                replaceFragment(fragment);
                fragment.setShowSkip(true);
                setNavTitle(getString(R.string.import_files));
                break;
            }
        }
    }
}
