/*
 * Drives a paged feed of publications together with a row of recent-user history thumbnails, and
 * refreshes both on swipe or when bus events arrive. reload resets page to 0, drops the adapter
 * and asks for the first page. The first non-empty result reaching showPublications builds the
 * adapter and a paging scroll listener, and that listener calls loadNextPage to append later
 * pages. The swipe spinner doubles as the in-flight flag shared by these methods, and hasMore
 * stops paging after an empty page. Events on the default EventBus, subscribed from onCreate to
 * onDestroy, patch the adapter in place or trigger reloads.
 */
package com.solsalor.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solsalor.android.R;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.HistoryCreateActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.adapters.PublicationAdapter;
import com.solsalor.android.actions.PublicationMenuHandler;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.PublicationApi;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.helpers.TaggedNick;
import com.solsalor.android.helpers.TaggedNickWithId;
import com.solsalor.android.helpers.ChatWithRoom;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.MentionHolder;
import com.solsalor.android.helpers.StringUtils;
import com.solsalor.android.helpers.RouteBuilder;
import com.solsalor.android.helpers.AlbumHolder;
import com.solsalor.android.helpers.PhotoHolder;
import com.solsalor.android.helpers.VoteHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.MemberHolder;
import com.solsalor.android.helpers.ReportHolder;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.helpers.EventHolder;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.nikartm.support.ImageBadgeView;

public class HomeFragment extends ParentFragment {

    /**
     * Row of history thumbnails. loadHistories resets it and adds the own-history entry, and
     * showHistories replaces its list with the fetched users.
     */
    public HorizontalImagesView historyImages;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Created only when the history row's capture action runs, so the result and permission
     * callbacks reach it only after that.
     */
    private FilePicker mediaPicker;
    /**
     * Built alongside the adapter, which receives it. onActivityResult also hands it attachment
     * results.
     */
    private PublicationMenuHandler resultHandler;
    /**
     * Kept so that a rebuilt adapter can remove the previous paging listener before adding a new
     * one, leaving a single paging listener on the list.
     */
    private RecyclerView.OnScrollListener pagingScrollListener;
    public PublicationAdapter adapter;

    /**
     * Number of the last page requested, with 0 being the first. loadNextPage raises it before the
     * request and its error path lowers it again.
     */
    public int page = 0;
    /**
     * Cleared when a response brings no publications, which makes loadNextPage do nothing until
     * reload sets it again.
     */
    public boolean hasMore = true;

