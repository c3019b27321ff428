/*
 * Shows follower and follow-request cards for user profiles and lets the screen edit the list in
 * place. onCreateViewHolder inflates a FollowerViewHolder and hands it the adapter's listener.
 * onBindItem passes each UserProfile to the holder, which sets the avatar, name, follow button and
 * status from the profile's follower invitation. Card taps reach the listener as profile, accept,
 * reject, delete or options actions. The mutator methods find profiles by id in the inherited
 * items list, change that list, and then redraw everything with notifyDataSetChanged.
 */
package com.solsalor.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.FollowBtnView;

import java.util.ArrayList;

public class FollowerAdapter extends BaseCardAdapter {
    /**
     * Kept apart from the inherited context because the holder's bind needs an Activity, for the
     * saved-user lookup and the follow button.
     */
    private Activity activity;

    public FollowerAdapter(Activity context, FollowerActionListener listener) {
        this.activity = context;
        this.context = context;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object object, int listPosition) {
        super.onBindItem(holder, object, listPosition);
        final FollowerViewHolder viewHolder = (FollowerViewHolder) holder;
        UserProfile user = (UserProfile) object;
        viewHolder.bind(activity, user);
    }

    /**
     * Callbacks for the actions a follower card offers; each receives the profile bound to the
     * tapped card.
     */
    public interface FollowerActionListener extends AdapterListener {
        void onAccept(UserProfile f);

        void onDelete(UserProfile f);

        void onOptions(UserProfile f);

        void onReject(UserProfile f);

        void onProfileClick(UserProfile f);
    }

