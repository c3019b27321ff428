/*
 * Shows a paged list of either the followers of userId or the users they follow, chosen by
 * listType, in a RecyclerView under a SwipeRefreshLayout. reload asks FollowRequest for page 0 and
 * loadMore for the next page. Both answer through onFollowingList or handleError/dismissError, and
 * the results are applied on the UI thread through populateList, which builds the adapter on its
 * first call. Row actions (accept, reject, delete) go through FollowRequest and update the adapter
 * on success. EventBus follow and unfollow events, registered from onCreate to onDestroy, keep the
 * list in step. setUserId and setListType must run before the view is created, because
 * onCreateView reloads at once.
 */
package com.solsalor.android.followers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.activities.FollowersActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.adapters.FollowerAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.ChatWithRoom;
import com.solsalor.android.helpers.ReportHolder;
import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.FollowRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.FollowBtnView;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowersFragment extends ParentFragment implements FollowerAdapter.FollowerActionListener, FollowRequest.FollowingListListener {

    public enum ListType {
        FOLLOWERS,
        FOLLOWING
    }

    public String userId;
    private RecyclerView recyclerView;
    public FollowerAdapter adapter;
    public ListType listType = ListType.FOLLOWERS;
    /**
     * Zero-based index of the last requested page. loadMore increments it before asking, and
     * handleError steps it back if that request fails.
     */
    public int page = 0;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Cleared when a page comes back empty, which stops further paging. Only reload sets it back
     * to true.
     */
    public boolean hasMore = true;
    /**
     * True while a loadMore request is out, so handleError can tell a failed next page from a
     * failed first load.
     */
    public boolean loadingMore = false;

    /**
     * Does nothing once hasMore is false. After page 2 has loaded, this asks for page 3 of
     * whichever list listType selects.
     */
    public void loadMore(){

        if(!hasMore){
            return;
        }
        page++;
        // Showing the spinner also stops the scroll listener from firing again until handleError
        // or dismissError clears it.
        swipeLayout.setRefreshing(true);
        loadingMore = true;
        switch (listType){
            case FOLLOWING:
                new FollowRequest(getActivity()).getFollowing(userId,page,this);
                break;
            case FOLLOWERS:
                new FollowRequest(getActivity()).getFollowers(userId,page,this);
                break;
        }
    }


    @Override
    public void onDelete(UserProfile item) {
        // Confirms first, then deletes with isRequest true so the request-specific texts are used.
        new SingleMessagePopup(getActivity(),getString(R.string.delete_rehected_request_),getString(R.string.the_user_will_can_send_you_a_request_againg),getString(R.string.delete),()->deleteFollower(item,true)).showPopup();
    }

    /**
     * Applies one page of results. The first call wires the adapter, the pull-to-refresh listener
     * and the infinite-scroll listener.
     */
    public void populateList(ArrayList<UserProfile> users) {
        if(adapter==null){
            recyclerView = rootView.findViewById(R.id.rv);
            adapter = new FollowerAdapter(getActivity(),this);
            swipeLayout.setOnRefreshListener(this::reload);
            recyclerView.setAdapter(adapter);
            GridLayoutManager gm = new GridLayoutManager(getActivity(),1);
            recyclerView.setLayoutManager(gm);

            // Loads the next page once the last item becomes visible
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Fires when the last adapter position is visible and no load is running. With
                    // 20 rows, this means index 19 is visible.
                    if(((GridLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount()-1
                            && !swipeLayout.isRefreshing()){
                        loadMore();
                    }
                }
            });
        }
        if(users!=null && users.size()>0){
            // Appends only when rows exist and this is a later page. Page 0 from reload replaces
            // the whole list.
            if(adapter.getItemCount()>0 && page != 0)
                adapter.addUsers(users,false);
            else {
                adapter.setItems(users);
            }
            showEmptyState(false);
        }else{
            if(adapter.getItemCount()==0){
                showEmptyState(true);
            }
            hasMore = false;
        }
    }

    /**
     * Shows a message bar while rejecting. onSuccess refreshes the row through
     * updateFollowRequest, and the bar is closed only by dismissError or handleError.
     */
    public void rejectRequest(UserProfile item) {
        // Captured at call time, so the callbacks post to this activity and skip the work when it
        // was null.
        final Activity activity = getActivity();
        showMessageBar(getString(R.string.rejecting_request_));
        FollowRequest req = new FollowRequest(activity);
        req.rejectFollowRequest(item.id, new FollowRequest.FollowUserListener() {
            @Override
            public void onSuccess(Invitation invitation) {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        if(adapter!=null){
                            adapter.updateFollowRequest(invitation);
                        }
                    });
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        dismissMessageBar();
                        new MessagePopup(activity).showError(getString(R.string.unable_to_reject_request));
                    });
                }
            }

            @Override
            public void dismissError() {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        dismissMessageBar();
                        new MessagePopup(activity).showSuccess(getString(R.string.request_rejected));
                    });
                }
            }
        });

    }

    public void setUserId(String userId){
        this.userId = userId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events reach the fragment for its whole
        // lifetime, including while no view exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_followers);
        swipeLayout = rootView.findViewById(R.id.swipe);
        recyclerView = rootView.findViewById(R.id.rv_groups);
        // Starts the first load as soon as the view exists; the adapter is created later, when
        // results arrive.
        reload();
        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowCreatedEvent(ChatWithRoom event){
        // Only the signed-in user's own FOLLOWING list gains the new user as a row; every other
        // case just updates an existing row.
        if(isCurrentUser()){
            if(listType==ListType.FOLLOWING){
                ArrayList<UserProfile> list = new ArrayList<>();
                list.add(event.chat);
                // With no adapter or no rows yet, populateList builds the list from this single
                // user instead.
                if(adapter!=null && adapter.getItemCount()>0){
                    adapter.addUsers(list,true);
                }else{
                    populateList(list);
                }
            }else{
                if(adapter!=null)
                    adapter.updateUser(event.chat);
            }
        }else{
            if(adapter!=null)
                adapter.updateUser(event.chat);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnfollowCreatedEvent(ReportHolder event){
        // Only the signed-in user's own FOLLOWING list loses the row and may fall back to the
        // placeholder; otherwise the row is updated.
        if(isCurrentUser()) {
            if (listType == ListType.FOLLOWING) {
                if(adapter!=null){
                    adapter.removeUser(event.report);
                    if(adapter.getItemCount()==0)
                        showEmptyState(true);
                }
            } else {
                if(adapter!=null)
                    adapter.updateUser(event.report);
            }
        }else{
            if(adapter!=null)
                adapter.updateUser(event.report);
        }
    }

    /**
     * show=false hides the placeholder through showContent(). show=true inflates no_follow and picks
     * its texts by whether the viewed user is the signed-in one.
     */
    public void showEmptyState(boolean show) {
        if(!show){
            showContent();
            return;
        }
        View v = showNoData(R.layout.no_follow);
        TextView titleView = v.findViewById(R.id.titleView);
        TextView subtitleView = v.findViewById(R.id.subtitleView);
        FollowBtnView fbv = v.findViewById(R.id.followBtn);
        // Both buttons start hidden, and each case below shows only the one it needs.
        fbv.setVisibility(View.GONE);
        LinearLayout inviteBtnView = v.findViewById(R.id.inviteBtnView);
        inviteBtnView.setVisibility(View.GONE);
        // The handler is stored in resultListener, a field this fragment does not declare.
        inviteBtnView.setOnClickListener(v2-> {
            resultListener = new DeepLinkHandler(getActivity());
            resultListener.inviteUser();
        });

        UserProfile user = UserApi.loadSavedUser(getActivity());
        // Assumes the host is FollowersActivity. Its user is the profile being viewed, and it is
        // compared with the signed-in user by id.
        UserProfile fragmentUser = ((FollowersActivity)getActivity()).user;

        switch (listType){
            case FOLLOWERS:
                if(user!=null && user.id.equals(fragmentUser.id)){
                    titleView.setText(getString(R.string.you_don_t_have_followers));
                    subtitleView.setText(getString(R.string.invite_your_friends_and_invite_them_to_follow_you));
                    inviteBtnView.setVisibility(View.VISIBLE);
                }else {
                    titleView.setText(String.format(getString(R.string._s_don_t_have_followers),fragmentUser.nick));
                    subtitleView.setText(getString(R.string.be_the_first_and_follow_him));
                    // Another user's empty follower list offers a follow button for that user.
                    fbv.setTextSize(20);
                    fbv.setVisibility(View.VISIBLE);
                    fbv.bind(getActivity(), fragmentUser);
                }

                break;
            case FOLLOWING:

                if(user!=null && user.id.equals(fragmentUser.id)){
                    titleView.setText(getString(R.string.you_don_t_follow_anyone));
                    subtitleView.setText(getString(R.string.invite_your_friends_and_follow_them));
                    inviteBtnView.setVisibility(View.VISIBLE);
                }else {
                    titleView.setText(String.format(getString(R.string._s_don_t_follow_anyone),fragmentUser.nick));
                    // Another user's empty following list sets only the title and leaves the
                    // follow button hidden.
                    fbv.setVisibility(View.GONE);
                    fbv.bind(getActivity(), fragmentUser);
                }
                break;
        }
    }

    @Override
    public void reload() {
        swipeLayout.setRefreshing(true);
        page = 0;
        hasMore = true;
        if(adapter!=null){
            adapter.setItems((ArrayList<UserProfile>) null);
            adapter.notifyDataSetChanged();
        }
        switch (listType){
            case FOLLOWERS:
                new FollowRequest(getActivity()).getFollowers(userId,page,this);
                break;
            case FOLLOWING:
                new FollowRequest(getActivity()).getFollowing(userId,page,this);
                break;
        }
    }

    /**
     * False when no user is saved; otherwise compares the saved id with userId.
     */
    public boolean isCurrentUser(){
        UserProfile user = UserApi.loadSavedUser(getActivity());
        return user!=null && user.id.equals(userId);
    }

    public void setListType(ListType followers) {
        listType = followers;
    }

    @Override
    public void onOptions(UserProfile item) {
        new SingleMessagePopup(getActivity(),getString(R.string.delete_follower_),getString(R.string.the_user_will_not_be_notified),getString(R.string.delete),()->deleteFollower(item,false)).showPopup();
    }

    @Override
    public void onFollowingList(ArrayList<UserProfile> groups) {
        Activity activity = getActivity();
        if(activity ==null)
            return;
        activity.runOnUiThread(()-> populateList(groups));
    }

    @Override
    public void onItemClick(Object item) {

    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }

    @Override
    public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
        Activity activity = getActivity();
        if(activity ==null)
            return;
        activity.runOnUiThread(()-> {
            swipeLayout.setRefreshing(false);
            if (loadingMore) {
                page--;
                new MessagePopup(getActivity()).showError(getString(R.string.unable_to_load_more_followers));
            } else {
                showErrorView(getString(R.string.unable_to_load_followers));
            }
            loadingMore = false;
        });

    }

    @Override
    public void dismissError() {
        Activity activity = getActivity();
        if(activity ==null)
            return;
        activity.runOnUiThread(()-> {
            loadingMore = false;
            swipeLayout.setRefreshing(false);
        });
    }

    /**
     * Sends unfollowUserByPath for item.id; isRequest only changes the texts shown. Success removes
     * the row by id and shows the placeholder once the last row is gone.
     */
    public void deleteFollower(UserProfile item, boolean isRequest) {
        final Activity activity = getActivity();
        showMessageBar(isRequest?getString(R.string.deleting_follower_request_):getString(R.string.deleting_follower_));

        new FollowRequest(activity).unfollowUserByPath(item.id, new FollowRequest.FollowUserListener() {
            @Override
            public void onSuccess(Invitation invitation) {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        if(adapter!=null){
                            // Removes by the id captured from the tapped item, and falls back to
                            // the placeholder once no rows remain.
                            adapter.removeUserById(item.id);
                            if(adapter.getItemCount()==0){
                                showEmptyState(true);
                            }
                        }
                    });
                }
            }

            @Override
            public void dismissError() {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        dismissMessageBar();
                        new MessagePopup(activity).showSuccess(
                                getString(isRequest?R.string.follower_request_deleted:R.string.follower_deleted));
                    });
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        dismissMessageBar();
                        new MessagePopup(activity).showError(
                                getString(isRequest?R.string.unable_to_delete_follower_request:R.string.unable_to_delete_follower));
                    });
                }
            }
        });
    }

    @Override
    public void onProfileClick(UserProfile item) {
        // Opens the tapped user's profile by id.
        ProfileActivity.start(getActivity(),item.id);
    }

    @Override
    public void onAccept(UserProfile item) {
        final Activity activity = getActivity();

        showMessageBar(getString(R.string.accepting_request_));
        FollowRequest req = new FollowRequest(activity);
        req.acceptFollowRequest(item.id, new FollowRequest.FollowUserListener() {
            @Override
            public void onSuccess(Invitation invitation) {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        if(adapter!=null){
                            adapter.updateFollowRequest(invitation);
                        }
                    });
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        dismissMessageBar();
                        new MessagePopup(activity).showError(getString(R.string.unable_to_accept_request));
                    });
                }
            }

            @Override
            public void dismissError() {
                if(activity!=null){
                    activity.runOnUiThread(()->{
                        dismissMessageBar();
                        new MessagePopup(activity).showSuccess(getString(R.string.request_accepted));
                    });
                }
            }
        });

    }

    @Override
    public void onReject(UserProfile item) {
        // Asks for confirmation with an empty subtitle, then runs rejectRequest.
        new SingleMessagePopup(getActivity(),getString(R.string.are_you_sure_do_you_want_reject_this_request_),"",getString(R.string.discard),()->rejectRequest(item)).showPopup();
    }
}
