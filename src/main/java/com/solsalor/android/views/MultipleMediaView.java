/*
 * Lays out up to five media thumbnails as a weighted grid built in code. Items 1 and 2 sit side by
 * side. From 3 items on, the view picks stacked rows or side-by-side columns from the average
 * aspect ratio, with a larger first block and a smaller second one, and a "+N" overlay counts
 * items that are not shown. Thumbnails are created in the same order as the media list, so a
 * thumbnail's index in `thumbnails` is its media index for both image loading and click handling.
 * Set the listener before setMedias, because click handlers are only attached while thumbnails are
 * built.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.model.Media;
import com.solsalor.android.views.video.VideoView;

import java.util.ArrayList;

public class MultipleMediaView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private ItemClickListener listener;
    private ArrayList<Media> medias;
    private VideoView videoView;
    /**
     * Last value chosen for three or more items. With fewer items it keeps its previous value.
     */
    private Orientation orientation = Orientation.HORIZONTAL;

    /**
     * Filled in media order during rebuildLayout. Entry i shows medias.get(i).
     */
    private ArrayList<ImageView> thumbnails = new ArrayList<ImageView>();

    public MultipleMediaView(Context context) {
        super(context);
        init(context);
    }

    public MultipleMediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
    }


    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * A null or empty list is ignored and the current thumbnails stay on screen.
     */
    public void setMedias(ArrayList<Media> medias) {
        if (medias == null || medias.size() <= 0) {
            return;
        }

        this.medias = medias;
        rebuildLayout();
        loadThumbnails();
    }

    /**
     * Throws away the old thumbnails and views and rebuilds the grid from medias.
     */
    private void rebuildLayout() {
        thumbnails = new ArrayList<ImageView>();

        this.removeAllViewsInLayout();
        this.removeAllViews();

        if (medias == null) {
            return;
        }

        switch (medias.size()) {
            case 1:
            case 2:
                this.setOrientation(HORIZONTAL);
                addThumbnails(this, medias, null);
                break;

            default:
                orientation = chooseOrientation(medias);
                LinearLayout top = null;
                LinearLayout bottom = null;

                // Portrait-leaning media get a left column (weight 3) and a right column (weight
                // 2). Landscape-leaning media get a top row (weight 3) and a bottom row (weight
                // 2). Facing margins of 4 px leave a gap between the two blocks.
                switch (orientation) {
                    case VERTICAL:
                        this.setOrientation(HORIZONTAL);
                        top = addRow(this, 0, 0, 0, 4, 3, orientation);
                        bottom = addRow(this, 0, 0, 4, 0, 2, orientation);
                        break;

                    case HORIZONTAL:
                        this.setOrientation(VERTICAL);
                        top = addRow(this, 0, 4, 0, 0, 3, orientation);
                        bottom = addRow(this, 4, 0, 0, 0, 2, orientation);
                        break;
                }

                // Example with 8 items: the first block gets items 0–1. The second block gets
                // items 2–5, but addThumbnails draws only 2, 3 and 4, with "+3" over item 4, so
                // five are shown and three are counted.
                if (medias.size() > 4) {
                    String more = null;
                    addThumbnails(top, subList(medias, 0, 1), null);

                    if (medias.size() > 5) {
                        more = String.format("+%d", medias.size() - 5);
                    }
                    addThumbnails(bottom, subList(medias, 2, Math.min(medias.size() - 1, 5)), more);
                } else {
                    // With 3 items the first block gets item 0 and the second gets items 1–2. With
                    // 4 items the second block gets items 1–3.
                    addThumbnails(top, subList(medias, 0, 0), null);
                    addThumbnails(bottom, subList(medias,1, Math.min(medias.size() - 1, 5)), null);
                }
        }
    }

    /**
     * The end index is inclusive and not bounds-checked. Callers keep end at or below size−1.
     */
    private ArrayList<Media> subList(ArrayList<Media> medias, int start, int end) {
        ArrayList<Media> media = new ArrayList<>();
        if (medias != null && medias.size() > 0) {
            for (int i = start; i <= end; i++) {
                media.add(medias.get(i));
            }
        }
        return media;
    }

    /**
     * Adds a child layout that takes a weighted share of the parent's main axis. Its size along
     * that axis is 0 so that the weight decides it, and it fills the cross axis.
     */
    private LinearLayout addRow(LinearLayout parentView, int marginTop, int marginBottom, int marginLeft, int marginRight, int weight, Orientation orientation) {
        LinearLayout row = new LinearLayout(context);
        parentView.addView(row);
        LayoutParams rowParams = new LayoutParams(parentView.getOrientation() == HORIZONTAL ? 0 : LayoutParams.MATCH_PARENT, parentView.getOrientation() == VERTICAL ? 0 : LayoutParams.MATCH_PARENT);
        rowParams.weight = weight;
        rowParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        row.setOrientation(orientation == MultipleMediaView.Orientation.HORIZONTAL ? HORIZONTAL : VERTICAL);
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Null entries are dropped. At most three thumbnails are drawn in the parent, and extraText
     * goes only on the third. Each thumbnail gets its own weight-1 cell.
     */
    private void addThumbnails(LinearLayout parentView, ArrayList<Media> list, String extraText) {
        int orientation = parentView.getOrientation();

        ArrayList<Media> isNotNull = new ArrayList<>();
        for (Media media : list) {
            if (media != null) {
                isNotNull.add(media);
            }
        }

        if (isNotNull.size() == 0) {
            return;
        }

        switch (isNotNull.size()) {
            case 1:
                thumbnails.add(createThumbnail(parentView, isNotNull.get(0).type, null, 0, 0, 0, 0));
                break;

            case 2:
                // Each neighbour gets 4 px on the side facing the other, giving an 8 px gap. That
                // is the right or bottom edge of the first and the left or top edge of the second,
                // depending on the parent's direction.
                thumbnails.add(createThumbnail(parentView, isNotNull.get(0).type, null, 0, orientation == HORIZONTAL ? 0 : 4, 0, orientation == HORIZONTAL ? 4 : 0));
                thumbnails.add(createThumbnail(parentView, isNotNull.get(1).type, null, orientation == HORIZONTAL ? 0 : 4, 0, orientation == HORIZONTAL ? 4 : 0, 0));
                break;

            default:
                thumbnails.add(createThumbnail(parentView, isNotNull.get(0).type, null, 0, orientation == HORIZONTAL ? 0 : 4, 0, orientation == HORIZONTAL ? 4 : 0));
                // The middle thumbnail has margins on both sides along the parent's axis.
                thumbnails.add(createThumbnail(parentView, isNotNull.get(1).type, null, orientation == HORIZONTAL ? 0 : 4, orientation == HORIZONTAL ? 0 : 4, orientation == HORIZONTAL ? 4 : 0, orientation == HORIZONTAL ? 4 : 0));
                thumbnails.add(createThumbnail(parentView, isNotNull.get(2).type, extraText, orientation == HORIZONTAL ? 0 : 4, 0, orientation == HORIZONTAL ? 4 : 0, 0));
                break;
        }

    }

    /**
     * Builds a weight-1 cell holding a grey placeholder image. It adds a centred play icon for
     * video or a bottom-right 3D icon for models, plus an optional text overlay. It returns the
     * image view that loadThumbnails fills and that onClick identifies.
     */
    private ImageView createThumbnail(LinearLayout parentView, Media.MediaFormat mediaType, String extraText, int marginTop, int marginBottom, int marginLeft, int marginRight) {
        LinearLayout row = addRow(parentView, marginTop, marginBottom, marginLeft, marginRight, 1, parentView.getOrientation() == HORIZONTAL ? MultipleMediaView.Orientation.HORIZONTAL : MultipleMediaView.Orientation.VERTICAL);
        RelativeLayout thumbnailContainer = new RelativeLayout(context);
        row.addView(thumbnailContainer);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnailContainer.setLayoutParams(containerParams);

        ImageView thumbnail = new ImageView(context);
        thumbnailContainer.addView(thumbnail);
        thumbnail.setBackgroundColor(getResources().getColor(R.color.colorGrayPlaceholder));

        // The listener is checked only now, so a listener set after the thumbnails are built never
        // receives their clicks.
        if (listener != null) {
            thumbnail.setOnClickListener(this);
        }

        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnail.setLayoutParams(imageViewParams);

        switch (mediaType) {
            case VIDEO: {
                ImageView icon = new ImageView(context);
                thumbnailContainer.addView(icon);

                // The icon sizes (180 and 90) and the 8 px margins are raw pixels, not
                // density-independent units.
                RelativeLayout.LayoutParams icParams = new RelativeLayout.LayoutParams(180, 180);
                icParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                icon.setLayoutParams(icParams);

                Drawable dr = getResources().getDrawable(R.drawable.ic_play);
                icon.setImageDrawable(dr);
                icon.setTag(R.drawable.ic_play);
            }
            break;
            case STL:
            case GCODE: {
                ImageView icon = new ImageView(context);
                thumbnailContainer.addView(icon);

                RelativeLayout.LayoutParams icParams = new RelativeLayout.LayoutParams(90, 90);
                icParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                icParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                icParams.setMargins(0, 0, 8, 8);

                icon.setLayoutParams(icParams);

                Drawable dr = getResources().getDrawable(R.drawable.ic_3d);
                icon.setImageDrawable(dr);
                icon.setTag(R.drawable.ic_3d);
            }
            break;
        }

        // The overlay uses the image's layout params, so it covers the whole thumbnail with its
        // tinted background and large centred text.
        if (extraText != null) {
            TextView textView = new TextView(context);
            thumbnailContainer.addView(textView);
            textView.setLayoutParams(imageViewParams);
            textView.setBackgroundColor(getResources().getColor(R.color.colorGrayPlaceholderWithText));
            textView.setText(extraText);
            textView.setTextSize(40);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        return thumbnail;
    }

    /**
     * Replaces the contents of the first child with a player for the media. In the single-item
     * layout that child is the only thumbnail's cell.
     */
    public void showVideo(Media media) {
        LinearLayout layout = (LinearLayout) this.getChildAt(0);
        layout.removeAllViewsInLayout();

        videoView = new VideoView(context);
        videoView.setMedia(media);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        videoView.setLayoutParams(layoutParams);
        layout.addView(videoView);
    }

    /**
     * Loads a cropped preview into each thumbnail in order. Media beyond the shown thumbnails are
     * skipped.
     */
    private void loadThumbnails() {
        if (medias == null) {
            return;
        }

        int i = 0;
        for (final Media media : medias) {
            if (i < thumbnails.size()) {

                com.bumptech.glide.Glide.with(this).load(media.getPreviewUrl()).centerCrop().into(thumbnails.get(i));

                i++;
            }
        }
    }

    /**
     * Averages height/width across all items. Below 1 the result is HORIZONTAL, and at 1 or above
     * it is VERTICAL. For example, three 1920×1080 images average 0.5625, giving stacked rows,
     * while three 1080×1920 images average about 1.78, giving columns. Lists of fewer than 3 items
     * always give HORIZONTAL.
     */
    public MultipleMediaView.Orientation chooseOrientation(@NonNull ArrayList<Media> medias) {
        float accumulator = 0;

        if (medias.size() < 3) {
            return MultipleMediaView.Orientation.HORIZONTAL;
        }

        for (Media i : medias) {
            // An item with zero width adds 0 to the sum, which pulls the average toward
            // HORIZONTAL.
            accumulator += (i.width != 0 ? (float) i.height / i.width : 0);
        }

        if (accumulator / medias.size() < 1) {
            return MultipleMediaView.Orientation.HORIZONTAL;
        } else {
            return MultipleMediaView.Orientation.VERTICAL;
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the media by the tapped thumbnail's index, which matches the media index because both
     * lists were built in the same order.
     */
    @Override
    public void onClick(View v) {
        Media media = medias.get(thumbnails.lastIndexOf(v));

        // A single video plays inline in place of its thumbnail. Every other tap goes to the
        // listener, if one is set.
        if (medias.size() == 1 && media.type == Media.MediaFormat.VIDEO) {
            showVideo(media);
            videoView.play();
        } else if (listener != null) {
            listener.onMediaClick(media);
        }
    }

    public interface ItemClickListener {
        public void onMediaClick(Media media);
    }
}
