/*
 * Shows UserProfile search results as rows with the user's nick and a circular avatar. Each bind
 * sets the nick, hides the status line and loads the avatar through the profile's own loadAvatar.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.model.UserProfile;

public class UserSearchAdapter extends SelectableListAdapter {

    public UserSearchAdapter(Context c, AdapterListener listener) {
        this.context = c;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        // The cast holds because onCreateViewHolder only creates UserSearchHolder instances, and
        // the bound item must be a UserProfile.
        UserSearchHolder userSearchHolder = (UserSearchHolder) holder;
        userSearchHolder.bind(context, (UserProfile) item);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(UserSearchHolder.layoutId, parent, false);
        return new UserSearchHolder(v);
    }


    public static class UserSearchHolder extends ItemViewHolder {


        @LayoutRes
        public static int layoutId = R.layout.search_user_item;

        /**
         * CircularImageView crops the avatar into a circle on its own, so the holder does no
         * clipping.
         */
        private CircularImageView avatarView;
        private TextView titleView;
        private TextView statusView;

        UserSearchHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.userNameTextView);
            statusView = itemView.findViewById(R.id.userStatusTextView);
            avatarView = itemView.findViewById(R.id.userImageView);



        }


        public void bind(Context c, UserProfile item) {
            this.titleView.setText(item.nick);
            // The status line is hidden on every bind, so this layout never shows a status.
            this.statusView.setVisibility(View.GONE);
            // Passes the application context to the loader rather than the context handed in.
            item.loadAvatar(c.getApplicationContext(), this.avatarView);

        }
    }
}
