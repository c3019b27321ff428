/*
 * Lists Publication timelapses with a title, a creation-date line and a cloud icon that shows
 * where each one comes from. Holders receive the adapter's listener when they are created and keep
 * the Publication from their last bind. A tap on the icon is reported to
 * TimelapseListener.onTimelapseClicked.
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
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.Publication;

public class TimelapseAdapter extends SelectableListAdapter {

    public TimelapseAdapter(Context c, TimelapseListener listener) {
        this.context = c;
        setListener(listener);
    }

    /**
     * The holder casts the adapter listener to this type, so a non-null listener must implement
     * it. A null listener simply turns the callback off.
     */
    public interface TimelapseListener extends AdapterListener {
        void onTimelapseClicked(Publication item);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        TimelapseHolder timelapseHolder = (TimelapseHolder) holder;
        timelapseHolder.bind(context, (Publication) item);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(TimelapseHolder.layoutId, parent, false);
        return new TimelapseHolder(v, this.getListener());
    }


    public static class TimelapseHolder extends ItemViewHolder implements View.OnClickListener {


        @LayoutRes
        public static int layoutId = R.layout.card_timelapse;

        private TimelapseListener listener;
        private Publication item;
        private ImageView cloudView;
        private TextView titleView;
        private TextView subtitleView;

        TimelapseHolder(View itemView, AdapterListener listener) {
            super(itemView);
            cloudView = itemView.findViewById(R.id.cloudView);
            titleView = itemView.findViewById(R.id.titleView);
            subtitleView = itemView.findViewById(R.id.subtitleView);
            // Only the cloud icon reports clicks; the rest of the card is not wired here.
            cloudView.setOnClickListener(this);

            setListener(listener);
        }

        public void setListener(AdapterListener listener) {
            this.listener = (TimelapseListener) listener;
        }


        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.cloudView) {
                if (this.listener != null)
                    this.listener.onTimelapseClicked(this.item);
            }
        }

        public void bind(Context c, Publication item) {
            this.item = item;
            this.titleView.setText(item.title);
            // The date text comes from Publication.getFormattedDate and is put into the localized
            // created string with String.format.
            this.subtitleView.setText(String.format(c.getString(R.string.created___s),
                     item.getFormattedDate()));
            // CLOUD shows the done icon and OCTOPRINT the upload icon. Any other source leaves the
            // icon and tag from the holder's previous bind.
            switch(item.source){
                case CLOUD:
                    cloudView.setImageDrawable(c.getResources().getDrawable(R.drawable.ic_cloud_done));
                    // The drawable id is also stored as the view's tag, so the chosen icon can be
                    // read back from the view; an ImageView does not expose its resource id.
                    cloudView.setTag(R.drawable.ic_cloud_done);
                    break;
                case OCTOPRINT:
                    cloudView.setImageDrawable(c.getResources().getDrawable(R.drawable.ic_cloud_upload));
                    cloudView.setTag(R.drawable.ic_cloud_upload);
                    break;
            }


        }
    }
}
