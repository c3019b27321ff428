/*
 * Shows SelectableItem choices as radio-button rows, and each item's own checked flag holds its
 * state. A tap on a row goes to SelectableHolder.onClick. In SINGLE mode that clears every item
 * through the adapter and then checks the tapped one, and in MULTIPLE mode it flips the tapped
 * item. getSelectedItems then collects the values of the checked items. items must hold only
 * SelectableItem objects, because every path casts to that type.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.helpers.TextLinkUtils;

import java.util.ArrayList;

public class MultipleSelectionAdapter extends SelectableListAdapter {

    /**
     * Set by the constructors. The one-argument constructor uses MULTIPLE.
     */
    private SelectionMode selectionMode;
    public enum SelectionMode {
        SINGLE, MULTIPLE
    }

    /**
     * One choice: title is displayed, value is what getSelectedItems returns, and checked is the
     * stored state the row is drawn from.
     */
    public static class SelectableItem {
        public String title;
        public Object value;
        public boolean checked;

        public SelectableItem(String title, Object value, boolean checked) {
            this.title = title;
            this.value = value;
            this.checked = checked;
        }
    }

    public static class SelectableHolder extends ItemViewHolder implements RadioButton.OnClickListener, CompoundButton.OnCheckedChangeListener {

        @LayoutRes
        public static int layoutRes = R.layout.card_multiple_selection;

        private RadioButton radioButton;

        private SelectableItem item;

        private MultipleSelectionAdapter adapter;

        SelectableHolder(View view, MultipleSelectionAdapter adapter) {
            super(view);
            this.adapter = adapter;
            view.setOnClickListener(this);
            radioButton = view.findViewById(R.id.radioButton);
            // The radio button is disabled and not clickable, so taps reach the row's click
            // listener. Its checked look is set only from item.checked.
            radioButton.setEnabled(false);
            radioButton.setClickable(false);
        }

        public void bind(SelectableItem item) {
            this.item = item;
            radioButton.setText(TextLinkUtils.capitalize(item.title));
            radioButton.setChecked(item.checked);
            radioButton.setOnCheckedChangeListener(this);
        }

        @Override
        public void onSelectionChanged() {
            super.onSelectionChanged();
            // Redraws from item.checked rather than the holder's selected flag.
            radioButton.setChecked(item.checked);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }

        @Override
        public void onClick(View view) {
            if (adapter.selectionMode == SelectionMode.SINGLE) {
                // clearSelection unchecks every item and redraws the list. After that only the
                // tapped item is checked.
                adapter.clearSelection();
                selected = true;
                item.checked = true;
            }
            else {
                // Toggles the stored state, so a row that came in checked unchecks on the first tap.
                selected = !item.checked;
                item.checked = selected;
            }
            setSelected(item.checked);
        }
    }

    public MultipleSelectionAdapter(Context context) {
        this.context = context;
        selectionMode = SelectionMode.MULTIPLE;
    }

    public MultipleSelectionAdapter(Context context, SelectionMode selectionMode) {
        this.context = context;
        this.selectionMode = selectionMode;
    }

    /**
     * Walks items in list order and returns the value of each checked item. If nothing is checked,
     * the result is an empty list.
     */
    public ArrayList<Object> getSelectedItems() {
        ArrayList<Object> selectedItems = new ArrayList<>();
        for (SelectableItem selectableItem : (ArrayList<SelectableItem>) items) {
            if (selectableItem.checked) {
                selectedItems.add(selectableItem.value);
            }
        }
        return selectedItems;
    }

    /**
     * Unchecks every item, then redraws all rows so the visible radio buttons match.
     */
    public void clearSelection() {
        for (Object object : items) {
            SelectableItem selectableItem = (SelectableItem) object;
            selectableItem.checked = false;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(SelectableHolder.layoutRes, parent, false);
        return new SelectableHolder(view, this);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int index) {
        super.onBindItem(holder, item, index);
        ((SelectableHolder) holder).bind(((SelectableItem) item));
    }
}
