/*
 * Hosts the main tabs behind a five-item bottom bar and sends incoming links, shared files and
 * notifications on to other screens. Selecting a tab shows that tab's fragment through
 * replaceFragment and keeps currentFragment pointed at what is shown. Back handling, onRetry and
 * activity results all go through that field. EventBus subscribers react to login, logout,
 * unread-count and premium events, such as the ReplyBuilder that LoginActivity.goNext posts. The
 * link, file and notification extras are removed from the launch intent once handled.
 */
package com.solsalor.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.facebook.login.LoginManager;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.actions.NotificationHandler;
import com.solsalor.android.fragments.GroupsFragment;
import com.solsalor.android.fragments.HomeFragment;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.fragments.ProfileFragment;
import com.solsalor.android.fragments.UserPrintersFragment;
import com.solsalor.android.helpers.BadgeHelper;
import com.solsalor.android.helpers.EventMessage;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.helpers.NameHolder;
import com.solsalor.android.helpers.ReplyBuilder;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.helpers.ShareBuilder;
import com.solsalor.android.helpers.ShareHelper;
import com.solsalor.android.helpers.TagHelper;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Notification;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.NotificationApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.search.SearchFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends ParentActivity {
    /**
     * Public so other code can reach the bar. Tab positions follow the addItem order in
     * setupBottomNavigation, not the item variable names.
     */
    public AHBottomNavigation bottomNavigation;
    /**
     * Set by every show method and by the back stack listener; read by onBackPressed, onRetry and
     * dispatchActivityResult.
     */
    public Fragment currentFragment = null;
    private HomeFragment homeFragment;
    private UserPrintersFragment printersFragment;
    private ProfileFragment profileFragment;
    private GroupsFragment exploreFragment;
    /**
     * The last count received in a ScoreHolder event; onNotificationReceived posts this value plus
     * one.
     */
    public int unreadCount = 0;
    /**
     * The root search fragment, created once and reused each time the search tab is shown without
     * a section.
     */
    private SearchFragment printFragment;

    /**
     * Each call builds a new GroupsFragment, after calling onDestroy directly on the previous
     * instance. showHome, showProfile and showPrinters follow the same pattern.
     */
    private void showExplore() {
        if (exploreFragment != null) {
            exploreFragment.onDestroy();
        }
        exploreFragment = new GroupsFragment();

        currentFragment = replaceFragment(exploreFragment);
    }

    private void showHome() {
        if (homeFragment != null) {
            homeFragment.onDestroy();
        }
        homeFragment = new HomeFragment();

        currentFragment = replaceFragment(homeFragment);
    }

    private void showProfile() {
        if (profileFragment != null) {
            profileFragment.onDestroy();
        }
        profileFragment = new ProfileFragment();

        currentFragment = replaceFragment(profileFragment);
    }


    private void showPrinters() {
        if (printersFragment != null) {
            printersFragment.onDestroy();
        }
        printersFragment = new UserPrintersFragment();

        currentFragment = replaceFragment(printersFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a SearchFragment with refreshPending set pops back, and showPrintFragment sets it on
     * instances opened for a section. Any other fragment, including the root search, closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof SearchFragment) {
            if (((SearchFragment) currentFragment).refreshPending) {
                ((SearchFragment) currentFragment).popBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_main);

        setupBottomNavigation();
        showContent();

        UserProfile user = UserApi.loadSavedUser(this);
        if(user != null && user.facebookId != null){
            // Only the SDK session ends: FacebookManager.logOut would clear the saved user too.
            LoginManager.getInstance().logOut();
        }

        // Logged-in users start on Home with a fresh unread count; everyone else sees the search
        // tab.
        if (UserApi.hasActiveUser(this)) {
            showHome();
            refreshUnreadCount();
        } else {
            // Passing false to setCurrentItem moves the highlight without running the tab
            // listener, so the search fragment is shown by the next call.
            bottomNavigation.setCurrentItem(2, false);
            showPrintFragment(null, SearchFragment2.SelectionMode.NORMAL);
        }

        handleNotificationExtra();
        // After addFragment pushes an entry or a pop removes one, currentFragment follows the last
        // listed screen fragment (libraries' own fragments, such as the Play services lifecycle
        // one, are skipped). An empty list leaves it unchanged.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager() != null) {
                List<Fragment> list = getSupportFragmentManager().getFragments();
                if (list != null && list.size() > 0) {
                    for (Fragment fragment : list) {
                        if (fragment instanceof ParentFragment) {
                            currentFragment = fragment;
                        }
                    }
                }
            }
        });
    }

    /**
     * LoginActivity.goNext posts this after a login outside the init flow. It switches to the
     * profile tab, position 4, without the tab callback, because showProfile is called directly.
     * The Firebase instance ID token is then sent as the only non-null field of updateUser; a
     * failed token task is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(ReplyBuilder loginEvent) {
        showProfile();
        bottomNavigation.setCurrentItem(4, false);

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    String token = task.getResult().getToken();

                    UserApi userApi = new UserApi(MainActivity.this);
                    userApi.updateUser(null, null,null, token, null, null, new NoOpUserLoadListener(MainActivity.this));
                });
    }


    /**
     * With loginRequired in the saved config, the app goes back to InitActivity and this activity
     * finishes. Otherwise the search tab, position 2, is selected and shown as for a guest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(ShareBuilder test) {
        AppConfig config = ConfigApi.loadConfig(this);
        if(config.loginRequired){
            Intent intent = new Intent(this, InitActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            bottomNavigation.setCurrentItem(2, false);
            showPrintFragment(null, SearchFragment2.SelectionMode.NORMAL);
        }
    }

    /**
     * Raises the count by posting a new total rather than changing the field here. With
     * unreadCount at 3 the event carries 4, which onNotificationsUnreadCountEvent then stores.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(EventMessage event) {
        super.onNotificationReceived(event);
        EventBus.getDefault().post(new ScoreHolder(unreadCount + 1));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsUnreadCountEvent(ScoreHolder score) {
        unreadCount = score.score;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPremiumEnabled(NameHolder reply) {
        new MessagePopup(this).showSuccess(reply.name);
    }

    /**
     * Brings back the bottom bar, which setBehaviorTranslationEnabled lets move off screen, and
     * then lets RateActivity decide whether to prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bottomNavigation != null) {
            bottomNavigation.restoreBottomNavigation(true);
        }
        RateActivity.showIfNeeded(this);

    }

    /**
     * Runs on every start, not only after creation. It refreshes the unread count for logged-in
     * users and processes links and files from the current intent. The link and file_uri extras
     * are removed once handled, so a later start does not repeat them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (UserApi.hasActiveUser(this)) {
            refreshUnreadCount();
        }

        handleDynamicLinks();
        handleFileIntent();
    }

    /**
     * Only ParentFragment instances can reload; any other fragment is left as it is after
     * showContent.
     */
    @Override
    public void onRetry() {
        super.onRetry();
        showContent();
        if(currentFragment != null && currentFragment instanceof ParentFragment){
            ((ParentFragment) currentFragment).reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toLoginEvent(ShareHelper reply) {
        LoginActivity.start(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toPremiumEvent(TagHelper reply) {
        PremiumActivity.startPremium(this);
    }

    /**
     * Opens LoginActivity just like toLoginEvent. Its checkLoginState then shows the terms
     * fragment if the saved user has not accepted them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toTermsEvent(BadgeHelper event) {
        LoginActivity.start(this);
    }

    /**
     * A successful count is broadcast as a ScoreHolder, which updates unreadCount here and reaches
     * any other subscriber. Errors are ignored and leave the count as it was.
     */
    public void refreshUnreadCount() {
        NotificationApi api = new NotificationApi(this);
        api.fetchUnreadCount(new NotificationApi.UnreadCountCallback() {
            @Override
            public void onUnreadCount(int data) {
                EventBus.getDefault().post(new ScoreHolder(data));
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {

            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Checks two sources: the Firebase pending dynamic link, resolved asynchronously, and a plain
     * link extra that is handled at once and then removed. Each source creates a new
     * DeepLinkHandler stored in resultListener.
     */
    public void handleDynamicLinks() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    // Get deep link from result (may be null if no link is found)
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    if (deepLink != null) {
                        resultListener = new DeepLinkHandler(this);
                        resultListener.handleDeepLink(deepLink);
                    }

                })
                .addOnFailureListener(this, e -> Log.w(getString(R.string.solsalor), "getDynamicLink:onFailure", e));

        Intent intent = getIntent();
        String deepLinkString = intent.getStringExtra("link");
        if (deepLinkString != null) {
            resultListener = new DeepLinkHandler(this);
            resultListener.handleDeepLink(Uri.parse(deepLinkString));
            intent.removeExtra("link");
        }
    }

    /**
     * Only the first loaded item's type picks the screen. GCODE or STL opens file creation, the
     * three slicer profile types open print profile creation, and any other type does nothing. The
     * extra is removed whether or not items were loaded.
     */
    public void handleFileIntent(){
        Intent intent = getIntent();
        String fileUri = intent.getStringExtra("file_uri");
        if(fileUri != null){
            Uri uri = Uri.parse(fileUri);
            if(uri != null){
                ArrayList<FilePicker.FileItem> items = new FilePicker(this, this).loadFromUri(uri);
                if(items != null && items.size() > 0){
                    switch (items.get(0).type){
                        case GCODE:
                        case STL:
                            FilesCreateActivity.launchWithHolders(this,items);
                            break;

                        case PP_CURA:
                        case PP_SIMPLIFY3D:
                        case PP_SLIC3R:
                            PrintProfileCreateActivity.startWithFileHolders(this, items);
                            break;
                    }
                }
            }
            intent.removeExtra("file_uri");
        }
    }

    /**
     * Items are added as home, groups, explore, printers, profile, so position 1, under the groups
     * label, opens the GroupsFragment. Position 2, under the explore label, opens the search
     * fragment. With no active user, the profile position starts LoginActivity and returns false,
     * so the tab does not switch.
     */
    public void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem item1 = new AHBottomNavigationItem(getString(R.string.home), R.drawable.ic_home, R.color.colorPrimary);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(getString(R.string.explore), R.drawable.ic_search, R.color.colorPrimary);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(getString(R.string.printers), R.drawable.ic_printer_full, R.color.colorPrimary);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(getString(R.string.profile), R.drawable.ic_person, R.color.colorPrimary);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(getString(R.string.groups), R.drawable.ic_people, R.color.colorPrimary);
        
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item5);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);


        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.bottomBarBackground));
        bottomNavigation.setAccentColor(getResources().getColor(R.color.bottomBarActive));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.bottomBarInactive));

        bottomNavigation.setForceTint(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigation.setBehaviorTranslationEnabled(true);

        bottomNavigation.setOnTabSelectedListener((position, wasSelected) -> {

            switch (position) {
                case 0:
                    showHome();
                    break;

                case 1:
                    showExplore();
                    break;

                case 2:
                    showPrintFragment(null, SearchFragment2.SelectionMode.NORMAL);
                    break;

                case 3:
                    showPrinters();
                    break;

                case 4:
                    if (!UserApi.hasActiveUser(this)) {
                        LoginActivity.start(this);
                        return false;
                    }

                    showProfile();
                    break;
            }

            return true;
        });
    }

    public void handleNotificationExtra() {
        Intent intent = getIntent();
        Notification notification = (Notification) intent.getSerializableExtra("notification");
        if (notification == null) {
            return;
        }

        // Removed like link and file_uri, so a re-created screen does not open it again.
        intent.removeExtra("notification");
        notificationHandler = new NotificationHandler(this);
        notificationHandler.dispatch(notification);
    }

    /**
     * A null section reuses the root search fragment through replaceFragment. A non-null section
     * stacks a new SearchFragment with addFragment, tagged with its class name, and onBackPressed
     * pops that one instead of finishing.
     */
    public void showPrintFragment(Section section, SearchFragment2.SelectionMode mode){
        if(printFragment == null) {
            printFragment = new SearchFragment();
        }
        if(section != null){
            SearchFragment stacked = new SearchFragment();
            stacked.setQuery(section);
            stacked.setSelectionMode(mode);
            currentFragment = addFragment(stacked, stacked.getClass().getName());
            // Records that this instance was opened for a section.
            stacked.setRefreshPending(true);
        }
        else{
            printFragment.setQuery(section);
            printFragment.setSelectionMode(mode);
            currentFragment = replaceFragment(printFragment);
            // Records that this instance was not opened for a section.
            printFragment.setRefreshPending(false);
        }
    }


    /**
     * Forwards every result to the current fragment only; when no fragment is tracked, the result
     * is dropped.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(currentFragment != null){
            currentFragment.onActivityResult(requestCode,resultCode,data);
        }
    }



}
