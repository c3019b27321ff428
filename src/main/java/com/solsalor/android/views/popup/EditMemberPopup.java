/*
 * Lets a group owner or admin change another member's role through three radio options. The
 * constructor hides the owner option when the actor is an ADMIN and checks the option matching the
 * target's current role; showPopup then applies the permission gate. The next button calls
 * saveChanges, which reads the role through selectedRole and sends it with MemberApi.updateMember.
 * On the UI thread, the callbacks pass the returned member and role to the listener, close the
 * loading message, and show a success or error message.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.MemberApi;

public class EditMemberPopup extends BasePopup implements View.OnClickListener {

    @LayoutRes
    private static int layoutRes = R.layout.popup_edit_member;

    public interface OnMemberSavedListener {
        void onSaved (GroupMember target, GroupMember.MemberRole newRole);
    }

    /**
     * Loading message for a save. dismissError and handleError close it and set it to null.
     */
    private MessagePopup savingPopup;

    private GroupMember actor;
    private GroupMember target;
    private OnMemberSavedListener listener;

    private RadioButton singleUserRadio;
    private RadioButton adminRadio;
    private RadioButton ownerRadio;

    private TextView singleUserText;
    private TextView adminText;
    private TextView ownerText;

    public EditMemberPopup(Activity context, GroupMember actor, GroupMember target, OnMemberSavedListener listener) {
        super(context);

        this.actor = actor;
        this.target = target;
        this.listener = listener;

        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();

        singleUserRadio = contentView.findViewById(R.id.singleUserView);
        adminRadio = contentView.findViewById(R.id.adminView);
        ownerRadio = contentView.findViewById(R.id.ownerView);

        singleUserText = contentView.findViewById(R.id.singleUserViewText);
        singleUserText.setOnClickListener(this);
        adminText = contentView.findViewById(R.id.adminViewText);
        adminText.setOnClickListener(this);
        ownerText = contentView.findViewById(R.id.ownerViewText);
        ownerText.setOnClickListener(this);

        // The options are first adjusted to the actor's role, then preset from the target's
        // current role.
        updateVisibility(actor);
        applyRole(target);

        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);

        showDetailsPage();
    }

    @Override
    public void showPopup() {
        // Shows only for known members and a non-USER actor, and never for an ADMIN acting on an
        // OWNER.
        if (actor != null && actor.role != GroupMember.MemberRole.USER && target != null) {
            if (actor.role == GroupMember.MemberRole.ADMIN && target.role == GroupMember.MemberRole.OWNER)
                return;
            super.showPopup();
        }
    }

    /**
     * Reads the radios in the order OWNER, ADMIN, USER and returns the first checked one. If none
     * is checked, the result falls back to USER. For example, owner unchecked and admin checked
     * gives ADMIN.
     */
    public GroupMember.MemberRole selectedRole () {
        if (ownerRadio.isChecked())
            return GroupMember.MemberRole.OWNER;
        if (adminRadio.isChecked())
            return GroupMember.MemberRole.ADMIN;
        return GroupMember.MemberRole.USER;
    }

    public void saveChanges () {
        GroupMember.MemberRole role = selectedRole();

        savingPopup = new MessagePopup(activity);
        savingPopup.showLoading(activity.getString(R.string.saving_member_modifications));

        // Passes null for the status and the selected role. The callbacks capture this local role,
        // so the listener gets the role that was sent even if the radios change while the request
        // runs.
        new MemberApi(activity).updateMember(target.id, null, role, new MemberApi.MemberCallback() {
            @Override
            public void onMember(GroupMember member) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (listener != null) listener.onSaved(member, role);
                    });
                }
            }

            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (savingPopup != null) {
                            savingPopup.dismiss();
                            savingPopup = null;
                        }
                        new MessagePopup(activity).showSuccess(activity.getString(R.string.member_edited));
                        // Only this path closes the edit popup. After handleError it stays open
                        // with the user's selection, ready to be sent again.
                        dismiss();
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (savingPopup != null) {
                            savingPopup.dismiss();
                            savingPopup = null;
                        }
                        // GROUP_NEED_OWNER gets a dedicated message; any other error uses the
                        // generic save failure text.
                        if (error == ErrorMapper.ErrorType.GROUP_NEED_OWNER) {
                            new MessagePopup(activity).showError(activity.getString(R.string.the_group_needs_one_owner_at_least));
                        } else {
                            new MessagePopup(activity).showError(activity.getString(R.string.unable_to_save_member_changes));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {

            case R.id.buttonNext:
                saveChanges();
                break;

            // Each label toggles the checked state of its own radio only; this method does not
            // touch the other two.
            case R.id.ownerViewText:
                ownerRadio.setChecked(!ownerRadio.isChecked());
                break;

            case R.id.adminViewText:
                adminRadio.setChecked(!adminRadio.isChecked());
                break;

            case R.id.singleUserViewText:
                singleUserRadio.setChecked(!singleUserRadio.isChecked());
                break;
        }
    }

    public void applyRole(GroupMember target) {
        // Checks the radio whose role equals the target's and unchecks the rest. A null target
        // leaves the layout defaults.
        if (target != null) {
            ownerRadio.setChecked((target.role == GroupMember.MemberRole.OWNER));
            adminRadio.setChecked((target.role == GroupMember.MemberRole.ADMIN));
            singleUserRadio.setChecked((target.role == GroupMember.MemberRole.USER));
        }
    }

    public void updateVisibility(GroupMember actor) {
        // OWNER shows the owner option and its label, and ADMIN hides both. USER and a null actor
        // leave them as the layout defines them.
        if (actor != null) {
            switch (actor.role) {

                case OWNER:
                    ownerRadio.setVisibility(View.VISIBLE);
                    ownerText.setVisibility(View.VISIBLE);
                    break;

                case ADMIN:
                    ownerRadio.setVisibility(View.GONE);
                    ownerText.setVisibility(View.GONE);
                    break;

                case USER:
                    break;
            }
        }
    }


}
