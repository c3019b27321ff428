/*
 * Shows a user's profile screen: it fetches either the logged-in user or a named user, fills the
 * header views, then builds a pager of three tabs listing that user's printable items, print
 * profiles and files. reload chooses the fetch by whether userName is set. The fetch callbacks
 * move back to the UI thread and run bindProfile before setupTabs, so the pager adapter is always
 * built from a loaded profile. onClick handles the header, share, menu and floating-button taps,
 * and the floating button's action depends on the current pager page. The fragment stays
 * registered on EventBus from onCreate to onDestroy, so follow changes, profile edits, unread
 * counts and premium events can update the screen.
 */
package com.solsalor.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.activities.BadgesActivity;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.FollowersActivity;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.PrintProfileCreateActivity;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.printer2.TimelapseFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.search.SearchListFragment;
import com.solsalor.android.helpers.ChatWithRoom;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.NameHolder;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.PrivacyLevel;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.FollowRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.FollowBtnView;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ReportPopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

public class ProfileFragment extends ParentFragment {
    /**
     * Null until setupTabs runs after the first successful load, which is why the fab branch of
     * onClick checks it first.
     */
    public ViewPager viewPager;
    /**
     * Non-null marks the tabs as built; setupTabs uses it to make later loads refresh the pages
     * instead of adding tabs again.
     */
    public ProfilePagerAdapter pagerAdapter;

    /**
     * Null until a fetch succeeds; isOwnProfile returns false and the event handlers ignore events
     * while it is null.
     */
    private UserProfile profile;
    /**
     * Null means the current user is loaded; otherwise that user is fetched by name. It must be
     * set before onCreateView, whose reload reads it.
     */
    public String userName;
    /**
     * Last app-bar offset at which the bottom navigation was hidden or restored, used as the base
     * for the 30-pixel threshold.
     */
    private int lastOffset = 0;

