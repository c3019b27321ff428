/*
 * Lets the user choose a print profile's visibility with three radio buttons and stores it as the
 * privacy of the hosting PrintProfileCreateActivity's printProfile once a choice exists.
 * onCreateView binds the buttons and pre-checks them from the stored privacy. Tapping a text label
 * toggles its button. isAvailable reads the buttons back into policy at validation time.
 */
package com.solsalor.android.printprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.PrintProfileCreateActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.PrintProfileVisibility;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.popup.MessagePopup;

public class PrintProfilePrivacyFragment extends ParentFragment {
    public RadioButton publicButton;
    public RadioButton friendsButton;
    public RadioButton privateButton;
    /**
     * Set only inside isAvailable, and still null after it when no button is checked.
     */
    private PrintProfileVisibility policy = null;

    public PrintProfilePrivacyFragment() {}

    /**
     * A null policy yields the error text; any other value is accepted.
     */
    public Text validatePolicy(PrintProfileVisibility policy) {
        if (policy == null) {
            return new Text(getString(R.string.please_specify_access_policy));
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.publicViewText:
                publicButton.setChecked(!publicButton.isChecked());
                break;
            case R.id.privateViewText:
                privateButton.setChecked(!privateButton.isChecked());
                break;
            case R.id.friendsViewText:
                friendsButton.setChecked(!friendsButton.isChecked());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_print_profile_create_privacy);

        publicButton = rootView.findViewById(R.id.publicView);
        TextView publicText = rootView.findViewById(R.id.publicViewText);
        publicText.setOnClickListener(this);

        privateButton = rootView.findViewById(R.id.privateView);
        TextView privateText = rootView.findViewById(R.id.privateViewText);
        privateText.setOnClickListener(this);

        friendsButton = rootView.findViewById(R.id.friendsView);
        TextView friendsText = rootView.findViewById(R.id.friendsViewText);
        friendsText.setOnClickListener(this);

        // The buttons must be bound before restoring the selection, since updateRadioSelection
        // writes to them.
        this.updateRadioSelection();
        this.showContent();
        return rootView;
    }

    /**
     * If several buttons are checked, the later checks win: PRIVATE over FRIENDS over PUBLIC.
     * policy is reset on every call, so with nothing checked validation fails.
     */
    @Override
    public boolean isAvailable() {
        policy = null;
        if (publicButton.isChecked()) {
            policy = PrintProfileVisibility.PUBLIC;
        }

        if (friendsButton.isChecked()) {
            policy = PrintProfileVisibility.FRIENDS;
        }

        if (privateButton.isChecked()) {
            policy = PrintProfileVisibility.PRIVATE;
        }

        Text check = this.validatePolicy(policy);
        if (check != null) {
            new MessagePopup(getActivity()).showError(check.text);
            return false;
        }

        // Only a PrintProfileCreateActivity host receives the policy; true is returned either way.
        if (getActivity() instanceof PrintProfileCreateActivity) {
            ((PrintProfileCreateActivity)getActivity()).printProfile.privacy = policy;
        }

        return true;
    }


    /**
     * Checks the button for the stored visibility and never unchecks any. A null visibility or
     * another host leaves all buttons as laid out.
     */
    public void updateRadioSelection() {
        if (getActivity() instanceof PrintProfileCreateActivity) {
            PrintProfileVisibility visibility = ((PrintProfileCreateActivity) getActivity()).printProfile.privacy;
            if (visibility != null) {
                switch (visibility) {
                    case PUBLIC:
                        publicButton.setChecked(true);
                        break;
                    case FRIENDS:
                        friendsButton.setChecked(true);
                        break;
                    case PRIVATE:
                        privateButton.setChecked(true);
                        break;
                }
            }
        }
    }

}
