/*
 * Shows Badge items as cards in a RecyclerView, on top of SelectableListAdapter, which supplies
 * the context field and the listener. onCreateViewHolder inflates one BadgeHolder per view.
 * onBindItem runs the base binding first and then hands the item to BadgeHolder.bind, which sets
 * the title and tints the level strip with the color of the badge's level.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.Badge;

public class BadgeAdapter extends SelectableListAdapter {

    public BadgeAdapter(Context c, AdapterListener listener) {
        this.context = c;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        // The cast holds because onCreateViewHolder only ever creates BadgeHolder instances, and
        // the bound item must be a Badge.
        BadgeHolder badgeHolder = (BadgeHolder) holder;
        badgeHolder.bind(context, (Badge) item);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(BadgeHolder.layoutId, parent, false);
        return new BadgeHolder(v);
    }


    public static class BadgeHolder extends ItemViewHolder {


        @LayoutRes
        public static int layoutId = R.layout.card_badge;

        private CardView cardView;
        private TextView titleView;
        private LinearLayout levelContainer;

        BadgeHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_container);
            titleView = itemView.findViewById(R.id.titleView);
            levelContainer = itemView.findViewById(R.id.iconLevel);

        }

        public void bind(Context c, Badge item) {
            this.titleView.setText(item.title);
            cardView.setCardBackgroundColor(c.getResources().getColor(R.color.colorPrimary));
            // CardView takes the radius in pixels, so the rounding looks different at different
            // screen densities.
            cardView.setRadius(20);
            levelContainer.setBackgroundResource(R.drawable.rounded_corners_badge_level);
            // mutate() gives this view its own drawable state, so setting the color does not tint
            // every other view that loaded the same background resource. The cast requires that
            // resource to be a GradientDrawable.
            GradientDrawable gradientDrawable = (GradientDrawable)levelContainer.getBackground().mutate();
            gradientDrawable.setColor(item.level.getColor());
        }
    }
}
