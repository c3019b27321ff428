/*
 * Lets the user turn on file compression, which is tied to a subscription. Turning the box on,
 * through the checkbox or its label, goes through setCompressionEnabled. That method records the
 * choice and, when the saved user has no active subscription, clears the box again and opens the
 * premium screen. isAvailable never blocks the step; it only copies the current choice into the
 * hosting FilesCreateActivity's validated flag.
 */
package com.solsalor.android.filefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.api.UserApi;

public class FileCompressionFragment extends ParentFragment {

    private CheckBox compressionCheckBox;
    /**
     * Mirrors the checkbox state and is what isAvailable hands to the activity.
     */
    private boolean compressionEnabled;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.enableViewText:{
                // Tapping the label toggles the box by passing the inverse of its current checked
                // state.
                setCompressionEnabled(!compressionCheckBox.isChecked());
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_file_compression);
        compressionCheckBox = rootView.findViewById(R.id.enableView);
        compressionCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setCompressionEnabled(isChecked);
        });

        ((TextView)rootView.findViewById(R.id.enableViewText)).setOnClickListener(this);

        showContent();
        return rootView;
    }

    private void showPremiumPrompt() {
        // If the user already has an active subscription, keep the compression option enabled.
        UserProfile user = UserApi.loadSavedUser(getActivity());
        // A missing saved user is treated the same as a user without an active subscription.
        if (user != null && user.hasActiveSubscription(getActivity())) {
            return;
        }

        setCompressionEnabled(false);
        PremiumActivity.startPremium(getActivity());
    }

    @Override
    public boolean isAvailable() {
        if (getActivity() instanceof FilesCreateActivity) {
            ((FilesCreateActivity) getActivity()).validated = compressionEnabled;
        }
        return true;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
        // CompoundButton fires the checked-change listener only when the checked state actually
        // changes.
        compressionCheckBox.setChecked(compressionEnabled);
        if (compressionEnabled) {
            showPremiumPrompt();
        }
    }


}
