/*
 * Base RecyclerView adapter that treats an optional header row, the entries of items and an
 * optional footer row as one run of positions, and sends row taps to an AdapterListener or a
 * LongClickListener. Subclasses create the holders and fill rows through the onBindHeader,
 * onBindItem and onBindFooter hooks. The count, view type and bind code all shift item positions
 * by one when hasHeader is set.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCardAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * May be null, which counts as zero item rows; setItems(ArrayList) keeps the caller's list
     * itself, so later changes to that list are shared with the adapter.
     */
    public ArrayList<T> items;
    public boolean hasHeader = false;
    public boolean hasFooter = false;
    public Context context;
    private AdapterListener listener;
    private LongClickListener longClickListener;

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void setHeaderEnabled(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    @Override
    public int getItemCount() {
        // Three items with header and footer enabled give 3 + 1 + 1 = 5 rows.
        return (this.items == null ? 0 : this.items.size()) + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // The header is type 0, the footer 2 and anything else 1. With a header and 3 items,
        // position 4 gives 4 - 1 = 3, which equals size, so it is the footer.
        if (position == 0 && hasHeader) return 0;
        if (items != null && position - (hasHeader ? 1 : 0) == items.size() && hasFooter) return 2;
        else return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;

        if (listener != null) {
            // The bind-time position is kept in the tag and read back by both lambdas, because
            // recycled holders are rebound to other positions.
            itemViewHolder.itemView.setTag(i);
            itemViewHolder.itemView.setOnClickListener(v -> {
                int pos = (int) v.getTag();
                if (listener != null && items != null && pos < getItemCount()) {
                    if (hasHeader && pos == 0) listener.onHeaderClick();
                    else if (hasFooter && pos == items.size() + (hasHeader ? 1 : 0)) listener.onFooterClick();
                    else {
                        // Drops the header slot, so with a header a tap on position 3 reads
                        // items.get(2).
                        int adjust = hasHeader ? -1 : 0;
                        if (pos + adjust < items.size())
                            listener.onItemClick(items.get(pos + adjust));
                    }
                }
                // Runs on every tap once this handler is installed, whether or not a callback
                // fired.
                itemViewHolder.toggleSelected();
            });
            itemViewHolder.itemView.setOnLongClickListener(v -> {
                int pos = (int) v.getTag();
                // The long press is consumed only when a LongClickListener is set.
                if (longClickListener != null) {
                    itemViewHolder.toggleSelected();
                    longClickListener.onItemLongClick(items.get(pos + (hasHeader ? -1 : 0)));
                    return true;
                }
                return false;
            });
        }

        // Rows are routed by holder class, not by view type, so which hook runs depends on the
        // holder class the subclass created.
        if (itemViewHolder instanceof BaseCardAdapter.HeaderViewHolder) {
            onBindHeader(itemViewHolder);
        } else if (itemViewHolder instanceof BaseCardAdapter.FooterViewHolder) {
            onBindFooter(itemViewHolder);
        } else {
            int position = i - (hasHeader ? 1 : 0);
            if (items == null || position >= items.size()) {
                return;
            }

            Object item = items.get(position);
            if (item != null) {
                onBindItem(itemViewHolder, item, position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is used as an index into items as it is, with no header offset, and the
        // onItemClick hook runs only when a listener is set.
        int position = (int) v.getTag();
        if (items == null || position >= items.size()) {
            return;
        }
        if (listener == null) return;
        Object item = items.get(position);
        if (item != null) {
            onItemClick(v, item);
        }
    }

    public void setLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void onItemClick(View view, Object item) {

    }

    public void onBindFooter(ItemViewHolder viewHolder) {

    }

    public void setFooterEnabled(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void onBindHeader(ItemViewHolder viewHolder) {

    }

    public void onBindItem(ItemViewHolder viewHolder, Object item, int position) {
    }

    public void setItems(ArrayList<?> items) {
        this.items = (ArrayList<T>) items;
        // A NullPointerException from the notify call is swallowed, and the new list stays
        // assigned.
        try {
            notifyDataSetChanged();
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Same as setItems(ArrayList) for any list; the items are copied into an ArrayList.
     */
    public void setItems(List<?> items) {
        setItems(items == null ? null : new ArrayList<>(items));
    }

    public AdapterListener getListener() {
        return listener;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public boolean selected = false;

        ItemViewHolder(View itemView) {
            super(itemView);
        }

        public void setHeight(int height) {
            // Edits the existing layout params, so itemView must already have them, as it does
            // after being inflated with a parent.
            itemView.getLayoutParams().height = height;
        }

        public void setWidth(int width) {
            itemView.getLayoutParams().width = width;
        }

        /**
         * Both setters end by calling onSelectionChanged, the hook that subclasses override to
         * redraw the selection state.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            onSelectionChanged();
        }

        public void toggleSelected() {
            selected = !selected;
            onSelectionChanged();
        }

        public void onSelectionChanged() {

        }

        /**
         * Holders whose own views report actions take the adapter's listener here.
         */
        public void setListener(AdapterListener listener) {

        }
    }

    public static class HeaderViewHolder extends ItemViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ItemViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface AdapterListener {
        void onItemClick(Object item);

        void onHeaderClick();

        void onFooterClick();
    }

    public interface LongClickListener {
        void onItemLongClick(Object item);
    }
}