    /**
     * Requests page + 1 and routes a success through showPublications, which appends it because
     * page is now above 0.
     */
    public void loadNextPage(){
        if (!hasMore)return;
        page++;
        swipeRefresh.setRefreshing(true);
        new PublicationApi(getActivity()).getPublications(page, new PublicationApi.PublicationListListener() {
            @Override
            public void onSuccess(final ArrayList<Comment> publications) {
                // getActivity() is null once the fragment is detached, and the response is then
                // dropped.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showPublications(publications));
                }
            }

            @Override
            public void dismissError() {
                final Activity activity = getActivity();
                if (activity != null) {
                    // Hiding the spinner lets the scroll listener request again.
                    activity.runOnUiThread(() -> swipeRefresh.setRefreshing(false));
                }
            }

            @Override
            public void handleError(final int code, final ErrorMapper.ErrorType errorType) {
                // Rolls back so the next scroll to the end repeats the same page: with page at 2,
                // the request for 3 fails, page returns to 2, and the next attempt asks for 3
                // again.
                page--;
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        new MessagePopup(getActivity()).showError(getString(R.string.unable_to_load_more_publications));
                    });
                }
            }
        });
    }

    /**
     * With an adapter, the new publication goes through onPublicationAdded. Without one (empty
     * feed, or a reload still waiting), it becomes a one-item list, and showPublications builds
     * the adapter from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void PublicationCreateddEvent(final EventHolder event) {
        if (adapter != null) adapter.onPublicationAdded(event);
        else {
            ArrayList<Comment> list = new ArrayList<>();
            list.add(event.event);
            showPublications(list);
        }
    }

    /**
     * Maps each user to a thumbnail keyed by user id and tinted by level. Users without new
     * histories are marked selected. A null list sets an empty list.
     */
    public void showHistories(final ArrayList<UserProfile> users){
        final ArrayList<MediaAdapter.MediaItem> histories = new ArrayList<>();
        if (users != null) for (final UserProfile user : users){
            final MediaAdapter.MediaItem mi = new MediaAdapter.MediaItem(user.id, user.nick, user.imageUrl, Media.MediaFormat.IMAGE, UserProfile.getLevelColor(user.level));
            mi.setSelected(!user.newHistories);
            histories.add(mi);
        }

        historyImages.setList(histories);
    }

    /**
     * A null or empty page ends paging, and it shows the no-publications view only when nothing is
     * listed yet. The first non-empty page builds the menu handler with the saved user, the
     * adapter, a one-column grid and the paging listener.
     */
    public void showPublications(final ArrayList<Comment> publications){
        final FragmentActivity activity = getActivity();
        if (publications == null || publications.size() == 0) {
            if (adapter == null || adapter.getItemCount() == 0)
                setNoPublicationsVisible(true);
            hasMore = false;
            return;
        }
        if (adapter == null) {
            resultHandler = new PublicationMenuHandler(activity, UserApi.loadSavedUser(activity));
            adapter = new PublicationAdapter(activity, resultHandler);
            recyclerView.setAdapter(adapter);

            final GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
            recyclerView.setLayoutManager(layoutManager);
            // loads the next page once the last item becomes visible
            if (pagingScrollListener != null) recyclerView.removeOnScrollListener(pagingScrollListener);
            recyclerView.addOnScrollListener(pagingScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    // Despite its name this holds the last visible position: with 20 items it
                    // becomes 19 when the final row shows, which matches getItemCount() - 1.
                    int totalItemCount = ((GridLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
                    // The refresh spinner also marks a request in flight, so this check keeps a
                    // second page load from starting while one is running. A reload drops the
                    // adapter until its first page arrives.
                    if (adapter != null && totalItemCount == adapter.getItemCount() - 1 && !swipeRefresh.isRefreshing()) {
                        loadNextPage();
                    }
                }
            });
        }

        // Appends for a later page onto a list that already has items, and replaces the list
        // otherwise. After reload (page 0) the first result uses setItems. Page 2 arriving on 20
        // shown items uses addPublications.
        if (adapter.getItemCount() > 0 && page != 0)
            adapter.addPublications(publications, false);
        else adapter.setItems(publications);

        // Reached only with a non-empty page, so the empty view is hidden again.
        setNoPublicationsVisible(false);
    }

    /**
     * Results go to the parent's listener, the publication menu handler and the media picker in
     * that order. Either a picked image or a picked video opens the history editor with the first
     * file only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,@Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandler != null) resultHandler.onAttachResult(requestCode, resultCode, data);
        if (mediaPicker != null) mediaPicker.handleActivityResult(requestCode, resultCode, data, new FilePicker.PickerCallback() {
            @Override
            public void onCodeScanned(String content) {}
            @Override
            public void onImagesPicked(ArrayList<FilePicker.FileItem> files) {
                if (files != null && files.size() > 0) openHistoryCreate(files.get(0));
            }
            @Override
            public void onVideosPicked(ArrayList<FilePicker.FileItem> files) {
                if (files != null && files.size() > 0) openHistoryCreate(files.get(0));
            }
            @Override
            public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> files) {}
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The search_groups listener is attached only while the no-publications view is shown,
            // by setNoPublicationsVisible.
            case R.id.alertsBtn: NotificationActivity.start(getActivity()); break;
            case R.id.search_groups:
                SearchActivity.start(getActivity(), Section.Target.GROUP, SearchFragment2.SelectionMode.NORMAL, null, null, null); break;
        }
    }

    /**
     * Like the other forwarding handlers, this does nothing while the adapter is null, for example
     * between reload and its first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentCreateEvent(final TaggedNick pair){
        if (adapter != null) adapter.onCommentAdded(pair);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentDeletedEvent(final TaggedNickWithId commentId){
        if (adapter != null) adapter.onCommentRemoved(commentId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscription spans view recreation
        // rather than a single view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent call inflates the shared frame and sets rootView. inflateContent and every
        // findViewById below depend on it, so it must come first.
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_home);

        swipeRefresh = rootView.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this::reload);
        // The spinner starts visible, so the paging listener stays idle until the first request
        // settles.
        swipeRefresh.setRefreshing(true);

        historyImages = rootView.findViewById(R.id.horizontal_images);
        recyclerView = rootView.findViewById(R.id.rv);

        rootView.findViewById(R.id.alertsBtn).setOnClickListener(this);

        // Hiding the bottom bar and the unread badge apply only inside MainActivity. The badge is
        // primed from the activity's current unreadCount so it is correct before any count event
        // arrives.
        if (getActivity() instanceof MainActivity) {
            setupBottomNav();

            int unreadCount = ((MainActivity) getActivity()).unreadCount;
            onNotificationsUnreadCountEvent(new ScoreHolder(unreadCount));
        }

        reload();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering before super keeps events from reaching a fragment being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowCreatedEvent(final ChatWithRoom event){
        loadHistories();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupEditedEvent(final AccountHolder event){
        if (adapter != null) adapter.onGroupUpdated(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoriesRefreshEvent(final StringUtils event){
        loadHistories();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryCreatedEvent(final RouteBuilder route){
        loadHistories();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinedToGroupEvent(final VoteHolder event){
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(final MentionMatch pair){
        if (adapter != null) adapter.onLikeChanged(pair);
    }

    /**
     * Zero hides both the counter and the badge. Any other value shows them: a score of 3 shows a
     * badge reading 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsUnreadCountEvent(final ScoreHolder score){
        if (getActivity() instanceof MainActivity){
            final ImageBadgeView badgeView = rootView.findViewById(R.id.alertsBtn);
            if (score.score == 0) {
                badgeView.setShowCounter(false);
                badgeView.setVisibleBadge(false);
            } else {
                badgeView.setShowCounter(true);
                badgeView.setVisibleBadge(true);
                badgeView.setBadgeValue(score.score);
            }
        }
    }

    /**
     * Replaces the embedded user on every publication whose userId equals the edited profile's id,
     * then redraws the whole list once if any matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(final GroupHolder event){
        if (adapter != null && adapter.items != null){
            boolean found = false;
            for (final Comment publication : adapter.items){
                if (publication.userId.equals(event.group.id)) {
                    publication.user = event.group;
                    found = true;
                }
            }
            if (found) adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationAttachmentCreated(final MentionHolder pair){
        if (adapter != null) adapter.onPublicationUpdated(pair);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationDeletedEvent(final AlbumHolder publicationId){
        if (adapter != null) adapter.onPublicationDeleted(publicationId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationEditedEvent(final PhotoHolder event){
        if (adapter != null) adapter.onPublicationChanged(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mediaPicker != null) mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnJoinedToGroupEvent(final MemberHolder membersPair){
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnfollowCreatedEvent(final ReportHolder group){
        loadHistories();
    }

    /**
     * Besides toggling the empty view, it attaches the click listener for the search button only
     * when the view becomes visible.
     */
    public void setNoPublicationsVisible(boolean visible){
        rootView.findViewById(R.id.no_publications).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) rootView.findViewById(R.id.search_groups).setOnClickListener(this);
    }

    /**
     * Restarts the feed from page 0. The parent switches the flipper to progress, histories are
     * refreshed, and the adapter is dropped so that showPublications rebuilds it with a fresh
     * paging listener.
     */
    @Override
    public void reload() {
        super.reload();
        loadHistories();
        // With the adapter null, the paging listener and the forwarding event handlers skip their
        // work until the first page rebuilds it.
        adapter = null;
        swipeRefresh.setRefreshing(true);
        page = 0;
        hasMore = true;
        new PublicationApi(getActivity()).getPublications(page, new PublicationApi.PublicationListListener() {
            @Override
            public void onSuccess(final ArrayList<Comment> publications) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showPublications(publications));
                }
            }

            @Override
            public void dismissError() {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        // Unlike loadNextPage, a first-page dismissal also switches the frame to
                        // its content pane.
                        showContent();
                    });
                }
            }

            @Override
            public void handleError(final int code, final ErrorMapper.ErrorType errorType) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        // The error view is shown by the host activity through
                        // ParentFragment.showErrorView.
                        showErrorView(getString(R.string.unable_to_load_publications));
                    });
                }
            }
        });
    }

    /**
     * Adds a second scroll listener, separate from the paging one, that hides the activity's
     * bottom bar while the list scrolls down (dy > 0) and restores it on scroll up. A dy of 0
     * changes nothing.
     */
    public void setupBottomNav(){
        final AHBottomNavigation bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)   //check for scroll down
            {
                if (dy > 0)
                {
                    //scroll down
                    bottomNavigation.hideBottomNavigation(true);
                }
                else if (dy < 0)
                {
                    //scroll up
                    bottomNavigation.restoreBottomNavigation(true);
                }
            }
        });
    }

    /**
     * Resets the history row to an empty, circular, untitled strip and installs its listener. It
     * adds the own-history entry first (the saved user, or an add icon when no user is saved),
     * then fetches recent users for the rest.
     */
    public void loadHistories(){
        historyImages.setTitleEnabled(false);
        historyImages.setCircular(true);
        historyImages.setVisibility(View.VISIBLE);
        historyImages.showEmpty();
        historyImages.setListener(new HorizontalImagesView.HorizontalImagesListener() {
            @Override
            public void onViewAll() {}

            // Used as the capture action. Signed-in users get the front camera for an image or
            // video through a new picker held in mediaPicker, so its results arrive in
            // onActivityResult. Other users are sent to login.
            @Override
            public void onRefresh() {
                if (UserApi.hasActiveUser(getActivity())) {
                    mediaPicker = new FilePicker(HomeFragment.this, getContext());
                    mediaPicker.setCameraFront(true);
                    final ArrayList<FilePicker.FileType> types = new ArrayList<>();
                    types.add(FilePicker.FileType.IMAGE);
                    types.add(FilePicker.FileType.VIDEO);
                    mediaPicker.launchCamera(false, types);
                } else LoginActivity.start(getActivity());
            }

            @Override
            public void onItemSelected(Object data) {
                // key is the user id that showHistories put into each item.
                final MediaAdapter.MediaItem item = (MediaAdapter.MediaItem)data;
                HistoriesActivity.startHistories(getActivity(), item.key, true);
            }
        });

        final UserProfile account = UserApi.loadSavedUser(getActivity());
        if (account != null) historyImages.addUser(getString(R.string.your_history), account);
        else historyImages.addImage(getString(R.string.your_history), R.drawable.ic_add);

        // The callbacks post to the activity captured here when the request starts.
        final Activity activity = getActivity();
        new UserApi(activity).fetchRecentUsers(null, true, new UserApi.UsersCallback() {
            @Override
            public void onUsers(final ArrayList<UserProfile> users) {
                activity.runOnUiThread(() -> showHistories(users));
            }

            @Override
            public void handleError(final int code, final ErrorMapper.ErrorType type) {
                // Both error and dismissal only leave the loading state, and the row keeps the
                // entries added before the fetch.
                activity.runOnUiThread(() -> historyImages.showContent());
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> historyImages.showContent());
            }
        });
    }

    public void openHistoryCreate(final FilePicker.FileItem fileItem){
        HistoryCreateActivity.startCreate(getActivity(), fileItem);
    }
}
