/*
 * Shows a group's members as cards and decides, from the viewing member's role, which admin
 * controls each card offers. The adapter holds the viewing member and passes it to every bind.
 * MemberViewHolder reads the avatar, name and status views once, then sends clicks to a
 * MemberActionListener along with the member it last bound. Regular users only see a "member
 * since" line. Owners and admins also get a ViewFlipper of controls whose visibility depends on
 * the member's status, on whether the card is their own and on whether it shows an owner. The list
 * helpers below change the base adapter's items and redraw the whole list.
 */
package com.solsalor.android.adapters;

import android.content.Context;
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
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.model.UserProfile;

import java.util.ArrayList;

public class MemberAdapter extends BaseCardAdapter<GroupMember> {

    /**
     * Member whose role decides which controls every card shows. It may be null, in which case
     * each card renders the plain USER view.
     */
    private GroupMember currentMember;

    /**
     * The listener goes through setListener and is read back with getListener in
     * onCreateViewHolder, where the holder casts it. It must therefore implement
     * MemberActionListener, or a ClassCastException follows.
     */
    public MemberAdapter(Context context, GroupMember currentMember, MemberActionListener listener) {
        this.context = context;
        setListener(listener);
        this.currentMember = currentMember;
    }

    @Override
    public void onBindItem(ItemViewHolder viewHolder, Object item, int position) {
        super.onBindItem(viewHolder, item, position);
        // Both casts assume every item is a GroupMember and every holder was created by
        // onCreateViewHolder below.
        MemberViewHolder holder = (MemberViewHolder)viewHolder;
        GroupMember member = (GroupMember)item;
        holder.bind(context, member, currentMember);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(MemberViewHolder.layoutId, parent, false);
        return new MemberViewHolder(view, getListener());
    }

    /**
     * Callbacks fired from card clicks. Each one receives the GroupMember most recently bound to
     * the clicked card.
     */
    public interface MemberActionListener extends AdapterListener {
        void onImageClick(GroupMember member, UserProfile user);
        void onEditClick(GroupMember groupMember);
        void onDeleteClick(GroupMember groupMember);
        void onAcceptClick(GroupMember groupMember);
        void onRejectClick(GroupMember groupMember);
    }

    public static class MemberViewHolder extends ItemViewHolder
            implements View.OnClickListener {

        @LayoutRes public static int layoutId = R.layout.card_member;
        private MemberActionListener listener;

        private CircularImageView avatarView;
        private TextView nameView;
        private TextView statusView;
        private ImageView deleteButton;
        private ImageView editButton;
        private ImageView acceptButton;
        private ImageView rejectButton;
        private ViewFlipper adminFlipper;

        private GroupMember member;

        MemberViewHolder(View view, AdapterListener listener) {
            super(view);
            avatarView = view.findViewById(R.id.userImageView);
            nameView = view.findViewById(R.id.userNameTextView);
            statusView = view.findViewById(R.id.userStatusTextView);
            deleteButton = view.findViewById(R.id.deleteMember);
            editButton = view.findViewById(R.id.editMember);
            acceptButton = view.findViewById(R.id.acceptView);
            rejectButton = view.findViewById(R.id.rejectView);
            adminFlipper = view.findViewById(R.id.viewFlipperAdmin);
            setListener(listener);

            setClickListeners();
        }

        private void setClickListeners() {
            avatarView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            editButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            acceptButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);
        }

        public void setListener(AdapterListener listener) {
            // A listener that is not a MemberActionListener throws ClassCastException. A null
            // listener is kept, and every click is then ignored.
            this.listener = (MemberActionListener)listener;
        }

        @Override
        public void onClick(View view) {
            // Avatar and name share one action, which passes the member's user along with the
            // member.
            switch (view.getId()) {
                case R.id.userImageView:
                case R.id.userNameTextView:
                    if (listener != null) listener.onImageClick(member,
                            member.user);
                    break;
                case R.id.editMember:
                    if (listener != null) listener.onEditClick(member);
                    break;
                case R.id.deleteMember:
                    if (listener != null) listener.onDeleteClick(member);
                    break;
                case R.id.acceptView:
                    if (listener != null) listener.onAcceptClick(member);
                    break;
                case R.id.rejectView:
                    if (listener != null) listener.onRejectClick(member);
                    break;
                default:break;
            }
        }

