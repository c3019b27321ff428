/*
 * Collects the category, optional target printer and tags for the printable item being created,
 * restoring them from and writing them to the printableItem draft on the hosting
 * PrintableItemCreateActivity. The printer is chosen on a search screen and comes back through
 * onActivityResult, the category comes from a popup that closes on the first tap, and tags come
 * from an autocomplete field whose suggestions TagRequest fetches as the user types. Tags appear
 * as removable chips in a flexbox RecyclerView. isAvailable requires at least one tag and only
 * then copies the printer id, category and tags into the draft.
 */
package com.solsalor.android.printable.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.adapters.TagAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Summary;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.TagRequest;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

public class PrintableCategoryFragment extends ParentFragment {

    /**
     * Null until the first addTag; the same list is handed to tagAdapter through setItems.
     */
    public ArrayList<Summary> tags = null;
    /**
     * Null when no printer is chosen.
     */
    public Publication2 targetPrinter;
    public Thing.Category category;
    /**
     * Built lazily by the first addTag call.
     */
    public TagAdapter tagAdapter;

    /**
     * Builds one row per Category with the current one pre-selected. The popup gets no listener; a
     * row tap stores the category, updates the field and dismisses the popup at once.
     */
    private void showCategoryDialog() {
        ArrayList categories = new ArrayList<>();
        for (Thing.Category _category: Thing.Category.values()) {
            categories.add(new MultipleSelectionAdapter.SelectableItem(_category.getLabel(getContext()), _category, category == _category ));
        }

        AdapterPopup dialog = new AdapterPopup(getActivity(), null);

        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity());
        adapter.setItems(categories);

        adapter.setListener(new SelectableListAdapter.AdapterListener() {
            @Override
            public void onItemClick(Object o) {
                category = (Thing.Category)((MultipleSelectionAdapter.SelectableItem) o).value;
                setCategory(category);
                dialog.dismiss();
            }

            @Override
            public void onHeaderClick() {

            }

            @Override
            public void onFooterClick() {

            }
        });

