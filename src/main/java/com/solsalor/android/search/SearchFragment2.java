/*
 * Shows a search screen built from a server-side Section and keeps it in step with edits made
 * elsewhere in the app. reload asks SearchApi for a result, and showSearchResult turns each
 * SectionGroup into an inflated block with its own RecyclerView and CardListAdapter, chosen by the
 * group's draw mode and kept in the adapters list. Taps and long presses come back through the
 * adapter listener methods to onItemClicked, which selects, opens or drills down depending on
 * selectionMode and the host activity. EventBus handlers, registered from onCreate to onDestroy,
 * either rerun the whole search or patch item JSON in place and notify the affected adapters.
 * loadMore appends later pages to the adapter stored in a "more" section's session field.
 */
package com.solsalor.android.search;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.solsalor.android.R;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.CardListAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.LocationHolder;
import com.solsalor.android.helpers.MemberHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.ModelHolder;
import com.solsalor.android.helpers.NoteHolder;
import com.solsalor.android.helpers.PrintProfileHolder;
import com.solsalor.android.helpers.PrinterHolder;
import com.solsalor.android.helpers.PrinterWrapper;
import com.solsalor.android.helpers.ProfileHolder;
import com.solsalor.android.helpers.SettingsHolder;
import com.solsalor.android.helpers.TagList;
import com.solsalor.android.helpers.VoteHolder;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.section.SectionGroup;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.SearchApi;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is both the click listener and the long-click listener of every CardListAdapter it
 * creates, so all item events from every section land in the methods below.
 */
public class SearchFragment2 extends ParentFragment implements SelectableListAdapter.AdapterListener, SelectableListAdapter.LongClickListener {

    /**
     * NORMAL opens the tapped item, SINGLE_SELECTION toggles it and has SearchActivity return at
     * once, and MULTIPLE_SELECTION only toggles; the selection itself is kept by SearchActivity,
     * not here.
     */
    public enum SelectionMode {
        NORMAL, SINGLE_SELECTION, MULTIPLE_SELECTION
    }

    /**
     * Assigning this public field directly does not reach adapters that already exist;
     * setSelectionMode and the long press in normal mode also push the mode to each adapter.
     */
    public SelectionMode selectionMode = SelectionMode.NORMAL;
    /**
     * Running total of elements in the groups drawn so far, handed to each new adapter as its
     * offset. With groups of 3 and 4 elements, the first adapter gets offset 0, the second offset
     * 3, and the total ends at 7.
     */
    private int itemCount = 0;
    /**
     * Sent to searchWithOptions on every reload, so changing it takes effect only on the next
     * reload.
     */
    public boolean loadAll = false;
    /**
     * The section being searched. reload reads its target as the first guess of sectionType; with
     * no query the request is made with a null type.
     */
    public Section query;
    /**
     * Created lazily by openItem and only ever appended to here, so tapping the same filter
     * section twice adds it twice.
     */
    public ArrayList<Section> selectedItems;

    /**
     * Holds the query's target while a request is in flight and the result's target once it
     * arrives. Most event handlers below use it to decide whether an event concerns this listing.
     */
    private Section.Target sectionType;
    public boolean refreshPending = false;



    /**
     * One adapter per drawn group, in drawing order. The event handlers and selection mode changes
     * walk this list, so it must match what is on screen.
     */
    private ArrayList<CardListAdapter> adapters = new ArrayList<>();


    /**
     * A null object is ignored. Anything else is cast to Section and handed to onItemClicked,
     * which decides by selection mode what the tap means.
     */
    @Override
    public void onItemClick(Object object) {
        Section section = (Section) object;
        if(section != null) {
            onItemClicked(section);
        }
    }

