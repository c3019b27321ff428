/*
 * Renders an invite card whose button click is passed to an InviteListener, if one is set. The
 * subtitle is chosen at inflate time from the saved AppConfig. setGroupMode later swaps the title
 * and subtitle for sharing a given group.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Group;
import com.solsalor.android.network.api.ConfigApi;

public class InviteView extends LinearLayout implements View.OnClickListener {

    private InviteListener listener;
    private InviteMode mode = InviteMode.FRIENDS;

    public enum InviteMode { GROUP, FRIENDS }

    public InviteView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        setOrientation(VERTICAL);

        inflate(getContext(), R.layout.invite_friends_group, this);

        LinearLayout inviteBtn = findViewById(R.id.inviteBtnView);
        inviteBtn.setOnClickListener(this);

        TextView subtitle = findViewById(R.id.subtitleView);
        // When no config is saved or premium is off, the generic groups subtitle is used instead
        // of the subscription text.
        AppConfig config = ConfigApi.loadConfig(context);

        if (config != null && config.premiumEnabled) {
            subtitle.setText(context.getString(R.string.and_both_will_receive_one_free_month_subscription));
        } else {
            subtitle.setText(getContext().getString(R.string.and_create_private_and_public_groups_aboout_common_printings_and_interests));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.inviteBtnView) {
            if (listener != null)
                listener.onInviteClicked();
        }
    }

    /**
     * Overwrites the subtitle chosen in initView, so the premium text is replaced in group mode;
     * group must not be null because its title is read.
     */
    public void setGroupMode(Group group) {
        mode = InviteMode.GROUP;

        TextView title = findViewById(R.id.titleView);
        title.setText(group.title);

        TextView subtitle = findViewById(R.id.subtitleView);
        subtitle.setText(getContext().getString(R.string.share_this_group_with_your_friends));
    }

    public void setListener(final InviteListener listener) {
        this.listener = listener;
    }

    public InviteView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InviteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public interface InviteListener {

        void onInviteClicked();
    }
}
