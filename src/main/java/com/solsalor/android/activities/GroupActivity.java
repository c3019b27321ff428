/*
 * Shows one group: the id arrives in the intent, the group is fetched, and the screen then shows
 * either a read-only info panel or a paged, pull-to-refresh list of publications. Control runs
 * from onCreate to onRetry, then onGroupLoaded, which binds the header and join state and picks a
 * mode; publication mode builds the recycler before reloadPublications, and scrolling to the end
 * calls loadMorePublications. pageIndex and hasMoreItems are shared by reloadPublications,
 * loadMorePublications and addPublications. Join and leave calls post EventBus events, and the
 * @Subscribe handlers below keep the adapters in step or reload the whole group through onRetry.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solsalor.android.R;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.adapters.PublicationAdapter;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.GroupRequest;
import com.solsalor.android.network.api.MemberApi;
import com.solsalor.android.network.api.PublicationApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.actions.PublicationMenuHandler;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.model.GroupSubject;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.AlbumHolder;
import com.solsalor.android.helpers.BadgeHolder;
import com.solsalor.android.helpers.EventHolder;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.MemberHolder;
import com.solsalor.android.helpers.MentionHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.PhotoHolder;
import com.solsalor.android.helpers.RankHolder;
import com.solsalor.android.helpers.TaggedNick;
import com.solsalor.android.helpers.TaggedNickWithId;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.helpers.VoteHolder;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.popup.SingleMessagePopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

/**
 * {@link GroupActivity} shows publications from the group
 */
public class GroupActivity extends ParentActivity {
    /**
     * Null until onGroupLoaded runs; the click handlers, action-button logic and most event
     * handlers read it, so they expect the group to be loaded first.
     */
    public Group group;
    /**
     * Id of the shown group
     */
    public String groupId = null;

    /**
     * Current page for pagination
     */
    public int pageIndex = 0;

    /**
     * Indicator that there are more pages
     */
    public boolean hasMoreItems = true;
    /**
     * Instance of {@link PublicationMenuHandler}, needed for action menu...
     */
    private PublicationMenuHandler activityResultHandler;
    /**
     * Pull to refresh from swipe
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Recycler where publication are shown
     */
    private RecyclerView recyclerView;
    /**
     * {@link PublicationAdapter} for this class
     */
    public PublicationAdapter adapter;
    /**
     * Confirmation dialog to leave a group
     */
    private SingleMessagePopup leaveDialog;
    /**
     * Progress dialog while leaving or joining group
     */
    private MessagePopup progressDialog;
    /**
     * If true, extra info is shown, otherwise group discussion view
     */
    private boolean infoShown;

    // region creation

    /**
     * Starts the activity for the given group
     *
     * @param activity activity for context
     * @param groupId  group id
     */
    public static void start(Activity activity, String groupId) {
        // Uses the same "group_id" extra key that onCreate reads back; changing one side without
        // the other leaves groupId null.
        Intent intent = new Intent(activity, GroupActivity.class);
        intent.putExtra("group_id", groupId);
        activity.startActivity(intent);
    }
    // endregion

    // region create and init
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches this screen's layout through the parent activity before any findViewById call
        // below.
        addLayout(R.layout.activity_group);

        ImageView backView = findViewById(R.id.backView);
        backView.setOnClickListener(this);

        // Stays null if the activity was started without the extra; start() always supplies it.
        this.groupId = getIntent().getStringExtra("group_id");

