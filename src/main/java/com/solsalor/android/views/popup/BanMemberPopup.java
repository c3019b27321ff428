/*
 * Confirms and lifts a ban on a group member. The constructor builds the confirmation view with
 * the target's name, showPopup opens it only for a permitted actor, and the next button calls
 * disableBan. disableBan shows a loading message and asks MemberApi to set the target's status to
 * ACCEPTED. The callbacks run on the UI thread: onMember passes the returned member to the
 * listener, while handleError and dismissError close the loading message and show an error or a
 * success message, the success path also dismissing this popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.MemberApi;

public class BanMemberPopup extends BasePopup implements View.OnClickListener {

    @LayoutRes
    private static int layoutRes = R.layout.popup_banned_member;

    public interface OnBanDisabledListener {
        void onDisabled (GroupMember target);
    }

    /**
     * Loading message shown while the request runs; each callback that closes it also sets it to
     * null, so a second closing callback finds nothing to dismiss.
     */
    private MessagePopup loadingPopup;

    private GroupMember actor;
    private GroupMember target;
    private OnBanDisabledListener listener;

    private TextView titleView;

    public BanMemberPopup(Activity context, GroupMember actor, GroupMember target, OnBanDisabledListener listener) {
        super(context);

        this.actor = actor;
        this.target = target;
        this.listener = listener;

        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();

        titleView = contentView.findViewById(R.id.titleView);

        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);

        showMemberName(target);
        showDetailsPage();
    }

    @Override
    public void showPopup() {
        // Shows only when both members are known and the actor is not a plain USER. An ADMIN
        // acting on an OWNER returns without showing, while an OWNER acting on an ADMIN opens the
        // popup.
        if (actor != null && actor.role != GroupMember.MemberRole.USER && target != null) {
            if (actor.role == GroupMember.MemberRole.ADMIN && target.role == GroupMember.MemberRole.OWNER)
                return;
            super.showPopup();
        }
    }

    public void disableBan () {
        loadingPopup = new MessagePopup(activity);
        loadingPopup.showLoading(activity.getString(R.string.disabling_ban_of_member));

        // Sends ACCEPTED as the status and null for the role argument. onMember hands the server's
        // member to the listener but leaves the loading message open; only handleError and
        // dismissError close it.
        new MemberApi(activity).updateMember(target.id, GroupMember.MembershipStatus.ACCEPTED, null, new MemberApi.MemberCallback() {
            @Override
            public void onMember(GroupMember member) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (listener != null) listener.onDisabled(member);
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                // Each callback posts its work to the UI thread only while activity is non-null.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (loadingPopup != null) {
                            loadingPopup.dismiss();
                            loadingPopup = null;
                        }
                        new MessagePopup(activity).showError(activity.getString(R.string.unable_to_disable_banned_status));
                    });
                }
            }

            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (loadingPopup != null) {
                            loadingPopup.dismiss();
                            loadingPopup = null;
                        }
                        new MessagePopup(activity).showSuccess(activity.getString(R.string.member_banned_status_removed));
                        // The confirmation closes only on this path. After handleError it stays
                        // open, and the next button can be pressed again.
                        dismiss();
                    });
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // BasePopup handles its own views first; only buttonNext is handled here.
        super.onClick(view);

        switch (view.getId()) {

            case R.id.buttonNext:
                disableBan();
                break;
        }
    }

    public void showMemberName(GroupMember target) {
        // Puts the target's user name into the title text. With a null target, the title keeps its
        // layout text.
        if (target != null)
            titleView.setText(String.format(activity.getString(R.string.are_you_sure_do_you_want_to_disable_ban_of__s), target.user.name));
    }


}
