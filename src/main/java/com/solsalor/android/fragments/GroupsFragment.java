/*
 * Shows the user's groups in a paged, pull-to-refresh list. It also provides a floating button for
 * creating a group, an alerts badge, and an empty state that links to group search. reload()
 * resets paging and fetches page 0. showGroups builds the adapter on the first non-empty result
 * and adds a scroll listener that calls loadNextPage when the last row is visible and no refresh
 * spinner is running. Both paths share page and hasMore. Events from EventBus update the adapter
 * in place when groups are created, edited, joined or left, and update the badge count.
 */
package com.solsalor.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.adapters.GroupAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.MemberHolder;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.helpers.UserHolder;
import com.solsalor.android.helpers.VoteHolder;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.GroupRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.InviteView;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.wizard.group.WizardCreateGroupInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

public class GroupsFragment extends ParentFragment implements SelectableListAdapter.AdapterListener {

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Number of the last page requested. reload starts at 0, so the first scroll to the end
     * requests page 1.
     */
    public int page = 0;
    /**
     * Cleared when a page returns null or empty, and set true again only by reload. While it is
     * false, loadNextPage returns without a request.
     */
    public boolean hasMore = true;

    /**
     * Null until the first non-empty result arrives. reload sets it back to null so that the next
     * result rebuilds the list instead of appending to it.
     */
    public GroupAdapter adapter;

    /**
     * Kept so that showGroups can remove the previous paging listener before adding a new one
     * after a reload; otherwise one paging listener would pile up per rebuild.
     */
    private RecyclerView.OnScrollListener pageScrollListener;


    /**
     * Looks the views up again from rootView. When shown, the button routes clicks to onClick,
     * hides while the list scrolls down (dy > 0) and reappears when it scrolls up (dy < 0).
     */
    private void setupFabScroll(boolean isShown) {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_groups);
        FloatingActionButton floatingActionButton = rootView.findViewById(R.id.fab);

