/*
 * Lists the members of one group in a paged, pull-to-refresh list and handles the member actions
 * from its rows. reload resets to page 0 and asks MemberApi for the group with the current role
 * and status filters. loadNextPage asks for the following page once the list scrolls to its last
 * row, and both hand results to showMembers, which builds the adapter on first use. Edits, bans,
 * deletions and acceptances aren't applied to the adapter directly. Instead they are posted on
 * EventBus, RankHolder for a changed member and BadgeHolder for a removed one, and this fragment's
 * own subscribers apply them after checking group id and filters. Group id and filters are set
 * before the view is created, because onCreateView reloads at once.
 */
package com.solsalor.android.members;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.adapters.MemberAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.BadgeHolder;
import com.solsalor.android.helpers.RankHolder;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.MemberApi;
import com.solsalor.android.views.popup.BanMemberPopup;
import com.solsalor.android.views.popup.DeleteMemberPopup;
import com.solsalor.android.views.popup.EditMemberPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MembersFragment extends ParentFragment implements MemberAdapter.MemberActionListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView membersList;

    public MemberAdapter adapter;
    /**
     * The viewing user's own membership, passed to the adapter and to every member popup.
     */
    public GroupMember currentMember = null;
    private String groupId;

    /**
     * Sent with every list request and rechecked when a member changes. A null statusFilters
     * accepts any status in that check, but roleFilters is dereferenced without a null check.
     */
    public ArrayList<GroupMember.MemberRole> roleFilters;
    public ArrayList<GroupMember.MembershipStatus> statusFilters;

    /**
     * Index of the last requested page, starting at 0. hasMore turns false once a page comes back
     * empty or null, which stops loadNextPage.
     */
    public int page = 0;
    public boolean hasMore = true;

    @Override
    public void onEditClick(GroupMember member) {
        Activity activity = getActivity();
        if (activity != null) {
            // Banned members open the ban popup and all others open the edit popup. Both post the
            // result as a RankHolder, so onMemberEditedEvent updates or drops the row.
            if (member.status == GroupMember.MembershipStatus.BANNED) {
                new BanMemberPopup(getActivity(), currentMember, member, edited -> {
                    if (activity != null) {
                        activity.runOnUiThread(() -> EventBus.getDefault().post(new RankHolder(edited)));
                    }
                }).showPopup();
            } else {
                new EditMemberPopup(getActivity(), currentMember, member, (edited, message) -> {
                    if (activity != null) {
                        activity.runOnUiThread(() -> EventBus.getDefault().post(new RankHolder(edited)));
                    }
                }).showPopup();
            }
        }
    }

    @Override
    public void onDeleteClick(GroupMember member) {
        Activity activity = getActivity();
        // A result that comes back banned is posted as an edit so the row can stay under matching
        // filters. Any other result is posted as a removal.
        new DeleteMemberPopup(getActivity(), currentMember, member, deleted -> {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (deleted.status == GroupMember.MembershipStatus.BANNED) {
                        EventBus.getDefault().post(new RankHolder(deleted));
                    } else {
                        EventBus.getDefault().post(new BadgeHolder(deleted));
                    }
                });
            }
        }).showPopup();
    }

    @Override
    public void onItemClick(Object items) {

    }

    @Override
    public void onFooterClick() {

    }

    @Override
    public void onHeaderClick() {

    }

    public void showMembers(ArrayList<GroupMember> members) {
        // An empty or null page only marks the end of the list. For example, an empty page 3 sets
        // hasMore to false and leaves the listed rows as they are.
        if (members != null && members.size() > 0) {
            if (adapter == null) {
                membersList = rootView.findViewById(R.id.rv);

                // The adapter, swipe refresh and scroll listener are set up once, on the first
                // non-empty result.
                adapter = new MemberAdapter(getActivity(), currentMember, this);
                swipeRefresh.setOnRefreshListener(this::reload);
                membersList.setAdapter(adapter);

                // A grid with one column lays the members out as a single list.
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
                membersList.setLayoutManager(layoutManager);

                // Load the next page once the last item becomes visible
                membersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        // This can fire on every scroll while the last row is visible, so the
                        // refreshing check keeps a second page request from starting while one is
                        // shown as running.
                        if (((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                            if (!swipeRefresh.isRefreshing()) {
                                loadNextPage();
                            }
                        }
                    }
                });
            }

            // Page 0 replaces the rows, as after reload. Later pages append, unless the adapter is
            // still empty, in which case they also replace.
            if (adapter.getItemCount() > 0 && page != 0) {
                adapter.addMembers(members, false);
            } else {
                adapter.setItems(members);
            }
        } else {
            this.hasMore = false;
        }
    }

    public void setCurrentMember(GroupMember currentMember) {
        this.currentMember = currentMember;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription lasts from onCreate to onDestroy, longer than the view, so both
        // subscribers check the adapter before using it.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_members);

        swipeRefresh = rootView.findViewById(R.id.swipe);
        membersList = rootView.findViewById(R.id.rv_groups);

        reload();

        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemberDeletedEvent(BadgeHolder badgeHolder) {
        if (adapter != null) {
            // Events for other groups are ignored, so fragments showing different groups don't
            // affect each other.
            if (badgeHolder.badge.groupId.equals(this.groupId)) {
                adapter.removeMember(badgeHolder.badge.id);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemberEditedEvent(RankHolder rankHolder) {
        if (rankHolder.rank.groupId.equals(this.groupId)) {
            int foundIndex = -1;
            if (adapter != null && adapter.items != null) {
                // Finds the position of the listed member with the same id, leaving -1 when it
                // isn't listed.
                for (GroupMember groupMember : adapter.items) {
                    if (groupMember.id.equals(rankHolder.rank.id)) {
                        foundIndex = adapter.items.indexOf(groupMember);
                    }
                }
            }
            // The member stays listed only while its role matches the active filters
            if (foundIndex != -1) {
                if (roleFilters.contains(rankHolder.rank.role) && (statusFilters == null || statusFilters.contains(rankHolder.rank.status))) {
                    adapter.replaceMember(foundIndex, rankHolder.rank);
                } else {
                    adapter.removeMember(rankHolder.rank.id);
                }
            } else {
                // Uses the same filter test as above, where a null statusFilters matches any
                // status.
                if (roleFilters.contains(rankHolder.rank.role) && (statusFilters == null || statusFilters.contains(rankHolder.rank.status))) {
                    ArrayList<GroupMember> groupMembers = new ArrayList<>();
                    groupMembers.add(rankHolder.rank);
                    // A member not yet listed but matching the filter is appended to the listed
                    // rows; with none listed yet it goes through showMembers as a one-item page.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        adapter.addMembers(groupMembers, false);
                    } else {
                        showMembers(groupMembers);
                    }
                }
            }
        }
    }

    @Override
    public void reload() {
        // The list is emptied and paging restarts so that the page 0 result replaces the rows
        // through setItems.
        swipeRefresh.setRefreshing(true);

        this.page = 0;
        this.hasMore = true;

        if (adapter != null) {
            adapter.setItems((ArrayList<GroupMember>) null);
            adapter.notifyDataSetChanged();
        }

        new MemberApi(getActivity()).listMembers(this.groupId, this.statusFilters, this.roleFilters, this.page, new MemberApi.MemberListCallback() {
            @Override
            public void onMemberList(ArrayList<GroupMember> members) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Results are shown on the UI thread and dropped once the fragment has no
                    // activity.
                    activity.runOnUiThread(() -> showMembers(members));
                }
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        // A failed first page replaces the content with the error view.
                        showErrorView(getString(R.string.unable_to_load_members));
                    });
                }
            }

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        showContent();
                    });
                }
            }
        });
    }

    public void loadNextPage() {
        // Does nothing once a page has come back empty.
        if (!hasMore) return;
        this.page++;
        // Captured so that a failure steps back only when no later request has moved the page. For
        // example, if page 2 fails while page is still 2, it returns to 1 and the next scroll asks
        // for 2 again.
        final int requestedPage = this.page;
        swipeRefresh.setRefreshing(true);

        new MemberApi(getActivity()).listMembers(this.groupId, this.statusFilters, this.roleFilters, this.page, new MemberApi.MemberListCallback() {
            @Override
            public void onMemberList(ArrayList<GroupMember> members) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showMembers(members));
                }
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (MembersFragment.this.page == requestedPage) MembersFragment.this.page--;
                        swipeRefresh.setRefreshing(false);
                        // A failed later page keeps the listed rows and only shows an error popup.
                        new MessagePopup(MembersFragment.this.getActivity()).showError(getString(R.string.unable_to_load_more_members));
                    });
                }
            }

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> swipeRefresh.setRefreshing(false));
                }
            }
        });
    }

    public void setFilters(ArrayList<GroupMember.MemberRole> roles, ArrayList<GroupMember.MembershipStatus> status) {
        // Both lists are kept as given and used by the next request and by edit events.
        this.roleFilters = roles;
        this.statusFilters = status;
    }

    @Override
    public void onAcceptClick(GroupMember item) {
        Activity hostActivity = getActivity();
        // The message bar is dismissed on both the error and the dismiss path.
        showMessageBar(getString(R.string.accepting_member));
        // Sets the status to ACCEPTED and posts the returned member as an edit. A list whose
        // status filter lacks ACCEPTED therefore drops the row, and others update it.
        new MemberApi(hostActivity).updateMember(item.id, GroupMember.MembershipStatus.ACCEPTED, null, new MemberApi.MemberCallback() {
            @Override
            public void onMember(GroupMember member) {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(() -> EventBus.getDefault().post(new RankHolder(member)));
                }
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(() -> {
                        dismissMessageBar();
                        if (hostActivity != null) {
                            new MessagePopup(hostActivity).showError(getString(R.string.unable_to_accept_member));
                        }
                    });
                }
            }

            @Override
            public void dismissError() {
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(() -> {
                        dismissMessageBar();
                        if (hostActivity != null) {
                            new MessagePopup(hostActivity).showSuccess(getString(R.string.member_accepted));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRejectClick(GroupMember item) {
        Activity activity = getActivity();
        if (activity != null) {
            new DeleteMemberPopup(getActivity(), currentMember, item, deleted -> {
                // As in onDeleteClick: a banned result is posted as an edit, a discarded request
                // as a removal.
                activity.runOnUiThread(() -> EventBus.getDefault().post(deleted.status == GroupMember.MembershipStatus.BANNED ? new RankHolder(deleted) : new BadgeHolder(deleted)));
            }).showPopup();
        }
    }

    @Override
    public void onImageClick(GroupMember item, UserProfile user) {
        // Opens the profile of the tapped row's user by id.
        ProfileActivity.start(getActivity(), user.id);
    }
}
