/*
 * Shows one model printer fetched by id. onCreate reads the id and the starting page from the
 * intent and calls onRetry, whose callback hands the loaded Publication2 to showPrinter on the UI
 * thread. showPrinter fills the header views and calls setupTabs. On its first run setupTabs
 * builds four tabs, a ViewPager and a PrinterPagerAdapter; on later runs it only notifies that
 * adapter. The adapter builds a fragment for each position and records the one on screen, so the
 * floating button and onActivityResult can reach it. showPage maps the ModelPrinterPage enum to
 * pager positions and needs the pager that setupTabs creates.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuInflater;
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
import com.solsalor.android.fragments.detail.CommentsFragment;
import com.solsalor.android.fragments.detail.MediaFragment;
import com.solsalor.android.search.SearchListFragment;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Printer;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi2;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.popup.ReportPopup;

import java.util.ArrayList;

public class ModelPrinterActivity extends ParentActivity{
    /**
     * Set by showPrinter and null until the first fetch succeeds, which is why the share and more
     * buttons only get their listeners there.
     */
    private Publication2 printer;
    /**
     * Filled from the intent in onCreate, then overwritten with printer.id in showPrinter; used by
     * the fetch, the report popup and the like view.
     */
    public String modelPrinterId;
    private ViewPager pager;
    /**
     * Page to open once the pager exists. onCreate always replaces this default with the intent
     * extra or ACCESSORIES, and showPage updates it.
     */
    private ModelPrinterPage page = ModelPrinterPage.MEDIA;
    private FloatingActionButton fab;
    /**
     * Null until the first setupTabs; a null adapter is what tells setupTabs to build the tabs
     * instead of just refreshing.
     */
    public PrinterPagerAdapter pagerAdapter;

    /**
     * Runs on every successful load. The first time it builds the tabs and pager; after that it
     * only calls notifyDataSetChanged, and the adapter keeps the Publication2 it was built with.
     */
    private void setupTabs(){
        if(pagerAdapter != null){
            pagerAdapter.notifyDataSetChanged();
        }else{
            TabLayout tabLayout = findViewById(R.id.appbartabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            TabLayout.Tab printerTab = tabLayout.newTab();
            printerTab.setIcon(R.drawable.ic_3d_settings);
            printerTab.getIcon().setColorFilter( getResources().getColor( R.color.colorIcons ), PorterDuff.Mode.SRC_IN );

            TabLayout.Tab accessoriesTab = tabLayout.newTab();
            accessoriesTab.setIcon(R.drawable.ic_cube);
            accessoriesTab.getIcon().setColorFilter( getResources().getColor( R.color.colorIcons ), PorterDuff.Mode.SRC_IN );

            TabLayout.Tab commentsTab = tabLayout.newTab();
            commentsTab.setIcon(R.drawable.ic_comment_full);
            commentsTab.getIcon().setColorFilter( getResources().getColor( R.color.colorIcons ), PorterDuff.Mode.SRC_IN );

            TabLayout.Tab mediaTab = tabLayout.newTab();
            mediaTab.setIcon(R.drawable.ic_grid);
            mediaTab.getIcon().setColorFilter( getResources().getColor( R.color.colorIcons ), PorterDuff.Mode.SRC_IN );

            // The order of addTab, not the order of creation, fixes the positions: accessories 0,
            // printer settings 1, comments 2, media 3, matching getItem and showPage.
            tabLayout.addTab(accessoriesTab);
            tabLayout.addTab(printerTab);
            tabLayout.addTab(commentsTab);
            tabLayout.addTab(mediaTab);


            pager = findViewById(R.id.pager);
            // With four pages, a limit of 4 keeps every page besides the shown one alive, so
            // swiping back does not rebuild fragments.
            pager.setOffscreenPageLimit(4);
            // The count comes from the tab layout, so the adapter serves exactly the four
            // positions added above.
            pagerAdapter = new PrinterPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), printer);
            pager.setAdapter(pagerAdapter);


            // Swipes move the selected tab, and the tab listener below moves the pager on taps, so
            // the two stay in step in both directions.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                    // The button is hidden first so it only reappears on the comments page (2)
                    // with a comment icon or on the media page (3) with a camera icon.
                    fab.hide();
                    switch(tab.getPosition()){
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

            // Must come after the pager setup, since showPage calls pager.setCurrentItem.
            showPage(page);
        }
    }

    /**
     * Logical pages; their pager positions are set in showPage, not by the enum order.
     */
    public enum ModelPrinterPage {
        PRINT_PROFILES,
        MEDIA,
        ACCESSORIES,
        COMMENTS

    }

    /**
     * Builds a fresh fragment for each requested position from the stored printer and remembers
     * which fragment is the primary one.
     */
    public static class PrinterPagerAdapter extends FragmentStatePagerAdapter  {

        private int count;
        private Publication2 printer;
        /**
         * Last fragment passed to setPrimaryItem; null until the pager shows its first page.
         */
        private Fragment currentFragment;

        public PrinterPagerAdapter(FragmentManager fm, int count, Publication2 printer) {
            super(fm);
            this.count = count;
            this.printer = printer;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 both use a SearchListFragment with loadAll on and no pending
            // refresh. They differ only in the target (printable items or print profiles), and
            // each is filtered by this printer's id.
            switch(position){
                case 0:
                    SearchListFragment printables = new SearchListFragment();
                    printables.setLoadAll(true);
                    printables.setRefreshPending(false);
                    Section printablesQuery = new Section();
                    printablesQuery.grouping = Section.Grouping.ALL;
                    printablesQuery.target = Section.Target.PRINTABLE_ITEM;
                    printablesQuery.filters = new ArrayList<>();
                    printablesQuery.filters.add(new Filter2(Filter2.FilterType.MODEL_PRINTER_ID, printer.id));
                    printables.setQuery(printablesQuery);
                    printables.setPrinter(printer);
                    return printables;
                case 1:
                    SearchListFragment printProfiles = new SearchListFragment();
                    printProfiles.setLoadAll(true);
                    printProfiles.setRefreshPending(false);

                    Section profileQuery = new Section();
                    profileQuery.grouping = Section.Grouping.ALL;
                    profileQuery.target = Section.Target.PRINT_PROFILE;
                    profileQuery.filters = new ArrayList<>();
                    profileQuery.filters.add(new Filter2(Filter2.FilterType.MODEL_PRINTER_ID, printer.id));
                    printProfiles.setQuery(profileQuery);

                    printProfiles.setPrinter(printer);
                    return printProfiles;
                case 2:
                    CommentsFragment commentsFragment = new CommentsFragment();
                    commentsFragment.setTarget(printer.id, Receivable.ReceiverType.MODEL_PRINTER);
                    return commentsFragment;
                case 3:
                    MediaFragment mediaFragment = new MediaFragment();
                    mediaFragment.setTarget(printer.id, Media.MediaKind.MODEL_PRINTER);
                    return mediaFragment;
                // Not reached while count stays at the four tab positions.
                default:
                    return null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps the fragment the pager shows; the fab click and onActivityResult use it to
            // pick the page to act on.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the comments page, and only when it is the current one;
        // other pages get nothing here.
        Fragment currentFragment = pagerAdapter != null ? pagerAdapter.getCurrentFragment() : null;
        if(currentFragment instanceof CommentsFragment){
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.moreView:
                showMenu(v);
                break;
            case R.id.fab:
                // The fab acts on whichever page is current: resumeComments on the comments page,
                // showUploadDialog on the media page, and nothing on the other pages.
                if(pager != null && pagerAdapter != null){
                    Fragment currentFragment = pagerAdapter.getCurrentFragment();
                    if(currentFragment != null){
                        if(currentFragment instanceof CommentsFragment){
                            ((CommentsFragment)currentFragment).resumeComments(this);
                        }else if(currentFragment instanceof MediaFragment){
                            ((MediaFragment)currentFragment).showUploadDialog(this);
                        }
                    }
                }
                break;
            case R.id.shareView:
                // A stored, non-empty share link is shown directly; with a null or empty one the
                // handler is asked to build a link from the printer id.
                resultListener = new DeepLinkHandler(this);
                if(printer.shareLink != null && printer.shareLink.length() > 0){
                    resultListener.showSharePopup( printer.shareLink, false);
                }else{
                    resultListener.shareLink(printer.id, DeepLinkHandler.LinkType.MODEL_PRINTER);
                }
                break;

            case R.id.backView:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_model_printer);
        ((ImageView)findViewById(R.id.backView)).setOnClickListener(this);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Stays hidden until a tab that uses it, comments or media, is selected.
        fab.hide();

        modelPrinterId = getIntent().getStringExtra( "model_printer_id");
        // A missing extra leaves page null, so it falls back to ACCESSORIES, position 0.
        page = (ModelPrinterPage) getIntent().getSerializableExtra( "model_printer_page");
        if(page == null){
            page = ModelPrinterPage.ACCESSORIES;
        }
        // Starts the fetch; the tabs and header are only built when it succeeds.
        onRetry();
    }

    /**
     * Reporting needs a signed-in user; otherwise the login screen opens. The error notice formats
     * its message with the printer title and id, so printer must be loaded, which holds because
     * the more button's listener is set in showPrinter.
     */
    public void showMenu(View v){
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_model_printer, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_report:
                    if (UserApi.hasActiveUser(this)) {
                        new ReportPopup(this, modelPrinterId, Report.ReportTargetType.MODEL_PRINTER);
                    }else{
                        LoginActivity.start(this);
                    }
                    break;
                case R.id.action_notify_error:
                    String title = this.getString(R.string.propose_modification);
                    String message = this.getString(R.string.hi_i_want_to_propose_a_modification_on_model_printer);
                    TextLinkUtils.sendEmail(this, title, String.format(message,  printer.title, printer.id) , "suggestion@company.example");
                    break;
            }
            return true;
        });
        popup.show();
    }

    /**
     * Each attempt makes a new PrinterApi2 request. The callbacks switch to the UI thread before
     * touching views: success goes to showPrinter and failure to the error view.
     */
    @Override
    public void onRetry() {
        super.onRetry();
        PrinterApi2 api = new PrinterApi2(this);
        api.fetchPrinter(modelPrinterId, false, new PrinterApi2.PrinterCallback(){
            @Override
            public void dismissError() {
                runOnUiThread(() -> showContent());
            }

            @Override
            public void onPrinter(Publication2 item) {
                runOnUiThread(() -> showPrinter(item));
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_printer)));
            }
        });
    }


    /**
     * The extra keys here must match the ones read in onCreate; a null page is allowed and becomes
     * ACCESSORIES there.
     */
    public static void start(Activity host, String modelPrinterId, ModelPrinterPage page) {
        Intent intent = new Intent(host, ModelPrinterActivity.class);
        intent.putExtra( "model_printer_id", modelPrinterId);
        intent.putExtra( "model_printer_page", page);
        host.startActivity(intent);
    }


    /**
     * Stores the printer and its id before setupTabs so that an adapter built on the first run
     * gets this printer.
     */
    public void showPrinter(Publication2 printer) {
        this.printer = printer;
        this.modelPrinterId = printer.id;

        setupTabs();
        
        TextView titleView = findViewById(R.id.titleItemView);
        titleView.setSelected(true);
        TextView manufacturerName = findViewById(R.id.nameBrandView);
        ImageView manufacturerIcon = findViewById(R.id.logoBrandView);

        TextView xView = findViewById(R.id.xView);
        TextView yView = findViewById(R.id.yView);
        TextView zView = findViewById(R.id.zView);
        TextView osView = findViewById(R.id.osView);
        TextView volumeView = findViewById(R.id.volumeView);


        titleView.setText(printer.title);
        titleView.setOnClickListener(this);

        // Without a brand, both brand views are hidden rather than left with old text or an old
        // image.
        if(printer.brand != null) {
            manufacturerName.setText(printer.brand.title);
            printer.brand.loadImage(getApplicationContext(), manufacturerIcon);
            manufacturerName.setVisibility(View.VISIBLE);
            manufacturerIcon.setVisibility(View.VISIBLE);

         }else{
            manufacturerName.setVisibility(View.GONE);
            manufacturerIcon.setVisibility(View.GONE);
        }

        xView.setText(printer.formatDimension(this, Printer.Axis.X));
        yView.setText(printer.formatDimension(this, Printer.Axis.Y));
        zView.setText(printer.formatDimension(this, Printer.Axis.Z));

        // A missing G-code flavour shows the undefined string instead.
        if(printer.gcodeFlavor != null){
            osView.setText(printer.gcodeFlavor.getTitle());
        }else{
            osView.setText( getString(R.string.undefined) );
       }

        LikeView likeView = findViewById(R.id.likeView);
        // Uses the id just taken from the loaded printer, so likes go to the printer that was
        // actually fetched.
        likeView.setup( modelPrinterId, Receivable.ReceiverType.MODEL_PRINTER, true);
        likeView.setLike(printer.liked);
        likeView.setCount(printer.likesCount);

        // The share and more listeners are attached only here, after printer has been set, so
        // their handlers can read it.
        ImageView shareView = findViewById(R.id.shareView);
        shareView.setOnClickListener(this);
        ImageView moreView = findViewById(R.id.moreView);
        moreView.setOnClickListener(this);
    }


    /**
     * A null page is ignored. Otherwise the page is stored and the pager jumps to it; for example,
     * COMMENTS selects position 2, and through the page change listener the tab follows and the
     * fab appears with the comment icon. The pager must already exist.
     */
    public void showPage(ModelPrinterPage page){
        if(page != null){
            this.page = page;
            switch(page){
                case PRINT_PROFILES:
                    pager.setCurrentItem(1);
                    break;
                case COMMENTS:
                    pager.setCurrentItem(2);
                    break;
                case MEDIA:
                    pager.setCurrentItem(3);
                    break;
                case ACCESSORIES:
                    pager.setCurrentItem(0);
                    break;
            }
        }
    }
}
