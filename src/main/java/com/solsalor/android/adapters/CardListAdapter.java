/*
 * Shows a RecyclerView list of Section objects as cards, and one card layout serves the whole
 * list, chosen from the target of the first section given to setItems. onCreateViewHolder inflates
 * the holder for that kind and, when viewMode is 0, sizes it as a fraction of the screen width.
 * onBindItem resolves each section into its model object and passes it to the matching holder's
 * bind method. When no kind is known, sections are drawn as plain search tiles or, with tagMode
 * on, as tags. Because itemKind drives both creation and binding, setItems must run before holders
 * are created, and tagMode, offset and the selection mode must be set before rows are bound.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.MultipleMediaView;

import java.util.ArrayList;

public class CardListAdapter extends SelectableListAdapter<Section> {

    /**
     * Layout mode given by the caller. Only 0 is tested below: it gives cards a fixed fraction of
     * the screen width, and any other value keeps the width from the layout file.
     */
    private int viewMode = -1;
    /**
     * Selection mode handed to holders when they are created. Any value other than NORMAL hides
     * like buttons and shows selection marks instead.
     */
    private SearchFragment2.SelectionMode displayMode = SearchFragment2.SelectionMode.NORMAL;
    /**
     * Screen width in pixels. It is read once in the constructor and not read again later.
     */
    private int displayWidth = 0;
    /**
     * Card kind shared by every row. While it is null, sections are drawn as search tiles or tags.
     */
    private Section.Target itemKind;
    public boolean tagMode;
    /**
     * Added to each row position before the position reaches SearchGridHolder.bindSearchItem.
     */
    public int offset;

    public CardListAdapter(Context context, int viewMode, AdapterListener listener) {
        this.context = context;
        setListener(listener);
        this.viewMode = viewMode;
        // getDefaultDisplay().getWidth() returns the display width in pixels, which every width
        // fraction below is based on.
        displayWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public void setTagMode(boolean tagMode) {
        this.tagMode = tagMode;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * A null mode is ignored, so the previous mode stays. Holders that already exist keep the mode
     * they were created with, except FileHolder, which gets the mode again on every bind.
     */
    public void setSelectionMode(SearchFragment2.SelectionMode selectionMode) {
        if (null != selectionMode) {
            displayMode = selectionMode;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder holder = null;
        if (itemKind != null) {
            switch (itemKind) {
                case MATERIAL:
                    final View view1 = LayoutInflater.from(parent.getContext()).inflate(MaterialHolder.layoutRes, parent, false);
                    holder = new MaterialHolder(view1);
                    ((MaterialHolder) holder).setDisplayMode(displayMode);
                    // In viewMode 0 on a 1080-pixel screen the card is 918 wide (1080 × 0.85) and
                    // 642 high (918 × 0.7, truncated by the int cast). Any other mode fixes only
                    // the height, at 500.
                    if (viewMode == 0) {
                        int w = (int) (displayWidth * 0.85);
                        holder.setWidth(w);
                        int h = (int) (w * 0.7);
                        holder.setHeight(h);
                    } else {
                        holder.setHeight(500);
                    }
                    break;
                case MODEL_PRINTER:
                    final View view2 = LayoutInflater.from(parent.getContext()).inflate(ModelPrinterHolder.layoutRes, parent, false);
                    holder = new ModelPrinterHolder(view2);
                    ((ModelPrinterHolder) holder).setDisplayMode(displayMode);
                    if (viewMode == 0) {
                        holder.setWidth((int) (displayWidth * 0.85));
                    }
                    break;
                case PRINTABLE_ITEM:
                    final View view3 = LayoutInflater.from(parent.getContext()).inflate(PrintableItemHolder.layoutRes, parent, false);
                    holder = new PrintableItemHolder(view3);
                    ((PrintableItemHolder) holder).setDisplayMode(displayMode);
                    // Same width rule with a 0.65 ratio, so 1080 gives 918 × 596. The fallback
                    // height is 900.
                    if (viewMode == 0) {
                        int w = (int) (displayWidth * 0.85);
                        holder.setWidth(w);
                        int h = (int) (w * 0.65);
                        holder.setHeight(h);
                    } else {
                        holder.setHeight(900);
                    }
                    break;
                case GROUP:
                    final View view4 = LayoutInflater.from(parent.getContext()).inflate(GroupAdapter.GroupViewHolder.layoutRes, parent, false);
                    holder = new GroupAdapter.GroupViewHolder(view4);
                    if (viewMode == 0) {
                        holder.setWidth((int) (displayWidth * 0.85));
                    }
                    break;
                case PRINT_PROFILE:
                    final View view5 = LayoutInflater.from(parent.getContext()).inflate(PrintProfileHolder.layoutRes, parent, false);
                    holder = new PrintProfileHolder(view5);
                    ((PrintProfileHolder) holder).setDisplayMode(displayMode);
                    if (viewMode == 0) {
                        holder.setWidth((int) (displayWidth * 0.85));
                    }
                    break;
                case FILE:
                    final View view6 = LayoutInflater.from(parent.getContext()).inflate(FileHolder.layoutRes, parent, false);
                    holder = new FileHolder(view6);
                    ((FileHolder) holder).setDisplayMode(displayMode);
                    if (viewMode == 0) {
                        // File cards are narrower at 0.4 of the screen, which is 432 pixels on a
                        // 1080-pixel display.
                        holder.setWidth((int) (displayWidth * 0.4));
                    }
                    break;
            }
        } else {
            // No kind is known: tagMode picks the tag chip layout, and otherwise a search tile is
            // used, 0.6 of the screen wide in viewMode 0 (648 on a 1080-pixel screen).
            if (tagMode) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(TagHolder.layoutRes, parent, false);
                holder = new TagHolder(view);
            } else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(SearchGridHolder.layoutRes, parent, false);
                holder = new SearchGridHolder(view);
                if (viewMode == 0) {
                    holder.setWidth((int) (displayWidth * 0.6));
                }
            }
        }

        return holder;
    }

    @Override
    public void setItems(ArrayList<?> list) {
        // Only a non-empty list whose first element is a non-null section with children sets
        // itemKind. A null list, an empty list or a childless first section leaves the kind from
        // an earlier call in place. Only the first element is inspected.
        if (list != null) {
            if (list.size() > 0) {
                Section section = (Section) list.get(0);
                if (section != null && section.hasChild()) {
                    itemKind = section.target;
                }
            }
        }
        super.setItems(list);
    }

    /**
     * Inserts the new sections at the front or the end of the current list and redraws every row.
     * It does nothing while items is null. itemKind is not recomputed, so the added sections are
     * drawn with the existing kind.
     */
    public void addItems(ArrayList<Section> newItems, boolean atStart) {
        if (items != null) {
            if (atStart) {
                items.addAll(0, newItems);
            } else {
                items.addAll(newItems);
            }
            this.items = items;
            try {
                notifyDataSetChanged();
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int index) {
        super.onBindItem(holder, item, index);
        Section section = (Section) item;
        // Each case casts the holder and the resolved model to the pair created for the same kind
        // in onCreateViewHolder. The casts rely on Section.resolve returning the model type that
        // matches itemKind.
        if (itemKind != null) {
            switch (itemKind) {
                case MATERIAL:
                    MaterialHolder materialHolder = (MaterialHolder) holder;
                    Filament material = (Filament) section.resolve();
                    materialHolder.bindMaterial(context, material);
                    break;
                case MODEL_PRINTER:
                    ModelPrinterHolder modelPrinterHolder = (ModelPrinterHolder) holder;
                    Publication2 modelPrinter = (Publication2) section.resolve();
                    modelPrinterHolder.bindModelPrinter(context, modelPrinter);
                    break;
                case PRINTABLE_ITEM:
                    PrintableItemHolder printableItemHolder = (PrintableItemHolder) holder;
                    Thing printableItem = (Thing) section.resolve();
                    printableItemHolder.bindPrintableItem(context, printableItem);
                    break;
                case GROUP:
                    GroupAdapter.GroupViewHolder groupViewHolder = (GroupAdapter.GroupViewHolder) holder;
                    Group group = (Group) section.resolve();
                    groupViewHolder.bind(context, group);
                    break;
                case PRINT_PROFILE:
                    PrintProfileHolder printProfileHolder = (PrintProfileHolder) holder;
                    Design2 design2 = (Design2) section.resolve();
                    printProfileHolder.bindPrintProfile(context, design2);
                    break;
                case FILE:
                    FileHolder fileHolder = (FileHolder) holder;
                    Design design1 = (Design) section.resolve();
                    // Only FileHolder receives the current mode again at bind time, so a mode
                    // change made after creation reaches file cards without new holders being
                    // made.
                    fileHolder.setDisplayMode(displayMode);
                    fileHolder.bindFile(context, design1);
                    break;
            }
            // Selection is only looked up outside NORMAL mode and only when the context is a
            // SearchActivity, which decides whether this section is selected.
            if (displayMode != null && displayMode != SearchFragment2.SelectionMode.NORMAL) {
                if (context instanceof SearchActivity) {
                    boolean selected = ((SearchActivity) context).isSelected(section);
                    holder.setSelected(selected);
                }
            }
        } else {
            if (tagMode) {
                ((TagHolder) holder).bindTag(context, section, index);
            } else {
                ((SearchGridHolder) holder).bindSearchItem(context, section, offset + index);
            }
        }
    }

    /**
     * Base holder for cards that can be picked. selectedView marks a picked card, likeView is
     * filled in by subclasses that have one, and displayMode decides which of the two is visible.
     */
    public static class SelectableItemHolder extends ItemViewHolder {

        public ImageView selectedView;
        public LikeView likeView;
        public SearchFragment2.SelectionMode displayMode;

        SelectableItemHolder(View view) {
            super(view);
            selectedView = view.findViewById(R.id.selectedView);
        }

        public void setDisplayMode(SearchFragment2.SelectionMode displayMode) {
            this.displayMode = displayMode;
        }

        @Override
        public void onSelectionChanged() {
            super.onSelectionChanged();
            if (selectedView != null) {
                if (displayMode != null && displayMode != SearchFragment2.SelectionMode.NORMAL) {
                    if (selected) {
                        selectedView.setVisibility(View.VISIBLE);
                    } else {
                        selectedView.setVisibility(View.GONE);
                    }
                    setLikeVisible(false);
                }
            }
        }

        public void setLikeVisible(boolean visible) {
            // FileHolder never assigns likeView, so for file cards this call does nothing.
            if (likeView != null) {
                likeView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Generic tile for sections when no card kind is set. It can show a colour swatch, an icon, a
     * title, a subtitle and a background image on a coloured card.
     */
    public static class SearchGridHolder extends ItemViewHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_search_grid_holder;

        private ImageView iconView;
        private LinearLayout linColor;
        private TextView textView;
        private ImageView imageView;
        private ImageView imageCover;
        private TextView subtitleView;
        private CardView cardView;
        private Section section;
        private LinearLayout titleContainer;

        SearchGridHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_container);
            imageView = view.findViewById(R.id.imageView);
            imageView.setAdjustViewBounds(true);
            textView = view.findViewById(R.id.textView);
            iconView = view.findViewById(R.id.iconView);
            linColor = view.findViewById(R.id.linColor);
            imageCover = view.findViewById(R.id.imageCover);
            subtitleView = view.findViewById(R.id.subtitleView);
            titleContainer = view.findViewById(R.id.titleContainer);
        }

        public void bindSearchItem(Context context, Section section, int index) {
            // Each element is shown or hidden in both branches because a holder is reused for
            // other sections as the list scrolls.
            this.section = section;
            // The cover is hidden first and shown again only when the section has an image,
            // further down.
            imageCover.setVisibility(View.GONE);
            if (section.colorSample != null) {
                linColor.setBackgroundResource(R.drawable.rounded_corners);
                // mutate gives this view its own copy of the drawable's state. Without it,
                // setColor could recolour other views that use the same rounded_corners resource.
                GradientDrawable drawable = (GradientDrawable) linColor.getBackground().mutate();
                drawable.setColor(section.getColorSampleValue());
                linColor.setVisibility(View.VISIBLE);
                // A swatch, an icon or an image each move the title block from the centre to the
                // top-left through alignLeft.
                alignLeft();
                // With a swatch the card uses the common colour. Without one, the section picks a
                // colour from the index, which already includes the adapter's offset.
                cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorCommon));
            }
            else {
                linColor.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(section.getColor(context, index));
            }
            if (section.icon != null) {
                alignLeft();
                iconView.setVisibility(View.VISIBLE);
                Glide.with(context.getApplicationContext()).load(section.icon).into(iconView);
            } else {
                iconView.setVisibility(View.GONE);
            }
            if (section.title != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(section.title);
            }
            else {
                textView.setVisibility(View.GONE);
            }
            if (section.subtitle != null) {
                subtitleView.setText(section.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                subtitleView.setVisibility(View.GONE);
            }
            if (section.image != null) {
                imageView.setVisibility(View.VISIBLE);
                imageCover.setVisibility(View.VISIBLE);
                alignLeft();
                // centerCrop scales the image to fill imageView and crops whatever overflows.
                // Loading through the application context ties the request to the application
                // rather than to the screen's lifecycle.
                RequestBuilder requestBuilder = (RequestBuilder) Glide.with(context.getApplicationContext()).load(this.section.image).centerCrop();
                requestBuilder.into(imageView);
            } else {
                // INVISIBLE, unlike GONE, keeps the image's space in the layout, so the tile keeps
                // its size without a picture.
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Changes titleContainer's existing RelativeLayout params in place. It drops the centring
         * rule, pins the container to the parent's top and left edges, and left-aligns both text
         * views.
         */
        public void alignLeft() {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            textView.setGravity(Gravity.LEFT);
            subtitleView.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Tag chip with the accent background colour and a 20-pixel corner radius. bindTag does not
     * use the index it receives.
     */
    public static class TagHolder extends ItemViewHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_tag;

        private CardView cardView;

        private TextView titleView;

        TagHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_container);
            titleView = view.findViewById(R.id.titleView);
        }

        public void bindTag(Context context, Section section, int index) {
            titleView.setText(section.title);
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            cardView.setRadius(20.0f);
        }
    }


    /**
     * Filament card showing title, media, diameter label, material type, brand name and brand
     * image. In selection mode a check mark takes the place of the like button.
     */
    public static class MaterialHolder extends SelectableItemHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_material;

        private TextView titleView;
        private MultipleMediaView mediaView;
        private TextView diameterView;
        private TextView materialTypeView;
        private TextView brandTitleView;
        private ImageView brandImageView;

        MaterialHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleView);
            mediaView = view.findViewById(R.id.multipleMediaView);
            diameterView = view.findViewById(R.id.materialDiameterView);
            materialTypeView = view.findViewById(R.id.materialTypeView);
            likeView = view.findViewById(R.id.likeView);
            brandImageView = view.findViewById(R.id.brandImageView);
            brandTitleView = view.findViewById(R.id.brandTitleView);
        }

        public void bindMaterial(Context context, Filament item) {
            titleView.setText(item.title);
            mediaView.setMedias(item.media);
            diameterView.setText(item.diameter.getLabel(context));
            materialTypeView.setText(item.type.getDisplayName());
            brandTitleView.setText(item.brand.title);
            item.brand.loadImage(context.getApplicationContext(), brandImageView);
            item.brand.loadImage(context.getApplicationContext(), brandImageView);

            // In selection mode the like button is hidden and onSelectionChanged shows or hides
            // the check mark. In NORMAL mode the like button is tied to this material's id, with
            // its like count and the current user's like state.
            if (displayMode != null && displayMode != SearchFragment2.SelectionMode.NORMAL) {
                likeView.setVisibility(View.GONE);
                onSelectionChanged();
            } else {
                likeView.setVisibility(View.VISIBLE);
                likeView.setup(item.id, Receivable.ReceiverType.MATERIAL, true);
                likeView.setCount(item.likesCount);
                likeView.setLike(item.iLikeIt);
            }
        }
    }

    /**
     * Card for a Thing showing its title, its first file as the only media item, and the owner's
     * name and avatar.
     */
    public static class PrintableItemHolder extends SelectableItemHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_printable_item;

        private TextView titleView;
        private MultipleMediaView mediaView;
        private TextView userNameView;
        private CircularImageView userImageView;

        PrintableItemHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleView);
            mediaView = view.findViewById(R.id.multipleMediaView);
            userNameView = view.findViewById(R.id.userNameTextView);
            likeView = view.findViewById(R.id.likeView);
            userImageView = view.findViewById(R.id.userImageViewP);
        }

        public void bindPrintableItem(Context context, Thing item) {
            titleView.setText(item.title);
            // Only the first file is shown, wrapped in a one-element list because setMedias takes
            // a list.
            ArrayList<Media> media = new ArrayList<>();
            media.add(item.getFirstFile());
            mediaView.setMedias(media);
            userNameView.setText(item.owner.name);
            item.owner.loadAvatar(context.getApplicationContext(), userImageView);

            if (displayMode != null && displayMode != SearchFragment2.SelectionMode.NORMAL) {
                likeView.setVisibility(View.GONE);
                onSelectionChanged();
            } else {
                likeView.setVisibility(View.VISIBLE);
                // The like button is keyed by thingId, and the liked field supplies its state.
                likeView.setup(item.thingId, Receivable.ReceiverType.PRINTABLE_ITEM, true);
                likeView.setCount(item.likesCount);
                likeView.setLike(item.liked);
            }
        }
    }

    /**
     * Model printer card showing title, brand name and brand image. The like button is keyed by
     * item.id with receiver type MODEL_PRINTER.
     */
    public static class ModelPrinterHolder extends SelectableItemHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_model_printer;

        private TextView titleView;
        private TextView brandNameView;
        private ImageView brandImageView;

        ModelPrinterHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.titleItemView);
            brandNameView = view.findViewById(R.id.nameBrandView);
            brandImageView = view.findViewById(R.id.brandImageView);
            likeView = view.findViewById(R.id.likeView);
            LinearLayout container = view.findViewById(R.id.container);
        }

        public void bindModelPrinter(Context context, Publication2 item) {
            titleView.setText(item.title);
            brandNameView.setText(item.brand.title);
            item.brand.loadImage(context.getApplicationContext(), brandImageView);

            if (displayMode != null && displayMode != SearchFragment2.SelectionMode.NORMAL) {
                likeView.setVisibility(View.GONE);
                onSelectionChanged();
            } else {
                likeView.setVisibility(View.VISIBLE);
                likeView.setup(item.id, Receivable.ReceiverType.MODEL_PRINTER, true);
                likeView.setCount(item.likesCount);
                likeView.setLike(item.liked);
            }
        }
    }

    /**
     * Print profile card showing title, author line, slicer image, quality, and material name with
     * an icon.
     */
    public static class PrintProfileHolder extends SelectableItemHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_print_profile;

        private TextView titleView;
        private TextView userNameView;
        private TextView materialTypeView;
        private TextView qualityView;
        private ImageView slicerTypeImageView;
        private ImageView materialTypeImageView;

        PrintProfileHolder(View view) {
            super(view);
            LinearLayout container = view.findViewById(R.id.containerColor);
            titleView = view.findViewById(R.id.titleItemView);
            userNameView = view.findViewById(R.id.userNameTextView);
            materialTypeView = view.findViewById(R.id.materialTypeView);
            qualityView = view.findViewById(R.id.qualityView);
            slicerTypeImageView = view.findViewById(R.id.slicerTypeImageView);
            materialTypeImageView = view.findViewById(R.id.materialTypeImageView);
            likeView = view.findViewById(R.id.likeView);
        }

        public void bindPrintProfile(Context context, Design2 item) {
            titleView.setText(item.title);
            // The by__s format string is filled with the profile author's name.
            userNameView.setText(String.format(context.getString(R.string.by__s), item.user.name));
            item.loadImage(context.getApplicationContext(), slicerTypeImageView);
            if (item.quality != null) {
                qualityView.setText(item.quality.label(context));
            }
            // A material attachment takes priority, and its title is shown with the spool icon.
            // Without one, the profile's generic materialType is shown with the material-type
            // icon.
            if (item.findAttachment(Attachment.AttachmentType.MATERIAL) != null) {
                materialTypeView.setText(item.findAttachment(Attachment.AttachmentType.MATERIAL).attachmentTitle);
                materialTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_spool));
                // The tag records which drawable id is shown, so other code can read it back from
                // the view.
                materialTypeImageView.setTag(R.drawable.ic_spool);
            } else {
                materialTypeView.setText(item.materialType.toString());
                materialTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_material_type));
                materialTypeImageView.setTag(R.drawable.ic_material_type);
            }
            if (item.quality != null) {
                qualityView.setText(item.quality.label(context));
            }

            if (displayMode != null && displayMode != SearchFragment2.SelectionMode.NORMAL) {
                likeView.setVisibility(View.GONE);
                onSelectionChanged();
            } else {
                likeView.setVisibility(View.VISIBLE);
                likeView.setup(item.designId, Receivable.ReceiverType.PRINT_PROFILE, true);
                likeView.setCount(item.likesCount);
                likeView.setLike(item.iLikeIt);
            }
        }
    }

    /**
     * File card showing title, format label and thumbnail. It has no like button.
     */
    public static class FileHolder extends SelectableItemHolder {

        @LayoutRes
        public static int layoutRes = R.layout.card_file_item;

        private TextView titleView;
        private TextView typeView;
        private ImageView imageView;

        FileHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.fileTitleView);
            typeView = view.findViewById(R.id.fileTypeView);
            imageView = view.findViewById(R.id.fileImageView);
        }

        public void bindFile(Context context, Design item) {
            if (item.title != null) {
                titleView.setText(item.title);
            }
            // Only STL and GCODE write a label. Any other target type leaves typeView's text
            // unchanged.
            switch (item.targetType) {
                case STL:
                    typeView.setText("STL");
                    break;
                case GCODE:
                    typeView.setText("GCODE");
                    break;
            }
            // The thumbnail is only requested when the design has a media file. It is
            // centre-cropped into imageView.
            if (item.getMediaFile() != null) {
                ((RequestBuilder) Glide.with(context.getApplicationContext()).load(item.getMediaFile().thumbnailUrl).centerCrop()).into(imageView);
            }

            // In NORMAL mode the selected flag is cleared directly, without calling
            // onSelectionChanged, so selectedView is not touched here. Other modes redraw the
            // check mark from the current flag.
            if (displayMode == SearchFragment2.SelectionMode.NORMAL) {
                selected = false;
            } else {
                onSelectionChanged();
            }
        }
    }


}