        // Starts the first load; the same method runs again after group edits and join or leave
        // events.
        onRetry();
    }
    // endregion

    // region loading
    @Override
    public void onRetry() {
        // Each callback posts its work with runOnUiThread, because the request may answer off the
        // main thread and views may only be touched on the UI thread.
        super.onRetry();
        // load the group
        new GroupRequest(this).getGroup(groupId, new GroupRequest.GroupListener() {
            @Override
            public void onGroup(Group group) {
                // A successful fetch hands the group to onGroupLoaded, which decides which mode
                // the screen shows.
                runOnUiThread(() -> onGroupLoaded(group));
            }

            @Override
            public void handleError(int responseStatus, ErrorMapper.ErrorType errorMessage) {
                runOnUiThread(() -> {
                    // A failed group fetch replaces the content with the parent's error view.
                    showErrorView(getString(R.string.unable_to_load_group));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    // dismissError returns the screen to its normal content view.
                    showContent();
                });
            }
        });
    }

    /**
     * Picks the mode. For request-access groups, a visitor with no membership or a pending one
     * sees the info panel, and anyone else sees publications; every other access type always shows
     * publications. Example: REQUEST with member.status PENDING leads to showExtraInfo, while FREE
     * with member null leads to showPublications.
     */
    public void onGroupLoaded(Group group) {
        // Stored first because bindHeader, updateJoinState and both mode builders read the field,
        // not the argument.
        this.group = group;
        bindHeader();
        updateJoinState();
        if (group.access == Group.Access.REQUEST) {
            if (group.member == null || group.member.status == GroupMember.MembershipStatus.PENDING) {
                showExtraInfo();
            } else {
                showPublications();
            }
        } else {
            showPublications();
        }
        showContent();
    }

    /**
     * Restarts paging at page 0 and sets hasMoreItems back to true, so addPublications replaces
     * the adapter contents instead of appending. It needs setupRecycler to have run first, because
     * it uses swipeRefresh. It is also the swipe-to-refresh listener.
     */
    public void reloadPublications() {
        // Makes sure the list host is visible and shows the spinner while page 0 loads.
        swipeRefresh.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(true);
        pageIndex = 0;
        hasMoreItems = true;
        // load again all publications
        new PublicationApi(this).getPublicationsByGroup(groupId, pageIndex, new PublicationApi.PublicationListListener() {
            @Override
            public void onSuccess(ArrayList<Comment> comments) {
                // The page is passed to addPublications on the UI thread; pageIndex is still 0
                // here, so the list is replaced.
                runOnUiThread(() -> addPublications(comments));
            }

            @Override
            public void handleError(int responseStatus, ErrorMapper.ErrorType errorMessage) {
                runOnUiThread(() -> {
                    // The spinner is stopped before the whole screen switches to the error view.
                    swipeRefresh.setRefreshing(false);
                    showErrorView(getString(R.string.unable_to_load_group_publications));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    swipeRefresh.setRefreshing(false);
                    showContent();
                });

            }
        });
    }

    /**
     * Loads the next page only while hasMoreItems is true; an empty page from addPublications
     * turns it off for good until reloadPublications resets it.
     */
    public void loadMorePublications() {
        if (!hasMoreItems) {
            return;
        }
        // The page is advanced before the request, so the request asks for the next page. On
        // failure handleError rolls it back, so the next scroll retries the same page. Example:
        // loading page 2 fails, pageIndex drops back to 1, and the next attempt requests page 2
        // again.
        pageIndex++;
        // The spinner also acts as a busy flag, because the scroll listener in setupRecycler won't
        // call this method while isRefreshing() is true.
        swipeRefresh.setRefreshing(true);
        new PublicationApi(this).getPublicationsByGroup(groupId, pageIndex, new PublicationApi.PublicationListListener() {
            @Override
            public void onSuccess(ArrayList<Comment> comments) {
                runOnUiThread(() -> addPublications(comments));
            }

            @Override
            public void handleError(int responseStatus, ErrorMapper.ErrorType errorMessage) {
                runOnUiThread(() -> {
                    // Undoes the increment from above, so a failed page is not skipped.
                    pageIndex--;
                    swipeRefresh.setRefreshing(false);
                    // Uses a popup rather than the error view, so the pages already loaded stay on
                    // screen.
                    new MessagePopup(GroupActivity.this).showError(getString(R.string.unable_to_load_more_publications));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    // Clears the busy flag, which lets the scroll listener request further pages.
                    swipeRefresh.setRefreshing(false);
                });

            }
        });
    }

    /**
     * Binds the loaded group information to the header
     */
    public void bindHeader() {
        // Loading group image
        ImageView imageView = findViewById(R.id.groupImageView);
        // Header views are looked up on each call, because bindHeader runs again after a join
        // request succeeds.
        TextView nameView = findViewById(R.id.groupNameView);

        TextView accessView = findViewById(R.id.groupAccessView);

        // Title and summary come straight from the loaded group; the image load on the next lines
        // uses the application context.
        nameView.setText(group.title);
        accessView.setText(group.getSummary(this));
        accessView.setVisibility(View.GONE);

        // try to get the image
        group.loadImage(getApplicationContext(), imageView);

    }

    /**
     * The logged user can be member of the group or not
     */
    public void updateJoinState() {
        // The strip is cast to HorizontalImagesView but only its LinearLayout visibility is used
        // here; loadMembers fills it.
        LinearLayout horizontalImagesView = (HorizontalImagesView) findViewById(R.id.horizontal_images);
        LinearLayout buttonContainer = findViewById(R.id.buttonJoinContainer);
        // Clicks on the join container go to onClick's buttonJoinContainer case, which acts the
        // same as the joinView icon.
        buttonContainer.setOnClickListener(this);
        TextView textInfo = findViewById(R.id.textInfo);
        // The info text is hidden first, so only the branches below that need it show it again.
        textInfo.setVisibility(View.GONE);
        // Three states: no membership shows the join button (plus an explanation for
        // request-access groups), a pending request hides the button and explains the wait, and
        // any other status shows the member strip.
        if (group.member == null) {
            // not a member
            horizontalImagesView.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            // Only request-access groups explain that joining is needed to see the discussion,
            // because only they open on the info panel for non-members.
            if (group.access == Group.Access.REQUEST) {
                textInfo.setVisibility(View.VISIBLE);
                textInfo.setText(getString(R.string.join_this_group_to_see_the_discussion__post_and_comment));
            }
        } else {
            // is a member
            if (group.member.status == GroupMember.MembershipStatus.PENDING) {
                // pending, show info
                horizontalImagesView.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
                textInfo.setVisibility(View.VISIBLE);
                // A pending member gets no button, so a second request can't be sent from here.
                textInfo.setText(getString(R.string.admins_will_receive_your_request__you_ll_be_notified_if_your_request_to_join_has_been_aproved));
            } else {
                // already member, show images, remove button
                horizontalImagesView.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.GONE);
                // Members are fetched only for non-pending members; the strip stays hidden for the
                // other states.
                loadMembers();
            }
        }
    }
    // endregion

    // region lists
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are forwarded only after setupRecycler has built the handler; in info mode the
        // handler may still be null, and the result is then only seen by the parent.
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultHandler != null) {
            // The same handler instance is given to PublicationAdapter, so menu actions started
            // from the list get their results back here.
            activityResultHandler.onAttachResult(requestCode, resultCode, data);
        }
    }

    /**
     * Plain row model for the info panel: the title is always shown, and a null subtitle hides the
     * second text line.
     */
    public static class ExtraInfoItem {
        public String title;
        public String subtitle;
        /**
         * A drawable resource id, used both to set the icon and as the icon view's tag.
         */
        @DrawableRes
        public int iconRes;

        /**
         * Info items shown in the extra info
         *
         * @param title    text
         * @param subtitle text
         * @param iconRes  res
         */
        public ExtraInfoItem(String title, String subtitle, @DrawableRes int iconRes) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
        }
    }

    public void showExtraInfo() {
        // Passing true puts the toolbar into info mode: the info button is hidden and owners get
        // the edit button.
        this.updateActionButtons(true);
        setFabVisible(false);
        // Both the FAB and the empty-publications view belong to the list mode and are hidden
        // while the panel is up.
        setNoPublicationsVisible(false);

        // Rows are shown in the order added: member count, summary, then access and privacy for
        // non-USER members, then printers, languages and locations.
        ArrayList<ExtraInfoItem> items = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout activityContainer = findViewById(R.id.group_activity_container);

        // load layout
        activityContainer.removeAllViewsInLayout();
        // Inflated with the container as parent but not attached, then added explicitly after the
        // old children are removed.
        View infoLayout = inflater.inflate(R.layout.layout_extra_info, activityContainer, false);
        activityContainer.addView(infoLayout);
        LinearLayout container = infoLayout.findViewById(R.id.containerExtraInfo);

        // no members, summary and description related to the groups
        items.add(new ExtraInfoItem(String.format(getString(R.string.members___s), group.getMembersCountText()), null, R.drawable.ic_people));
        // The group description may be null, in which case the summary row shows only its title.
        items.add(new ExtraInfoItem(getString(R.string.summary), group.description, R.drawable.ic_list));

        // Access and privacy rows appear only for members whose role is not USER; visitors with no
        // membership never see them.
        if (group.member != null && group.member.role != GroupMember.MemberRole.USER) {
            // The icon follows the value: FREE access gets the open lock and anything else the
            // closed lock; PRIVATE privacy gets the crossed-out eye.
            items.add(new ExtraInfoItem(group.access.getLabel(this), group.access.getDescription(this), (group.access == Group.Access.FREE) ? R.drawable.ic_lock_open : R.drawable.ic_lock));
            items.add(new ExtraInfoItem(group.privacy.getLabel(this), group.privacy.getDescription(this), (group.privacy == Group.Privacy.PRIVATE) ? R.drawable.ic_visibility_off : R.drawable.ic_visibility));
        }

        // Target printers
        items.add(buildInfoItem(GroupSubject.SubjectType.MODEL_PRINTER, getString(R.string.target_printers), String.format("\u2022 %s", getString(R.string.generic)), R.drawable.ic_printer_full));

        // Specific language
        items.add(buildInfoItem(GroupSubject.SubjectType.LANGUAGE, getString(R.string.languages), String.format("\u2022 %s", getString(R.string.all_languages_allowed)), R.drawable.ic_language));

        // Locations
        items.add(buildInfoItem(GroupSubject.SubjectType.COUNTRY, getString(R.string.locations), String.format("\u2022 %s", getString(R.string.worldwide)), R.drawable.ic_location));

        // create layout
        for (ExtraInfoItem item : items) {
            // Each row is a fresh view added to the panel's inner container, so rows from the
            // previous call went away with the removed layout above.
            View view = inflater.inflate(R.layout.group_extra_info, null, false);
            container.addView(view);

            TextView titleView = view.findViewById(R.id.extraInfoTitleView);
            TextView subtitleView = view.findViewById(R.id.extraInfoSubtitleView);
            ImageView iconView = view.findViewById(R.id.extraInfoIconView);

            titleView.setText(item.title);

            // Only a null subtitle hides the line; an empty string still leaves a visible, blank
            // subtitle.
            if (item.subtitle == null) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(item.subtitle);
            }

            iconView.setImageDrawable(getDrawable(item.iconRes));
            // The resource id is kept as a tag, because the drawable set on the view does not
            // expose which resource it came from.
            iconView.setTag(item.iconRes);
        }
    }

    /**
     * Builds one info row for the subjects of type modelPrinter. targetPrinters is the row title,
     * and s is the fallback subtitle used when the group has no such subjects. Each matching
     * subject becomes a bullet line.
     */
    private ExtraInfoItem buildInfoItem(GroupSubject.SubjectType modelPrinter, String targetPrinters, String s, @DrawableRes int iconRes) {
        ArrayList<GroupSubject> subjects = group.getSubjectsByType(modelPrinter);
        // A null or empty subject list falls back to the default subtitle s, such as the
        // generic-printer or worldwide text.
        if (subjects != null && subjects.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Iterator<GroupSubject> iterator = subjects.iterator();
            while (iterator.hasNext()) {
                GroupSubject subject = iterator.next();
                String subjectLabel = null;

                // The label is chosen by each subject's own targetType. Printer models use their
                // title as is. Languages and countries treat targetTitle as a locale code shown in
                // the device's language. Example: language "es" becomes "Spanish" and country "DE"
                // becomes "Germany" on an English device.
                switch (subject.targetType) {
                    case MODEL_PRINTER:
                        subjectLabel = subject.targetTitle;
                        break;
                    case LANGUAGE:
                        if (subject.targetTitle != null) {
                            // A language-only Locale makes getDisplayLanguage return the language
                            // name, which is then capitalized, since some locales return it in
                            // lower case.
                            subjectLabel = TextLinkUtils.capitalize(new Locale(subject.targetTitle, "").getDisplayLanguage());
                        }
                        break;
                    case COUNTRY:
                        if (subject.targetTitle != null) {
                            // A country-only Locale makes getDisplayCountry return the country
                            // name.
                            subjectLabel = TextLinkUtils.capitalize(new Locale("", subject.targetTitle).getDisplayCountry());
                        }
                        break;
                }

                // Subjects with no usable label are skipped. If every subject is skipped, the
                // subtitle becomes an empty string rather than the fallback s.
                if (subjectLabel != null && subjectLabel.length() > 0) {
                    builder.append("\u2022 ");
                    builder.append(subjectLabel);
                    // The newline is decided by whether any subject follows, so the lines come out
                    // as "• A\n• B" with no break after the last bullet.
                    if (iterator.hasNext()) {
                        builder.append("\n");
                    }
                }
            }
            return new ExtraInfoItem(targetPrinters, builder.toString(), iconRes);
        } else {
            return new ExtraInfoItem(targetPrinters, s, iconRes);
        }
    }

    public void showPublications() {
        // Passing false puts the toolbar into list mode: the info button is visible and edit is
        // hidden.
        updateActionButtons(false);
        // The recycler must exist before reloadPublications, which uses swipeRefresh, and before
        // addPublications, which uses adapter.
        setupRecycler();
        // Populating the adapter
        reloadPublications();
        // show stuff
        setFabVisible(true);
    }

    /**
     * Each call replaces the container contents and builds a new adapter and menu handler, so
     * going back from the info panel starts the list again from page 0.
     */
    public void setupRecycler() {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout activityContainer = findViewById(R.id.group_activity_container);

        // load layout
        activityContainer.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.group_activity_recycler, activityContainer, false);
        activityContainer.addView(view);
        swipeRefresh = view.findViewById(R.id.swipe);
        recyclerView = view.findViewById(R.id.rv);

        // The menu handler is built with the saved user; onActivityResult forwards to this same
        // instance.
        activityResultHandler = new PublicationMenuHandler(this, UserApi.loadSavedUser(this));
        adapter = new PublicationAdapter(this, activityResultHandler);
        recyclerView.setAdapter(adapter);
        // reload publications on swipe
        swipeRefresh.setOnRefreshListener(this::reloadPublications);

        // A span count of 1 makes the grid a single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        // Fires loadMorePublications once the last adapter row is visible and no load is running.
        // Example: with 20 rows, seeing position 19 requests the next page. An empty list reports
        // NO_POSITION (-1), which equals 0 - 1, but hasMoreItems is already false after an empty
        // page, so that call returns at once.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // load the next page when the last item becomes visible
                int lastVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // RecyclerView also calls onScrolled with zero deltas after a layout pass, so a
                // first page too short to scroll can still request the next page.
                if (lastVisiblePosition == adapter.getItemCount() - 1 && !swipeRefresh.isRefreshing()) {
                    loadMorePublications();
                }
            }
        });
    }
    // endregion

    // region actions
    @Override
    public void onBackPressed() {
        // The back key follows the same rule as the toolbar back icon.
        handleBack();
    }

    @Override
    public void onClick(View view) {
        // The parent's click handling runs first; this switch handles only this screen's own view
        // ids.
        super.onClick(view);

        // joinView and buttonJoinContainer run the same join-or-leave logic, and edit, FAB and
        // join all send signed-out users to login first.
        switch (view.getId()) {
            case R.id.backView:
                handleBack();
                break;
            case R.id.infoView:
                // Recording that the panel was opened by hand makes back return to the list
                // instead of closing the screen.
                infoShown = true;
                showExtraInfo();
                break;
            case R.id.joinView:
                if (UserApi.hasActiveUser(this)) {
                    // Any existing membership, pending or not, takes the leave path, so the leave
                    // call always has a member id.
                    if (group.member == null) {
                        // not a member, start join
                        joinGroup();
                    } else {
                        // is a member, show confirmation before leave
                        leaveDialog = new SingleMessagePopup(this, getString(R.string.are_you_sure_you_want_to_leave_the_group_), null, getString(R.string.leave_group), () -> {
                            // The dialog is closed before leaveGroup opens its own progress popup.
                            if (leaveDialog != null) {
                                leaveDialog.dismiss();
                            }
                            leaveGroup();
                        });
                        leaveDialog.showPopup();
                    }
                } else {
                    // no user, go to login
                    LoginActivity.start(this);
                }
                break;
            case R.id.editView:
                if (UserApi.hasActiveUser(this)) {
                    // The edit screen gets the loaded group object.
                    GroupCreateActivity.launchEdit(this, group);
                } else {
                    // no user, go to login
                    LoginActivity.start(this);
                }
                break;
            case R.id.fab:
                if (UserApi.hasActiveUser(this)) {
                    // Only ACCEPTED members may post; pending members and other statuses get an
                    // error instead of the form.
                    if (group.member == null || group.member.status != GroupMember.MembershipStatus.ACCEPTED) {
                        // not a member, show error
                        MessagePopup popup = new MessagePopup(this);
                        popup.showError(getString(R.string.you_have_to_be_a_member_of_the_group_before_posting));
                    } else {
                        // is a member, show form
                        PublicationCreateActivity.startWithGroupId(this, group.id);
                    }
                } else {
                    // no user, go to login
                    LoginActivity.start(this);
                }
                break;
            // Same behaviour as joinView, for the large join button under the header.
            case R.id.buttonJoinContainer:
                if (UserApi.hasActiveUser(this)) {
                    if (group.member == null) {
                        // not a member, start join
                        joinGroup();
                    } else {
                        // is a member, show confirmation before leave
                        leaveDialog = new SingleMessagePopup(this, getString(R.string.are_you_sure_you_want_to_leave_the_group_), null, getString(R.string.leave_group), () -> {
                            if (leaveDialog != null) {
                                leaveDialog.dismiss();
                            }
                            leaveGroup();
                        });
                        leaveDialog.showPopup();
                    }
                } else {
                    // no user, go to login
                    LoginActivity.start(this);
                }
                break;
        }
    }

    /**
     * infoShown is set only by the info button, so a panel opened automatically by onGroupLoaded
     * closes the activity on back. Returning to the list rebuilds the recycler and reloads from
     * page 0.
     */
    private void handleBack() {
        if (infoShown) {
            infoShown = false;
            showPublications();
        } else {
            finish();
        }
    }

    /**
     * Calls joins to group
     */
    public void joinGroup() {
        // Kept in a field so whichever callback runs can close it and clear it; the null checks
        // stop a second dismiss.
        progressDialog = new MessagePopup(this);
        if (group.access == Group.Access.REQUEST) {
            progressDialog.showLoading(getString(R.string.sending_request));
        } else {
            progressDialog.showLoading(getString(R.string.joining_to_group));
        }
        // Uses the intent's groupId; the same id is also on the loaded group.
        new MemberApi(this).joinGroup(groupId, new MemberApi.MemberCallback() {
            @Override
            public void onMember(GroupMember member) {
                GroupActivity.this.runOnUiThread(() -> {
                    // For request-access groups the returned membership is stored and the header
                    // and buttons are refreshed in place, keeping info mode. Other groups post a
                    // VoteHolder with the group, which onJoinedToGroupEvent matches by id and
                    // answers with a full reload.
                    if (group.access == Group.Access.REQUEST) {
                        group.member = member;
                        updateActionButtons(true);
                        bindHeader();
                        updateJoinState();
                    } else {
                        EventBus.getDefault().post(new VoteHolder(group));
                    }
                });
            }

            @Override
            public void handleError(int responseStatus, ErrorMapper.ErrorType errorMessage) {
                GroupActivity.this.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The error wording follows the access type: "request" for request-access
                    // groups, "join" for the rest.
                    if (group.access == Group.Access.REQUEST) {
                        MessagePopup popup = new MessagePopup(GroupActivity.this);
                        popup.showError(getString(R.string.unable_to_send_request));
                    } else {
                        MessagePopup popup = new MessagePopup(GroupActivity.this);
                        popup.showError(getString(R.string.unable_to_join_group));
                    }
                });
            }

            @Override
            public void dismissError() {
                GroupActivity.this.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The success text likewise depends on the access type.
                    if (group.access == Group.Access.REQUEST) {
                        MessagePopup popup = new MessagePopup(GroupActivity.this);
                        popup.showSuccess(getString(R.string.request_sent));
                    } else {
                        MessagePopup popup = new MessagePopup(GroupActivity.this);
                        popup.showSuccess(getString(R.string.joined_to_group));
                    }
                });
            }
        });
    }

    /**
     * Call to leave group
     */
    public void leaveGroup() {
        // Runs only from the confirmation dialog, which is offered only when group.member is
        // non-null.
        progressDialog = new MessagePopup(this);
        progressDialog.showLoading(getString(R.string.leaving_the_group));
        // The membership is removed by its own id, not by the group id.
        new MemberApi(this).removeMember(group.member.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType message) {
                GroupActivity.this.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    MessagePopup popup = new MessagePopup(GroupActivity.this);
                    popup.showError(getString(R.string.unable_to_leave_the_group));
                });
            }

            @Override
            public void dismissError() {
                GroupActivity.this.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    MessagePopup popup = new MessagePopup(GroupActivity.this);
                    popup.showSuccess(getString(R.string.leave_succeed));
                    // The MemberHolder event carries the group; onUnJoinedToGroupEvent reloads
                    // when its id matches, which rebuilds the screen for a non-member.
                    EventBus.getDefault().post(new MemberHolder(group));
                });
            }
        });
    }

    /**
     * Based on the user privileges and menu are enabled or not
     *
     * @param visible boolean
     */
    public void updateActionButtons(boolean visible) {
        // Edit is hidden first and shown again only for owners in info mode.
        ImageView infoView = findViewById(R.id.infoView);
        ImageBadgeView joinView = findViewById(R.id.joinView);
        ImageView notificationsView = (ImageBadgeView) findViewById(R.id.notificationsView);
        ImageView editView = findViewById(R.id.editView);
        editView.setVisibility(View.GONE);

        // Before the group has loaded, nothing but the edit button is touched and no click
        // listeners are set.
        if (group == null) {
            return;
        }

        infoView.setOnClickListener(this);
        joinView.setOnClickListener(this);
        // The join icon doubles as the status badge: a plus for non-members, hidden while a
        // request is pending, and a check for members, where tapping it leads to the leave
        // confirmation.
        if (group.member == null) {
            // not a member
            joinView.setBadgeBackground(getResources().getDrawable(R.drawable.ic_add_primary));
            // The tag records which drawable is on the badge, since the badge background can't be
            // asked for its resource id.
            joinView.setTag(R.drawable.ic_add_primary);
            joinView.setVisibility(View.VISIBLE);
            notificationsView.setVisibility(View.GONE);
        } else {
            if (group.member.status == GroupMember.MembershipStatus.PENDING) {
                // Waiting response
                joinView.setBadgeBackground(getResources().getDrawable(R.drawable.ic_add_primary));
                joinView.setVisibility(View.GONE);
                notificationsView.setVisibility(View.GONE);
            } else {
                // is a member
                joinView.setBadgeBackground(getResources().getDrawable(R.drawable.ic_check_circle_primary));
                joinView.setTag(R.drawable.ic_check_circle_primary);
                joinView.setVisibility(View.VISIBLE);
                notificationsView.setVisibility(View.GONE);
                // Only OWNER may edit, and only while visible is true (info mode).
                if (group.member.role == GroupMember.MemberRole.OWNER) {
                    // owners can edit the group
                    if (visible) {
                        editView.setVisibility(View.VISIBLE);
                        editView.setOnClickListener(this);
                    }
                }
            }
        }

        // In info mode the info button is hidden, since the panel is already showing; in list mode
        // it is shown so the panel can be opened.
        if (visible) {
            infoView.setVisibility(View.GONE);
            notificationsView.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            if (group.member != null && group.member.status != GroupMember.MembershipStatus.PENDING) {
                notificationsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * addedElements means "show": the FAB is shown only when a recycler with id rv exists in the
     * current layout, and is hidden otherwise.
     */
    public void setFabVisible(boolean addedElements) {
        final FloatingActionButton fab = findViewById(R.id.fab);
        if (addedElements) {
            RecyclerView recyclerView = findViewById(R.id.rv);
            // In info mode there is no recycler, so the method returns and the FAB keeps its
            // earlier state.
            if (recyclerView == null) {
                return;
            }
            //Recycler is there
            fab.show();
            // FAB taps go to onClick, which checks login and accepted membership.
            fab.setOnClickListener(this);

            // Scrolling...
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Scrolling down (positive dy) hides the FAB and scrolling up shows it; a zero
                    // dy from a layout pass changes nothing.
                    if (dy > 0) {
                        // have to hide
                        if (fab.isShown()) {
                            fab.hide();
                        }
                    } else if (dy < 0) {
                        // have to show
                        if (!fab.isShown()) {
                            fab.show();
                        }
                    }

                }
            });
        } else {
            // Hides the FAB, as info mode does.
            fab.hide();
        }
    }

    public void setNoPublicationsVisible(boolean addedElements) {
        View viewById = findViewById(R.id.no_publications);
        // true shows the empty-state view and false hides it.
        viewById.setVisibility(addedElements ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds {@link Comment}s to {@link PublicationAdapter}
     *
     * @param publications list of {@link Comment}s
     */
    public void addPublications(ArrayList<Comment> publications) {
        // Non-empty pages are appended only when the list already has rows and this is not page 0;
        // otherwise they replace the list. An empty or null page ends paging, clears the list if
        // it was page 0, and shows the empty view only if nothing is left. Example: page 0 with 10
        // items replaces; page 2 with 10 items appends; page 3 empty keeps its rows and stops
        // paging.
        if (publications != null && publications.size() > 0) {
            if (adapter.getItemCount() > 0 && pageIndex != 0) {
                adapter.addPublications(publications, false);
            } else {
                // Also covers a later page arriving while the adapter is empty, so the list is
                // never built by appending to nothing.
                adapter.setItems(publications);
            }
            setNoPublicationsVisible(false);
        } else {
            if (pageIndex == 0) {
                adapter.setItems(new ArrayList<>());
            }
            if (adapter.getItemCount() == 0) {
                setNoPublicationsVisible(true);
            }
            // The next loadMorePublications call returns at once; only reloadPublications sets
            // this back to true.
            hasMoreItems = false;
        }
        // Called after every page so the FAB appears once the recycler has content.
        setFabVisible(true);
    }
    // endregion

    // region events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(MentionMatch likeHolder) {
        // The adapter exists only after setupRecycler, so events that arrive while the info panel
        // is up are ignored.
        if (adapter != null) {
            adapter.onLikeChanged(likeHolder);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationCreateddEvent(EventHolder eHold) {
        // Only publications whose groupId matches this group are taken.
        if (eHold.event.groupId.equals(group.id)) {
            if (adapter != null) {
                adapter.onPublicationAdded(eHold);
            } else {
                ArrayList<Comment> p_list = new ArrayList<>();
                p_list.add(eHold.event);
                addPublications(p_list);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationEditedEvent(PhotoHolder pHold) {
        if (adapter != null) {
            // The adapter applies the edited publication to its own rows.
            adapter.onPublicationChanged(pHold);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationAttachmentCreated(MentionHolder eHold) {
        if (adapter != null) {
            // Updates from MentionHolder are passed to the adapter's onPublicationUpdated.
            adapter.onPublicationUpdated(eHold);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationDeletedEvent(AlbumHolder pHold) {
        if (adapter != null) {
            // The adapter removes the deleted publication, if it holds it.
            adapter.onPublicationDeleted(pHold);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentCreateEvent(TaggedNick commentHolder) {
        if (adapter != null) {
            // New comments are routed into the adapter, which finds the publication they belong
            // to.
            adapter.onCommentAdded(commentHolder);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentDeletedEvent(TaggedNickWithId pHold) {
        if (adapter != null) {
            // Comment removals are forwarded in the same way.
            adapter.onCommentRemoved(pHold);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupEdited(AccountHolder holder) {
        // When the edited account's id matches this group, the group is fetched again, and
        // onGroupLoaded rebuilds the header and mode.
        if (holder.account.id.equals(group.id)) {
            // group is edited, load group again
            onRetry();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemberDeletedEvent(BadgeHolder bHold) {
        // a member has been removed from this group
        if (bHold.badge.groupId.equals(group.id)) {
            // Removes the member's avatar, keyed by user id, from the member strip's adapter, if
            // the strip has one.
            HorizontalImagesView horizontalImagesView = findViewById(R.id.horizontal_images);
            MediaAdapter adapter = horizontalImagesView.adapter;
            if (adapter != null) {
                adapter.removeItem(bHold.badge.userId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinedToGroupEvent(VoteHolder hold) {
        // A join for this group reloads everything, so header, buttons and mode follow the new
        // membership.
        if (hold.vote.id.equals(group.id)) {
            onRetry();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnJoinedToGroupEvent(MemberHolder hold) {
        // Leaving this group reloads everything as well.
        if (hold.member.id.equals(group.id)) {
            onRetry();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder profileHold) {
        // The edited profile is carried in profileHold.group. Each comment whose userId matches
        // its id gets the new object, and the list is redrawn once, only if something changed.
        if (adapter != null && adapter.items != null) {
            boolean changed = false;
            for (Comment comment : adapter.items) {
                // check comment
                if (comment.userId.equals(profileHold.group.id)) {
                    comment.user = profileHold.group;
                    changed = true;
                }
            }
            if (changed) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemberEditedEvent(RankHolder rHold) {
        // user has been add or edited
        if (rHold.rank.groupId.equals(group.id)) {
            HorizontalImagesView horizontalImagesView = findViewById(R.id.horizontal_images);
            MediaAdapter adapter = horizontalImagesView.adapter;
            if (adapter != null) {
                // Banned members lose their avatar; any other status adds the avatar or replaces
                // the one already there.
                if (rHold.rank.status == GroupMember.MembershipStatus.BANNED) {
                    // remove from adapter
                    adapter.removeItem(rHold.rank.userId);
                } else {
                    Object item = adapter.findItem(rHold.rank.userId);
                    // The item is built in the same shape as in showMembers, keyed by user id,
                    // with the ring color taken from the user's level.
                    MediaAdapter.MediaItem newItem = new MediaAdapter.MediaItem(rHold.rank.user.id, null, rHold.rank.user.imageUrl, Media.MediaFormat.IMAGE, UserProfile.getLevelColor(rHold.rank.user.level));
                    if (item == null) {
                        // add to adapter
                        ArrayList<MediaAdapter.MediaItem> list = new ArrayList<>();
                        list.add(newItem);
                        // The new member's avatar is added to the strip's existing list.
                        adapter.addItems(list, false);
                    } else {
                        adapter.replaceItem(item, newItem);
                    }
                }
            }
        }
    }
    // endregion

    // region utils
    public void loadMembers() {
        // Sets up the strip with a placeholder add image and its empty state, then fetches page 0
        // of ACCEPTED members in the USER, ADMIN and OWNER roles.
        HorizontalImagesView horizontalImagesView = findViewById(R.id.horizontal_images);
        horizontalImagesView.setCircular(true);
        horizontalImagesView.setVisibility(View.VISIBLE);
        horizontalImagesView.setTitle(getString(R.string.members));
        horizontalImagesView.setViewAllTitle(getString(R.string.view_all));
        horizontalImagesView.addImage(null, R.drawable.ic_add);
        horizontalImagesView.showEmpty();

        ArrayList<GroupMember.MembershipStatus> statuses = new ArrayList<>();
        statuses.add(GroupMember.MembershipStatus.ACCEPTED);

        ArrayList<GroupMember.MemberRole> roles = new ArrayList<>();
        roles.add(GroupMember.MemberRole.USER);
        roles.add(GroupMember.MemberRole.ADMIN);
        roles.add(GroupMember.MemberRole.OWNER);

        // Only the first page is requested; the full list is reached through the strip's view-all
        // action.
        new MemberApi(this).listMembers(groupId, statuses, roles, 0, new MemberApi.MemberListCallback() {
            @Override
            public void onMemberList(ArrayList<GroupMember> members) {
                GroupActivity.this.runOnUiThread(() -> {
                    showMembers(members);
                });
            }

            @Override
            public void handleError(int responseStatus, ErrorMapper.ErrorType errorMessage) {
                GroupActivity.this.runOnUiThread(() -> {
                    // On failure the strip just leaves its loading state and keeps whatever it
                    // had.
                    horizontalImagesView.showContent();
                });
            }

            @Override
            public void dismissError() {
                GroupActivity.this.runOnUiThread(() -> {
                    horizontalImagesView.showContent();
                });
            }
        });
    }

    /**
     * Turns each member into an avatar item keyed by user id, then installs listeners and replaces
     * the strip's list.
     */
    public void showMembers(ArrayList<GroupMember> members) {
        // update image list
        ArrayList<MediaAdapter.MediaItem> list = new ArrayList<>();
        Iterator<GroupMember> iterator = members.iterator();
        while (iterator.hasNext()) {
            GroupMember member = iterator.next();
            list.add(new MediaAdapter.MediaItem(member.user.id, null, member.user.imageUrl, Media.MediaFormat.IMAGE, UserProfile.getLevelColor(member.user.level)));
        }
        HorizontalImagesView horizontalImagesView = findViewById(R.id.horizontal_images);

        // Taps open the member's profile by item key, view-all opens the member list, and the
        // strip's refresh action shares the group link.
        horizontalImagesView.setListener(new HorizontalImagesView.HorizontalImagesListener() {
            @Override
            public void onItemSelected(Object item) {
                // Open the profile of the selected member
                ProfileActivity.start(GroupActivity.this, ((MediaAdapter.MediaItem) item).key);
            }

            @Override
            public void onViewAll() {
                MemberActivity.start(GroupActivity.this, group);
            }

            @Override
            public void onRefresh() {
                // Share the group link, or create one when the group has none
                resultListener = new DeepLinkHandler(GroupActivity.this);
                // An existing share link is shown directly; when the link is null or empty, the
                // handler creates a GROUP link from the group id.
                if (group.shareLink != null && group.shareLink.length() > 0) {
                    resultListener.showSharePopup(group.shareLink, false);
                } else {
                    resultListener.shareLink(group.id, DeepLinkHandler.LinkType.GROUP);
                }
            }
        });
        // Replaces the strip's items with this page of members.
        horizontalImagesView.setList(list);
    }

    // endregion

}
