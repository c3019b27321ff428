/*
 * Shows one print profile, loaded by the id from the starting intent. onRetry fetches it and
 * showPrintProfile renders it. That fills the header, author, like count, target printer and
 * material, and builds the three-page pager (details, comments, media) on the first load or
 * refreshes it on later loads. The tab listener moves the pager and sets the floating button's
 * icon. A fab click is routed to whichever fragment the adapter last recorded as primary. The
 * EventBus subscriber methods keep likes, edits, deletions and author changes in step with other
 * screens. Delete and save each go through a confirmation popup, then an API call whose callbacks
 * close the loading popups on the UI thread.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.fragments.detail.CommentsFragment;
import com.solsalor.android.fragments.detail.MediaFragment;
import com.solsalor.android.printprofile.PrintProfileDetailsFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.PrinterHolder;
import com.solsalor.android.helpers.PrinterWrapper;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintProfileApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ReportPopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrintProfileActivity extends ParentActivity {

    /**
     * Page to open first. setPage maps INIT to index 0, COMMENTS to 1 and MEDIA to 2, matching the
     * adapter's getItem positions.
     */
    public enum PrintProfilePage {
        INIT, COMMENTS, MEDIA
    }

    /**
     * Starts as the intent extra and is replaced by the loaded profile's designId in
     * showPrintProfile. The event handlers compare incoming ids against it.
     */
    public String printProfileId;
    /**
     * Null until the first successful fetch. Most click handlers dereference it, so the views that
     * reach them only get listeners once showPrintProfile has run.
     */
    private Design2 printProfile;
    private ViewPager viewPager;
    public PrintProfilePagerAdapter pagerAdapter;
    /**
     * onCreate overwrites this default with the intent extra, which can be null when the caller
     * passed none; setPage then ignores it and the pager stays on page 0.
     */
    public PrintProfilePage page = PrintProfilePage.INIT;

    /**
     * Held in fields so the asynchronous API callbacks can dismiss the same popups that were
     * opened before the request.
     */
    private MessagePopup deletingDialog;
    private SingleMessagePopup removeDialog;
    private MessagePopup savingDialog;

    /**
     * Builds the pager's fragments from the current profile and remembers the visible one. Callers
     * route fab clicks and activity results through that visible fragment.
     */
    public static class PrintProfilePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count fixed at construction; setupTabs passes the tab count, so the pager has
         * exactly as many pages as there are tabs.
         */
        private int count;
        /**
         * The fragment most recently made primary by the pager, or null before the first layout
         * pass.
         */
        private Fragment currentFragment;
        private Design2 printProfile;

        public PrintProfilePagerAdapter(FragmentManager fm, int i, Design2 printProfile) {
            super(fm);
            this.count = i;
            this.printProfile = printProfile;
        }

        public Fragment getCurrentFragment() {
            return this.currentFragment;
        }

        /**
         * The pager calls this whenever the visible page settles. Capturing the object here is the
         * only way getCurrentFragment learns which page is showing.
         */
        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int i, Object obj) {
            if (getCurrentFragment() != obj) {
                this.currentFragment = (Fragment) obj;
            }
            super.setPrimaryItem(viewGroup, i, obj);
        }

        /**
         * Position 0 is the details page, 1 the comments and 2 the media for this profile's
         * designId. Any other position yields null, so count must not exceed 3.
         */
        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                PrintProfileDetailsFragment printProfileDetailsFragment = new PrintProfileDetailsFragment();
                printProfileDetailsFragment.setProfile(this.printProfile);
                return printProfileDetailsFragment;
            } else if (i != 1) {
                if (i != 2) {
                    return null;
                }
                MediaFragment mediaFragment = new MediaFragment();
                mediaFragment.setTarget(this.printProfile.designId, Media.MediaKind.PRINT_PROFILE);
                return mediaFragment;
            } else {
                CommentsFragment commentsFragment = new CommentsFragment();
                commentsFragment.setTarget(this.printProfile.designId, Receivable.ReceiverType.PRINT_PROFILE);
                return commentsFragment;
            }
        }

        @Override
        public int getCount() {
            return this.count;
        }
    }

    /**
     * On the first call this builds the tabs and pager; on later calls (after a fetch or edit) it
     * only refreshes the existing pages. FragmentStatePagerAdapter keeps existing fragments unless
     * getItemPosition says otherwise, so the details fragments must be handed the new profile
     * directly.
     */
    private void setupTabs() {
        PrintProfilePagerAdapter printProfilePagerAdapter = this.pagerAdapter;
        if (printProfilePagerAdapter != null) {
            // An edit brings a new profile: the pages show it, not the one they were made with.
            printProfilePagerAdapter.printProfile = this.printProfile;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PrintProfileDetailsFragment) {
                    ((PrintProfileDetailsFragment) fragment).setProfile(this.printProfile);
                    ((PrintProfileDetailsFragment) fragment).bindProfile(this.printProfile);
                }
            }
            printProfilePagerAdapter.notifyDataSetChanged();
            return;
        }
        // Four tab objects are created here, but only newTab2 to newTab4 are added below. That
        // gives a tab count of 3 and lines up with getItem's positions 0 to 2.
        final TabLayout tabLayout = findViewById(R.id.appbartabs);
        tabLayout.setTabMode(1);
        TabLayout.Tab newTab = tabLayout.newTab();
        newTab.setIcon(R.drawable.ic_list);
        newTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        TabLayout.Tab newTab2 = tabLayout.newTab();
        newTab2.setIcon(R.drawable.ic_tune);
        newTab2.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        TabLayout.Tab newTab3 = tabLayout.newTab();
        newTab3.setIcon(R.drawable.ic_comment_full);
        newTab3.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        TabLayout.Tab newTab4 = tabLayout.newTab();
        newTab4.setIcon(R.drawable.ic_grid);
        newTab4.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);
        // Tab order fixes the page order: tune icon for details, comment icon for comments, grid
        // icon for media.
        tabLayout.addTab(newTab2);
        tabLayout.addTab(newTab3);
        tabLayout.addTab(newTab4);
        this.viewPager = findViewById(R.id.pager);
        // With only three pages, a limit of 4 keeps every page attached. This lets the refresh
        // loop above find the details fragment among the manager's fragments.
        this.viewPager.setOffscreenPageLimit(4);
        // The adapter captures the profile at build time; the refresh path replaces it on later
        // loads.
        this.pagerAdapter = new PrintProfilePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), this.printProfile);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Pager swipes select the matching tab, and the listener below turns tab taps into pager
        // moves, keeping both in sync in each direction.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            // The fab is hidden first, then shown again only for pages that use it. On comments
            // (1) it shows a comment icon, on media (2) a camera icon, and on details (0) it stays
            // hidden.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                PrintProfileActivity.this.viewPager.setCurrentItem(tab.getPosition());
                PrintProfileActivity.this.fab.hide();
                int position = tab.getPosition();
                if (position == 1) {
                    PrintProfileActivity.this.fab.setImageResource(R.drawable.ic_comment_full);
                    PrintProfileActivity.this.fab.show();
                } else if (position != 2) {
                    PrintProfileActivity.this.fab.hide();
                } else {
                    PrintProfileActivity.this.fab.setImageResource(R.drawable.ic_camera);
                    PrintProfileActivity.this.fab.show();
                }
            }
        });
        // Runs only on the first build, once the viewPager exists. setPage dereferences viewPager
        // and must not be called before this point.
        setPage(this.page);
    }

    /**
     * Results are forwarded only when the comments page is the recorded current fragment; other
     * pages never receive them from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment currentFragment = this.pagerAdapter != null ? this.pagerAdapter.getCurrentFragment() : null;
        if (currentFragment instanceof CommentsFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private FloatingActionButton fab;

    /**
     * Header, attachment and author views route here. Download and save require a signed-in user
     * and otherwise open the login screen instead.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backView:
                finish();
                return;
            case R.id.compareView:
                PrintProfileDiffActivity.start(this, this.printProfileId, null);
                return;
            case R.id.downloadView:
                if (!UserApi.hasActiveUser(this)) {
                    LoginActivity.start(this);
                    return;
                } else {
                    downloadPrintProfile();
                    return;
                }
            case R.id.fab:
                // The fab acts on the current page. Comments resumes comment entry and media opens
                // the upload dialog; details, or no page recorded yet, does nothing.
                if (this.viewPager != null && this.pagerAdapter != null) {
                    Fragment currentFragment = this.pagerAdapter.getCurrentFragment();
                    if (currentFragment != null) {
                        if (currentFragment instanceof CommentsFragment) {
                            ((CommentsFragment) currentFragment).resumeComments(this);
                            return;
                        } else if (currentFragment instanceof MediaFragment) {
                            ((MediaFragment) currentFragment).showUploadDialog(this);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case R.id.materialIconView:
            case R.id.targetMaterialView:
                Attachment attachment = this.printProfile.findAttachment(Attachment.AttachmentType.MATERIAL);
                if (attachment != null) {
                    MaterialActivity.start(this, attachment.attachmentId, MaterialActivity.MaterialPage.INIT);
                    return;
                }
                return;
            case R.id.modelPrinterIconView:
            case R.id.targetPrinterView:
                Attachment attachment2 = this.printProfile.findAttachment(Attachment.AttachmentType.MODEL_PRINTER);
                if (attachment2 != null) {
                    ModelPrinterActivity.start(this, attachment2.attachmentId, ModelPrinterActivity.ModelPrinterPage.PRINT_PROFILES);
                    return;
                }
                return;
            case R.id.moreView:
                showMenu(view);
                return;
            case R.id.saveView:
                if (!UserApi.hasActiveUser(this)) {
                    LoginActivity.start(this);
                    return;
                } else {
                    showSaveDialog();
                    return;
                }
            case R.id.shareView:
                this.resultListener = new DeepLinkHandler(this);
                // With no stored share link, one is requested for the designId; with a non-empty
                // link, the share popup opens at once.
                if (this.printProfile.shareLink == null || this.printProfile.shareLink.length() <= 0) {
                    this.resultListener.shareLink(this.printProfile.designId, DeepLinkHandler.LinkType.PRINT_PROFILE);
                    return;
                } else {
                    this.resultListener.showSharePopup(this.printProfile.shareLink, false);
                    return;
                }
            case R.id.userImageViewP:
            case R.id.userNameTextView:
                ProfileActivity.start(this, this.printProfile.user.id);
                return;
            default:
                return;
        }
    }

    /**
     * The extra keys read here must match those written by start. The fab starts hidden because
     * the details page, shown first, does not use it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addLayout(R.layout.activity_print_profile);
        ((ImageView) findViewById(R.id.backView)).setOnClickListener(this);
        this.fab = findViewById(R.id.fab);
        this.fab.setOnClickListener(this);
        this.fab.hide();
        this.printProfileId = getIntent().getStringExtra("print_profile_id");
        this.page = (PrintProfilePage) getIntent().getSerializableExtra("print_profile_page");
        // Kicks off the first load; the same method serves the retry action after an error.
        onRetry();
    }

    /**
     * Applies a like toggle for this profile that was made elsewhere. isSelf becomes the new liked
     * state and the count moves by one: 5 likes and isSelf true gives 6, isSelf false gives 4.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(MentionMatch mentionMatch) {
        if (mentionMatch.source == Receivable.ReceiverType.PRINT_PROFILE && mentionMatch.text.equals(this.printProfileId)) {
            this.printProfile.iLikeIt = mentionMatch.isSelf;
            if (this.printProfile.iLikeIt) {
                this.printProfile.likesCount++;
            } else {
                this.printProfile.likesCount--;
            }
            LikeView likeView = findViewById(R.id.likeView);
            likeView.setLike(this.printProfile.iLikeIt);
            likeView.setCount(this.printProfile.likesCount);
        }
    }

    /**
     * deletePrintProfile posts a PrinterHolder carrying this same profile. When that event is
     * delivered, the ids match and this screen closes after a successful delete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintProfileDeletedEvent(PrinterHolder printerHolder) {
        if (printerHolder.printer.designId.equals(this.printProfileId)) {
            finish();
        }
    }

    /**
     * An edit with a matching id re-renders everything. Because the adapter already exists,
     * setupTabs takes its refresh path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintProfileEditeddEvent(PrinterWrapper printerWrapper) {
        if (printerWrapper.printer.designId.equals(this.printProfileId)) {
            showPrintProfile(printerWrapper.printer);
        }
    }

    /**
     * Only the author's name and avatar are refreshed, and only when the edited group's id matches
     * the profile's user id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder groupHolder) {
        if (groupHolder.group.id.equals(this.printProfile.user.id)) {
            showUser(groupHolder.group);
        }
    }

    /**
     * Owners (editable true) see edit and delete but not report; everyone else, or a null profile,
     * sees only report.
     */
    public void showMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_print_profile, popupMenu.getMenu());
        if (this.printProfile == null || !this.printProfile.editable) {
            popupMenu.getMenu().findItem(R.id.action_edit).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.action_report).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Delete goes through the confirmation popup before any request, edit opens the
                // create screen seeded with this profile, and report needs a signed-in user. Every
                // item is reported as handled.
                int itemId = menuItem.getItemId();
                if (itemId != R.id.action_delete) {
                    if (itemId != R.id.action_edit) {
                        if (itemId == R.id.action_report) {
                            if (UserApi.hasActiveUser(PrintProfileActivity.this)) {
                                new ReportPopup(PrintProfileActivity.this, PrintProfileActivity.this.printProfileId, Report.ReportTargetType.PRINT_PROFILE);
                            } else {
                                LoginActivity.start(PrintProfileActivity.this);
                            }
                        }
                    } else {
                        PrintProfileCreateActivity.startWithPrintProfile(PrintProfileActivity.this, PrintProfileActivity.this.printProfile);
                    }
                } else {
                    PrintProfileActivity.this.showRemoveDialog();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The API callbacks can arrive off the main thread, so each one posts its view changes through
     * runOnUiThread. A delivered profile ends in showPrintProfile.
     */
    @Override
    public void onRetry() {
        super.onRetry();
        new PrintProfileApi(this).fetchPrintProfiles(this.printProfileId, null, false, new PrintProfileApi.PrintProfileCallback() {
            @Override
            public void handleError(int i, ErrorMapper.ErrorType errorType) {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        PrintProfileActivity.this.showErrorView(PrintProfileActivity.this.getString(R.string.unable_to_load_print_profile));
                    }
                });
            }

            @Override
            public void dismissError() {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        PrintProfileActivity.this.showContent();
                    }
                });
            }

            @Override
            public void onPrintProfile(final Design2 design2) {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        PrintProfileActivity.this.showPrintProfile(design2);
                    }
                });
            }
        });
    }

    /**
     * Opens a loading popup, then deletes by the profile's designId. Success closes both the
     * confirmation and loading popups and broadcasts a PrinterHolder. Failure closes only the
     * loading popup and shows an error.
     */
    public void deletePrintProfile() {
        this.deletingDialog = new MessagePopup(this);
        this.deletingDialog.showLoading(getString(R.string.deleting_print_profile_));
        new PrintProfileApi(this).deleteProfile(this.printProfile.designId, new ApiClient.ErrorHandler() {
            @Override
            public void dismissError() {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        new MessagePopup(PrintProfileActivity.this).showSuccess(PrintProfileActivity.this.getString(R.string.print_profile_deleted));
                        if (PrintProfileActivity.this.removeDialog != null) {
                            PrintProfileActivity.this.removeDialog.dismiss();
                        }
                        if (PrintProfileActivity.this.deletingDialog != null) {
                            PrintProfileActivity.this.deletingDialog.dismiss();
                        }
                        // Other subscribers, including this activity's own delete handler, use
                        // this event to drop the profile.
                        EventBus.getDefault().post(new PrinterHolder(PrintProfileActivity.this.printProfile));
                    }
                });
            }

            @Override
            public void handleError(int i, ErrorMapper.ErrorType errorType) {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (PrintProfileActivity.this.deletingDialog != null) {
                            PrintProfileActivity.this.deletingDialog.dismiss();
                        }
                        new MessagePopup(PrintProfileActivity.this).showError(PrintProfileActivity.this.getString(R.string.unable_to_delete_print_profile));
                    }
                });
            }
        });
    }

    public void downloadPrintProfile() {
        new DeepLinkHandler(this).shareFile(this.printProfile.designId, DeepLinkHandler.ShareFormat.PRINT_PROFILE);
    }

    /**
     * Copies the profile by id into the signed-in user's storage. On success it opens a print
     * profile search filtered to that user, so the new copy can be found. onClick only reaches
     * here through showSaveDialog after checking for an active user, and loadSavedUser's result is
     * dereferenced.
     */
    public void savePrintProfile() {
        this.savingDialog = new MessagePopup(this);
        this.savingDialog.showLoading(getString(R.string.saving_print_profile_));
        new PrintProfileApi(this).copyProfile(this.printProfileId, null, new ApiClient.ErrorHandler() {
            @Override
            public void dismissError() {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (PrintProfileActivity.this.savingDialog != null) {
                            PrintProfileActivity.this.savingDialog.dismiss();
                        }
                        new MessagePopup(PrintProfileActivity.this).showSuccess(PrintProfileActivity.this.getString(R.string.print_profile_saved));
                        // A single USER_ID filter whose value is the saved user's id limits the
                        // search to that user's print profiles.
                        ArrayList<Filter2> arrayList = new ArrayList<>();
                        Filter2 filter2 = new Filter2();
                        filter2.type = Filter2.FilterType.USER_ID;
                        filter2.value = UserApi.loadSavedUser(PrintProfileActivity.this).id;
                        arrayList.add(filter2);
                        SearchActivity.start(PrintProfileActivity.this, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.NORMAL, null, null, arrayList);
                    }
                });
            }

            @Override
            public void handleError(int i, ErrorMapper.ErrorType errorType) {
                PrintProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (PrintProfileActivity.this.savingDialog != null) {
                            PrintProfileActivity.this.savingDialog.dismiss();
                        }
                        new MessagePopup(PrintProfileActivity.this).showError(PrintProfileActivity.this.getString(R.string.unable_to_save_print_profile));
                    }
                });
            }
        });
    }

    /**
     * Confirmation step before saving. The save button is hidden for editable profiles, so this is
     * offered only on profiles the user cannot edit.
     */
    public void showSaveDialog() {
        new SingleMessagePopup(this, getString(R.string.save_print_profile), getString(R.string.we_will_create_a_copy_of_this_print_profile_in_your_solsalor_cloud_storage_), getString(R.string.save), new SingleMessagePopup.NextListener() {
            @Override
            public void onNext() {
                PrintProfileActivity.this.savePrintProfile();
            }
        }).showPopup();
    }

    /**
     * The popup is kept in removeDialog so deletePrintProfile's success callback can dismiss it.
     */
    public void showRemoveDialog() {
        this.removeDialog = new SingleMessagePopup(this, getString(R.string.do_you_want_to_remove_this_print_profile_), getString(R.string.this_action_cant_be_undo), getString(R.string.remove), new SingleMessagePopup.NextListener() {
            @Override
            public void onNext() {
                PrintProfileActivity.this.deletePrintProfile();
            }
        });
        this.removeDialog.showPopup();
    }

    /**
     * The extra keys here must match those read in onCreate. A null page is allowed and opens on
     * the details page.
     */
    public static void start(Activity activity, String str, PrintProfilePage printProfilePage) {
        Intent intent = new Intent(activity, PrintProfileActivity.class);
        intent.putExtra("print_profile_id", str);
        intent.putExtra("print_profile_page", printProfilePage);
        activity.startActivity(intent);
    }

    /**
     * Listeners are attached here so that tapping the author's name or avatar opens their profile
     * through onClick.
     */
    private void showUser(UserProfile userProfile) {
        TextView textView = findViewById(R.id.userNameTextView);
        CircularImageView circularImageView = findViewById(R.id.userImageViewP);
        circularImageView.setOnClickListener(this);
        textView.setOnClickListener(this);
        textView.setText(userProfile.nick);
        userProfile.loadAvatar(getApplicationContext(), circularImageView);
    }

    /**
     * Must run on the UI thread, and must run before any click handler that reads printProfile,
     * since it is what assigns it. Later calls with an edited profile update the same views in
     * place.
     */
    public void showPrintProfile(Design2 design2) {
        this.printProfile = design2;
        this.printProfileId = design2.designId;
        // Calling setupTabs before the header views are touched means a first load builds the
        // pager, and later loads refresh the pages already built.
        setupTabs();
        TextView textView = findViewById(R.id.titleItemView);
        textView.setSelected(true);
        textView.setText(design2.title);
        showUser(design2.user);
        ImageView imageView = findViewById(R.id.saveView);
        // Save makes a copy, so it is hidden when the profile is editable and shown otherwise.
        if (design2.editable) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(this);
        ImageView imageView2 = findViewById(R.id.compareView);
        imageView2.setVisibility(View.VISIBLE);
        imageView2.setOnClickListener(this);
        LikeView likeView = findViewById(R.id.likeView);
        likeView.setup(this.printProfileId, Receivable.ReceiverType.PRINT_PROFILE, true);
        likeView.setLike(design2.iLikeIt);
        likeView.setCount(design2.likesCount);
        TextView textView2 = findViewById(R.id.targetPrinterView);
        TextView textView3 = findViewById(R.id.targetMaterialView);
        TextView textView4 = findViewById(R.id.slicerView);
        TextView textView5 = findViewById(R.id.qualityView);
        ImageView imageView3 = findViewById(R.id.materialIconView);
        ImageView imageView4 = findViewById(R.id.modelPrinterIconView);
        // With a printer attachment, its title is shown and both the text and icon open the model
        // printer screen on its print profiles. Without one, the text reads generic and the icon
        // is hidden.
        if (design2.findAttachment(Attachment.AttachmentType.MODEL_PRINTER) != null) {
            textView2.setText(design2.findAttachment(Attachment.AttachmentType.MODEL_PRINTER).attachmentTitle);
            textView2.setOnClickListener(this);
            imageView4.setVisibility(View.VISIBLE);
            imageView4.setOnClickListener(this);
        } else {
            textView2.setText(getString(R.string.generic));
            imageView4.setVisibility(View.GONE);
        }
        // With a material attachment, its title and spool icon are shown and both open the
        // material screen. Without one, the material type's display name and type icon are shown,
        // and no listener is attached in this branch.
        if (design2.findAttachment(Attachment.AttachmentType.MATERIAL) != null) {
            textView3.setText(design2.findAttachment(Attachment.AttachmentType.MATERIAL).attachmentTitle);
            textView3.setOnClickListener(this);
            imageView3.setImageDrawable(getResources().getDrawable(R.drawable.ic_spool));
            imageView3.setOnClickListener(this);
        } else {
            textView3.setText(design2.materialType.getDisplayName());
            imageView3.setImageDrawable(getResources().getDrawable(R.drawable.ic_material_type));
        }
        textView4.setText(design2.slicer.displayName());
        textView5.setText(design2.quality.label(this));
        ((ImageView) findViewById(R.id.shareView)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.downloadView)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.moreView)).setOnClickListener(this);
    }

    /**
     * Null is ignored and leaves both page and the pager as they are. Any other value is stored
     * and moved to: INIT goes to index 0, COMMENTS to 1, MEDIA to 2.
     */
    public void setPage(PrintProfilePage printProfilePage) {
        if (printProfilePage != null) {
            this.page = printProfilePage;
            int i = 0;
            if (printProfilePage == PrintProfilePage.COMMENTS) {
                i = 1;
            } else if (printProfilePage == PrintProfilePage.MEDIA) {
                i = 2;
            }
            // A change of page also selects the matching tab through the page listener, which in
            // turn updates the fab for that page.
            this.viewPager.setCurrentItem(i);
        }
    }
}
