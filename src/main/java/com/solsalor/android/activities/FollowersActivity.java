/*
 * Shows a user's followers and the accounts that user follows as two tabs over a ViewPager, with
 * one FollowersFragment per tab. onCreate reads the "user" and "followers_page" extras, falling
 * back to FOLLOWERS when the page is missing. onRetry calls setupTabs, which builds the tabs and
 * adapter on the first call and only refreshes the pages after that. It then selects the
 * remembered page. Tab taps move the pager, and pager swipes move the tab indicator through
 * TabLayoutOnPageChangeListener.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.followers.FollowersFragment;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.views.InviteView;

public class FollowersActivity extends ParentActivity {

    public UserProfile user;
    private ViewPager viewPager;
    public FollowersPagerAdapter pagerAdapter;
    public FollowersPage initialPage;

    public enum FollowersPage {
        FOLLOWERS,
        FOLLOWING
    }

    /**
     * Position 0 is the followers list and position 1 the following list. getItem is only reached
     * for those two, since getCount is 2.
     */
    public static class FollowersPagerAdapter extends FragmentStatePagerAdapter {

        private UserProfile user;

        public FollowersPagerAdapter(FragmentManager fm, UserProfile user) {
            super(fm);
            this.user = user;
        }

        @Override
        public Fragment getItem(int i) {

            FollowersFragment fragment = new FollowersFragment();

            switch (i) {
                case 0: {
                    fragment.setListType(FollowersFragment.ListType.FOLLOWERS);
                    break;
                }
                case 1: {
                    fragment.setListType(FollowersFragment.ListType.FOLLOWING);
                    break;
                }
            }
            fragment.setUserId(user.id);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * notifyDataSetChanged calls this for each page object, so refreshing the adapter reloads
         * the existing fragments. The super result is returned unchanged and the pages are not
         * rebuilt. Each object is cast to ParentFragment.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            if (object != null)
                ((ParentFragment) object).reload();
            return super.getItemPosition(object);
        }
    }

    private void setupTabs() {

        // The null check means repeated onRetry calls refresh the adapter instead of adding
        // duplicate tabs and listeners.
        if (pagerAdapter == null) {
            final TabLayout tabLayout = findViewById(R.id.appbartabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.followers)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.following)));
            viewPager = findViewById(R.id.pager);
            // The adapter keeps this user, so a later change to the activity's user field does not
            // reach pages it creates.
            pagerAdapter = new FollowersPagerAdapter(getSupportFragmentManager(), user);
            viewPager.setAdapter(pagerAdapter);
            // With only two pages this keeps both attached, so switching tabs does not destroy and
            // rebuild either list.
            viewPager.setOffscreenPageLimit(2);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } else
            pagerAdapter.notifyDataSetChanged();

        // Reapplied on every call, so a retry returns to the last selected page.
        selectPage(initialPage);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.backView:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_followers);

        ImageView back = findViewById(R.id.backView);
        back.setOnClickListener(FollowersActivity.this);

        // Read before onRetry runs because the adapter needs user.id when it creates the pages.
        user = (UserProfile) getIntent().getSerializableExtra("user");
        initialPage = (FollowersPage) getIntent().getSerializableExtra("followers_page");
        if (initialPage == null)
            initialPage = FollowersPage.FOLLOWERS;

        InviteView inviteView = findViewById(R.id.inviteView);
        inviteView.setListener(() -> {
            resultListener = new DeepLinkHandler(FollowersActivity.this);
            resultListener.inviteUser();
        });

        onRetry();
    }

    @Override
    public void onRetry() {
        super.onRetry();

        setupTabs();
        showContent();
    }

    public static void launch(Activity activity, UserProfile user) {
        Intent i = new Intent(activity, FollowersActivity.class);
        i.putExtra("user", user);
        i.putExtra("followers_page", FollowersPage.FOLLOWERS);
        activity.startActivity(i);
    }

    /**
     * Unlike launch, the caller picks the opening tab, and a null page falls back to FOLLOWERS in
     * onCreate.
     */
    public static void launchOnPage(Activity activity, UserProfile user, FollowersPage page) {
        Intent i = new Intent(activity, FollowersActivity.class);
        i.putExtra("user", user);
        i.putExtra("followers_page", page);
        activity.startActivity(i);
    }

    /**
     * Does nothing for a null page or before setupTabs has created viewPager. Otherwise it stores
     * the page in initialPage, so the next setupTabs reselects it.
     */
    public void selectPage(FollowersPage followersPage) {
        if (followersPage != null && viewPager != null) {
            initialPage = followersPage;
            switch (initialPage) {
                case FOLLOWERS:
                    viewPager.setCurrentItem(0);
                    break;
                case FOLLOWING:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    }
}
