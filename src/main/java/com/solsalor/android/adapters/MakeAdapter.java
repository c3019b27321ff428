/*
 * Displays Media items in a grid of cards with a centre-cropped preview image, the owner's avatar
 * when there is one, and a video marker. Glide loads the preview from the media's preview URL. New
 * items can be added before or after the existing ones.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.UserProfile;

import java.util.ArrayList;

public class MakeAdapter extends BaseCardAdapter {

    public MakeAdapter(Context context, AdapterListener listener) {
        this.context = context;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object object, int listPosition) {
        super.onBindItem(holder, object, listPosition);
        // The cast holds because onCreateViewHolder only creates MakeViewHolder instances.
        final MakeViewHolder viewHolder = (MakeViewHolder) holder;
        Media media = (Media) object;
        viewHolder.bind(context, media);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(MakeViewHolder.layoutRes, parent, false);

        return new MakeViewHolder(view);
    }


    public static class MakeViewHolder extends ItemViewHolder {
        @LayoutRes
        public static int layoutRes = R.layout.card_make;

        private ImageView imageView;
        private ImageView iconView;
        private CircularImageView userImageView;

        MakeViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            iconView = itemView.findViewById(R.id.iconView);
            userImageView = itemView.findViewById(R.id.userImageView);
        }
        /**
         * The avatar is hidden when the media has no user, so a recycled card never shows another
         * owner's avatar.
         */
        public void bind(Context context, Media make) {
            UserProfile u = make.user;
            if(u!=null) {
                u.loadAvatar(context.getApplicationContext(),userImageView);
                userImageView.setVisibility(View.VISIBLE);
            } else {
                userImageView.setVisibility(View.GONE);
            }
            ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context.getApplicationContext()).load(make.getPreviewUrl()).centerCrop()).into(imageView);

            // Only the VIDEO format shows the overlay icon; every other format hides it.
            if(make.type== Media.MediaFormat.VIDEO) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When up is true the given media go in front in their own order; otherwise they are appended.
     * Nothing happens when the list is null.
     */
    public void addItems(ArrayList<Media> makes, boolean up) {

        if (this.items != null) {

            if (up) {
                this.items.addAll(0,makes);
            } else {
                this.items.addAll(makes);
            }

            this.items = this.items;

            // A NullPointerException thrown during the refresh is swallowed, so the added media
            // stay in the list.
            try{
                notifyDataSetChanged();
            }catch (NullPointerException e){
            }
        }

    }

}
