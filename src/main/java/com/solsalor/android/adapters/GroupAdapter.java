/*
 * Lists groups as cards showing image, title, member count, access summary and an
 * unread-publications badge. Rows are matched by group id for removal and for replacing updated
 * groups, and new groups are added at the top. Each change edits the inherited items list and then
 * redraws the whole list.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.UserHolder;
import com.solsalor.android.model.Group;

import java.util.ArrayList;

public class GroupAdapter extends BaseCardAdapter {


    public GroupAdapter(Context context,AdapterListener listener) {
        this.context = context;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object object, int listPosition) {
        // The cast holds because this adapter only creates GroupViewHolder instances.
        super.onBindItem(holder, object, listPosition);
        final GroupViewHolder viewHolder = (GroupViewHolder) holder;
        Group group = (Group) object;
        viewHolder.bind(context, group);


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(GroupViewHolder.layoutRes, parent, false);

        return new GroupViewHolder(view);
    }


    public static class GroupViewHolder extends ItemViewHolder {
        @LayoutRes
        public static int layoutRes = R.layout.card_group;

        private ImageView groupImageView;
        private TextView groupNameView;
        private TextView groupAccessView;
        private TextView membersCountView;
        private LinearLayout unreadLayout;
        private TextView unreadCountView;

        GroupViewHolder(View itemView) {
            super(itemView);

            groupImageView = itemView.findViewById(R.id.groupImageView);
            groupNameView = itemView.findViewById(R.id.groupNameView);
            groupAccessView = itemView.findViewById(R.id.groupAccessView);
            membersCountView = itemView.findViewById(R.id.groupMembersCountView);
            unreadLayout = itemView.findViewById(R.id.unreadPublicationsView);
            unreadCountView =  itemView.findViewById(R.id.unreadPublicationsCountView);

        }

        /**
         * The views are filled from the group's own helpers. The member count goes through the
         * members___s format string, and the access line comes from getSummary.
         */
        public void bind(Context context, Group group) {

            group.loadImage(context.getApplicationContext(), groupImageView);
            groupNameView.setText(group.title);
            membersCountView.setText(String.format(context.getString(R.string.members___s),group.getMembersCountText()));
            groupAccessView.setText(group.getSummary(context));


            // The badge shows only for a positive count: 3 displays "3", while 0 or a negative
            // value hides the whole badge layout. Hiding it in the else branch clears a badge left
            // over on a recycled holder.
            if(group.unreadPublications > 0) {
                unreadLayout.setVisibility(View.VISIBLE);
                unreadCountView.setText(String.format("%d",group.unreadPublications));
            } else {
                unreadLayout.setVisibility(View.GONE);
            }


        }
    }

    /**
     * When up is true the groups are inserted at index 0 in their given order; otherwise they are
     * appended. A null list is left untouched.
     */
    public void addGroups(ArrayList<Group> gps, boolean up) {

        if (this.items != null) {
            if (up) {
                this.items.addAll(0,gps);
            } else {
                this.items.addAll(gps);
            }

            this.items = this.items;

            // A NullPointerException thrown during the refresh is swallowed, so the inserted
            // groups stay in the list.
            try {
                notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
        }

    }

    /**
     * The position must lie inside the list, because ArrayList.set throws
     * IndexOutOfBoundsException otherwise.
     */
    public void setGroup(int position, Group group) {
        if (this.items != null) {
            ((ArrayList<Group>) this.items).set(position, group);
            this.items = this.items;
            notifyDataSetChanged();

        }
    }

    /**
     * Remove group
     */
    public void removeGroup(Group group) {
        if(this.items!=null) {

            int poitionToDelete = -1;
            // With duplicate ids, the last match found determines which entry is removed.
            for (Group publication : (ArrayList<Group>) this.items) {
                if (publication.id.equals(group.id)) {
                    poitionToDelete = items.indexOf(publication);
                }
            }

            if(poitionToDelete!=-1) {
                items.remove(poitionToDelete);
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Group updated
     */
    public void onGroupUpdated(AccountHolder groupHolder) {
        if(this.items!=null) {

            int poitionToChange = -1;
            for (Group publication : (ArrayList<Group>) this.items) {
                if (publication.id.equals(groupHolder.account.id)) {
                    poitionToChange = items.indexOf(publication);
                }
            }

            if(poitionToChange!=-1) {
                setGroup(poitionToChange,groupHolder.account);

            }

        }
    }

    /**
     * Group created
     */
    public void onGroupCreated(UserHolder groupHolder) {
        if(this.items!=null) {
            ArrayList<Group> list = new ArrayList<>();
            list.add(groupHolder.user);
            addGroups(list,true);
            notifyDataSetChanged();
        }
    }

}
