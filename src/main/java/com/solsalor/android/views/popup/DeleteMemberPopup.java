/*
 * Confirms removing a group member, or discarding a pending join request, with a checkbox that
 * turns the action into a ban. The constructor wires the title, the checkbox with its clickable
 * label, and the action label, and showMemberName sets the texts for pending or other targets. On
 * the next button, onClick calls banMember, which sets the target's status to BANNED through
 * MemberApi.updateMember, or deleteMember, which calls MemberApi.removeMember. Both requests share
 * deletingPopup as the loading message, close it in their error and success callbacks on the UI
 * thread, and report to the listener.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.api.MemberApi;

public class DeleteMemberPopup extends BasePopup implements View.OnClickListener {

    @LayoutRes
    private static int layoutRes = R.layout.popup_delete_member;

    public interface OnMemberDeletedListener {
        void onDeleted (GroupMember target);
    }

    /**
     * Loading message shared by banMember and deleteMember. It is set when a request starts and
     * set to null once closed.
     */
    private MessagePopup deletingPopup;

    private GroupMember actor;
    private GroupMember target;
    private OnMemberDeletedListener listener;

    private TextView titleView;
    private CheckBox banCheckBox;
    private TextView banText;
    private TextView actionText;

    public DeleteMemberPopup(Activity context, GroupMember actor, GroupMember target, OnMemberDeletedListener listener) {
        super(context);

        this.actor = actor;
        this.target = target;
        this.listener = listener;

        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();

        titleView = contentView.findViewById(R.id.titleView);
        banCheckBox = contentView.findViewById(R.id.banCheckBox);
        banText = contentView.findViewById(R.id.banViewText);
        banText.setOnClickListener(this);
        actionText = contentView.findViewById(R.id.btnText);

        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);

        // Keeps the action label in step with the checkbox whenever its checked state changes.
        banCheckBox.setOnCheckedChangeListener((checkBox, b) -> {
            updateActionText();
        });

        showMemberName(target);
        showDetailsPage();
    }

    /**
     * Chooses the button label. A checked box gives ban_member. Otherwise a PENDING target gives
     * discard_request and any other status gives delete_member. For example, unchecking the box
     * for a pending request restores discard_request.
     */
    private void updateActionText() {
        if (banCheckBox.isChecked()) {
            actionText.setText(activity.getString(R.string.ban_member));
        } else {
            if (target.status == GroupMember.MembershipStatus.PENDING) {
                actionText.setText(activity.getString(R.string.discard_request));
            } else {
                actionText.setText(activity.getString(R.string.delete_member));
            }
        }
    }

    @Override
    public void showPopup() {
        // Uses the same permission gate as the other member popups. It stays hidden for a null
        // actor or target, a USER actor, or an ADMIN acting on an OWNER.
        if (actor != null && actor.role != GroupMember.MemberRole.USER && target != null) {
            if (actor.role == GroupMember.MemberRole.ADMIN && target.role == GroupMember.MemberRole.OWNER)
                return;
            super.showPopup();
        }
    }

    public void banMember () {
        deletingPopup = new MessagePopup(activity);
        deletingPopup.showLoading(activity.getString(R.string.banning_member));

        // Sends BANNED with a null role. The listener receives the member returned by the server,
        // while handleError or dismissError closes the loading message.
        new MemberApi(activity).updateMember(target.id, GroupMember.MembershipStatus.BANNED, null, new MemberApi.MemberCallback() {
            @Override
            public void onMember(GroupMember member) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (listener != null) listener.onDeleted(member);
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (deletingPopup != null) {
                            deletingPopup.dismiss();
                            deletingPopup = null;
                        }
                        // GROUP_NEED_OWNER gets its own message; every other error gets the
                        // generic ban failure text.
                        if (error == ErrorMapper.ErrorType.GROUP_NEED_OWNER) {
                            new MessagePopup(activity).showError(activity.getString(R.string.the_group_needs_one_owner_at_least));
                        } else {
                            new MessagePopup(activity).showError(activity.getString(R.string.unable_to_ban_a_member));
                        }
                    });
                }
            }

            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (deletingPopup != null) {
                            deletingPopup.dismiss();
                            deletingPopup = null;
                        }
                        // The success message is shown and the confirmation closes only here;
                        // after an error the confirmation stays open.
                        new MessagePopup(activity).showSuccess(activity.getString(R.string.member_banned));
                        dismiss();
                    });
                }
            }
        });

    }

    public void deleteMember () {
        deletingPopup = new MessagePopup(activity);
        // The loading text follows the target's status: a PENDING target is a request being
        // discarded, and anything else is a member being deleted.
        if (target.status == GroupMember.MembershipStatus.PENDING) {
            deletingPopup.showLoading(activity.getString(R.string.discarding_request));
        } else {
            deletingPopup.showLoading(activity.getString(R.string.deleting_member));
        }

        // removeMember takes only an error handler, so no updated member comes back. The success
        // path is dismissError.
        new MemberApi(activity).removeMember(target.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (deletingPopup != null) {
                            deletingPopup.dismiss();
                            deletingPopup = null;
                        }
                        if (error == ErrorMapper.ErrorType.GROUP_NEED_OWNER) {
                            new MessagePopup(activity).showError(activity.getString(R.string.the_group_needs_one_owner_at_least));
                        } else {
                            // Without GROUP_NEED_OWNER, the failure text again depends on whether
                            // the target was a pending request.
                            if (target.status == GroupMember.MembershipStatus.PENDING) {
                                new MessagePopup(activity).showError(activity.getString(R.string.unable_to_discard_member));
                            } else {
                                new MessagePopup(activity).showError(activity.getString(R.string.unable_to_delete_member));
                            }
                        }
                    });
                }
            }

            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (deletingPopup != null) {
                            deletingPopup.dismiss();
                            deletingPopup = null;
                        }
                        if (target.status == GroupMember.MembershipStatus.PENDING) {
                            new MessagePopup(activity).showSuccess(activity.getString(R.string.request_discarded));
                        } else {
                            new MessagePopup(activity).showSuccess(activity.getString(R.string.member_deleted));
                        }
                        // The popup is dismissed first. The listener then gets the original target
                        // object, since no member is returned on this path.
                        dismiss();
                        if (listener != null) listener.onDeleted(target);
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
                // The checkbox decides the action at the moment of the tap: checked bans the
                // member, unchecked deletes the member or discards the request.
                if (banCheckBox.isChecked()) {
                    banMember();
                } else {
                    deleteMember();
                }
                break;

            case R.id.banViewText:
                // Tapping the text beside the checkbox toggles it. The change listener also runs
                // updateActionText, so the label ends up matching the new state either way.
                banCheckBox.setChecked(!banCheckBox.isChecked());
                updateActionText();
                break;
        }
    }

    public void showMemberName(GroupMember target) {
        // A null target leaves the layout texts untouched. Otherwise the title and action label
        // follow the PENDING check, and the checkbox text names the user who would be banned.
        if (target != null) {
            if (target.status == GroupMember.MembershipStatus.PENDING) {
                titleView.setText(String.format(activity.getString(R.string.are_you_sure_do_you_want_discard_s_request), target.user.name));
                actionText.setText(activity.getString(R.string.discard_request));
            } else {
                titleView.setText(String.format(activity.getString(R.string.are_you_sure_do_you_want_delete__s_as_member_of_the_group), target.user.name));
                actionText.setText(activity.getString(R.string.delete_member));
            }
            banCheckBox.setText(String.format(activity.getString(R.string.ban__s), target.user.name));
        }
    }


}
