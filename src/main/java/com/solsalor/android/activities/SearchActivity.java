package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.search.SearchFragment;
import com.solsalor.android.search.SearchFragment2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hosts a search for one Section.Target in a SelectionMode. Started for a result under request
 * code 16; returnResult answers RESULT_OK with "selected_items" and "target". Sections opened from
 * the list stack up as new fragments; back pops them, and the last one closes the screen.
 */
public class SearchActivity extends ParentActivity {

    /**
     * An item picked in the search: key is its title, label its id and value the item itself.
     */
    public static class SelectedItem implements Serializable {
        public String key;
        public String label;
        public Object value;

        public SelectedItem(String key, String label, Object value) {
            this.key = key;
            this.label = label;
            this.value = value;
        }
    }

    public Section.Target target;
    public SearchFragment2.SelectionMode mode;
    public ArrayList<SelectedItem> selectedItems;
    private SearchFragment2 searchFragment;
    private int layoutResId = 0;

    public static void start(Activity activity, Section.Target target, SearchFragment2.SelectionMode mode, String title, ArrayList<SelectedItem> selectedItems, ArrayList<Filter2> filters) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("target", target);
        intent.putExtra("mode", mode);
        intent.putExtra("title", title);
        intent.putExtra("selected_items", selectedItems);
        intent.putExtra("apply_filters", filters);
        activity.startActivityForResult(intent, 16);
    }

    /**
     * A layout of the subclass, shown under the search header. Must be called before onCreate.
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_search);
        if (layoutResId != 0) {
            addLayout(layoutResId);
        }
        showContent();

        Intent intent = getIntent();
        target = (Section.Target) intent.getSerializableExtra("target");
        mode = (SearchFragment2.SelectionMode) intent.getSerializableExtra("mode");
        if (mode == null) {
            mode = SearchFragment2.SelectionMode.NORMAL;
        }
        selectedItems = (ArrayList<SelectedItem>) intent.getSerializableExtra("selected_items");
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        String title = intent.getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.titleView)).setText(title);
        }
        findViewById(R.id.backView).setOnClickListener(this);
        // Only multiple selection needs a button to finish; single selection returns on the tap.
        findViewById(R.id.acceptView).setOnClickListener(this);
        findViewById(R.id.acceptView).setVisibility(mode == SearchFragment2.SelectionMode.MULTIPLE_SELECTION ? View.VISIBLE : View.GONE);

        // The search shown is the last one in the manager (other fragments, e.g. Glide's, are
        // skipped).
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SearchFragment2) {
                    searchFragment = (SearchFragment2) fragment;
                }
            }
            onListRefreshed();
        });

        Section query = new Section();
        query.target = target;
        query.filters = (ArrayList<Filter2>) intent.getSerializableExtra("apply_filters");
        showFragment(query, mode);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backView:
                onBackPressed();
                break;
            case R.id.acceptView:
                returnResult();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // Popped at once, so the list shown (and its folder) is the parent's when this returns.
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            finish();
        }
    }

    /**
     * Stacks a new search for the section (the query with its target and filters).
     */
    public void showFragment(Section section, SearchFragment2.SelectionMode mode) {
        SearchFragment fragment = new SearchFragment();
        fragment.setQuery(section);
        fragment.setSelectionMode(mode);
        searchFragment = fragment;
        addFragment(fragment, fragment.getClass().getName());
        onResultsCleared();
    }

    @Override
    public void onRetry() {
        super.onRetry();
        if (searchFragment != null) {
            searchFragment.reload();
        }
    }

    public SearchFragment2 getSearchFragment() {
        return searchFragment;
    }

    /**
     * Selects the section's item, or deselects it when it is already selected. Single selection
     * keeps only the newest item.
     */
    public void toggleSelection(Section section) {
        String id = section.getName();
        for (SelectedItem item : selectedItems) {
            if (item.label != null && item.label.equals(id)) {
                selectedItems.remove(item);
                notifySelection();
                return;
            }
        }
        if (mode == SearchFragment2.SelectionMode.SINGLE_SELECTION) {
            selectedItems.clear();
        }
        selectedItems.add(new SelectedItem(section.getDescription(), id, section.resolve()));
        notifySelection();
    }

    public boolean isSelected(Section section) {
        String id = section.getName();
        for (SelectedItem item : selectedItems) {
            if (item.label != null && item.label.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void clearSelection() {
        selectedItems.clear();
        notifySelection();
    }

    private void notifySelection() {
        if (searchFragment != null) {
            searchFragment.notifyAdapters();
        }
    }

    public void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("selected_items", selectedItems);
        intent.putExtra("target", target);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called after a new search fragment is shown, whose results start empty.
     */
    public void onResultsCleared() {
    }

    /**
     * Called when the fragment back stack changes, so the list shown is another one.
     */
    public void onListRefreshed() {
    }
}