        public void bind(Context context, GroupMember member, GroupMember currentMember) {
            // Kept so onClick reports the member currently shown, since holders are reused for
            // different positions.
            this.member = member;

            member.user.loadAvatar(context.getApplicationContext(), avatarView);
            nameView.setText(member.user.nick);

            // A null current member falls back to USER. The OWNER and ADMIN branch therefore only
            // runs when currentMember is non-null and its id can be read.
            GroupMember.MemberRole role = GroupMember.MemberRole.USER;
            if (currentMember != null) role = currentMember.role;

            // regular users only see the membership date
            switch (role) {
                case USER:
                    adminFlipper.setVisibility(View.GONE);
                    statusView.setText(String.format(context.getString(R.string.member_since__s),
                            member.getCreatedDate()));
                    break;
                case OWNER:
                case ADMIN:
                    adminFlipper.setVisibility(View.VISIBLE);
                    switch (member.status) {
                        case BANNED:
                            adminFlipper.setDisplayedChild(0);
                            statusView.setText(context.getString(R.string.banned__only_admins_owners_can_see_this_));
                            statusView.setTextColor(context.getResources().getColor(R.color.colorRed));
                            break;
                        case ACCEPTED:
                            adminFlipper.setDisplayedChild(0);
                            statusView.setText(String.format(context.getString(R.string.member_since__s),
                                    member.getCreatedDate()));
                            statusView.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
                            break;
                        case PENDING:
                            adminFlipper.setDisplayedChild(1);
                            statusView.setText(context.getString(R.string.waiting_approval));
                            statusView.setTextColor(context.getResources().getColor(R.color.colorLoading));
                            break;
                    }

                    // hide controls for your own card
                    if (currentMember.id.equals(member.id)) {
                        adminFlipper.setVisibility(View.GONE);
                    } else {
                        adminFlipper.setVisibility(View.VISIBLE);
                    }

                    // hide delete button for users that are banned
                    if (member.status == GroupMember.MembershipStatus.BANNED) {
                        adminFlipper.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the delete button's space in the
                        // layout, so the other controls do not shift.
                        deleteButton.setVisibility(View.INVISIBLE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    // make sure only the owner can see the owners buttons
                    if (member.role == GroupMember.MemberRole.OWNER
                        && !currentMember.id.equals(member.id)) {
                        adminFlipper.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Scans the whole list, so with duplicate ids the last match is the one removed. An unknown id
     * leaves the list and the view untouched.
     */
    public void removeMember(String id) {
        GroupMember hit = null;
        for (int i=0; i<items.size(); i++) {
            if (((GroupMember)items.get(i)).id.equals(id)) {
                hit = (GroupMember)items.get(i);
            }
        }
        if (hit != null) {
            items.remove(hit);
            notifyDataSetChanged();
        }
    }

    /**
     * ArrayList.set throws IndexOutOfBoundsException for an index outside the list. When items is
     * null nothing happens.
     */
    public void replaceMember(int index, GroupMember member) {
        if (items != null) {
            ((ArrayList)items).set(index, member);
            notifyDataSetChanged();
        }
    }

    /**
     * Prepending uses addAll at index 0, which keeps the incoming order ahead of the existing
     * rows. The whole list is redrawn, not just the inserted range.
     */
    public void addMembers(ArrayList<GroupMember> groupMembers, boolean atBeginning) {
        if (items != null) {
            if (atBeginning) {
                ((ArrayList)items).addAll(0, groupMembers);
            } else {
                ((ArrayList)items).addAll(groupMembers);
            }
            // A NullPointerException raised while notifying is swallowed, so the members stay in
            // the list even if the redraw call fails.
            try {
                notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
        }
    }

}
