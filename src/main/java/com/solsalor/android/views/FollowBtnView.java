/*
 * Drives a follow/unfollow button for one target user, switching between the follow, following and
 * request-sent looks based on the status of an Invitation. bind must be called before any click or
 * state change. It supplies the Activity used for strings, resources, popups and thread hops, and
 * it builds the relationship that every other method reads. A click goes through onButtonClicked,
 * which checks the saved login and then follows, asks to confirm an unfollow, or opens login.
 * Request results come back through FollowRequest callbacks, which return to the UI thread, redraw
 * the button and post an EventBus event.
 */
package com.solsalor.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.helpers.ChatWithRoom;
import com.solsalor.android.helpers.ReportHolder;
import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.FollowRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;

public class FollowBtnView extends LinearLayout implements View.OnClickListener {
    private Context context;
    /**
     * Current relationship to the target user; its status picks the button look, and its targetId
     * is the id sent in follow and unfollow requests.
     */
    public Invitation relationship;
    public ViewFlipper viewFlipper;
    public LinearLayout followButton;
    private TextView textView;
    /**
     * Set only by bind; the state methods, popups and runOnUiThread calls all dereference it, so
     * they need bind to have run first.
     */
    private Activity activity;
    public UserProfile user;

    public FollowBtnView(Context context) {
        super(context);
        initView(context);

    }

    public void follow(){
        showLoading();

        // Every show*State method ends with hideLoading, so on success the loading view is cleared
        // through updateButtonState rather than here.
        new FollowRequest(context).followUser(relationship.targetId, new FollowRequest.FollowUserListener() {
            @Override
            public void onSuccess(final Invitation relationship) {
                // Replaces the field with the server's Invitation; dismissError reads this field
                // to redraw the button and to post the event.
                FollowBtnView.this.relationship = relationship;
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> {
                    updateButtonState();
                    EventBus.getDefault().post(new ChatWithRoom(user, relationship));
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                activity.runOnUiThread(() -> {
                    // On failure only the loading view is swapped back and the button re-enabled;
                    // the previous look and relationship stay as they were.
                    hideLoading();
                    new MessagePopup(activity).showError(activity.getString(R.string.unable_to_follow_user));
                });
            }
        });
    }

    public void showFollowState(){
        setTextBtn(activity.getString(R.string.follow));
        textView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        followButton.setBackground(activity.getResources().getDrawable(R.drawable.selector_button_accent_full));
        hideLoading();
    }

    public void showFollowingState(){
        setTextBtn(activity.getString(R.string.following));
        textView.setTextColor(activity.getResources().getColor(R.color.colorTextPrimary));
        textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        followButton.setBackground(activity.getResources().getDrawable(R.drawable.selector_button_stroke_primary));
        hideLoading();
    }

    public void showRequestSentState(){
        setTextBtn(activity.getString(R.string.request_sent));
        textView.setTextColor(activity.getResources().getColor(R.color.colorTextPrimary));
        textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        followButton.setBackground(activity.getResources().getDrawable(R.drawable.selector_button_stroke_primary));
        hideLoading();
    }

    /**
     * Maps status to a look: ACCEPTED shows following, PENDING and REJECTED both show request
     * sent, and a null status shows follow.
     */
    public void updateButtonState(){
        if (relationship.status != null){
            switch (relationship.status){
                case ACCEPTED:
                    showFollowingState();
                    break;
                case PENDING:
                    showRequestSentState();
                    break;
                case REJECTED:
                    showRequestSentState();
                    break;
            }
        } else {
            showFollowState();
        }
    }

    public void showLoading(){
        // Child 1 of the flipper is shown while a request runs, and disabling the button stops
        // further clicks until hideLoading runs.
        viewFlipper.setDisplayedChild(1);
        followButton.setEnabled(false);
    }

    public void hideLoading(){
        viewFlipper.setDisplayedChild(0);
        followButton.setEnabled(true);
    }

    public void confirmUnfollow(){
        // The popup's confirm action is the only path from here to unfollow.
        SingleMessagePopup popup = new SingleMessagePopup(activity, activity.getString(R.string.unfollow),
                activity.getString(R.string.are_you_sure_do_you_want_to_unfollow_this_user_),
                activity.getString(R.string.unfollow),
                () ->
                        unfollow()
        );

        popup.showPopup();
    }

    public void unfollow() {
        showLoading();

        new FollowRequest(context).unfollowUser(relationship.targetId, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(final int code,  final ErrorMapper.ErrorType error) {
                activity.runOnUiThread(() -> {
                    hideLoading();
                    new MessagePopup(activity).showError(activity.getString(R.string.unable_to_unfollow_user));
                });
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> {
                    // Clearing status and invitationId sends updateButtonState into its null
                    // branch, which shows the follow look again.
                    relationship.status = null;
                    relationship.invitationId = null;

                    updateButtonState();
                    EventBus.getDefault().post(new ReportHolder(user, relationship));
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.followBtn1443){
            onButtonClicked();
        }
    }

    public void setTextBtn(String text){
        textView.setText(text);
    }

    public void setTextSize(int unit){
        // The argument is used as a size in sp, not as a unit constant.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, unit);
    }

    public void initView(Context context){
        this.context = context;
        setOrientation(HORIZONTAL);

        View v = inflate(getContext(), R.layout.follow_button_view, this);

        viewFlipper = v.findViewById(R.id.followViewFlipper);

        textView = v.findViewById(R.id.followText);

        // The click listener is on this inner button, so onClick matches that button's id rather
        // than this layout's id.
        followButton = v.findViewById(R.id.followBtn1443);
        followButton.setOnClickListener(this);
    }

    public FollowBtnView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FollowBtnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Uses the profile's own following Invitation when present. Otherwise it builds one whose
     * userId is the saved user's id (null when nobody is saved) and whose targetId is the
     * profile's id; status is not set here.
     */
    public void bind(Activity activity, UserProfile user){
        this.activity = activity;
        this.user = user;

        // get relationship with current user
        if (user.following != null) {
            relationship = user.following;
        } else {

            // try to load current logged in user
            UserProfile userProfile = UserApi.loadSavedUser(activity);

            relationship = new Invitation();
            relationship.userId = userProfile == null ? null : userProfile.id;
            relationship.targetId = user.id;
        }

        // update button initial state
        updateButtonState();
    }

    /**
     * Does nothing when no relationship is bound. With no saved user it opens login, and when the
     * saved user is the target itself nothing happens. A null status starts a follow, ACCEPTED or
     * PENDING asks to confirm an unfollow, and REJECTED is ignored. For example, status PENDING
     * leads to confirmUnfollow, and confirming calls unfollow.
     */
    public void onButtonClicked() {
        if (relationship != null) {

            // load user to check if it's logged in
            UserProfile userProfile = UserApi.loadSavedUser(context);

            if (userProfile != null) {
                if (!userProfile.id.equals(relationship.targetId)) {

                    if (relationship.status != null) {

                        // ask user to confirm unfollow in a popup
                        if (relationship.status == Invitation.InvitationStatus.ACCEPTED ||
                                relationship.status == Invitation.InvitationStatus.PENDING)
                            confirmUnfollow();

                    } else {
                        follow();
                    }
                }
            } else {
                LoginActivity.start(activity);
            }
        }
    }
}