        dialog.setHeader(getString(R.string.category), null);
        dialog.bindAdapter(adapter);
        dialog.showPopup();
    }

    /**
     * The only rule is that the list holds at least one tag.
     */
    public Text validateTags(ArrayList<Summary> tags) {
        if (tags == null || tags.size() == 0) {
            return new Text(getString(R.string.add_at_least_one_tag));
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Printer picked on the search screen
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            // The first selected item's value is taken as the printer; a null or empty selection
            // clears it.
            ArrayList<SearchActivity.SelectedItem> selected = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            if (selected != null && selected.size() > 0) {
                setTargetPrinter((Publication2) selected.get(0).value);
            } else {
                setTargetPrinter(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_printable_item_create_category_info);

        CustomTextInputLayout targetPrinterView = rootView.findViewById(R.id.targetPrinterView);
        targetPrinterView.getEditText().setClickable(true);
        targetPrinterView.getEditText().setInputType(InputType.TYPE_NULL);
        // The current printer is passed as preselected so the single-selection search screen opens
        // with it chosen.
        targetPrinterView.setListener(view -> {
            ArrayList<SearchActivity.SelectedItem> selected = new ArrayList<>();

            if (targetPrinter != null) {
                selected.add(new SearchActivity.SelectedItem(targetPrinter.title, targetPrinter.id, targetPrinter));
            }
            SearchActivity.start(getActivity(), Section.Target.MODEL_PRINTER, SearchFragment2.SelectionMode.SINGLE_SELECTION, getString(R.string.model_printer), selected, null);
        });

        CustomTextInputLayout categoryView = rootView.findViewById(R.id.printableItemCategoryInputLayout);
        categoryView.getEditText().setClickable(true);
        categoryView.getEditText().setInputType(InputType.TYPE_NULL);
        categoryView.setListener(view -> showCategoryDialog());

        TagSuggestionAdapter tagSuggestionAdapter = new TagSuggestionAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
        AutoCompleteTextView inputView = rootView.findViewById(R.id.printableItemTagInputEditText);
        // Suggestions are requested from two typed characters on.
        inputView.setThreshold(2);
        inputView.setAdapter(tagSuggestionAdapter);
        // A picked suggestion becomes a tag, the suggestion list is reset to empty, and the input
        // is cleared for the next tag.
        inputView.setOnItemClickListener((parent, view, position, id) -> {
            addTag(tagSuggestionAdapter.getSuggestion(position));
            tagSuggestionAdapter.suggestions = new ArrayList<>();
            inputView.setText(null);
        });

        // Runs after the views are set up because it writes to them.
        restoreFromDraft();
        showContent();
        return rootView;
    }

    /**
     * Shows an error and keeps the draft when there is no tag. Otherwise the printer id (null when
     * no printer) and category are written, and tags only when the list exists.
     */
    @Override
    public boolean isAvailable() {
        Text error = validateTags(tags);
        if (error != null) {
            new MessagePopup(getActivity()).showError(error.text);
            return false;
        }

        if (getActivity() instanceof PrintableItemCreateActivity) {
            ((PrintableItemCreateActivity)getActivity()).printableItem.modelPrinterId = targetPrinter == null? null: targetPrinter.id;
            ((PrintableItemCreateActivity)getActivity()).printableItem.category = category;

            if (tags != null) {
                ((PrintableItemCreateActivity)getActivity()).printableItem.tags = tags;
            }
        }
        return true;
    }

    /**
     * Tags go through addTag so the chip list is built and duplicate titles collapse. The printer
     * is read from draft.modelPrinter and shown by title; the category is set only when present
     * because setCategory reads its label.
     */
    public void restoreFromDraft() {
        if (getActivity() instanceof PrintableItemCreateActivity) {

            Thing draft = ((PrintableItemCreateActivity)getActivity()).printableItem;

            if (draft.tags != null) {
                for (Summary item: draft.tags) {
                    addTag(item);
                }
            }

            if (draft.modelPrinter != null) {
                targetPrinter = draft.modelPrinter;
                CustomTextInputLayout _inputView = rootView.findViewById(R.id.targetPrinterView);
                _inputView.setHintEnabled(true);
                _inputView.setAnimated(false);
                _inputView.getEditText().setText(draft.modelPrinter.title);
            }

            if (draft.category != null) {
                setCategory(draft.category);
            }
        }
    }

    /**
     * Stores the printer and shows its title, or empties the field for null.
     */
    public void setTargetPrinter(Publication2 item) {
        this.targetPrinter = item;

        CustomTextInputLayout _inputView = rootView.findViewById(R.id.targetPrinterView);

        if (item != null) {
            _inputView.setHintEnabled(true);
            _inputView.setAnimated(false);
            _inputView.getEditText().setText(item.title);
        } else {
            _inputView.getEditText().setText("");
        }
    }

    /**
     * No-op while tags is null; tags is only made non-null in addTag, which also builds
     * tagAdapter.
     */
    public void removeTag(Summary tag) {
        if (tags != null) {
            tags.remove(tag);
            tagAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null tags are ignored. The first call creates the list and a chip adapter in which tapping a
     * chip removes it. Duplicates are matched by exact, case-sensitive title, so "Vase" and "vase"
     * are both kept.
     */
    public void addTag(Summary tag) {
        if (tag != null) {
            if (tags == null) {
                tags = new ArrayList<>();
            }

            if (tagAdapter == null) {
                RecyclerView recyclerView = rootView.findViewById(R.id.tagContainer);
                tagAdapter = new TagAdapter(getActivity(), new SelectableListAdapter.AdapterListener() {
                    @Override
                    public void onItemClick(Object o) {
                        removeTag((Summary) o);
                    }

                    @Override
                    public void onHeaderClick() {

                    }

                    @Override
                    public void onFooterClick() {

                    }
                });
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
                layoutManager.setFlexDirection(0);
                layoutManager.setJustifyContent(0);
                layoutManager.setAlignItems(0);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(tagAdapter);
            }

            boolean alreadyAdded = false;
            for (Summary _tag: tags) {
                if (_tag.title.equals(tag.title)) {
                    alreadyAdded = true;
                }
            }

            if (! alreadyAdded) {
                tags.add(tag);
                tagAdapter.setItems(tags);
            }
        }
    }

    /**
     * The value must not be null because its label is read to fill the field.
     */
    public void setCategory(Thing.Category value) {
        this.category = value;

        TextInputLayout _inputView = rootView.findViewById(R.id.printableItemCategoryInputLayout);
        ((TextInputEditText) _inputView.getEditText()).setText(value.getLabel(getContext()));
        _inputView.setHintEnabled(true);
    }

    /**
     * Its count and items come from its own suggestions list, not from ArrayAdapter's storage.
     */
    public class TagSuggestionAdapter extends ArrayAdapter<String> implements Filterable {

        private Activity activity;
        private ArrayList<Summary> suggestions;
        /**
         * volatile because it is written during filtering and read in the TagRequest callback.
         */
        private volatile String latestQuery;

        public TagSuggestionAdapter(Activity activity, int textViewResourceId) {
            super(activity, textViewResourceId);
            this.activity = activity;
            suggestions = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Filter getFilter() {

            return new Filter() {
                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    latestQuery = constraint == null ? null : String.valueOf(constraint);
                    if (constraint != null) {
                        TagRequest tagRequest = new TagRequest(activity);
                        tagRequest.searchTags(String.valueOf(constraint), new TagRequest.TagsCallback() {
                            @Override
                            public void onTagsLoaded(ArrayList<Summary> results) {

                                boolean isExisting = false;

                                String query = String.valueOf(constraint);
                                // Drops answers to outdated queries: after typing "ca" then "car",
                                // a late response for "ca" is ignored.
                                if (!query.equals(latestQuery)) {
                                    return;
                                }

                                for (Summary item: results) {
                                    if (item.title.equals(query)) {
                                        isExisting = true;
                                    }
                                }

                                // When no result matches the typed text exactly, the text itself
                                // is put first so a new tag can be added; an error is treated as
                                // an empty result, leaving only the typed text.
                                if (! isExisting) {
                                    Summary keyword = new Summary();
                                    keyword.title = String.valueOf(constraint);
                                    results.add(0, keyword);
                                }

                                suggestions = results;

                                FilterResults filteredResults = new FilterResults();
                                filteredResults.values = results;
                                filteredResults.count = results.size();

                                publishResults(constraint, filteredResults);
                            }

                            @Override
                            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                                onTagsLoaded(new ArrayList<>());
                            }

                            @Override
                            public void dismissError() {

                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Posted to the UI thread because the callback is not guaranteed to run on it;
                    // a positive count refreshes the dropdown, otherwise it is invalidated.
                    activity.runOnUiThread(() -> {
                        if (filterResults != null && filterResults.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    });
                }
            };
        }

        @Override
        public String getItem(int index) {
            // The dropdown shows each suggestion by its title.
            return suggestions.get(index).title;
        }

        /**
         * Out-of-range positions return null, which addTag ignores.
         */
        public Summary getSuggestion(int index) {
            if (suggestions != null && suggestions.size() > index) {
                return suggestions.get(index);
            } else {
                return null;
            }
        }
    }
}
