/*
 * Shows one material fetched by id, with its details, print profiles, comments and media on four
 * tabs. onCreate reads the id and an optional starting page from the intent, and onRetry requests
 * the material. On success, bindMaterial fills the header views and calls setupTabs. The first
 * setupTabs call builds the tabs, the ViewPager and its adapter, links tab and pager selection
 * both ways, then jumps to currentPage; later calls only hand the new material to the adapter. The
 * adapter records the visible fragment so the floating button and activity results can be sent to
 * the comments or media page.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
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
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.fragments.detail.CommentsFragment;
import com.solsalor.android.fragments.detail.MediaFragment;
import com.solsalor.android.material.MaterialDetailsFragment;
import com.solsalor.android.search.SearchListFragment;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.MaterialRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.MediaView;
import com.solsalor.android.views.popup.ReportPopup;

import java.util.ArrayList;

public class MaterialActivity extends ParentActivity {

    /**
     * Set from the intent extra, then replaced with the server's material.id in bindMaterial. The
     * report popup and the like view use it.
     */
    public String materialId;
    /**
     * Null until the first successful fetch. The link, share and more views get their click
     * listeners only in bindMaterial, after this field is set, and their handlers read its fields.
     */
    private Filament material;
    private FloatingActionButton fab;
    private ViewPager pager;
    /**
     * onCreate overwrites the INIT default with the intent extra, which is null when the caller
     * passed none. selectPage ignores null, so the pager then stays on its first item.
     */
    public MaterialPage currentPage = MaterialPage.INIT;
    public MaterialPagerAdapter pagerAdapter;

    private void setupTabs() {
        // The adapter exists only after the first call, so a later bind just swaps the material
        // and refreshes the pages already built.
        if (pagerAdapter != null) {
            pagerAdapter.material = material;
            pagerAdapter.notifyDataSetChanged();
        } else {
            TabLayout tabLayout = findViewById(R.id.appbartabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setIcon(R.drawable.ic_list);
            // SRC_IN draws colorIcons only where the icon has pixels, so the shape is kept while
            // its color is replaced.
            tab.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

            TabLayout.Tab tab1 = tabLayout.newTab();
            tab1.setIcon(R.drawable.ic_3d_settings);
            tab1.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

            TabLayout.Tab tab2 = tabLayout.newTab();
            tab2.setIcon(R.drawable.ic_comment_full);
            tab2.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

            TabLayout.Tab tab3 = tabLayout.newTab();
            tab3.setIcon(R.drawable.ic_grid);
            tab3.getIcon().setColorFilter(getResources().getColor(R.color.colorIcons), PorterDuff.Mode.SRC_IN);

            // The order of adding sets positions 0 to 3. getItem, onTabSelected and selectPage all
            // assume this order: 0 details, 1 print profiles, 2 comments, 3 media.
            tabLayout.addTab(tab);
            tabLayout.addTab(tab1);
            tabLayout.addTab(tab2);
            tabLayout.addTab(tab3);

            pager = findViewById(R.id.pager);
            // With four pages, a limit of 4 keeps every page other than the visible one attached,
            // so swiping never destroys a page.
            pager.setOffscreenPageLimit(4);

            // The page count comes from the tab count, which is 4 here, so getItem is only asked
            // for positions 0 to 3.
            pagerAdapter = new MaterialPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), material);

            pager.setAdapter(pagerAdapter);
            // Swipes move the tab indicator through this listener, and the tab listener below
            // moves the pager, so either control keeps the other in step.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());

                    // The button is hidden on every tab change. It is shown again, with its icon
                    // swapped, only for comments (2) or media (3).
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
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The pager must exist before selectPage runs, which is why the first page is chosen
            // only here, at the end of the first setup.
            selectPage(currentPage);
        }
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.fab:
                // Before the first bind, both pager and adapter are null, so the button does
                // nothing.
                if (pager != null && pagerAdapter != null) {
                    // This is the fragment the ViewPager last passed to setPrimaryItem, which is
                    // the page on screen. The button either resumes comments or opens the upload
                    // dialog, depending on which page that is.
                    Fragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null) {
                        if (fragment instanceof CommentsFragment) {
                            ((CommentsFragment) fragment).resumeComments(this);
                        } else if (fragment instanceof MediaFragment) {
                            ((MediaFragment) fragment).showUploadDialog(this);
                        }
                    }
                }
                break;
            case R.id.backView:
                finish();
                break;
            case R.id.moreView:
                showMenu(v);
                break;
            case R.id.linkView:
                // The link view is made visible only when material.link is non-null.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(material.link)));
                break;
            case R.id.shareView:
                // The handler is kept in the inherited resultListener field. A link already
                // supplied by the server is shown directly; otherwise the handler builds one from
                // the material id.
                this.resultListener = new DeepLinkHandler(this);
                if (material.shareLink != null && material.shareLink.length() > 0) {
                    this.resultListener.showSharePopup(material.shareLink, false);
                } else {
                    this.resultListener.shareLink(material.id, DeepLinkHandler.LinkType.MATERIAL);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the comments page receives forwarded results. Results while another page is on
        // screen, or before the adapter exists, stop here.
        Fragment fragment = pagerAdapter != null ? pagerAdapter.getCurrentFragment() : null;
        if (fragment instanceof CommentsFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_material);

        findViewById(R.id.backView).setOnClickListener(this);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // The button stays hidden until the comments or media tab is selected.
        fab.hide();

        this.materialId = getIntent().getStringExtra("material_id");
        // The cast is from Serializable and gives null when the extra is absent.
        this.currentPage = (MaterialPage) getIntent().getSerializableExtra("material_page");

        // The same method serves the first load and any retry.
        onRetry();
    }

    public void showMenu(View button) {
        final PopupMenu popupMenu = new PopupMenu(this, button);
        popupMenu.getMenuInflater().inflate(R.menu.menu_material, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_notify_error:
                    // The subject and a body template filled with the material's title and id go
                    // to an email draft.
                    TextLinkUtils.sendEmail(this,
                            getString(R.string.propose_modification),
                            String.format(getString(R.string.hi_i_want_to_propose_a_modification_on_material), material.title, material.id),
                            "suggestion@mail.example");
                    break;
                case R.id.action_report:
                    // Reporting needs a signed-in user. Without one, the login screen opens
                    // instead and no report popup is shown.
                    if (UserApi.hasActiveUser(this)) {
                        new ReportPopup(this, materialId, Report.ReportTargetType.MATERIAL);
                    } else {
                        LoginActivity.start(this);
                    }
                    break;
            }
            // Returning true for every item marks the click as handled, even for ids not listed
            // above.
            return true;
        });
        popupMenu.show();
    }

    @Override
    public void onRetry() {
        super.onRetry();

        // Each callback posts its work to the UI thread. Success binds the material, a failure
        // shows the error view with a fixed message whatever the code or type, and dismissError
        // shows the content.
        new MaterialRequest(this).fetchMaterial(this.materialId, false, new MaterialRequest.MaterialListener() {
            @Override
            public void onMaterial(final Filament material) {
                runOnUiThread(() -> bindMaterial(material));
            }

            @Override
            public void handleError(final int errorCode, final ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_material)));
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> showContent());
            }

        });
    }

    /**
     * The extra keys must match those read in onCreate. The page may be null, which keeps the
     * pager on its first item.
     */
    public static void start(final Activity activity, final String materialId, final MaterialPage page) {
        final Intent intent = new Intent(activity, MaterialActivity.class);
        intent.putExtra("material_id", materialId);
        intent.putExtra("material_page", page);
        activity.startActivity(intent);
    }

    public void bindMaterial(final Filament material) {
        this.material = material;
        this.materialId = material.id;

        // Tabs are built or refreshed before the header views are filled. On a repeat bind, the
        // existing pages receive the new material.
        setupTabs();

        ((MediaView) findViewById(R.id.mediaView)).setMediaItems(getSupportFragmentManager(), material.media, MediaView.ScaleType.CENTER_CROP);

        ((TextView) findViewById(R.id.nameView)).setText(material.title);

        ImageView identityView = findViewById(R.id.logoBrandView);
        material.brand.loadImage(this, identityView);
        // This class's onClick has no case for the brand logo or name ids, so any reaction to
        // these clicks comes from super.onClick.
        identityView.setOnClickListener(this);

        TextView nameView = findViewById(R.id.nameBrandView);
        nameView.setText(material.brand.title);
        nameView.setOnClickListener(this);

        ImageView linkView = findViewById(R.id.linkView);
        // Only null hides the view; an empty link string still shows it.
        if (material.link != null) {
            linkView.setVisibility(View.VISIBLE);
        } else {
            linkView.setVisibility(View.GONE);
        }
        linkView.setOnClickListener(this);

        LikeView likeView = findViewById(R.id.likeView);
        // The like view is keyed by materialId, which by now holds the server's id.
        likeView.setup(materialId, Receivable.ReceiverType.MATERIAL, true);
        likeView.setLike(material.iLikeIt);
        likeView.setCount(material.likesCount);

        findViewById(R.id.shareView).setOnClickListener(this);

        findViewById(R.id.moreView).setOnClickListener(this);
    }

    /*
     * PAGE SELECT
     */

    public void selectPage(MaterialPage page) {
        // Null leaves both currentPage and the pager unchanged. MEDIA maps to item 3, COMMENTS to
        // 2, PRINT_PROFILES to 1, and INIT or any other value to 0, matching the order the tabs
        // were added.
        if (page != null) {
            this.currentPage = page;
            switch (page) {
                case MEDIA:
                    pager.setCurrentItem(3);
                    return;
                case COMMENTS:
                    pager.setCurrentItem(2);
                    return;
                case PRINT_PROFILES:
                    pager.setCurrentItem(1);
                    return;
                default:
                    pager.setCurrentItem(0);
                    return;
            }
        }
    }

    /*
     * ENUM
     */

    public static class MaterialPagerAdapter extends FragmentStatePagerAdapter {

        private int pageCount;
        /**
         * Each page fragment is created once and kept. getItem configures the same instance again,
         * with the current material, every time it is asked.
         */
        private ParentFragment infoFragment;
        private ParentFragment commentsFragment;
        private ParentFragment printProfilesFragment;
        private ParentFragment mediaFragment;
        /**
         * Null until the ViewPager first marks a primary item. It is read by the activity's button
         * and result handlers.
         */
        private Fragment currentFragment;
        /**
         * setupTabs replaces this before notifyDataSetChanged, and getItem reads it whenever it
         * configures a page.
         */
        private Filament material;

        public MaterialPagerAdapter(FragmentManager fragmentManager, int pageCount, Filament material) {
            super(fragmentManager);

            this.pageCount = pageCount;
            this.material = material;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(final int position) {
            switch (position) {
                case 0:
                    if (infoFragment == null)
                        infoFragment = new MaterialDetailsFragment();
                    ((MaterialDetailsFragment) infoFragment).setMaterial(material);
                    return infoFragment;

                case 1:
                    if (printProfilesFragment == null)
                        printProfilesFragment = new SearchListFragment();
                    ((SearchListFragment) printProfilesFragment).setLoadAll(true);
                    ((SearchListFragment) printProfilesFragment).setRefreshPending(false);
                    // The print-profiles page gets a query with grouping ALL, target PRINT_PROFILE
                    // and a single MATERIAL_ID filter holding this material's id. It lists the
                    // profiles for this material and loads every result without a pending refresh.
                    Section section = new Section();
                    section.grouping = Section.Grouping.ALL;
                    section.target = Section.Target.PRINT_PROFILE;
                    section.filters = new ArrayList<>();
                    section.filters.add(new Filter2(Filter2.FilterType.MATERIAL_ID, material.id));
                    ((SearchListFragment) printProfilesFragment).setQuery(section);
                    ((SearchListFragment) printProfilesFragment).setMaterial(material);
                    return printProfilesFragment;

                case 2:
                    if (commentsFragment == null)
                        commentsFragment = new CommentsFragment();
                    ((CommentsFragment) commentsFragment).setTarget(material.id, Receivable.ReceiverType.MATERIAL);
                    return commentsFragment;

                case 3:
                    if (mediaFragment == null)
                        mediaFragment = new MediaFragment();
                    ((MediaFragment) mediaFragment).setTarget(material.id, Media.MediaKind.MATERIAL);
                    return mediaFragment;

                // pageCount is 4, so the ViewPager asks only for positions 0 to 3 and never
                // reaches this branch.
                default:
                    return null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The ViewPager calls this with the page now on screen. The reference is stored so
            // getCurrentFragment can return it, and super still runs on every call.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }


    /**
     * The constant order is not used as a position; selectPage maps each value to its tab
     * explicitly.
     */
    public enum MaterialPage {
        INIT,
        PRINT_PROFILES,
        COMMENTS,
        MEDIA
    }
}
