/*
 * Loads a printer publication by id and shows its summary: title, brand, G-code flavor, X, Y and Z
 * dimensions, likes, comment count, and a strip of user-made images. The constructor builds the
 * popup and starts loadPrinter, which shows the main page while PrinterApi2.fetchPrinter runs. On
 * the UI thread, onPrinter calls showPrinter, which stores the result in publication and switches
 * to the details page. The title, comment badge, show-more button and view-all link open
 * ModelPrinterActivity on a page for that printer and close this popup. A load error shows a
 * message and closes the popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.model.Printer;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi2;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.LikeView;

import java.util.ArrayList;

import ru.nikartm.support.ImageBadgeView;

public class ModelPrinterPopup extends BasePopup {

    @LayoutRes
    private static int layoutRes = R.layout.popup_model_printer;

    /**
     * Set only by showPrinter. The navigation handlers read its id, so they act on the last
     * printer loaded.
     */
    private Publication2 publication;

    public ModelPrinterPopup(Activity context, String printer) {
        super(context);

        // showMainPage runs before the content layout is added; loadPrinter calls it again before
        // fetching.
        showMainPage();
        setOptionsVisible(false);
        addContentLayout(layoutRes);

        setHeader(context.getString(R.string.printer), R.drawable.ic_printer_full);

        loadPrinter(printer);
        enableSwipeDismiss();

        // The show-more button opens the accessories page, the same page the title opens.
        setShowMoreButton(true, (view) -> {
            ModelPrinterActivity.start(context, publication.id, ModelPrinterActivity.ModelPrinterPage.ACCESSORIES);
            dismiss();
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {

            case R.id.titleItemView:
                ModelPrinterActivity.start(activity, publication.id, ModelPrinterActivity.ModelPrinterPage.ACCESSORIES);
                dismiss();
                break;

            case R.id.commentView:
                ModelPrinterActivity.start(activity, publication.id, ModelPrinterActivity.ModelPrinterPage.COMMENTS);
                dismiss();
                break;
        }
    }

    public void loadPrinter (String id) {
        showMainPage();

        new PrinterApi2(activity).fetchPrinter(id, true, new PrinterApi2.PrinterCallback() {
            @Override
            public void onPrinter(Publication2 printer) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        showPrinter(printer);
                    });
                }
            }

            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        showDetailsPage();
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType error) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        new MessagePopup(activity).showError(activity.getString(R.string.unable_to_load_printer));
                        dismiss();
                    });
                }
            }
        });
    }

    public void showPrinter (Publication2 printer) {
        publication = printer;

        // The views are looked up on each call, so showing another printer overwrites every field
        // set below.
        TextView titleView = contentView.findViewById(R.id.titleItemView);
        TextView brandNameView = contentView.findViewById(R.id.nameBrandView);
        ImageView brandLogoView = contentView.findViewById(R.id.logoBrandView);
        LikeView likeView = contentView.findViewById(R.id.likeView);
        ImageBadgeView commentView = contentView.findViewById(R.id.commentView);
        TextView xView = contentView.findViewById(R.id.xView);
        TextView yView = contentView.findViewById(R.id.yView);
        TextView zView = contentView.findViewById(R.id.zView);
        TextView osView = contentView.findViewById(R.id.osView);
        TextView volumeView = contentView.findViewById(R.id.volumeView);
        HorizontalImagesView imagesView = contentView.findViewById(R.id.horizontalImagesView);

        titleView.setText(printer.title);
        titleView.setOnClickListener(this);

        // Brand name and logo are shown together or hidden together, depending on whether a brand
        // is set.
        if (printer.brand != null) {
            brandNameView.setText(printer.brand.title);
            printer.brand.loadImage(activity.getApplicationContext(), brandLogoView);
            brandNameView.setVisibility(View.VISIBLE);
            brandLogoView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
            brandLogoView.setVisibility(View.GONE);
        }

        // A missing G-code flavor shows the undefined text instead of leaving the field blank.
        if (printer.gcodeFlavor != null) {
            osView.setText(printer.gcodeFlavor.getTitle());
        } else {
            osView.setText(activity.getString(R.string.undefined));
        }
        xView.setText(printer.formatDimension(activity, Printer.Axis.X));
        yView.setText(printer.formatDimension(activity, Printer.Axis.Y));
        zView.setText(printer.formatDimension(activity, Printer.Axis.Z));

        // The like view is bound to this printer's id as a MODEL_PRINTER receiver, then given the
        // current liked state and count.
        likeView.setup(printer.id, Receivable.ReceiverType.MODEL_PRINTER, true);
        likeView.setLike(printer.liked);
        likeView.setCount(printer.likesCount);

        commentView.setOnClickListener(this);

        // The badge appears only for a positive count. For example, 0 comments hides it, while 3
        // shows 3.
        if (printer.commentsCount > 0) {
            commentView.setBadgeValue(printer.commentsCount);
            commentView.setVisibleBadge(true);
        } else {
            commentView.setVisibleBadge(false);
        }

        // The details page is shown before the image strip is configured; the strip's visibility
        // is set below.
        showDetailsPage();

        // The image strip is filled only when makes has at least one entry; a null or empty list
        // hides it.
        if (printer.makes != null && printer.makes.size() > 0) {
            imagesView.setTitleBold(true);
            imagesView.setTitleFontSize(14);
            imagesView.setViewAllFontSize(14);
            imagesView.setCircular(false);
            imagesView.setTitle(String.format(activity.getString(R.string.users__s), printer.title));
            imagesView.setViewAllTitle(activity.getString(R.string.view_more));
            imagesView.setTitleBottomMargin(15);
            imagesView.setTextColor(android.R.color.tab_indicator_text);
            imagesView.setListener(new HorizontalImagesView.HorizontalImagesListener() {
                @Override
                public void onItemSelected(Object item) { }

                @Override
                public void onViewAll() {
                    // Returns early when dismissedByUser is set, so view-all does nothing once the
                    // popup has been closed that way.
                    if (dismissedByUser) return;
                    ModelPrinterActivity.start(activity, printer.id, ModelPrinterActivity.ModelPrinterPage.MEDIA);
                    dismiss();
                }

                @Override
                public void onRefresh() { }
            });

            ArrayList<MediaAdapter.MediaItem> items = new ArrayList<>();
            for (Media media : printer.makes) {
                // Each make becomes an image item holding its id and preview URL, with its other
                // fields null.
                items.add(new MediaAdapter.MediaItem(media.id, null, media.getPreviewUrl(), Media.MediaFormat.IMAGE, null));
            }
            imagesView.setList(items);
            imagesView.setVisibility(View.VISIBLE);
            imagesView.showContent();
        } else {
            imagesView.setVisibility(View.GONE);
        }
    }
}
