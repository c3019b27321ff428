/*
 * Displays one printable item by id: onCreate reads the id and starting page from the intent,
 * onRetry fetches the item, and showItem stores it and fills the header, media strip, like, save,
 * share, download and menu controls before building a four-page pager of details, files, comments
 * and media. The item, pager adapter and floating button are shared by the click handlers, so most
 * actions only become reachable after the first successful load. Event bus handlers keep the
 * screen in step with profile edits, likes, edits and deletions, and delete or save run through
 * confirmation popups, then loading popups, then result popups.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.fragments.detail.CommentsFragment;
import com.solsalor.android.fragments.detail.MediaFragment;
import com.solsalor.android.printable.create.PrintableItemDetailsFragment;
import com.solsalor.android.printable.create.PrintableItemFilesFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.ProfileHolder;
import com.solsalor.android.helpers.SettingsHolder;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.PrintableItemApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.MediaView;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ReportPopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

public class PrintableItemActivity extends ParentActivity {

    /**
     * Starts as the intent extra and is replaced by the loaded item's own id in showItem; the
     * event handlers compare incoming ids against it.
     */
    public String printableItemId;
    /**
     * Page to open once the tabs exist; set from the intent in onCreate and updated by selectPage.
     */
    public ItemPage page = ItemPage.INIT;

    private FloatingActionButton fab;
    private ViewPager pager;

    /**
     * Null until the first successful load; the click listeners that read it are only attached in
     * showItem, except the back button.
     */
    private Thing item;
    /**
     * Null until setupTabs first runs, which also makes it the marker that the tabs were already
     * built.
     */
    public ItemPagerAdapter pagerAdapter;

    /**
     * Kept in a field so the success path of deleteModel can dismiss the confirmation popup.
     */
    private SingleMessagePopup removeDialog;
    private MessagePopup deleteDialog;
    private MessagePopup saveDialog;

    /**
     * Maps to pager positions INIT to 0, COMMENTS to 2 and MEDIA to 3; the files page at position
     * 1 has no value of its own.
     */
    public enum ItemPage {INIT, COMMENTS, MEDIA}

    /**
     * On the first call builds four tabs, the pager and its adapter; on later calls it only
     * refreshes the adapter, which keeps the Thing it was constructed with.
     */
    private void setupTabs() {

        if (pagerAdapter != null) {

            pagerAdapter.notifyDataSetChanged();
            return;
        }

        TabLayout tabLayout = findViewById(R.id.appbartabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        final TabLayout.Tab detailsTab = tabLayout.newTab();
        detailsTab.setIcon(R.drawable.ic_list);
        // SRC_IN keeps the icon's shape but paints it entirely in the colorIcons colour.
        detailsTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

        final TabLayout.Tab stlTab = tabLayout.newTab();
        stlTab.setIcon(R.drawable.ic_file);
        stlTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

        final TabLayout.Tab commentsTab = tabLayout.newTab();
        commentsTab.setIcon(R.drawable.ic_comment_full);
        commentsTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

        final TabLayout.Tab mediaTab = tabLayout.newTab();
        mediaTab.setIcon(R.drawable.ic_grid);
        mediaTab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

        // The order of these calls fixes positions 0 to 3, which getItem, the tab listener's
        // switch and selectPage all depend on.
        tabLayout.addTab(detailsTab);
        tabLayout.addTab(stlTab);
        tabLayout.addTab(commentsTab);
        tabLayout.addTab(mediaTab);

        pager = findViewById(R.id.pager);
        // A limit of 4 covers all three neighbours of any page, so once created the four fragments
        // stay alive while the user moves between tabs.
        pager.setOffscreenPageLimit(4);

        // The count comes from the tab layout, so it is 4 here and matches the cases in getItem.
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), item);

        pager.setAdapter(pagerAdapter);
        // Swipes move the selected tab here, and tab taps move the pager in the listener below,
        // keeping both in sync.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                pager.setCurrentItem(tab.getPosition());

                // The button is hidden first so its icon can change while hidden; for example
                // selecting position 3 sets the camera icon and shows it, while positions 0 and 1
                // leave it hidden.
                fab.hide();
                switch (tab.getPosition()) {

                    case 2:
                        fab.setImageResource(R.drawable.ic_comment_full);
                        fab.show();
                        break;
                    case 3:
                        fab.setImageResource(R.drawable.ic_camera);
                        fab.show();
                        break;
                    default:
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

        // Runs after the listeners are attached, so moving to the comments or media page also
        // selects its tab and shows the button.
        selectPage(page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Before the first load there is no adapter and the result is dropped; afterwards only a
        // current comments page receives it.
        Fragment fragment = pagerAdapter != null ? pagerAdapter.getCurrentFragment() : null;
        if (fragment instanceof CommentsFragment) {

            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {

            // The button's action follows the page the pager marked as primary: comments resumes
            // commenting, media opens the upload dialog, and any other page does nothing.
            case R.id.fab:
                if (pager != null && pagerAdapter != null) {

                    Fragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null) {

                        if (fragment instanceof CommentsFragment)
                            ((CommentsFragment) fragment).resumeComments(PrintableItemActivity.this);
                        else if (fragment instanceof MediaFragment)
                            ((MediaFragment) fragment).showUploadDialog(PrintableItemActivity.this);
                    }
                }
                break;
            case R.id.moreView:
                showMenu(view);
                break;
            case R.id.downloadView:
                downloadModel();
                break;
            case R.id.shareView:

                // Stored in the inherited resultListener field; an existing non-empty share link
                // is shown directly, otherwise the handler is asked to build one from the item id.
                resultListener = new DeepLinkHandler(PrintableItemActivity.this);

                if (item.shareLink != null && item.shareLink.length() > 0)
                    resultListener.showSharePopup(item.shareLink, false);
                else
                    resultListener.shareLink(item.thingId, DeepLinkHandler.LinkType.PRINTABLE_ITEM);
                break;
            case R.id.saveView:
                confirmSave();
                break;
            case R.id.userImageViewP:
            case R.id.userNameTextView:
                ProfileActivity.start(this, item.owner.id);
                break;
            case R.id.backView:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_printable_item);

        ImageView backView = findViewById(R.id.backView);
        backView.setOnClickListener(this);
        printableItemId = getIntent().getStringExtra("printable_item_id");

        // A missing or null extra falls back to the first page.
        ItemPage page = (ItemPage) getIntent().getSerializableExtra("material_page");
        if (page != null)
            this.page = page;
        else
            this.page = ItemPage.INIT;

        // Starts the load; the content views are filled only when the request succeeds.
        onRetry();
    }

    /**
     * A profile edit refreshes the avatar and nick only when its group id matches the item's
     * owner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder event) {

        if (event.group.id.equals(item.owner.id)) {

            //updated user profile
            showUser(event.group);
        }
    }

    /**
     * deleteModel posts a ProfileHolder carrying this item, so a successful delete from this
     * screen matches its own id here and closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintProfileDeletedEvent(ProfileHolder event) {

        if (event.profile.thingId.equals(printableItemId)) {

            //the printable item has been deleted, we must close current activity
            finish();
        }
    }

    /**
     * Instead of patching the views, the screen restarts on the first page so the edited item is
     * fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintableItemEditeddEvent(SettingsHolder event) {

        if (event.settings.thingId.equals(printableItemId)) {

            start(PrintableItemActivity.this, printableItemId, ItemPage.INIT);
            finish();
        }
    }

    /**
     * isSelf carries the new like state and the count moves by one; for example liked false with 5
     * likes becomes liked true with 6 after an event with isSelf true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(MentionMatch mention) {

        if (mention.source == Receivable.ReceiverType.PRINTABLE_ITEM && mention.text.equals(printableItemId)) {

            item.liked = mention.isSelf;

            if (item.liked) item.likesCount++;
            else item.likesCount--;

            LikeView countView = findViewById(R.id.likeView);
            countView.setLike(item.liked);
            countView.setCount(item.likesCount);
        }
    }

    /**
     * Editable items get edit and delete but no report; everything else, including a not yet
     * loaded item, gets only report.
     */
    public void showMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(PrintableItemActivity.this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_printable_item, popupMenu.getMenu());

        if (item != null && item.editable)
            popupMenu.getMenu().findItem(R.id.action_report).setVisible(false);
        else {

            popupMenu.getMenu().findItem(R.id.action_edit).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(false);
        }

        // Returning true consumes the click for every menu entry.
        popupMenu.setOnMenuItemClickListener(menuItem -> {

            switch (menuItem.getItemId()) {
                case R.id.action_report:

                    // Reporting and editing both send users without an active session to the login
                    // screen instead.
                    if (UserApi.hasActiveUser(PrintableItemActivity.this))
                        new ReportPopup(PrintableItemActivity.this, printableItemId, Report.ReportTargetType.PRINTABLE_ITEM);
                    else
                        LoginActivity.start(PrintableItemActivity.this);
                    break;
                case R.id.action_delete:
                    confirmDelete();
                    break;
                case R.id.action_edit:
                    if (!UserApi.hasActiveUser(PrintableItemActivity.this))
                        LoginActivity.start(PrintableItemActivity.this);
                    else
                        PrintableItemCreateActivity.start(PrintableItemActivity.this, item);
                    break;
            }
            return true;
        });

        popupMenu.show();
    }

    @Override
    public void onRetry() {
        super.onRetry();

        // Results may arrive off the main thread, so each callback posts its view work through
        // runOnUiThread.
        new PrintableItemApi(PrintableItemActivity.this).getPrintableItem(printableItemId, new PrintableItemApi.ItemListener() {
            @Override
            public void onSuccess(Thing result) {
                runOnUiThread(() -> showItem(result));
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_model)));
            }

            @Override
            public void dismissError() {
                // Restores the content view, undoing the error view that handleError shows.
                runOnUiThread(PrintableItemActivity.this::showContent);
            }
        });
    }

    /**
     * Shows a loading popup, asks the API to delete the item, and on either outcome dismisses the
     * loading popup before showing the result.
     */
    public void deleteModel() {

        deleteDialog = new MessagePopup(PrintableItemActivity.this);
        deleteDialog.showLoading(getString(R.string.deleting_3d_model));

        // Here dismissError is treated as success: it shows the deleted message, closes both
        // popups and broadcasts the removed item.
        new PrintableItemApi(PrintableItemActivity.this).deletePrintableItem(item.thingId, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {

                    if (deleteDialog != null)
                        deleteDialog.dismiss();
                    MessagePopup messagePopup = new MessagePopup(PrintableItemActivity.this);
                    messagePopup.showError(getString(R.string.unable_to_delete_3d_model));
                });
            }

            @Override
            public void dismissError() {

                runOnUiThread(() -> {
                    MessagePopup messagePopup = new MessagePopup(PrintableItemActivity.this);
                    messagePopup.showSuccess(getString(R.string._3d_model_deleted));

                    if (removeDialog != null)
                        removeDialog.dismiss();

                    if (deleteDialog != null)
                        deleteDialog.dismiss();

                    EventBus.getDefault().post(new ProfileHolder(item));
                });
            }
        });
    }

    /**
     * Hands the item id to DeepLinkHandler, which does the actual file sharing.
     */
    public void downloadModel() {

        new DeepLinkHandler(PrintableItemActivity.this).shareFile(item.thingId, DeepLinkHandler.ShareFormat.PRINTABLE_ITEM);
    }

    /**
     * Same pattern as deleteModel: a loading popup while the API saves the item by id, then an
     * error or success popup.
     */
    public void saveModel() {

        saveDialog = new MessagePopup(PrintableItemActivity.this);
        saveDialog.showLoading(getString(R.string.saving_3d_model));

        new PrintableItemApi(PrintableItemActivity.this).savePrintableItem(printableItemId, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {

                    if (saveDialog != null)
                        saveDialog.dismiss();

                    // A storage quota error gets a message filled with the maximum storage read
                    // from the stored app config; any other error gets a generic message.
                    if (type == ErrorMapper.ErrorType.NO_SPACE_IN_CLOUD) {

                        AppConfig config = ConfigApi.loadConfig(PrintableItemActivity.this);
                        PrintableItemActivity.this.runOnUiThread(() -> {
                            MessagePopup messagePopup = new MessagePopup(PrintableItemActivity.this);
                            messagePopup.showError(String.format(getString(R.string.not_enough_storage__upgrade_to_premium_and_get__s_storage), config.formatMaxStorage(true)));
                        });
                    } else {

                        MessagePopup messagePopup = new MessagePopup(PrintableItemActivity.this);
                        messagePopup.showError(getString(R.string.unable_to_save_model));
                    }
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    if (saveDialog != null)
                        saveDialog.dismiss();

                    MessagePopup messagePopup = new MessagePopup(PrintableItemActivity.this);
                    messagePopup.showSuccess(getString(R.string.model_saved));

                    // After a successful save the files screen opens in normal selection mode with
                    // an empty query.
                    FilesActivity.launch(PrintableItemActivity.this, SearchFragment2.SelectionMode.NORMAL, "", null, null);
                });
            }
        });
    }

    /**
     * Saving needs an active user; otherwise the login screen opens and no popup is shown.
     */
    public void confirmSave() {

        if (!UserApi.hasActiveUser((PrintableItemActivity.this))) {

            LoginActivity.start(PrintableItemActivity.this);
            return;
        }

        // The loaded item's title is formatted into the confirmation text, and pressing save calls
        // saveModel.
        String description = String.format(getString(R.string.we_will_create_a_new_folder_named_s_with_the_model_files_in_your_solsalor_cloud_storage), item.title);
        SingleMessagePopup removeDialog = new SingleMessagePopup(PrintableItemActivity.this, getString(R.string.save_model), description, getString(R.string.save), this::saveModel);
        removeDialog.showPopup();
    }

    public void confirmDelete() {

        // The remove button runs deleteModel, which dismisses this popup once the deletion
        // succeeds.
        removeDialog = new SingleMessagePopup(PrintableItemActivity.this, getString(R.string.do_you_want_to_remove_this_3d_model_), getString(R.string.this_action_cant_be_undo), getString(R.string.remove), this::deleteModel);
        removeDialog.showPopup();
    }

    /**
     * The extra keys must match those read in onCreate; the page travels as a Serializable enum.
     */
    public static void start(Activity context, String printableItemId, ItemPage page) {

        Intent intent = new Intent(context, PrintableItemActivity.class);
        intent.putExtra("printable_item_id", printableItemId);
        intent.putExtra("material_page", page);
        context.startActivity(intent);
    }

    /**
     * Also called from the profile edit event; the listeners route taps on the avatar and name to
     * onClick, which opens the owner's profile.
     */
    public void showUser(UserProfile user) {

        CircularImageView userImageViewP = findViewById(R.id.userImageViewP);
        user.loadAvatar(getApplicationContext(), userImageViewP);
        userImageViewP.setOnClickListener(this);

        TextView userNameTextView = findViewById(R.id.userNameTextView);
        userNameTextView.setText(user.nick);
        userNameTextView.setOnClickListener(this);
    }

    public void showItem(Thing item) {

        this.item = item;
        printableItemId = item.thingId;

        // Tabs are built only once the item exists, since each page fragment is fed from it.
        // Selecting the first page hides or shows the button, so it is looked up before.
        // The button starts hidden and appears only when the comments or media tab is selected.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        fab.hide();
        setupTabs();

        LinearLayout dataContainer = findViewById(R.id.dataContainer);
        dataContainer.setVisibility(View.VISIBLE);

        MediaView mediaView = findViewById(R.id.mediaView);
        // Tapping a video hides the overlay with INVISIBLE, which keeps its layout space, and
        // scrolling the media brings it back.
        mediaView.setListener(new MediaView.MediaViewListener() {
            @Override
            public void onScroll() {
                dataContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoClick() {
                dataContainer.setVisibility(View.INVISIBLE);
            }
        });
        mediaView.setMediaItems(getSupportFragmentManager(), item.getAllFiles(), MediaView.ScaleType.CENTER_CROP);

        //3D Model title
        TextView titleItemView = findViewById(R.id.titleItemView);
        // A TextView only runs a marquee while selected, so this lets a long title scroll when the
        // layout enables marquee ellipsizing.
        titleItemView.setSelected(true);
        titleItemView.setText(item.title);

        //3D Model owner info
        showUser(item.owner);

        //Save button
        ImageBadgeView saveView = findViewById(R.id.saveView);
        // Editable items hide the save button; all others show it.
        if (item.editable)
            saveView.setVisibility(View.GONE);
        else
            saveView.setVisibility(View.VISIBLE);

        saveView.setOnClickListener(this);

        LikeView likeView = findViewById(R.id.likeView);
        // The like view is bound to this item's id and type before its state and count are set
        // from the loaded item.
        likeView.setup(item.thingId, Receivable.ReceiverType.PRINTABLE_ITEM, true);
        likeView.setLike(item.liked);
        likeView.setCount(item.likesCount);

        //Share button
        ImageView shareView = findViewById(R.id.shareView);
        shareView.setOnClickListener(this);

        //Get 3D Model button
        ImageView downloadView = findViewById(R.id.downloadView);
        downloadView.setOnClickListener(this);

        ImageView moreView = findViewById(R.id.moreView);
        moreView.setOnClickListener(this);
        // The menu button only becomes visible once an item is loaded, since showMenu reads the
        // item's editable flag.
        moreView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the pager from setupTabs; a null page is ignored and leaves both the stored page and
     * the pager unchanged.
     */
    public void selectPage(ItemPage page) {

        if (page == null)
            return;

        this.page = page;
        switch (page) {
            case COMMENTS:
                pager.setCurrentItem(2);
                break;
            case MEDIA:
                pager.setCurrentItem(3);
                break;
            default:
                pager.setCurrentItem(0);
                break;

        }
    }

    /**
     * Keeps one instance per page and hands it the item data again each time the pager asks for
     * that position.
     */
    public static class ItemPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set by setPrimaryItem and null until the pager first marks a page as primary; the button
         * click and activity results read it.
         */
        private Fragment currentFragment;

        private int count;
        private ParentFragment detailsFragment, filesFragment, commentsFragment, mediaFragment;

        private Thing itemData;

        public ItemPagerAdapter(FragmentManager fm, int count, Thing itemData) {
            super(fm);
            this.count = count;
            this.itemData = itemData;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Each page is created lazily on first request and reused afterwards; positions outside 0
         * to 3 return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (detailsFragment == null)
                        detailsFragment = new PrintableItemDetailsFragment();

                    ((PrintableItemDetailsFragment) detailsFragment).setItem(itemData);
                    return detailsFragment;
                case 1:
                    if (filesFragment == null)
                        filesFragment = new PrintableItemFilesFragment();

                    ((PrintableItemFilesFragment) filesFragment).setFiles(itemData.stls);
                    return filesFragment;
                case 2:
                    if (commentsFragment == null) {

                        commentsFragment = new CommentsFragment();
                    }

                    ((CommentsFragment) commentsFragment).setTarget(itemData.thingId, Receivable.ReceiverType.PRINTABLE_ITEM);
                    return commentsFragment;
                case 3:
                    if (mediaFragment == null)
                        mediaFragment = new MediaFragment();

                    ((MediaFragment) mediaFragment).setTarget(itemData.thingId, Media.MediaKind.PRINTABLE_ITEM);
                    return mediaFragment;
            }
            return null;
        }

        /**
         * The pager calls this for the page on screen, so the cached fragment follows every swipe
         * and tab change.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }
}