    /**
     * Only sections that carry a child item react to a long press. In SINGLE_SELECTION mode a long
     * press does nothing.
     */
    @Override
    public void onItemLongClick(Object object) {

        Section section = (Section) object;
        if(!section.hasChild()) {
            return;
        }

        // A long press in normal mode switches every list to multiple selection
        if(selectionMode == SelectionMode.NORMAL) {
            selectionMode = SelectionMode.MULTIPLE_SELECTION;
            for(CardListAdapter adapter : adapters) {
                adapter.setSelectionMode(SelectionMode.MULTIPLE_SELECTION);
                adapter.notifyDataSetChanged();
            }
           // selectionMode is already MULTIPLE_SELECTION at this point, so this call toggles the
           // pressed item as the first selection (in SearchActivity) instead of opening it.
           onItemClicked(section);

            // FilesActivity is also told about the pressed object so it can react to the start of
            // a selection.
            if(getActivity() instanceof FilesActivity) {
                ((FilesActivity)getActivity()).onSelectionEvent(object);
            }
        }
        else if(selectionMode == SelectionMode.MULTIPLE_SELECTION) {
            onItemClicked(section);
        }
    }

    /**
     * Header and footer clicks from the adapters are accepted and ignored.
     */
    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }

    /**
     * Read only in createSection, so setWhiteTheme must be called before showSearchResult for the
     * new sections to use the white text and button background.
     */
    private boolean whiteTheme = true;

    /**
     * Tag groups show every element in tag mode; createSection leaves the layout manager unset, so
     * the flexbox manager set here decides how the tags wrap.
     */
    private void addTagsSection(LinearLayout linearLayout,SectionGroup sectionGroup) {
        RecyclerView recyclerView = createSection(linearLayout,sectionGroup,1,true);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
        flexboxLayoutManager.setFlexDirection(0);
        flexboxLayoutManager.setJustifyContent(2);
        flexboxLayoutManager.setAlignItems(2);
        recyclerView.setLayoutManager(flexboxLayoutManager);
    }

    /**
     * Redraws every section from the items the adapters already hold, without a new request.
     */
    public void notifyAdapters() {
        if(adapters != null) {
            for(CardListAdapter adapter : adapters) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public Section result;
    /**
     * Touches views, so it must run on the main thread; reload posts it through runOnUiThread. The
     * section is stored in result, which the folder and group event handlers read later.
     */
    public void showSearchResult(Section result) {
        this.result = result;

        LinearLayout linearLayout = rootView.findViewById(R.id.containerSearch);
        TextView noDataTextView = rootView.findViewById(R.id.noResultsText);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        linearLayout.removeAllViewsInLayout();
        // The adapters and the colour offset start again with the new sections.
        adapters.clear();
        itemCount = 0;

        // Content is drawn only when there is at least one group and the result is not a lone TEXT
        // group. A result holding only a search bar counts as no results, while a TEXT group next
        // to a GRID group draws both.
        if(result.groups != null && result.groups.size() > 0  && !(result.groups.size() == 1 && result.groups.get(0).drawMode == SectionGroup.DrawMode.TEXT) ) {

            for(SectionGroup sectionGroup : result.groups) {
                // Draw modes without a case here add no view, yet their elements still count
                // toward itemCount below.
                switch (sectionGroup.drawMode) {

                    case HORIZONTAL: {
                        addHorizontalSection(linearLayout,sectionGroup);
                        break;
                    }

                    case GRID: {
                        addGridSection(linearLayout,sectionGroup);
                        break;
                    }

                    case TEXT: {
                        addSearchBar(linearLayout,sectionGroup);
                        break;
                    }

                    case LINEAR: {
                        addLinearSection(linearLayout,sectionGroup);
                        break;
                    }

                    case TAGS: {
                        addTagsSection(linearLayout,sectionGroup);
                        break;
                    }
                }

              // TEXT groups also add their element count even though they create no adapter, so a
              // later adapter's offset includes them. A TEXT group of 2 followed by a GRID group
              // gives the grid offset 2.
              itemCount += sectionGroup.elements != null ? sectionGroup.elements.size() : 0;
            }

            showContent();
        }
        else {
            showNoResults();
        }
    }

    /**
     * Only stores the section; nothing is fetched until reload runs.
     */
    public void setQuery(Section section) {
        query = section;
    }


    /**
     * Pops the fragment back stack only when hosted by MainActivity; in other hosts the back view
     * does nothing here.
     */
    public void popBack() {
        if(getActivity() instanceof MainActivity) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * backView is wired by bindBackButton, and moreView and moreLinearView by createSection. The
     * two more buttons carry the group's more section as their tag.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch(v.getId()) {
            case R.id.backView: {
                popBack();
                break;
            }

            case R.id.moreView: {
                // A title-row "more" tap is handled like a tapped item, so whether it opens,
                // selects or starts a sub-search depends on hasChild and the host activity.
                Section section = (Section) v.getTag();
                if(section != null) {
                    onItemClicked(section);
                }
                break;
            }

            case R.id.moreLinearView: {
                // The linear "more" button instead fetches the next page into the same list.
                loadMore(v);
                break;
            }
        }

    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts from onCreate to onDestroy, and every subscriber below uses
        // ThreadMode.MAIN, so the handlers run on the main thread and may touch views and adapters
        // directly.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFolderRefreshEvent(TagList tagList) {

        // Acts only on file listings whose last result has filters. Any other listing ignores the
        // event.
        if(sectionType != Section.Target.FILE || result.filters == null) {
            return;
        }

        String currentPath = null;

        // If several FOLDER filters are present, the last one wins: filters FOLDER "a" then FOLDER
        // "b" give "b". With no FOLDER filter, currentPath stays null and contains is asked about
        // null.
        for(Filter2 filter : result.filters) {
            if(filter.type == Filter2.FilterType.FOLDER) {
                currentPath = filter.value;

            }
        }

        // The listing reloads only when the event's tag list names the folder being shown.
        if (tagList.tags.contains(currentPath)) {
            reload();
        }
    }


    /**
     * Looks through every shown file section for an STL design whose upload id matches the event's
     * note id, and reruns the search if one is found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStlEditedEvent(NoteHolder data) {

        if(sectionType != Section.Target.FILE || result.filters == null) {
            return;
        }

        for(CardListAdapter adapter : adapters) {
            if(adapter.items != null) {

                boolean changes = false;
                for(Section section : adapter.items) {
                    if(!section.hasChild() || section.target != Section.Target.FILE) {
                        continue;
                    }

                    // Only sections with a child and the FILE target reach this cast, so the
                    // resolved item is treated as a Design.
                    Design design = (Design)section.resolve();
                    if(design.targetType != Design.FileType.STL) {
                        continue;
                    }

                    if (design.parseUpload().id.equals(data.note.id)) {
                        changes = true;
                    }
                 }


                // The check runs per adapter, and reload rebuilds every section, not just this
                // one.
                if(changes) {
                    reload();
                }
            }
        }
    }

    /**
     * Same scan as the STL handler, but for GCODE designs, comparing the upload id with the
     * event's location id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGcodeEditedEvent(LocationHolder data) {

        if(sectionType != Section.Target.FILE || result.filters == null) {
            return;
        }

        for(CardListAdapter adapter : adapters) {
            if(adapter.items != null) {

                boolean changes = false;
                for(Section section : adapter.items) {
                    if(!section.hasChild() || section.target != Section.Target.FILE) {
                        continue;
                    }

                    Design design = (Design)section.resolve();
                    if(design.targetType != Design.FileType.GCODE) {
                        continue;
                    }

                    if (design.parseUpload().id.equals(data.location.id)) {
                        changes = true;
                    }
                }


                if(changes) {
                    reload();
                }
            }
        }
    }

    /**
     * Not gated by sectionType: any shown PRINT_PROFILE section whose name equals the event's
     * printer designId triggers a full reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintProfileEditeddEvent(PrinterWrapper holder) {

        if(adapters == null) {
            return;
        }

        for(CardListAdapter adapter : adapters) {
            if(adapter.items != null) {

                boolean changes = false;
                for(Section section : adapter.items) {

                    if(!section.hasChild()) {
                        continue;
                    }

                    // The switch has a single case, so only PRINT_PROFILE sections are compared
                    // and the rest are skipped.
                    switch(section.target) {
                        case PRINT_PROFILE: {
                            if (holder.printer.designId.equals(section.getName())) {
                                changes = true;
                            }
                        }
                    }
                }

                if(changes) {
                    reload();
                }
            }
        }
    }

    /**
     * Creating or deleting print profiles changes the set of results, so print profile listings
     * rerun their search instead of patching items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintProfileCreatedEvent(ModelHolder data) {

        if(sectionType == Section.Target.PRINT_PROFILE) {
            reload();
        }
    }

    /**
     * Same rule as creation: a print profile listing reloads, and other listings ignore the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintProfileDeletedEvent(PrinterHolder holder) {

        if(sectionType == Section.Target.PRINT_PROFILE) {
            reload();
        }
    }

    /**
     * Printable item listings reload when an item is created, since a new entry may belong in the
     * results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintableItemCreatedEvent(PrintProfileHolder data) {

        if(sectionType == Section.Target.PRINTABLE_ITEM) {
            reload();
        }
    }

    /**
     * A deleted printable item likewise reloads printable item listings only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintableItemDeletedEvent(ProfileHolder data) {

        if(sectionType == Section.Target.PRINTABLE_ITEM) {
            reload();
        }
    }


    /**
     * Unlike the handlers above, matches are collected across all adapters first, so at most one
     * reload is made whatever the number of matching sections.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintableItemEditedEvent(SettingsHolder holder) {

        if(adapters == null) {
            return;
        }

        boolean changes = false;
        for(CardListAdapter adapter : adapters) {
            if(adapter.items != null) {

                for(Section section : adapter.items) {

                    if(!section.hasChild()) {
                        continue;
                    }

                    switch(section.target) {
                        case PRINTABLE_ITEM: {
                            // A printable item section matches when its name equals the edited
                            // settings' thingId.
                            if (holder.settings.thingId.equals(section.getName())) {
                                changes = true;
                            }
                        }
                    }
                }

            }
        }

        if(changes) {
            reload();
        }
    }

    /**
     * This event also reloads printable item listings, the same target the creation and deletion
     * handlers use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder data) {

        if(sectionType == Section.Target.PRINTABLE_ITEM) {
            reload();
        }
    }

    /**
     * Patches likes in place without a request. A section matches when its target equals the
     * event's source type and its name equals the event's text; its liked flag is set from isSelf
     * and its count moves by one. Only adapters that changed are notified.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(MentionMatch mentionMatch) {

        if(adapters == null) {
            return;
        }

        for(CardListAdapter adapter : adapters) {
            if(adapter.items != null) {

                boolean changes = false;
                for(Section section : adapter.items) {

                    if(!section.hasChild()) {
                        continue;
                    }

                    switch(section.target) {
                        case MATERIAL: {

                            if (mentionMatch.source == Receivable.ReceiverType.MATERIAL && mentionMatch.text.equals(section.getName())) {
                                changes = true;
                                Gson gson = new Gson();
                                Filament filament = (Filament) section.resolve();
                                boolean likeLiked = mentionMatch.isSelf;
                                filament.iLikeIt = likeLiked;
                                // With likesCount 5, an event with isSelf true gives iLikeIt true
                                // and 6; with isSelf false it gives false and 4.
                                filament.likesCount = likeLiked ? (filament.likesCount + 1) : (filament.likesCount - 1);
                                // The change is kept by replacing the section's child with the
                                // object serialised back to JSON by Gson.
                                section.child = gson.toJson(filament);
                            }
                            break;
                        }

                        case PRINTABLE_ITEM: {

                            if (mentionMatch.source == Receivable.ReceiverType.PRINTABLE_ITEM && mentionMatch.text.equals(section.getName())) {
                                changes = true;
                                Gson gson = new Gson();
                                Thing thing = (Thing) section.resolve();
                                boolean likeLiked = mentionMatch.isSelf;
                                thing.liked = likeLiked;
                                thing.likesCount = likeLiked ? (thing.likesCount + 1) : (thing.likesCount - 1);
                                section.child = gson.toJson(thing);
                            }
                            break;
                        }

                        case PRINT_PROFILE: {

                            if (mentionMatch.source == Receivable.ReceiverType.PRINT_PROFILE && mentionMatch.text.equals(section.getName())) {
                                changes = true;
                                Gson gson = new Gson();
                                // Print profile sections resolve to Design2 here, matching the
                                // type openItem uses for the same target.
                                Design2 design = (Design2) section.resolve();
                                boolean likeLiked = mentionMatch.isSelf;
                                design.iLikeIt = likeLiked;
                                design.likesCount = likeLiked ? (design.likesCount + 1) : (design.likesCount - 1);
                                section.child = gson.toJson(design);
                            }
                            break;
                        }

                        case MODEL_PRINTER: {

                            if (mentionMatch.source == Receivable.ReceiverType.MODEL_PRINTER && mentionMatch.text.equals(section.getName())) {
                                changes = true;
                                Gson gson = new Gson();
                                // Model printer sections resolve to Publication2, whose liked and
                                // likesCount fields get the same update.
                                Publication2 publication2 = (Publication2) section.resolve();
                                boolean likeLiked = mentionMatch.isSelf;
                                publication2.liked = likeLiked;
                                publication2.likesCount = likeLiked ? (publication2.likesCount + 1) : (publication2.likesCount - 1);
                                section.child = gson.toJson(publication2);
                            }
                            break;
                        }

                    }
                }


                if(changes) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Replaces the stored JSON of every GROUP section whose name equals the edited account's id
     * with that account, then redraws only the adapters that changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupEdited(AccountHolder event) {

        if(adapters == null) {
            return;
        }

        for(CardListAdapter adapter : adapters) {
            if(adapter.items != null) {

                boolean changes = false;
                for(Section section : adapter.items) {

                    if(!section.hasChild()) {
                        continue;
                    }

                    switch(section.target) {
                        case GROUP: {

                            if (event.account.id.equals(section.getName())) {
                                changes = true;
                                Gson gson = new Gson();
                                section.child = gson.toJson(event.account);
                            }
                            break;
                        }


                    }
                }


                if(changes) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Joining a group changes membership lists, so group listings grouped as ALL or MEMBER rerun
     * their search; other groupings stay as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinedToGroupEvent(VoteHolder holder) {

        if(sectionType == Section.Target.GROUP) {

            // Reads the grouping of the last shown result, so this expects showSearchResult to
            // have run once the type is GROUP.
            Section.Grouping grouping = result.grouping;
            if (grouping == Section.Grouping.ALL || grouping == Section.Grouping.MEMBER ) {
                reload();
            }
        }
    }

    /**
     * Leaving a group uses the same rule as joining.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnJoinedToGroupEvent(MemberHolder holder) {

        if(sectionType == Section.Target.GROUP) {

            Section.Grouping grouping = result.grouping;
            if (grouping == Section.Grouping.ALL || grouping == Section.Grouping.MEMBER ) {
                reload();
            }
        }
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public void setWhiteTheme(boolean whiteTheme) {
        this.whiteTheme = whiteTheme;
    }

    /**
     * Takes effect on the next reload, where it is sent to searchWithOptions.
     */
    public void setLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
    }


    /**
     * In test mode the content is shown without any request. Otherwise the progress view is shown
     * and the search runs with the query's target, the query and loadAll.
     */
    @Override
    public void reload() {
        super.reload();

        if (ApiClient.testModeEnabled.get()) {
            showContent();
            return;
        }

        showProgress();

        // Clearing the old type first keeps the previous result's target from steering the event
        // handlers while the new request is in flight.
        sectionType = null;

        if(query != null) {
            sectionType = query.target;
        }
        SearchApi searchApi = new SearchApi(getActivity());

        searchApi.searchWithOptions( sectionType, query, loadAll, new SearchApi.SearchListener() {

            @Override
            public void onSuccess(Section result) {

                // The result's own target replaces the guessed one before drawing, even if the
                // fragment has no activity left.
                sectionType = result.target;

                Activity activity = getActivity();
                if (activity != null) {
                    // The listener may be called off the main thread, so drawing is posted to the
                    // UI thread; with no activity the result is dropped.
                    activity.runOnUiThread(() -> showSearchResult(result));
                }
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {

                Activity activity = getActivity();
                if(activity != null) {
                    // Every failure shows the same generic loading error; the error code and type
                    // are not used.
                    activity.runOnUiThread(() -> showErrorView(getString(R.string.error_loading_data)));
                }
            }

            // Progress is left to showSearchResult or showErrorView.
            @Override
            public void dismissError() {

            }
        });

    }

    /**
     * Needs rootView to exist already. The back view then goes through onClick to popBack.
     */
    public void bindBackButton() {
        ImageView backImageView = rootView.findViewById(R.id.backView);
        backImageView.setOnClickListener(this);
    }

    /**
     * FilesActivity gets a full empty state layout with folder-specific texts. Other hosts keep
     * the content layout and show the inline no results text that showSearchResult hides again on
     * the next result.
     */
    public void showNoResults() {

        if(getActivity() instanceof FilesActivity) {
            showNoData(R.layout.no_search_results);
            TextView noDataTitleTextView = rootView.findViewById(R.id.noMediaTitleView);
            TextView noDataSubtitleTextView = rootView.findViewById(R.id.noMediaSubtitleView);
            noDataTitleTextView.setText(getString(R.string.there_are_no_files_in_this_folder));
            noDataSubtitleTextView.setText(getString(R.string.add_stl_s_or_gcode_s_to_this_folder));
        }
        else {
            showContent();
            TextView textView = rootView.findViewById(R.id.noResultsText);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.no_results_found));
        }
    }

    /**
     * File listings use two columns and all other linear groups one. The value comes from
     * sectionType, which is already the result's target by the time this runs.
     */
    private void addLinearSection(LinearLayout linearLayout,SectionGroup sectionGroup) {

        int spanCount = 1;
        if(sectionType == Section.Target.FILE) {
            spanCount = 2;
        }
        RecyclerView recyclerView = createSection(linearLayout,sectionGroup,1,false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount,StaggeredGridLayoutManager.VERTICAL));

    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        // The lists already shown follow the new mode, as a long press switches them.
        for(CardListAdapter adapter : adapters) {
            adapter.setSelectionMode(selectionMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates one group block, appends it to the root and builds its adapter. The offset is read
     * before showSearchResult adds this group's count, so it equals the elements of the earlier
     * groups. The returned RecyclerView has no layout manager; each caller sets one.
     */
    private RecyclerView createSection(LinearLayout rootLayout,SectionGroup sectionGroup,int visibleItems, boolean tags) {

        View detailView = LayoutInflater.from(getActivity()).inflate(R.layout.search_group, rootLayout, false);
        rootLayout.addView(detailView);

        RecyclerView recyclerView = detailView.findViewById(R.id.rv_search_group);
        CardListAdapter cardListAdapter =  new CardListAdapter(getContext(),visibleItems,this);
        cardListAdapter.setTagMode(tags);
        cardListAdapter.setOffset(itemCount);
        cardListAdapter.setSelectionMode(selectionMode);
        cardListAdapter.setItems(sectionGroup.elements);
        if(getActivity() instanceof FilesActivity) {
            // Long presses are wired only inside FilesActivity, so onItemLongClick never fires in
            // other hosts.
            cardListAdapter.setLongClickListener((SelectableListAdapter.LongClickListener) this);
        }
        adapters.add(cardListAdapter);
        recyclerView.setAdapter(cardListAdapter);
        // Nested scrolling is turned off on the RecyclerView so that the outer container does the
        // scrolling for every section.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        TextView titleTextView = detailView.findViewById(R.id.titleView);
        TextView moreButton = detailView.findViewById(R.id.moreView);
        RelativeLayout moreLinearButton = detailView.findViewById(R.id.moreLinearView);
        TextView moreLinearText = detailView.findViewById(R.id.moreLinearTextView);
        ProgressBar progressBar = detailView.findViewById(R.id.progressView);
        progressBar.setVisibility(View.GONE);
        moreLinearButton.setOnClickListener(this);

        moreButton.setOnClickListener(this);
        LinearLayout linearLayout = detailView.findViewById(R.id.moreLinearButton);
        // The white theme recolours the title, the more button and the linear more text, and swaps
        // the linear button background.
        if(whiteTheme) {
           int color  = getContext().getResources().getColor(R.color.colorWhite);
           titleTextView.setTextColor(color);
           moreButton.setTextColor(color);
           moreLinearText.setTextColor(color);
           Drawable shape = getActivity().getResources().getDrawable(R.drawable.shape_linear_more_white);
           linearLayout.setBackground(shape);

        }
        if(sectionGroup.title != null) {
            titleTextView.setText(sectionGroup.title);
        }

        // LINEAR groups show the bottom button, which loads further pages in place; other modes
        // show the title-row button, which opens the more section. Both carry the more section as
        // their tag, and session points at this adapter so loadMore can append to it.
        if(sectionGroup.more != null && sectionGroup.more.title != null ) {

            if(sectionGroup.drawMode == SectionGroup.DrawMode.LINEAR) {
                moreLinearButton.setVisibility(View.VISIBLE);
                moreLinearText.setText(sectionGroup.more.title);
                moreLinearButton.setTag(sectionGroup.more);
            }
            else {
                moreButton.setText(sectionGroup.more.title);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setTag(sectionGroup.more);
            }
            sectionGroup.more.session = cardListAdapter;
        }
        else {
            moreButton.setVisibility(View.GONE);
        }

        return recyclerView;
    }

    /**
     * A single horizontal row, created with visibleItems 0 where the other layouts pass 1.
     */
    private void addHorizontalSection(LinearLayout linearLayout,SectionGroup sectionGroup) {

        RecyclerView  recyclerView = createSection(linearLayout,sectionGroup,0,false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL));
    }

    /**
     * Used only in NORMAL mode. Sections with a child open the activity for their target; targets
     * without a case here are ignored.
     */
    private void openItem(Section section) {

        if(section == null || !section.hasChild()) {
            return;
        }


        // Filter sections are not opened. Each one is recorded in selectedItems.
        if(section.isFilter) {
            if(selectedItems == null) {
                selectedItems = new ArrayList<>();
            }
            selectedItems.add(section);
            return;
        }

        switch(section.target) {

            case FILE: {

                Design design = (Design) section.resolve();
                switch(design.targetType) {

                    case STL: {
                        // STL files open by their upload id, while GCODE files open by the parsed
                        // object's id.
                        ObjectViewerActivity.startForStl(getActivity(),design.parseUpload().id);
                        break;
                    }
                    case GCODE: {
                        ObjectViewerActivity.startForGcode(getActivity(),design.parseObject().id);
                        break;
                    }
                }

                break;
            }

            case PRINTABLE_ITEM: {
                Thing thing = (Thing) section.resolve();
                PrintableItemActivity.start(getActivity(),thing.thingId,PrintableItemActivity.ItemPage.INIT);
                break;
            }

            case MODEL_PRINTER: {
                Publication2 publication2 = (Publication2) section.resolve();
                ModelPrinterActivity.start(getActivity(), publication2.id,ModelPrinterActivity.ModelPrinterPage.ACCESSORIES);
                break;
            }

            case MATERIAL: {
                Filament filament = (Filament) section.resolve();
                MaterialActivity.start(getActivity(), filament.id, MaterialActivity.MaterialPage.INIT);
                break;
            }

            case PRINT_PROFILE: {
                Design2 design2 = (Design2) section.resolve();
                PrintProfileActivity.start(getActivity(), design2.designId, PrintProfileActivity.PrintProfilePage.INIT);
                break;
            }



            case GROUP: {
                Group group = (Group) section.resolve();
                GroupActivity.start(getActivity(), group.id);
                break;
            }

        }
    }

    /**
     * Grid groups always use two vertical columns, whatever the target.
     */
    private void addGridSection(LinearLayout linearLayout,SectionGroup sectionGroup) {

        RecyclerView recyclerView = createSection(linearLayout,sectionGroup,1,false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
    }
    /**
     * v is the linear more button; its tag holds the current more section, whose session is the
     * adapter to extend. The spinner is shown and the button hidden before the request; in test
     * mode the method stops there.
     */
    private void loadMore(View v) {

        Section section = (Section) v.getTag();
        CardListAdapter cardListAdapter = section.session;

        ProgressBar progressBar = v.findViewById(R.id.progressView);
        progressBar.setVisibility(View.VISIBLE);

        LinearLayout moreButton = v.findViewById(R.id.moreLinearButton);
        moreButton.setVisibility(View.GONE);

        if (ApiClient.testModeEnabled.get()) {
            return;
        }
        SearchApi searchApi = new SearchApi(getActivity());
        searchApi.searchMore( section.target, section, new SearchApi.SearchListener() {

            @Override
            public void onSuccess(Section result) {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {

                        // A missing result, no groups or no adapter hides the whole more view,
                        // ending paging for this section.
                        if(result != null && result.groups != null && result.groups.size() > 0 && cardListAdapter != null) {

                            // Only the first group of the response is used; its elements are
                            // appended to the existing list.
                            ArrayList<Section> items = result.groups.get(0).elements;
                            if (items != null) {
                                cardListAdapter.addItems(items, false);
                                if (result.groups.get(0).more != null) {

                                    // The next more section is tied to the same adapter and
                                    // becomes the button's tag, so each press fetches the
                                    // following page. With no further more section the button is
                                    // hidden.
                                    result.groups.get(0).more.session = cardListAdapter;
                                    v.setTag(result.groups.get(0).more);
                                } else {
                                    v.setVisibility(View.GONE);
                                }
                            }
                            return;
                        }

                        v.setVisibility(View.GONE);
                    });
                }

            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {

                Activity activity = getActivity();
                if (activity != null) {
                    // On error a popup is shown and the spinner and button are restored so the
                    // user can press again.
                    activity.runOnUiThread(() -> {
                        MessagePopup messagePopup = new MessagePopup(activity);
                        messagePopup.showError(getString(R.string.please_try_it_later));
                        progressBar.setVisibility(View.GONE);
                        moreButton.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void dismissError() {

                // dismissError restores the spinner and button in the same way as the error path.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        moreButton.setVisibility(View.VISIBLE);
                    });
                }
            }
        });
    }

    /**
     * Uses the fragment's own search view rather than the passed view; if the layout has none, the
     * TEXT group shows nothing. The group's title becomes the hint.
     */
    private void addSearchBar(View view, SectionGroup sectionGroup) {

        SearchView searchView = rootView.findViewById(R.id.searchView);
        if(searchView == null) {
            return;
        }
        searchView.setVisibility(View.VISIBLE);
        searchView.setQueryHint(sectionGroup.title);

        searchView.setOnClickListener(v -> searchView.onActionViewExpanded());

        final SectionGroup finalSectionGroup = sectionGroup;

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting edits the filters of the group's more section in place, so later
                // submits reuse and overwrite the same filter object.
                Section section = finalSectionGroup.more;

                // The typed text becomes the value of the last filter
                if (section.filters != null && section.filters.size() > 0) {
                    // With filters f1 and f2 and the text "gear", f2.value becomes "gear" and f1
                    // is unchanged. With no filters, nothing is opened.
                    section.filters.get(section.filters.size() - 1).value = query;
                    onItemClicked(section);
                }
                // Returning false lets SearchView carry on with its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

    }

    /**
     * Sections with a child are items: they are toggled or returned in SearchActivity, or opened
     * in NORMAL mode. Selection modes do nothing outside SearchActivity. Sections without a child
     * are sub-searches, shown as a new fragment in MainActivity or SearchActivity with the current
     * mode.
     */
    public void onItemClicked(Section section) {

        if(section != null) {

            if(section.hasChild()) {

                if(selectionMode == SelectionMode.MULTIPLE_SELECTION) {
                    if(getActivity() instanceof SearchActivity) {
                        ((SearchActivity)getActivity()).toggleSelection(section);
                    }
                }
                else if(selectionMode == SelectionMode.SINGLE_SELECTION) {
                    if(getActivity() instanceof SearchActivity) {
                        ((SearchActivity)getActivity()).toggleSelection(section);
                        ((SearchActivity)getActivity()).returnResult();
                    }
                }
                else if(selectionMode == SelectionMode.NORMAL) {
                    openItem(section);
                }
            }
            else {
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).showPrintFragment(section, selectionMode);
                }
                else if(getActivity() instanceof SearchActivity) {
                    ((SearchActivity)getActivity()).showFragment(section, selectionMode);
                }
                else if(getActivity() instanceof ProfileActivity) {

                    // From ProfileActivity the sub-search opens in a new SearchActivity with the
                    // section's target, the selection mode and its filters; other hosts do
                    // nothing.
                    SearchActivity.start(getActivity(),section.target,selectionMode,null,null,section.filters);
                }
            }
        }
    }
}
