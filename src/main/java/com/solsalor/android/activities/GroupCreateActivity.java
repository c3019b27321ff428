/*
 * Runs a three-step wizard (group info, extra info, privacy) that creates a new group or edits the
 * one passed in the intent. Each Next press asks the current step fragment whether its input is
 * acceptable, then advanceStep pushes the next fragment or reports that the last step is done.
 * After the last step, createGroup or saveGroup sends the shared group field through GroupRequest.
 * While a request runs, showLoading blocks back navigation and the Next button, and showError or
 * showSuccess restore them. onGroupSaved posts an event, opens the new group in create mode, and
 * finishes.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.d.groupcreate.GroupExtraInfoFragment;
import com.solsalor.android.d.groupcreate.GroupInfoFragment;
import com.solsalor.android.d.groupcreate.GroupPrivacyFragment;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.UserHolder;
import com.solsalor.android.model.Group;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.GroupRequest;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

public class GroupCreateActivity extends ParentActivity {


    public enum GroupCreateMode {
        CREATE,
        EDIT
    }

    /**
     * Read by handleBack. It is false only between showLoading and the matching showError or
     * showSuccess.
     */
    public boolean canGoBack = true;
    public Group group;
    public GroupCreateMode mode = GroupCreateMode.CREATE;
    private MessagePopup loadingPopup = null;

    public static void launch(Activity activity) {
        final Intent i = new Intent(activity, GroupCreateActivity.class);
        activity.startActivity(i);
    }

    public void showError(String message) {

        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        // Both back navigation and Next are restored so the user can correct input and resubmit.
        canGoBack = true;
        findViewById(R.id.buttonNext).setEnabled(true);
        new MessagePopup(this).showError(message);
    }

    public void showLoading(String message) {
        // block navigation and input while the request runs
        canGoBack = false;
        findViewById(R.id.buttonNext).setEnabled(false);
        loadingPopup = new MessagePopup(this);
        loadingPopup.showLoading(message);
        loadingPopup.disableTouch();
    }

    public void showSuccess(String message) {
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
        // Next stays disabled here, since onGroupSaved finishes the activity anyway.
        canGoBack = true;
        new MessagePopup(this).showSuccess(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = currentFragment();
        // Only the first step is forwarded results explicitly. The other steps get nothing from
        // this override.
        if (fragment instanceof GroupInfoFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.backView:
                handleBack();
                break;

            case R.id.buttonNext:
                // An unavailable step keeps the user on the current fragment, and no step is
                // added.
                boolean validated = ((ParentFragment) currentFragment()).isAvailable();
                if (!validated)
                    break;

                // For example, on GroupExtraInfoFragment this pushes GroupPrivacyFragment and
                // returns false. On GroupPrivacyFragment nothing is pushed, it returns true, and
                // the request is sent.
                boolean finishedInput = advanceStep();
                if (finishedInput) {
                    switch (mode) {
                        case CREATE:
                            createGroup();
                            break;

                        case EDIT:
                            saveGroup();
                            break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_group_create_main);

        View buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);

        ImageView back = findViewById(R.id.backView);
        back.setOnClickListener(this);

        // A group extra switches to EDIT and keeps that group. Without it, CREATE replaces the
        // field with a new Group.
        group = (Group) getIntent().getSerializableExtra("group");
        if (group != null)
            setMode(GroupCreateMode.EDIT, true);
        else
            setMode(GroupCreateMode.CREATE, true);
    }

    /**
     * Every callback hops to the UI thread because showError, showSuccess and onGroupSaved touch
     * views directly and do no thread switching of their own.
     */
    public void createGroup() {
        showLoading(getString(R.string.creating_group));

        GroupRequest groupRequest = new GroupRequest(this);
        groupRequest.createGroup(group.title, group.description, group.privacy, group.access, group.localImage, group.subjects, new GroupRequest.GroupListener() {

            @Override
            public void onGroup(final Group group) {
                runOnUiThread(() -> {
                    onGroupSaved(group);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                runOnUiThread(() -> {
                    showError(getString(R.string.unable_to_create_group));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showSuccess(getString(R.string.group_created));
                });
            }
        });
    }

    public void saveGroup() {

        showLoading(getString(R.string.saving_group));

        GroupRequest groupRequest = new GroupRequest(this);
        // The same fields as createGroup plus group.id, which picks the group to update.
        groupRequest.updateGroup(group.id, group.title, group.description, group.privacy, group.access, group.localImage, group.subjects, new GroupRequest.GroupListener() {
            @Override
            public void onGroup(final Group group) {
                runOnUiThread(() -> {
                    onGroupSaved(group);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                runOnUiThread(() -> {
                    showError(getString(R.string.unable_to_save_group_changes));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showSuccess(getString(R.string.group_edited));
                });
            }
        });
    }

    // Shows the next input step; returns true once the last step is done.
    public boolean advanceStep() {
        ParentFragment newFragment = null;

        Fragment fragment = currentFragment();

        // With no fragment yet, this is the first call and it opens the info step. An unrecognized
        // fragment type adds nothing and returns false.
        if (fragment == null) {
            newFragment = new GroupInfoFragment();
        } else if (fragment instanceof GroupInfoFragment) {
            newFragment = new GroupExtraInfoFragment();
        } else if (fragment instanceof GroupExtraInfoFragment) {
            newFragment = new GroupPrivacyFragment();
        } else if (fragment instanceof GroupPrivacyFragment) {
            return true;
        }

        if (newFragment != null)
            addFragment(newFragment, newFragment.getClass().getName());

        return false;
    }

    public static void launchEdit(Activity activity, Group group) {
        Intent i = new Intent(activity, GroupCreateActivity.class);
        i.putExtra("group", group);
        activity.startActivity(i);
    }

    private void handleBack() {

        if (!canGoBack)
            return;

        // With one back-stack entry left the activity finishes. Otherwise the top step is popped
        // immediately, returning to the previous one.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        else
            getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * first only controls whether the first step is pushed. Calling this again with first false
     * changes the title and mode, and in CREATE also discards the current group.
     */
    public void setMode(GroupCreateMode mode, boolean first) {

        TextView title = findViewById(R.id.titleToolBar);
        this.mode = mode;
        switch (mode) {
            case CREATE: {
                group = new Group();
                title.setText(getString(R.string.create_group));
                showContent();
                if (first)
                    advanceStep();
                break;
            }
            case EDIT: {
                title.setText(getString(R.string.edit_group));
                showContent();
                if (first)
                    advanceStep();
                break;
            }
        }
    }

    public void onGroupSaved(Group group) {
        // Uses the group returned by the server, not the group field. CREATE posts a UserHolder
        // and opens the new group by its ID, EDIT posts an AccountHolder, and both then finish.
        switch (mode) {
            case CREATE:
                EventBus.getDefault().post(new UserHolder(group));
                GroupActivity.start(this, group.id);
                break;
            case EDIT:
                EventBus.getDefault().post(new AccountHolder(group));
                break;
        }
        finish();
    }
}
