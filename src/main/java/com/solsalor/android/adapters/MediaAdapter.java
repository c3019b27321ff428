/*
 * Displays MediaItem entries as circular or rectangular image cards, with an optional header card
 * placed in front of them. The circular flag, set at construction, chooses the layouts for both
 * the header and the items. View type 0 builds the header and view type 1 builds an item. The
 * header shows a title and either a user's avatar or a placeholder drawable. Items are found by
 * their key for removal and lookup, and can be replaced by identity. Each change redraws the whole
 * list.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.UserProfile;

import java.util.ArrayList;

public class MediaAdapter extends BaseCardAdapter {
    /**
     * The header state here is read by onBindHeader each time the header is bound.
     */
    private String title;
    @DrawableRes
    private int placeholderRes;
    private UserProfile user;

    private boolean circular;

    public MediaAdapter(Context context, boolean circular, AdapterListener listener) {
        this.context = context;
        this.circular = circular;
        setListener(listener);
    }

    /**
     * Turns the header on and sets its title and placeholder. A user set earlier by
     * setHeaderWithUser is kept, and the header shows that user's avatar instead of the
     * placeholder.
     */
    public void setHeader(String title,@DrawableRes int placeholderRes) {
        setHeaderEnabled(true);
        this.title = title;
        this.placeholderRes = placeholderRes;
    }

    @Override
    public void onBindHeader(ItemViewHolder holder) {
        super.onBindHeader(holder);
        final MediaHeaderViewHolder viewHolder = (MediaHeaderViewHolder) holder;
        viewHolder.bind(context,title,placeholderRes,user);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any view type other than 0 or 1 makes this method return null.
        switch (viewType) {
            // header
            case 0: {
                int layoutRes;
                if(circular) {
                    layoutRes = MediaHeaderViewHolder.circularLayoutRes;
                } else {
                    layoutRes = MediaHeaderViewHolder.rectangleLayoutRes;
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
                return new MediaHeaderViewHolder(view);
            }
            // list item
            case 1: {
                int layoutRes;
                if(circular) {
                    layoutRes = MediaViewHolder.circularLayoutRes;
                } else {
                    layoutRes = MediaViewHolder.rectangleLayoutRes;
                }
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
                return new MediaViewHolder(view,getListener());
            }
        }

        return null;
    }

    /**
     * Display data for one media card. The key identifies the item in findItem and removeItem.
     * borderColor is a color resource id, passed to getColor. When selected is true, the image is
     * drawn in grey.
     */
    public static class MediaItem {
        public String key;
        public String title;
        public String imageUrl;
        public Media.MediaFormat type;
        public Integer borderColor;
        public boolean selected = false;


        public MediaItem(String key, String title, String image, Media.MediaFormat format, Integer borderColor) {
            this.key = key;
            this.title = title;
            this.imageUrl = image;
            this.type = format;
            this.borderColor = borderColor;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }


    public static class MediaViewHolder extends ItemViewHolder {
        @LayoutRes
        private static int circularLayoutRes = R.layout.card_circular_image;

        @LayoutRes
        private static int rectangleLayoutRes = R.layout.card_rectangle_image;

        private TextView nameView;
        private ImageView imageView;
        private ImageView iconView;

        MediaViewHolder(View itemView, AdapterListener listener) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            imageView = itemView.findViewById(R.id.imageView);
            iconView = itemView.findViewById(R.id.iconView);

            setListener(listener);
        }

        @Override
        public void setListener(AdapterListener listener) {

        }

        /**
         * Each visual property is set in both branches, because a recycled holder would otherwise
         * keep the title, image, filter or icon of its previous item.
         */
        public void bind(Context context, MediaItem media) {

            if(media.title!=null) {
                nameView.setText(media.title);
                nameView.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
            }

            if(media.imageUrl!=null) {
                ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context.getApplicationContext()).load(media.imageUrl).centerCrop()).into(imageView);
            } else {
                // Cancelling the Glide request stops an earlier load from completing into this
                // recycled view after it has been cleared.
                com.bumptech.glide.Glide.with(context.getApplicationContext()).clear(imageView);
                imageView.setImageDrawable(null);
            }

            if(media.selected) {
                    // A saturation of 0 turns every colour into grey, which marks the item as
                    // selected.
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    imageView.setColorFilter(filter);
            } else {
                imageView.clearColorFilter();
            }

            // The cast means a border colour only works with views whose imageView is a
            // CircularImageView, as in the circular layout.
            if(media.borderColor!=null) {
                ((CircularImageView) imageView).setBorderColor(context.getResources().getColor(media.borderColor));
            }
            // IMAGE hides the overlay icon, VIDEO shows a play icon and STL shows a 3D icon.
            switch (media.type) {
                case IMAGE: {
                    iconView.setVisibility(View.GONE);
                    break;
                }
                case VIDEO: {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play));
                    break;
                }
                case STL: {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_3d));
                    break;
                }
            }
        }
    }

    public static class MediaHeaderViewHolder extends HeaderViewHolder {
        @LayoutRes
        private static int circularLayoutRes = R.layout.card_circular_image_add;

        @LayoutRes
        private static int rectangleLayoutRes = R.layout.card_rectangle_image_add;

        MediaHeaderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            imageView = itemView.findViewById(R.id.imageView);
        }
        private TextView nameView;
        private ImageView imageView;

        /**
         * A null title hides the name view. A non-null user makes the header show that user's
         * avatar, and placeholderRes is used only when the user is null.
         */
        public void bind(Context context, String title,@DrawableRes int placeholderRes, UserProfile user) {
            if(title==null) {
                nameView.setVisibility(View.GONE);
            } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(title);
            }
            if(user!=null) {
                user.loadAvatar(context.getApplicationContext(),(CircularImageView) imageView);
            } else {
                imageView.setImageDrawable(context.getResources().getDrawable(placeholderRes));
            }
        }
    }

    /**
     * The placeholder resource is left unchanged; while the user is set, the header shows the
     * user's avatar.
     */
    public void setHeaderWithUser(String title, UserProfile user) {
        setHeaderEnabled(true);
        this.title = title;
        this.user = user;
    }

    /**
     * Removes the item whose key matches, as located by findItem. If nothing matches, the list
     * stays unchanged and is not redrawn.
     */
    public void removeItem(String key) {
        if(this.items!=null) {
            Object item = findItem(key);
            if(item!=null) {
                this.items.remove(item);
                this.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object object, int listPosition) {
        super.onBindItem(holder, object, listPosition);
        // The cast holds for the item positions; the header goes through onBindHeader instead.
        final MediaViewHolder viewHolder = (MediaViewHolder) holder;
        MediaItem item = (MediaItem) object;
        viewHolder.bind(context, item);
    }

    /**
     * The parameter hides the field, so this.items is the adapter's list and items is the incoming
     * batch. With up true, batch [C,D] on list [A,B] gives [C,D,A,B]; otherwise it gives
     * [A,B,C,D].
     */
    public void addItems(ArrayList<MediaItem> items, boolean up) {

        if (this.items != null) {

            if (up) {
                this.items.addAll(0,items);
            } else {
                this.items.addAll(items);
            }

            try {
                notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
        }

    }

    /**
     * Every element must be a MediaItem for the cast. With duplicate keys, the element at the last
     * matching position is returned. If nothing matches, or the list is null, the result is null.
     */
    public Object findItem(String key) {
        int position = -1;

        if(this.items!=null) {
            for (Object media : this.items) {
                if (((MediaItem) media).key.equals(key)) {
                    position = this.items.indexOf(media);
                }
            }

            if (position != -1) {
                return this.items.get(position);
            }
        }
        return null;
    }

    /**
     * The item to remove is located with indexOf, and the new object takes its slot, so the row
     * keeps its position.
     */
    public void replaceItem(Object itemToRemove, Object itemToAdd) {
        if(this.items!=null) {
            int position = this.items.indexOf(itemToRemove);
            ((ArrayList<Object>) this.items).set(position,itemToAdd);
            this.notifyDataSetChanged();
        }
    }

}
