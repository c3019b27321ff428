/*
 * Shows one user's badges. onCreate reads the UserProfile passed as the "user" extra and titles
 * the screen by whether its id matches the saved signed-in profile. It then calls onRetry, which
 * requests that user's badges through BadgeRequest. Each callback hops to the UI thread and shows
 * the list, an empty-state message or an error view, and tapping a badge opens a BadgeInfoPopup.
 * The user field set in bindUser is state that onRetry and updateEmptyState both read, so it must
 * be bound first.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.solsalor.android.R;
import com.solsalor.android.adapters.BadgeAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.model.Badge;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.BadgeRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.BadgeInfoPopup;

import java.util.ArrayList;

public class BadgesActivity extends ParentActivity implements SelectableListAdapter.AdapterListener {

    /**
     * Profile whose badges are shown; while it is null, onRetry sends no request.
     */
    public UserProfile user;
    public BadgeAdapter adapter;

    /**
     * The profile travels as a Serializable extra under the "user" key, which onCreate reads back
     * with the same key.
     */
    public static void start(final Activity activity, final UserProfile user) {
        final Intent intent = new Intent(activity, BadgesActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    // region Propagate
    public void bindUser(final UserProfile user) {
        this.user = user;
        final TextView titleView = findViewById(R.id.titleView);
        // A null user leaves the title as the layout set it. With no saved profile the user counts
        // as someone else, so the nick-based title is used.
        if (user != null) {
            final UserProfile myself = UserApi.loadSavedUser(this);
            if (myself != null && user.id.equals(myself.id)) {
                titleView.setText(getString(R.string.your_badges));
            } else {
                titleView.setText(String.format(getString(R.string._badges), user.nick));
            }
        }
    }
    // endregion

    // region Activity lifecycle
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_badges);
        final UserProfile user = (UserProfile) getIntent().getSerializableExtra("user");
        // Binding must come before onRetry, which reads the user field to decide whether to
        // request anything.
        bindUser(user);

        onRetry();
    }
    // endregion

    // region Parent methods
    @Override
    public void onRetry() {
        super.onRetry();
        if (user != null) {
            // Each callback posts its work with runOnUiThread because it changes views, which only
            // the UI thread may do.
            new BadgeRequest(this)
                    .getUserBadges(user.id, new BadgeRequest.BadgesCallback() {
                        @Override
                        public void dismissError() {
                            runOnUiThread(() -> showContent());
                        }

                        @Override
                        public void onBadgesLoaded(final ArrayList<Badge> badges) {
                            runOnUiThread(() -> showBadges(badges));
                        }

                        @Override
                        public void handleError(final int code, final ErrorMapper.ErrorType type) {
                            // The code and error type are not used; every failure shows the same
                            // message.
                            runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_badges)));
                        }
                    });
        }
    }
    // endregion

    // region Show
    public void updateEmptyState(final boolean empty) {
        // Child 1 is shown for an empty result and child 0 for the list. It reads user.id, so it
        // relies on user being set, as it is whenever a badge request was sent.
        final ViewFlipper flipper = findViewById(R.id.resultsViewFlipper);
        flipper.setDisplayedChild(empty ? 1 : 0);
        if (empty) {
            final TextView subtitle = findViewById(R.id.noSubtitleView);
            final UserProfile myself = UserApi.loadSavedUser(this);
            if (myself != null && user.id.equals(myself.id)) {
                subtitle.setText(getString(R.string.you_dont_have_any_badge_yet));
            } else {
                subtitle.setText(String.format(getString(R.string._dont_have_badges_yet), user.nick));
            }
        }
    }

    public void showBadges(final ArrayList<Badge> badges) {
        // A null list is treated like an empty one. The adapter and its Flexbox layout manager are
        // built once, on the first non-empty result, and later loads such as a retry only replace
        // the items. For example, a first load of 3 badges creates the adapter; a retry returning
        // 0 keeps it but flips to the empty child.
        if (badges != null && badges.size() > 0) {
            if (adapter == null) {
                final RecyclerView recyclerView = findViewById(R.id.rv_badges);
                // This activity is passed as the adapter listener, so a tapped badge reaches
                // onItemClick.
                adapter = new BadgeAdapter(this, this);
                final FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
                layoutManager.setFlexDirection(0);
                layoutManager.setJustifyContent(2);
                layoutManager.setAlignItems(2);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }
            adapter.setItems(badges);
            updateEmptyState(false);
        } else {
            updateEmptyState(true);
        }
    }
    // endregion

    // region User action
    public void openBadge(final Badge badge) {
        final BadgeInfoPopup popup = new BadgeInfoPopup(this, badge);
        popup.showPopup();
    }
    // endregion

    // region Adapter listener
    @Override
    public void onItemClick(final Object data) {
        // The cast holds because the adapter is only filled with Badge items from showBadges.
        openBadge((Badge) data);
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }
    // endregion
}