    private void setupTabs() {
        // On a reload the existing adapter is kept, including the profile object it was built
        // with, and only asked to refresh its pages.
        if (pagerAdapter != null) { //Tabs already initialized
            pagerAdapter.notifyDataSetChanged();
            return;
        }
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_cube));
        // Only the owner gets the create button; other users' profiles hide it from the start.
        if (isOwnProfile()) {
            fab.show();
        } else {
            fab.hide();
        }

        TabLayout tabLayout = rootView.findViewById(R.id.appbartabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setIcon(R.drawable.ic_cube);
        tab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.setIcon(R.drawable.ic_3d_settings);
        tab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.setIcon(R.drawable.ic_cloud);
        tab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        tabLayout.addTab(tab);
        viewPager = rootView.findViewById(R.id.pager);
        // A limit of 3 keeps every page of the three tabs alive, so switching tabs does not
        // rebuild the lists.
        viewPager.setOffscreenPageLimit(3);
        // The page count comes from the tab count, which is three here, so getItem is only asked
        // for positions 0 to 2.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), profile);
        viewPager.setAdapter(pagerAdapter);
        // This listener moves the tab indicator when the user swipes, while the listener below
        // moves the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                FloatingActionButton fab = rootView.findViewById(R.id.fab);
                // The fab is hidden first and then shown again with the icon of the new page, and
                // only for the owner.
                fab.hide();
                switch (tab.getPosition()) {
                    case 0:
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_cube));
                        if (isOwnProfile()) {
                            fab.show();
                        }
                        break;
                    case 1:
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_3d_settings));
                        if (isOwnProfile()) {
                            fab.show();
                        }
                        break;
                    case 2:
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud));
                        if (isOwnProfile()) {
                            fab.show();
                        }
                        break;
                    case 3:
                        fab.hide();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void loadProfile() {
        // Loads the logged-in user. Each callback checks getActivity for null, because the
        // fragment may be detached when the response arrives, and posts its work to the UI thread
        // before touching views.
        UserApi userApi = new UserApi(getActivity());
        userApi.fetchCurrentUser(new UserApi.UserCallback() {
            @Override
            public void onUser(UserProfile userProfile) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // bindProfile must run before setupTabs because the pager adapter takes
                        // the profile that bindProfile stores.
                        bindProfile(userProfile);
                        setupTabs();
                    });
                }
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType error) {
                Activity activity = getActivity();
                if (activity != null) {
                    // A failed fetch replaces the content with an error message; the response code
                    // and error type are not used.
                    activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_profile)));
                }
            }

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showContent());
                }
            }
        });
    }

    private void loadProfileByUsername() {
        // Same flow as loadProfile, but fetches the user named by userName.
        UserApi userApi = new UserApi(getActivity());
        userApi.fetchUser(userName, new UserApi.UserCallback() {
            @Override
            public void onUser(UserProfile userProfile) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        bindProfile(userProfile);
                        setupTabs();
                    });
                }
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType error) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_profile)));
                }
            }

            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showContent());
                }
            }
        });
    }

    private void bindProfile(UserProfile profile) {
        // Storing the profile first lets isOwnProfile, used below, compare against it. Events call
        // this again with an updated profile to refresh the header.
        this.profile = profile;

        CircularImageView userImageView = rootView.findViewById(R.id.userImageView);
        profile.loadAvatar(getActivity().getApplicationContext(), userImageView);
        // Both this::onClick and this send taps to the same onClick dispatcher.
        userImageView.setOnClickListener(this::onClick);

        TextView nickView = rootView.findViewById(R.id.nickView);
        nickView.setText(profile.nick);
        nickView.setOnClickListener(this::onClick);

        TextView levelView = rootView.findViewById(R.id.levelView);
        levelView.setText(profile.level.getLabel(getActivity()));
        levelView.setTextColor(UserProfile.getLevelColorValue(getActivity(), profile.level));

        TextView descriptionView = rootView.findViewById(R.id.descriptionView);
        descriptionView.setOnClickListener(this);

        // With no description the view is removed from the layout instead of showing empty text.
        if (profile.description == null) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(profile.description);
        }

        LinearLayout repurationView = rootView.findViewById(R.id.repurationView);
        repurationView.setOnClickListener(this);
        TextView repurationTextView = rootView.findViewById(R.id.repurationTextView);
        repurationTextView.setText(profile.getReputationText());

        LinearLayout badgesView = rootView.findViewById(R.id.badgesView);
        badgesView.setOnClickListener(this);
        TextView badgesTextView = rootView.findViewById(R.id.badgesTextView);
        badgesTextView.setText(profile.getBadgesCountText());

        LinearLayout followersView = rootView.findViewById(R.id.followersView);
        followersView.setOnClickListener(this);
        TextView followersTextView = rootView.findViewById(R.id.followersTextView);
        followersTextView.setText(profile.getFollowersCountText());

        FollowBtnView followBtn = rootView.findViewById(R.id.follow);
        followBtn.bind(getActivity(), profile);
        // The follow button is hidden on the user's own profile; onFollowClicked also ignores a
        // tap on one's own profile.
        followBtn.setVisibility(isOwnProfile() ? View.GONE : View.VISIBLE);

        ImageView officialView = rootView.findViewById(R.id.officialView);
        officialView.setVisibility(profile.official ? View.VISIBLE : View.GONE);
    }


    /**
     * The parameter decides whether the fab is shown and wired to onClick or hidden; it is not the
     * view field of the same name, which is reached through this.rootView.
     */
    private void setupFloatingButton(boolean rootView) {
        FloatingActionButton fab = this.rootView.findViewById(R.id.fab);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_photo));
        if (rootView) {
            fab.show();
            fab.setOnClickListener(this);

            AppBarLayout appBarLayout = this.rootView.findViewById(R.id.appbarLayout);
            // Hides the fab when the app bar moves by at least 30 in the collapsing (negative)
            // direction from lastOffset, and shows it after a move of at least 30 the other way.
            // This listener reads lastOffset but does not update it.
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, i) -> {
                int offset = i - lastOffset;
                if (Math.abs(offset) < 30) {
                    return;
                }
                if (offset < 0) {
                    if (fab.isShown()) {
                        fab.hide();
                    }
                } else if (offset > 0) {
                    if (!fab.isShown()) {
                        fab.show();
                    }
                }
            });
        } else {
            fab.hide();
        }
    }

    /**
     * Sends a follow request for the loaded profile. The callbacks take no action and
     * profile.following is not changed here.
     */
    public void requestFollow() {
        FollowRequest invitationRequest = new FollowRequest(getActivity());
        invitationRequest.followUser(profile.id, new FollowRequest.FollowUserListener() {
            @Override
            public void onSuccess(Invitation invitation) {

            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType error) {

            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Compares the loaded profile's id with the saved logged-in user's id. It returns false while
     * no profile is loaded or no user is saved.
     */
    public boolean isOwnProfile() {
        UserProfile loggedUser = UserApi.loadSavedUser(getActivity());
        if (loggedUser != null && profile != null) {
            return profile.id.equals(loggedUser.id);
        } else {
            return false;
        }
    }

    /**
     * Sends an unfollow request for the loaded profile; the error callbacks take no action.
     */
    public void unfollow() {
        FollowRequest invitationRequest = new FollowRequest(getActivity());
        invitationRequest.unfollowUser(profile.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType error) {

            }

            @Override
            public void dismissError() {

            }
        });
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 15 is handled: a RESULT_OK reply whose "result" extra is "reload"
            // fetches the profile again. Any other reply is ignored.
            case 15:
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (result != null && result.equals("reload")) {
                        reload();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.fab:
                if (viewPager == null) {
                    break;
                }
                // The fab action follows the visible page: 0 creates a printable item, 1 creates a
                // print profile, and 2 opens the files screen in normal selection mode.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        FragmentActivity context = getActivity();
                        // The create screen always starts. When the config enables the import and
                        // the items page shows no results yet, the import screen is launched as
                        // well.
                        PrintableItemCreateActivity.start(context);
                        AppConfig config = ConfigApi.loadConfig(context);
                        if (config != null && config.thingiverseImportEnabled) {
                            Fragment fragment = pagerAdapter.getCurrentFragment();
                            if (fragment instanceof SearchListFragment
                                    && !((SearchListFragment) fragment).resultsShown) {
                                FragmentHolderActivity.launch(context, FragmentHolderActivity.FragmentTarget.THINGIVERSE_IMPORT_FILES_SKIP);
                            }
                        }
                        break;
                    case 1:
                        PrintProfileCreateActivity.start(getActivity());
                        break;
                    case 2:
                        FilesActivity.launch(getActivity(), SearchFragment2.SelectionMode.NORMAL, "", null, null);
                        break;
                }
                break;
            case R.id.alertsBtn:
                NotificationActivity.start(getActivity());
                break;
            case R.id.userImageView:
                // A tap on the avatar opens the user's unseen stories. With none, an error popup
                // appears whose wording depends on whether the profile is the viewer's own.
                if (profile.newHistoriesCount > 0) {
                    HistoriesActivity.startHistories(getActivity(), profile.id, false);
                } else {
                    if (isOwnProfile()) {
                        new MessagePopup(getActivity()).showError(getString(R.string.you_dont_have_new_stories));
                    } else {
                        new MessagePopup(getActivity()).showError(getString(R.string.there_arent_new_histories));
                    }
                }
                break;
            case R.id.descriptionView:
                TextView descriptionView = (TextView) v;
                // Toggles between collapsed and expanded: a max of 3 lines becomes unlimited, and
                // any other value, including unlimited, becomes 3.
                descriptionView.setMaxLines(descriptionView.getMaxLines() == 3 ? Integer.MAX_VALUE : 3);
                break;
            case R.id.badgesView:
                // canViewProfile shows its own popup when it refuses, so nothing else happens
                // here.
                if (canViewProfile()) {
                    BadgesActivity.start(getActivity(), profile);
                }
                break;
            case R.id.followersView:
                if (canViewProfile()) {
                    FollowersActivity.launch(getActivity(), profile);
                }
                break;
            case R.id.follow:
                onFollowClicked();
                break;
            case R.id.shareBtn:
            case R.id.shareBtn2:
                // The handler is stored in resultListener rather than a local variable. The owner
                // gets an invite flow; for others an existing shareLink is shown directly, and
                // otherwise a user link is built from the profile id.
                resultListener = new DeepLinkHandler(getActivity());
                if (isOwnProfile()) {
                    resultListener.inviteUser();
                } else {
                    if (profile.shareLink != null) {
                        resultListener.showSharePopup(profile.shareLink, false);
                    } else {
                        resultListener.shareLink(profile.id, DeepLinkHandler.LinkType.USER);
                    }
                }
                break;
            case R.id.moreBtn:
            case R.id.moreBtn2:
                // Anchors the menu at the tapped button. The owner sees edit and settings but not
                // report, and other users see only report.
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_profile, popupMenu.getMenu());
                if (isOwnProfile()) {
                    popupMenu.getMenu().findItem(R.id.action_report).setVisible(false);
                } else {
                    popupMenu.getMenu().findItem(R.id.action_edit).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.action_settings).setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            FragmentHolderActivity.launch(getActivity(), FragmentHolderActivity.FragmentTarget.PROFILE_EDIT);
                            break;
                        case R.id.action_report:
                            // Reporting needs a signed-in user; without one the login screen opens
                            // instead.
                            if (UserApi.hasActiveUser(getActivity())) {
                                new ReportPopup(getActivity(), userName, Report.ReportTargetType.USER).showPopup();
                            } else {
                                LoginActivity.start(getActivity());
                            }
                            break;
                        case R.id.action_settings:
                            FragmentHolderActivity.launch(getActivity(), FragmentHolderActivity.FragmentTarget.PROFILE_SETTINGS);
                            break;
                    }
                    // Returning true marks each menu click as handled, including ids that match no
                    // case.
                    return true;
                });
                popupMenu.show();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Order matters: the layout is inflated before any findViewById, and the progress view
        // stays up until a fetch callback replaces it.
        inflateContent(R.layout.fragment_profile);
        showProgress();
        setupFloatingButton(true);

        // Inside ProfileActivity the share and more buttons belong to the activity's layout, so
        // they are looked up there; otherwise the fragment's own buttons are used.
        if (getActivity() instanceof ProfileActivity) {
            getActivity().findViewById(R.id.shareBtn2).setOnClickListener(this::onClick);
            getActivity().findViewById(R.id.moreBtn2).setOnClickListener(this::onClick);
        } else {
            rootView.findViewById(R.id.shareBtn).setOnClickListener(this);
            rootView.findViewById(R.id.moreBtn).setOnClickListener(this);
        }

        if (getActivity() instanceof MainActivity) {
            rootView.findViewById(R.id.alertsBtn).setOnClickListener(this);

            // Seeds the alerts badge with the activity's current unread count, since later counts
            // only arrive as events.
            onNotificationsUnreadCountEvent(new ScoreHolder(((MainActivity) getActivity()).unreadCount));
            AHBottomNavigation bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);

            AppBarLayout appBarLayout = this.rootView.findViewById(R.id.appbarLayout);
            // AppBarLayout reports 0 when fully expanded and more negative values as it collapses.
            // lastOffset moves only once a step of at least 30 passes, so small steps add up. For
            // example, with lastOffset 0, the offsets -10 and -20 are ignored, then -35 gives a
            // delta of -35, calls hideBottomNavigation(true), and sets lastOffset to -35.
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, i) -> {
                int offset = i - lastOffset;
                if (Math.abs(offset) < 30) {
                    return;
                }
                if (offset < 0) {
                    bottomNavigation.hideBottomNavigation(true);
                } else if (offset > 0) {
                    bottomNavigation.restoreBottomNavigation(true);
                }
                lastOffset = i;
            });
        } else {
            // Outside MainActivity the fragment's nav bar is hidden entirely.
            RelativeLayout navBar = rootView.findViewById(R.id.navBar);
            navBar.setVisibility(View.GONE);
        }

        // Starts the first fetch; the tabs are built when it succeeds.
        reload();
        return rootView;

    }

    @Override
    public void onDestroy() {
        // Unregisters in onDestroy to match the register in onCreate, so the subscription lasts as
        // long as the fragment instance rather than its view.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }


    /**
     * Ignores events until a profile is loaded. A matching chat id copies the
     * follow state and rebinds the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowCreatedEvent(ChatWithRoom event) {
        if (profile != null && profile.id.equals(event.chat.id)) {
            profile.following = event.chat.following;
            bindProfile(profile);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsUnreadCountEvent(ScoreHolder event) {
        // The badge is updated only inside MainActivity, the only host whose layout wiring in
        // onCreateView uses alertsBtn.
        if (getActivity() instanceof MainActivity) {
            ImageBadgeView btn = rootView.findViewById(R.id.alertsBtn);
            // A count of 0 hides both the counter and the badge; any other value shows it. For
            // example, a score of 5 shows the badge with 5.
            if (event.score == 0) {
                btn.setShowCounter(false);
                btn.setVisibleBadge(false);
            } else {
                btn.setShowCounter(true);
                btn.setVisibleBadge(true);
                btn.setBadgeValue(event.score);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPremiumEnabled(NameHolder nameHolder) {
        // A premium change reloads only the owner's profile while hosted in MainActivity; other
        // cases ignore it.
        if (getActivity() instanceof MainActivity) {
            if (isOwnProfile()) {
                reload();
            }
        }
    }

    /**
     * A GroupHolder whose group id matches replaces this.profile entirely through bindProfile.
     * Events before a profile is loaded are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder event) {
        if (profile != null && profile.id.equals(event.group.id)) {
            bindProfile(event.group);
        }
    }

    @Override
    public void reload() {
        // super.reload runs first, then the fetch is chosen: no userName loads the logged-in user,
        // and a name loads that user.
        super.reload();
        if (userName == null) {
            loadProfile();
        } else {
            loadProfileByUsername();
        }
    }

    /**
     * The owner can always view. A private profile is viewable only when the viewer's follow
     * invitation is ACCEPTED; otherwise a popup is shown and false is returned. Other privacy
     * levels return true. profile must be loaded before this is called.
     */
    public boolean canViewProfile() {
        if (isOwnProfile()) {
            return true;
        }
        if (profile.profilePrivacy == PrivacyLevel.PRIVATE) {
            if (profile.following != null && profile.following.status == Invitation.InvitationStatus.ACCEPTED) {
                return true;
            } else {
                new MessagePopup(getActivity()).showError(getString(R.string.this_account_is_private));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns quietly when detached. With no saved user the login screen opens, and on one's own
     * profile nothing happens. With no invitation a follow is requested, an ACCEPTED invitation is
     * unfollowed, and any other status does nothing.
     */
    public void onFollowClicked() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        UserProfile loggedUser = UserApi.loadSavedUser(context);
        if (loggedUser != null) {
            if (!loggedUser.id.equals(profile.id)) {
                Invitation invitation = profile.following;
                if (invitation != null) {
                    if (invitation.status == Invitation.InvitationStatus.ACCEPTED) {
                        unfollow();
                    }
                } else {
                    requestFollow();
                }
            }
        } else {
            LoginActivity.start(context);
        }
    }

    /**
     * Serves the profile's pages. Each page fragment is created once and cached in a field, so
     * repeated getItem calls return the same instance. The fragment the pager last made primary is
     * recorded for the fab logic in onClick.
     */
    public static class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private int count;
        private UserProfile profileData;

        /**
         * Null until the pager first sets a primary item.
         */
        private Fragment currentFragment;

        private SearchListFragment printableItemsFragment;
        private SearchListFragment printProfilesFragment;
        private SearchListFragment filesFragment;
        private TimelapseFragment thingiverseFragment;

        /**
         * count is the number of pages reported to the pager, and profileData supplies the user id
         * for every page's filter.
         */
        public ProfilePagerAdapter(FragmentManager fm, int count, UserProfile profileData) {
            super(fm);
            this.count = count;
            this.profileData = profileData;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Updates the tracked page only when the pager's primary object changes.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Every list page follows the same pattern: load all results without an
                    // initial pending refresh, group them as ALL, and filter by USER_ID set to
                    // this profile's id. Only the target differs: printable items here, print
                    // profiles on page 1 and files on page 2.
                    if (printableItemsFragment == null) {
                        printableItemsFragment = new SearchListFragment();
                        printableItemsFragment.setLoadAll(true);
                        printableItemsFragment.setRefreshPending(false);
                        Section section = new Section();
                        section.grouping = Section.Grouping.ALL;
                        section.target = Section.Target.PRINTABLE_ITEM;
                        section.filters = new ArrayList<>();
                        section.filters.add(new Filter2(Filter2.FilterType.USER_ID, profileData.id));
                        printableItemsFragment.setProfile(profileData);
                        printableItemsFragment.setQuery(section);
                    }
                    return printableItemsFragment;
                case 1:
                    if (printProfilesFragment == null) {
                        printProfilesFragment = new SearchListFragment();
                        printProfilesFragment.setLoadAll(true);
                        printProfilesFragment.setRefreshPending(false);
                        Section section = new Section();
                        section.grouping = Section.Grouping.ALL;
                        section.target = Section.Target.PRINT_PROFILE;
                        section.filters = new ArrayList<>();
                        section.filters.add(new Filter2(Filter2.FilterType.USER_ID, profileData.id));
                        printProfilesFragment.setProfile(profileData);
                        printProfilesFragment.setQuery(section);
                    }
                    return printProfilesFragment;
                case 2:
                    if (filesFragment == null) {
                        filesFragment = new SearchListFragment();
                        filesFragment.setLoadAll(true);
                        filesFragment.setRefreshPending(false);
                        Section section = new Section();
                        section.grouping = Section.Grouping.ALL;
                        section.target = Section.Target.FILE;
                        section.filters = new ArrayList<>();
                        section.filters.add(new Filter2(Filter2.FilterType.USER_ID, profileData.id));
                        filesFragment.setProfile(profileData);
                        filesFragment.setQuery(section);
                    }
                    return filesFragment;
                case 3:
                    // Reached only if count is at least 4; setupTabs passes 3.
                    if (thingiverseFragment == null) {
                        thingiverseFragment = new TimelapseFragment();
                    }
                    return thingiverseFragment;
                // Positions outside 0 to 3 get null.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return count;
        }
    }
}
