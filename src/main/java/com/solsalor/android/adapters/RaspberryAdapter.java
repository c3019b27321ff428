/*
 * Adapter that shows NetworkInfo entries as small cards, each with a fixed title and a line built
 * from the entry's ipAddress. It extends the raw BaseCardAdapter type, so items holds NetworkInfo
 * only by convention. addRaspberry appends entries one at a time and starts a new list when none
 * is set.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.NetworkInfo;

import java.util.ArrayList;

public class RaspberryAdapter extends BaseCardAdapter {

    public RaspberryAdapter(Context context, AdapterListener listener) {
        this.context = context;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder viewHolder, Object item, int i) {
        super.onBindItem(viewHolder, item, i);
        // These casts hold only while items contains NetworkInfo objects; the raw base type cannot
        // check this when the items are set.
        RaspberryViewHolder holder = (RaspberryViewHolder) viewHolder;
        NetworkInfo card = (NetworkInfo) item;
        holder.bind(context, card);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View imageView = inflater.inflate(RaspberryViewHolder.layoutId, viewGroup, false);
        return new RaspberryViewHolder(imageView);
    }

    public void addRaspberry(NetworkInfo raspberry) {
        // Unlike addPublications, this replaces a null list with a new one, so the first entry can
        // arrive before setItems; otherwise the current list is extended in place.
        ArrayList<NetworkInfo> raspis = (ArrayList<NetworkInfo>) this.items;
        if (raspis != null) {
            raspis.add(raspberry);
        } else {
            raspis = new ArrayList<>();
            raspis.add(raspberry);
        }
        this.items = raspis;

        try {
            notifyDataSetChanged();
        } catch (NullPointerException ignored) {

        }
    }

    public static class RaspberryViewHolder extends ItemViewHolder {

        @LayoutRes
        public static int layoutId = R.layout.card_raspi;
        private TextView titleView;
        private TextView subtitleView;

        RaspberryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleView);
            subtitleView = itemView.findViewById(R.id.subtitleView);
        }


        public void bind(Context context, NetworkInfo raspberry) {
            titleView.setText(context.getString(R.string.raspberry_pi));
            // The ip__s format string receives ipAddress as its only argument.
            subtitleView.setText(String.format(context.getString(R.string.ip__s), raspberry.ipAddress));
        }

    }
}