        if (isShown) {
            floatingActionButton.show();
            floatingActionButton.setOnClickListener(this);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && floatingActionButton.isShown()) {
                        floatingActionButton.hide();
                    } else if (dy < 0 && !floatingActionButton.isShown()) {
                        floatingActionButton.show();
                    }
                }
            });
        } else {
            floatingActionButton.hide();
        }
    }

    /**
     * Requests the page after the current one and hands a successful result to showGroups, which
     * appends it because page is no longer 0.
     */
    public void loadNextPage() {
        if (!hasMore) {
            return;
        }

        // page is incremented before the request and captured, so the error handler knows which
        // page it asked for.
        page++;
        final int requestedPage = page;

        // While the spinner is on, the paging listener in showGroups will not start another
        // request; dismissError or handleError turn it off here.
        swipeRefresh.setRefreshing(true);

        new GroupRequest(getActivity()).getUserGroups(null, null, page, new GroupRequest.GroupListListener() {

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> swipeRefresh.setRefreshing(false));
                }
            }

            @Override
            public void onGroupList(ArrayList<Group> result) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        showGroups(result);
                    });
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // The page number is rolled back only if nothing has changed page since
                        // the request. For example, if page 2 fails while page is still 2, page
                        // becomes 1 and the next scroll to the end retries page 2. If a reload has
                        // reset page to 0 meanwhile, it is left alone.
                        if (page == requestedPage) {
                            page--;
                        }
                        swipeRefresh.setRefreshing(false);
                        MessagePopup messagePopup = new MessagePopup(getActivity());
                        messagePopup.showError(getString(R.string.unable_to_loas_more_groups));
                    });
                }
            }
        });
    }

    /**
     * A null or empty result is treated as the end of the data. hasMore is cleared, and the empty
     * state appears only if nothing is listed yet. For example, an empty page 3 keeps the existing
     * rows on screen.
     */
    public void showGroups(ArrayList<Group> result) {
        if (result == null || result.size() <= 0) {
            if (adapter == null || adapter.getItemCount() == 0) {
                showEmptyState(true);
            }
            hasMore = false;
            return;
        }

        // Runs only for the first non-empty result after a reload. It creates the adapter, a
        // single-column grid, and the paging listener.
        if (adapter == null) {
            adapter = new GroupAdapter(getContext(), this);
            recyclerView.setAdapter(adapter);
            swipeRefresh.setOnRefreshListener(this::reload);

            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
            recyclerView.setLayoutManager(layoutManager);

            if (pageScrollListener != null) {
                recyclerView.removeOnScrollListener(pageScrollListener);
            }
            recyclerView.addOnScrollListener(pageScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (adapter != null) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        // Fires when the final adapter position is visible. For example, with 20
                        // rows and last visible position 19, it calls loadNextPage unless the
                        // spinner shows a request in progress.
                        if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1 && !swipeRefresh.isRefreshing()) {
                            loadNextPage();
                        }
                    }
                }
            });
        }

        // A later page is appended when rows already exist. A page-0 result, or any result while
        // the adapter is empty, replaces the items.
        if (adapter.getItemCount() > 0 && page != 0) {
            adapter.addGroups(result, false);
        } else {
            adapter.setItems(result);
        }

        showEmptyState(false);
    }

    @Override
    public void onClick(View v) {
        // The parent class sees every click first. The switch then handles the three views wired
        // to this listener here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.search_groups:
                SearchActivity.start(getActivity(), Section.Target.GROUP, SearchFragment2.SelectionMode.NORMAL,
                        getString(R.string.explore_groups), null, null);
                break;

            case R.id.fab:
                // Only a signed-in user can start the group creation wizard; anyone else is sent
                // to login.
                if (UserApi.hasActiveUser(getActivity())) {
                    WizardCreateGroupInfo.start(getActivity());
                } else {
                    LoginActivity.start(getActivity());
                }
                break;

            case R.id.alertsBtn:
                NotificationActivity.start(getActivity());
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's whole lifetime, from onCreate to onDestroy, rather
        // than the lifetime of its view.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view lookups below rely on the layout inflated here.
        inflateContent(R.layout.fragment_groups);

        swipeRefresh = rootView.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this::reload);
        // The spinner is turned on before the first load, which keeps paging from firing until
        // that load settles.
        swipeRefresh.setRefreshing(true);

        recyclerView = rootView.findViewById(R.id.rv_groups);

        rootView.findViewById(R.id.alertsBtn).setOnClickListener(this);

        InviteView inviteView = rootView.findViewById(R.id.inviteMembersView);
        inviteView.setListener(() -> {
            // The handler is stored in the inherited resultListener field before the invite
            // starts.
            resultListener = new DeepLinkHandler(getActivity());
            ((DeepLinkHandler) resultListener).inviteUser();
        });

        setupFabScroll(true);

        // Bottom navigation hiding and the badge apply only when the host is MainActivity. The
        // badge is set from the host's current unread count through the same handler that events
        // use.
        if (getActivity() instanceof MainActivity) {
            setupBottomNavHiding();
            int unreadCount = ((MainActivity) getActivity()).unreadCount;
            onNotificationsUnreadCountEvent(new ScoreHolder(unreadCount));
        }

        reload();

        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupCreatedEvent(UserHolder holder) {
        if (adapter != null) {
            adapter.onGroupCreated(holder);
        } else {
            ArrayList<Group> result = new ArrayList<>();
            result.add(holder.user);
            showGroups(result);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupEditedEvent(AccountHolder holder) {
        if (adapter != null) {
            adapter.onGroupUpdated(holder);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinedToGroupEvent(VoteHolder voteHolder) {
        ArrayList<Group> groups = new ArrayList<>();
        groups.add(voteHolder.vote);
        // If the list already has rows, the joined group is added through addGroups with the flag
        // set to true. Otherwise showGroups creates or fills the list.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.addGroups(groups, true);
        } else {
            showGroups(groups);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsUnreadCountEvent(ScoreHolder holder) {
        if (getActivity() instanceof MainActivity) {
            ImageBadgeView alertBtn = rootView.findViewById(R.id.alertsBtn);
            int crCount = holder.score;

            // A count of zero hides both the counter and the badge. Any other value is shown, so 5
            // displays as 5.
            if (crCount == 0) {
                alertBtn.setShowCounter(false);
                alertBtn.setVisibleBadge(false);
            } else {
                alertBtn.setShowCounter(true);
                alertBtn.setVisibleBadge(true);
                alertBtn.setBadgeValue(crCount);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnJoinedToGroupEvent(MemberHolder memberHolder) {
        // Removes the group the user left, and shows the empty state once the last row is gone.
        if (adapter != null) {
            adapter.removeGroup(memberHolder.member);
            if (adapter.getItemCount() == 0) {
                showEmptyState(true);
            }
        }
    }

    /**
     * Shows either the empty view or the list, never both. The search link is wired only when the
     * empty view is shown.
     */
    public void showEmptyState(boolean isEmptyState) {
        RelativeLayout emptyState = rootView.findViewById(R.id.no_groups);
        emptyState.setVisibility(isEmptyState ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmptyState ? View.GONE : View.VISIBLE);
        if (isEmptyState) {
            rootView.findViewById(R.id.search_groups).setOnClickListener(this);
        }
    }

    @Override
    public void reload() {
        swipeRefresh.setRefreshing(true);

        page = 0;
        hasMore = true;
        adapter = null;

        new GroupRequest(getActivity()).getUserGroups(null, null, page, new GroupRequest.GroupListListener() {

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        // showContent is called here after the spinner stops, which loadNextPage's
                        // dismissError does not do.
                        showContent();
                    });
                }
            }

            @Override
            public void onGroupList(ArrayList<Group> result) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showGroups(result));
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        showErrorView(getString(R.string.unable_to_load_groups));
                    });
                }
            }
        });
    }

    /**
     * Hides the bottom navigation on downward scroll and restores it on upward scroll. A scroll
     * with dy of 0 changes nothing.
     */
    public void setupBottomNavHiding() {
        final AHBottomNavigation bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    bottomNavigation.hideBottomNavigation(true);
                } else if (dy < 0) {
                    bottomNavigation.restoreBottomNavigation(true);
                }
            }
        });
    }

    @Override
    public void onItemClick(Object object) {
        // Rows are Group objects, and a click opens that group's screen by its id.
        Group group = (Group) object;
        GroupActivity.start(getActivity(), group.id);
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }
}
