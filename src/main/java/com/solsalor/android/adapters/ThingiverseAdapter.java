/*
 * Shows Collection3 entries with a checkbox and collects the ids of the entries the user ticked.
 * The selection lives in each item's enabled field, not in the adapter. Tapping the card or the
 * checkbox flips it, and getSelectedNames later reads it back from items. The adapter is built
 * with no listener.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.Collection3;

import java.util.ArrayList;

public class ThingiverseAdapter extends SelectableListAdapter {

    public ThingiverseAdapter(Context c) {
        this.context = c;
        setListener(null);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        ThingiverseHolder stlFileHolder = (ThingiverseHolder) holder;
        stlFileHolder.bind(context, (Collection3) item);
    }

    /**
     * Returns the ids, not the names, of enabled entries in list order. If items is null the loop
     * throws, so the list must be set first.
     */
    public ArrayList<String> getSelectedNames(){
        ArrayList<String> names = new ArrayList<>();
        for (Collection3 c3 : (ArrayList<Collection3>)this.items){
            if (c3.enabled)
                names.add(c3.id);
        }
        return names;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(ThingiverseHolder.layoutId, parent, false);
        return new ThingiverseHolder(v);
    }



    public static class ThingiverseHolder extends ItemViewHolder implements View.OnClickListener {


        @LayoutRes
        public static int layoutId = R.layout.card_thingiverse_file;

        private RelativeLayout containerView;
        private Collection3 item;
        private ImageView thumbView;
        private TextView titleView;
        private CheckBox checkBox;

        ThingiverseHolder(View itemView) {
            super(itemView);
            containerView = itemView.findViewById(R.id.card_thingiverse_file);
            thumbView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.titleView);
            checkBox = itemView.findViewById(R.id.checkView);
            containerView.setOnClickListener(this);
        }



        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.card_thingiverse_file) {
                // The model is toggled first. setChecked then fires the checked-change listener
                // set in bind, which writes the same value back, so the model and the checkbox
                // stay in step.
                item.enabled = !item.enabled;
                checkBox.setChecked(item.enabled);
            }
        }

        public void bind(Context c, Collection3 item) {
            // item is assigned before setChecked. That way the listener left from an earlier bind,
            // which reads this.item when it fires, writes into the new item the value that item
            // already has, not into the old item.
            this.item = item;
            this.titleView.setText(this.item.name);
            item.loadThumbnail(c.getApplicationContext(), this.thumbView);
            this.checkBox.setChecked(this.item.enabled);
            // Set again on every bind, replacing the previous listener. The lambda reads the
            // holder's current item at the moment it fires.
            this.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                this.item.enabled = isChecked;
            });

        }
    }
}
