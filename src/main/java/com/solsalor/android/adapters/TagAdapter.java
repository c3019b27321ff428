/*
 * Displays Summary items as accent-colored tag chips. Each chip has a clear icon whose visibility
 * follows one adapter-wide flag. setShowClear changes the flag and rebinds every row, and
 * onBindItem passes the flag into TagHolder.bind so that new and recycled rows both match it.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.Summary;

public class TagAdapter extends SelectableListAdapter {
    /**
     * Starts as true, so tags show the clear icon until setShowClear(false) is called.
     */
    private boolean showClear = true;

    public TagAdapter(Context c, AdapterListener listener) {
        this.context = c;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        TagHolder tagHolder = (TagHolder) holder;
        // The cast holds because onCreateViewHolder only creates TagHolder instances.
        tagHolder.bind(context, (Summary) item, this.showClear);
    }

    public void setShowClear(boolean showClear) {
        this.showClear = showClear;
        // Rebinding every row is what applies the new flag to holders already on screen.
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(TagHolder.layoutId, parent, false);
        return new TagHolder(v);
    }


    public static class TagHolder extends ItemViewHolder {


        @LayoutRes
        public static int layoutId = R.layout.card_tag;

        private CardView cardView;
        private TextView titleView;
        private ImageView clearButton;

        TagHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_container);
            titleView = itemView.findViewById(R.id.titleView);
            clearButton = itemView.findViewById(R.id.clearBtn);
            // Visible by default; bind sets the real state from the adapter flag each time.
            clearButton.setVisibility(View.VISIBLE);

        }

        public void bind(Context c, Summary item, boolean showClear) {
            this.titleView.setText(item.title);
            cardView.setCardBackgroundColor(c.getResources().getColor(R.color.colorAccent));
            // CardView takes the radius in pixels.
            cardView.setRadius(20);
            this.clearButton.setVisibility(showClear ? View.VISIBLE : View.GONE);
        }
    }
}
