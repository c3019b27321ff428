/*
 * Lists Upload files as cards and forwards taps on the print icon to a StlFileListener. The
 * adapter passes its listener into every StlFileHolder it creates. The holder keeps the Upload
 * from its last bind, so a tap reports that upload. Each bind fills in the title, the size in
 * megabytes, an optimized marker and a Glide-loaded preview image.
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
import com.solsalor.android.model.Upload;

public class StlFileAdapter extends SelectableListAdapter {

    public StlFileAdapter(Context c, StlFileListener listener) {
        this.context = c;
        setListener(listener);
    }

    /**
     * Adds a print callback to the base listener. The holder casts the adapter's listener to this
     * type, so any non-null listener given here must implement it.
     */
    public interface StlFileListener extends AdapterListener {
        void onPrintClicked(Upload u);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        StlFileHolder stlFileHolder = (StlFileHolder) holder;
        stlFileHolder.bind(context, (Upload) item);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(StlFileHolder.layoutId, parent, false);
        return new StlFileHolder(v, this.getListener());
    }


    public static class StlFileHolder extends ItemViewHolder implements View.OnClickListener {


        @LayoutRes
        public static int layoutId = R.layout.card_stl_file;

        private StlFileListener listener;
        private Upload item;
        private ImageView thumbView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView optimizeView;
        private ImageView printButton;

        StlFileHolder(View itemView, AdapterListener listener) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.titleView);
            subtitleView = itemView.findViewById(R.id.subtitleView);
            optimizeView = itemView.findViewById(R.id.optimizeView);
            printButton = itemView.findViewById(R.id.printView);
            // Only the print icon is wired to this holder's onClick.
            printButton.setOnClickListener(this);

            setListener(listener);
        }

        public void setListener(AdapterListener listener) {
            this.listener = (StlFileListener) listener;
        }


        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.printView) {
                if (this.listener != null)
                    this.listener.onPrintClicked(this.item);
            }
        }

        public void bind(Context c, Upload item) {
            this.item = item;
            this.titleView.setText(item.title);
            // The size is divided by 1024*1024 as a float so that fractions survive; for example,
            // 3,670,016 gives 3.5.
            this.subtitleView.setText(String.format(c.getString(R.string.file_size____2f_mb),
                    item.getFirstMedia().size / (1024 * 1024F)));

            // The marker is reset to hidden first so a recycled holder does not keep it from an
            // earlier upload. It is shown only when compression is DONE.
            this.optimizeView.setVisibility(View.GONE);
            if (item.compression == Upload.CompressionStatus.DONE)
                this.optimizeView.setVisibility(View.VISIBLE);

            // Glide with the application context ties the request to the app's lifetime rather
            // than to one screen. The preview is center-cropped into the thumbnail.
            com.bumptech.glide.Glide.with(c.getApplicationContext()).load(item.getFirstMedia().getPreviewUrl()).centerCrop().into(this.thumbView);


        }
    }
}
