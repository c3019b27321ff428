/*
 * Lists a group's members across tabs: admins, members, and pending requests. The requests tab is
 * added only for a request-access group seen by a member whose role is not USER. onCreate reads
 * the group and an optional page, defaulting to USERS, wires the invite view's share action, and
 * calls onRetry. onRetry builds or refreshes the pager, selects the page and shows content, with
 * no network call here. The adapter creates a new MembersFragment for each position, filtered by
 * role and status according to the position and the viewer's membership.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.members.MembersFragment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.views.InviteView;

import java.util.ArrayList;

public class MemberActivity extends ParentActivity {

    /**
     * Holds the last selected page. onCreate defaults it to USERS when the intent has none.
     */
    public MemberPage page;
    public Group group;
    public MemberPagerAdapter pagerAdapter;
    private ViewPager pager;

    private void setupPages() {
        // On later calls, notifyDataSetChanged makes the ViewPager call getItemPosition for each
        // live fragment, and that method reloads it.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        } else {
            TabLayout tabLayout = findViewById(R.id.appbartabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            // With no group, no tabs are added, so the page count is 0 and getItem is never
            // called.
            if (group != null) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.admins)));
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.members)));

                // The same three-part test appears in selectPage, so that index 2 is chosen only
                // when this third tab exists.
                if (group.access == Group.Access.REQUEST
                        && group.member != null
                        && group.member.role != GroupMember.MemberRole.USER) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.requests)));
                }
            }

            pager = findViewById(R.id.pager);
            // The viewer's own membership comes from group.member and is null when there is no
            // group.
            pagerAdapter = new MemberPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), (group != null ? group.member : null), group);
            pager.setAdapter(pagerAdapter);
            // A limit of 3 covers the two or three pages, so none are detached while swiping.
            pager.setOffscreenPageLimit(3);

            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(final TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(final TabLayout.Tab tab) {
                }
            });
        }

        // This runs on the first build and on every refresh, so a retry returns to the stored
        // page.
        selectPage(this.page);
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.backView:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_member);

        findViewById(R.id.backView).setOnClickListener(this);

        this.group = (Group) getIntent().getSerializableExtra("group");

        final InviteView inviteView = findViewById(R.id.inviteMembersView);

        inviteView.setGroupMode(group);
        // The share link from the server is used when present and non-empty; otherwise the handler
        // builds one from the group id.
        inviteView.setListener(() -> {
            this.resultListener = new DeepLinkHandler(this);
            if (group.shareLink != null && group.shareLink.length() > 0) {
                this.resultListener.showSharePopup(group.shareLink, false);
            } else {
                this.resultListener.shareLink(group.id, DeepLinkHandler.LinkType.GROUP);
            }
        });


        this.page = (MemberPage) getIntent().getSerializableExtra("member_page");

        if (this.page == null) {
            this.page = MemberPage.USERS;
        }

        // No request is made here; onRetry only builds or refreshes the pages and then shows the
        // content.
        onRetry();
    }


    @Override
    public void onRetry() {
        super.onRetry();

        setupPages();

        showContent();
    }

    public static void start(final Activity activity, final Group group) {
        final Intent intent = new Intent(activity, MemberActivity.class);
        intent.putExtra("group", group);


        // Both overloads start the screen for a result with the same request code, 16.
        activity.startActivityForResult(intent, 16);
    }


    public static void start(final Activity activity, final Group group, final MemberPage page) {
        final Intent intent = new Intent(activity, MemberActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("member_page", page);


        activity.startActivityForResult(intent, 16);
    }

    /*
     * PAGE SELECT
     */

    public void selectPage(final MemberPage page) {

        // Null changes nothing. ADMINS maps to item 0 and USERS to item 1; REQUESTS maps to item 2
        // only when the requests tab exists.
        if (page != null) {
            this.page = page;

            switch (page) {
                case ADMINS:
                    pager.setCurrentItem(0);
                    return;
                case USERS:
                    pager.setCurrentItem(1);
                    return;
                case REQUESTS:
                    if (group.access == Group.Access.REQUEST
                            && group.member != null
                            && group.member.role != GroupMember.MemberRole.USER) {
                        pager.setCurrentItem(2);
                        return;
                    }
                    // without a requests tab, fall back to the first page
                default:
                    pager.setCurrentItem(0);
                    return;
            }
        }
    }

    /*
   * PAGE ADAPTER
   */

    public enum MemberPage {
        /**
         * The constant order matches the tab positions, though selectPage maps each value
         * explicitly.
         */
        ADMINS,
        USERS,
        REQUESTS,
    }

    public static class MemberPagerAdapter extends FragmentStatePagerAdapter {

        private int pageCount;
        private Group group;
        /**
         * The viewer's membership, which may be null. It decides whether the members page also
         * filters on status.
         */
        private GroupMember membership = null;

        public MemberPagerAdapter(final FragmentManager fragmentManager, final int pageCount, GroupMember membership, Group group) {
            super(fragmentManager);
            this.pageCount = pageCount;
            this.group = group;
            this.membership = membership;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(final int position) {

            // A fresh fragment is built on every call and none is cached, so each page is
            // configured only at creation.
            final MembersFragment fragment = new MembersFragment();
            ArrayList<GroupMember.MemberRole> roles = new ArrayList<>();
            ArrayList<GroupMember.MembershipStatus> statuses = new ArrayList<>();

            // Position 0 asks for ADMIN and OWNER roles with null statuses. Position 1 asks for
            // USER, adding ACCEPTED and BANNED statuses when the viewer's role is not USER, and
            // null otherwise. Position 2 asks for USER with PENDING.
            switch (position) {
                case 0:
                    roles.add(GroupMember.MemberRole.ADMIN);
                    roles.add(GroupMember.MemberRole.OWNER);
                    statuses = null;
                    break;
                case 1:
                    roles.add(GroupMember.MemberRole.USER);

                    if (membership != null && membership.role != GroupMember.MemberRole.USER) {
                        statuses = new ArrayList<>();
                        statuses.add(GroupMember.MembershipStatus.ACCEPTED);
                        statuses.add(GroupMember.MembershipStatus.BANNED);
                    } else {
                        statuses = null;
                    }
                    break;
                case 2:
                    roles.add(GroupMember.MemberRole.USER);
                    // This adds to the empty list created above, leaving PENDING as its only
                    // entry.
                    statuses.add(GroupMember.MembershipStatus.PENDING);
                    break;
            }

            // getItem runs only when tabs exist, and tabs exist only when group is non-null, so
            // group.id is present here.
            fragment.setGroupId(group.id);
            fragment.setCurrentMember(membership);
            fragment.setFilters(roles, statuses);

            return fragment;
        }


        @Override
        public int getItemPosition(@NonNull final Object object) {
            // Every live fragment is reloaded in place. The value from super is returned, so the
            // ViewPager keeps the existing fragments rather than rebuilding them.
            if (object != null) {
                ((ParentFragment) object).reload();
            }
            return super.getItemPosition(object);
        }

    }
}