    /**
     * Removes the profile whose id equals user.id. Nothing happens when the list is null or no id
     * matches.
     */
    public void removeUser(UserProfile user) {
        if (this.items != null) {
            int position = -1;

            // The loop does not stop at the first hit, so with duplicate ids the last matching
            // profile's position is kept.
            for (UserProfile p : (ArrayList<UserProfile>) this.items) {
                if (p.id.equals(user.id)) {
                    position = items.indexOf(p);
                }
            }

            if (position != -1) {
                items.remove(position);

                notifyDataSetChanged();
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(FollowerViewHolder.layoutRes, parent, false);

        return new FollowerViewHolder(view, getListener());
    }

    /**
     * Swaps in the updated invitation on every profile whose current follower invitation has the
     * same invitationId. The status line and action buttons for those rows change on the next
     * bind. Profiles without a follower are skipped.
     */
    public void updateFollowRequest(Invitation invitation) {

        for (int i = 0; i < this.items.size(); i++) {
            if (((UserProfile) this.items.get(i)).follower != null) {
                if (((UserProfile) this.items.get(i)).follower.invitationId.equals(invitation.invitationId)) {
                    ((UserProfile) this.items.get(i)).follower = invitation;
                }
            }
        }

        // The whole list is redrawn even when no invitation matched.
        this.notifyDataSetChanged();
    }

    /**
     * Removes the last profile whose id equals the given id. If there is no match, the list is not
     * changed and nothing is redrawn.
     */
    public void removeUserById(String id) {
        UserProfile u = null;
        for (int i = 0; i < this.items.size(); i++) {
            if (((UserProfile) this.items.get(i)).id.equals(id)) {
                u = ((UserProfile) this.items.get(i));
            }
        }

        if (u != null) {
            this.items.remove(u);
            notifyDataSetChanged();
        }
    }

    /**
     * When up is true the new users go in front and keep their own order: items [A,B] plus users
     * [C,D] gives [C,D,A,B]. Otherwise the result is [A,B,C,D]. A null list is left as it is.
     */
    public void addUsers(ArrayList<UserProfile> users, boolean up) {

        if (this.items != null) {
            if (up) {
                this.items.addAll(0,users);
            } else {
                this.items.addAll(users);
            }

            this.items = this.items;

            // A NullPointerException thrown during the refresh is swallowed, so the list change
            // stays in place.
            try {
                notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Only the following flag is copied from the given profile into the matching row; the other
     * fields of the stored profile are kept.
     */
    public void updateUser(UserProfile user) {
        if (this.items != null) {
            int position = -1;

            for (UserProfile p : (ArrayList<UserProfile>) this.items) {
                if (p.id.equals(user.id)) {
                    position = items.indexOf(p);
                }
            }

            if (position != -1) {
                ((UserProfile) this.items.get(position)).following = user.following;
                notifyDataSetChanged();
            }

        }
    }

    /**
     * One follower card. The holder keeps the profile it last bound, so click events can report
     * which profile they belong to.
     */
    public static class FollowerViewHolder extends ItemViewHolder implements View.OnClickListener {
        @LayoutRes
        public static int layoutRes = R.layout.card_follower;
        private FollowerActionListener listener;
        private UserProfile user;
        private CircularImageView avatarView;
        private TextView nameView;
        private TextView statusView;
        private FollowBtnView followButton;
        private ViewFlipper actionFlipper;
        private ImageView acceptButton;
        private ImageView rejectButton;
        private ImageView deleteButton;
        private ImageView optionsButton;

        FollowerViewHolder(View itemView, AdapterListener listener) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.userImageView);
            nameView = itemView.findViewById(R.id.userNameTextView);
            statusView = itemView.findViewById(R.id.statusTextView);
            followButton = itemView.findViewById(R.id.followBtn);
            actionFlipper = itemView.findViewById(R.id.viewFlipper);
            acceptButton = itemView.findViewById(R.id.acceptView);
            rejectButton = itemView.findViewById(R.id.rejectView);
            deleteButton = itemView.findViewById(R.id.deleteView);
            optionsButton = itemView.findViewById(R.id.optionsView);

            // The listener is set before the click handlers are attached, so taps always find it.
            setListener(listener);

            bindClickListeners();

        }

        private void bindClickListeners() {
            avatarView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            optionsButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            acceptButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);
        }

        /**
         * This cast means the adapter's listener must be a FollowerActionListener; any other type
         * throws ClassCastException.
         */
        @Override
        public void setListener(AdapterListener listener) {
            this.listener = (FollowerActionListener) listener;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A tap on the avatar and a tap on the name both open the profile.
                case R.id.userImageView:
                case R.id.userNameTextView: {
                    if (listener != null) {
                        listener.onProfileClick(user);
                    }
                    break;
                }
                case R.id.optionsView: {
                    if (listener != null) {
                        listener.onOptions(user);
                    }
                    break;
                }
                case R.id.acceptView: {
                    if (listener != null) {
                        listener.onAccept(user);
                    }
                    break;
                }
                case R.id.rejectView: {
                    if (listener != null) {
                        listener.onReject(user);
                    }
                    break;
                }
                case R.id.deleteView: {
                    if (listener != null) {
                        listener.onDelete(user);
                    }
                    break;
                }
            }
        }

        /**
         * Every view is first reset to its default state, because holders are recycled and could
         * otherwise show the state of an earlier profile. The follower status then overrides that
         * state.
         */
        public void bind(Activity context, UserProfile user) {
            this.user = user;
            user.loadAvatar(context.getApplicationContext(), avatarView);
            nameView.setText(user.nick);
            followButton.setVisibility(View.VISIBLE);
            UserProfile current = UserApi.loadSavedUser(context);
            // The follow button is hidden when the row's id equals the id of the profile returned
            // by UserApi.loadSavedUser.
            if(current!=null) {
                if (current.id.equals(user.id)) {
                    followButton.setVisibility(View.GONE);
                }
            }
            statusView.setVisibility(View.GONE);
            followButton.bind(context, user);
            followButton.setTextSize(12);
            optionsButton.setVisibility(View.GONE);
            // Flipper child 0 shows the default actions; child 1 appears for pending requests and
            // child 2 for rejected ones.
            actionFlipper.setDisplayedChild(0);

            if (user.follower != null) {
                statusView.setVisibility(View.VISIBLE);
                switch (user.follower.status) {
                    // A pending request replaces the follow button with the accept and reject
                    // controls from flipper child 1.
                    case PENDING: {
                        statusView.setText(context.getString(R.string.request_received));
                        statusView.setTextColor(context.getResources().getColor(R.color.colorLoading));
                        statusView.setVisibility(View.VISIBLE);
                        followButton.setVisibility(View.GONE);

                        actionFlipper.setDisplayedChild(1);
                        break;
                    }
                    case REJECTED: {
                        statusView.setText(context.getString(R.string.rejected));
                        statusView.setTextColor(context.getResources().getColor(R.color.colorRed));
                        statusView.setVisibility(View.VISIBLE);
                        followButton.setVisibility(View.GONE);
                        actionFlipper.setDisplayedChild(2);
                        break;
                    }
                    case ACCEPTED: {
                        // The follower_since__s string is filled with the invitation's created-at
                        // text.
                        statusView.setText(String.format(context.getString(R.string.follower_since__s), user.follower.getCreatedAtText()));
                        statusView.setTextColor(context.getResources().getColor(R.color.colorAccent));
                        statusView.setVisibility(View.VISIBLE);
                        followButton.setVisibility(View.VISIBLE);
                        actionFlipper.setDisplayedChild(0);
                        optionsButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

        }
    }
}
