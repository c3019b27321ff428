/*
 * Lets the user choose a group's join access (free or by request) and its visibility (public or
 * private) while the group is being created. Each radio button has a label view whose tap toggles
 * it. loadSelections checks the buttons from the group held by GroupCreateActivity. isAvailable
 * reads the buttons back, rejects the step with an error popup if either choice is missing, and
 * otherwise writes both values into that group. The buttons are looked up in onCreateView, so both
 * methods depend on it having run first.
 */
package com.solsalor.android.d.groupcreate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.GroupCreateActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.popup.MessagePopup;

public class GroupPrivacyFragment extends ParentFragment {

    /**
     * Hold the last values read from the buttons; null until a button of that pair has been seen
     * checked.
     */
    private Group.Access accessPolicy = null;
    private Group.Privacy privacyPolicy = null;

    public RadioButton accessFreeButton;
    public RadioButton accessRequestButton;
    public RadioButton visibilityPrivateButton;
    public RadioButton visibilityPublicButton;


    /**
     * Checks access before privacy, so with both missing only the access message is returned; null
     * means both are set.
     */
    public Text validatePolicies(Group.Access access, Group.Privacy privacy) {
       if (access == null) {
           return  new Text(getString(R.string.please_specify_access_policy));

       } else if (privacy == null) {
           return  new Text(getString(R.string.please_specify_privacy_policy));

       } else {
           return null;
       }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        switch (id) {
            case R.id.accessFreeViewText: {
                accessFreeButton.setChecked(!accessFreeButton.isChecked());
                break;
            }
            case R.id.accessRequestViewText: {
                accessRequestButton.setChecked(!accessRequestButton.isChecked());
                break;
            }
            case R.id.visibilityPrivateViewText: {
                visibilityPrivateButton.setChecked(!visibilityPrivateButton.isChecked());
                break;
            }
            case R.id.visibilityPublicViewText: {
                visibilityPublicButton.setChecked(!visibilityPublicButton.isChecked());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_group_create_privacy);

        accessFreeButton = rootView.findViewById(R.id.accessFreeView);
        TextView accessFreeText = rootView.findViewById(R.id.accessFreeViewText);
        accessFreeText.setOnClickListener(this);

        accessRequestButton = rootView.findViewById(R.id.accessRequestView);
        TextView accessRequestText = rootView.findViewById(R.id.accessRequestViewText);
        accessRequestText.setOnClickListener(this);

        visibilityPrivateButton = rootView.findViewById(R.id.visibilityPrivateView);
        TextView visibilityPrivateText = rootView.findViewById(R.id.visibilityPrivateViewText);
        visibilityPrivateText.setOnClickListener(this);

        visibilityPublicButton = rootView.findViewById(R.id.visibilityPublicView);
        TextView visibilityPublicText = rootView.findViewById(R.id.visibilityPublicViewText);
        visibilityPublicText.setOnClickListener(this);


        loadSelections();
        showContent();

        return rootView;
    }

    @Override
    public boolean isAvailable() {
        // Reads the buttons in order, so if both buttons of a pair are checked the later one wins:
        // REQUEST over FREE, and PRIVATE over PUBLIC.
        if (accessFreeButton.isChecked()) {
            accessPolicy = Group.Access.FREE;
        }

        if (accessRequestButton.isChecked()) {
            accessPolicy = Group.Access.REQUEST;
        }

        if (visibilityPublicButton.isChecked()) {
            privacyPolicy = Group.Privacy.PUBLIC;
        }

        if (visibilityPrivateButton.isChecked()) {
            privacyPolicy = Group.Privacy.PRIVATE;
        }


        Text message = validatePolicies(accessPolicy, privacyPolicy);
        if (message != null) {
            new MessagePopup(this.getActivity()).showError(message.text);
            return false;

        } else {
            // Values are written only when hosted by GroupCreateActivity; under any other host the
            // step still returns true without saving.
            if (getActivity() instanceof GroupCreateActivity) {
                ((GroupCreateActivity) getActivity()).group.access = accessPolicy;
                ((GroupCreateActivity) getActivity()).group.privacy = privacyPolicy;
            }
        }

        return true;
    }


    /**
     * A null access or privacy leaves that pair as the layout defines it; otherwise exactly one
     * button of the pair is checked to match the group.
     */
    public void loadSelections() {
        if (getActivity() instanceof GroupCreateActivity) {
            Group group = ((GroupCreateActivity) getActivity()).group;
            if (group.access != null) {
                accessFreeButton.setChecked(group.access == Group.Access.FREE);
                accessRequestButton.setChecked(group.access == Group.Access.REQUEST);
            }

            if (group.privacy != null) {
                visibilityPublicButton.setChecked(group.privacy == Group.Privacy.PUBLIC);
                visibilityPrivateButton.setChecked(group.privacy == Group.Privacy.PRIVATE);
            }
        }
    }
}
