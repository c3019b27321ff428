/*
 * Loads one material by id and shows its details: name, brand, likes, comment count, type,
 * diameter, temperature range, colour, and a strip of prints made with it. The constructor starts
 * loadMaterial. Its result is bound on the UI thread by bindMaterial, which stores it in material
 * and switches to the details page. A load error shows a message and closes the popup. Taps on the
 * name, comments, show-more and view-all each open MaterialActivity at a different page and then
 * close this popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.MaterialRequest;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.LikeView;

import java.util.ArrayList;

import ru.nikartm.support.ImageBadgeView;

public class MaterialPopup extends BasePopup {
    @LayoutRes
    private static int layoutId10 = R.layout.popup_material;
    /**
     * Null until bindMaterial runs. The name and comment click listeners are attached only there,
     * after this is set.
     */
    private Filament material;

    public MaterialPopup(Activity context, String materialId) {
        super(context);
        showMainPage();

        // The main page is shown before the content layout is added; loadMaterial shows it again
        // before fetching.
        addContentLayout(layoutId10);
        setOptionsVisible(false);

        setHeader(context.getString(R.string.material), R.drawable.ic_spool);

        loadMaterial(materialId);

        enableSwipeDismiss();

        // Show-more opens the INIT page for the stored material's id and closes the popup.
        setShowMoreButton(true, view -> {
            MaterialActivity.start(context, material.id, MaterialActivity.MaterialPage.INIT);
            dismiss();
        });
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive after the user has dismissed the popup are ignored, so no activity is
        // started from a closed popup.
        if (dismissedByUser)
            return;

        super.onClick(v);

        switch (v.getId()) {

            case R.id.nameView:
                MaterialActivity.start(activity, material.id, MaterialActivity.MaterialPage.INIT);
                dismiss();
                break;

            case R.id.commentView:
                MaterialActivity.start(activity, material.id, MaterialActivity.MaterialPage.COMMENTS);
                dismiss();
                break;
        }
    }

    public void loadMaterial(String materialId) {
        showMainPage();
        // Every callback posts to the UI thread. onMaterial binds the data, dismissError only
        // switches to the details page, and handleError shows an error and closes the popup.
        new MaterialRequest(activity).fetchMaterial(materialId, true, new MaterialRequest.MaterialListener() {
            @Override
            public void onMaterial(Filament filament) {
                if (activity != null) {
                    activity.runOnUiThread(() -> bindMaterial(filament));
                }
            }

            @Override
            public void dismissError() {
                if (activity != null) {
                    activity.runOnUiThread(() -> showDetailsPage());
                }
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        new MessagePopup(activity).showError(activity.getString(R.string.unable_to_load_material));
                        dismiss();
                    });
                }
            }
        });
    }

    public void bindMaterial(Filament filament) {
        // Stored first, so the click handlers set below read this material's id.
        material = filament;

        TextView nameView = contentView.findViewById(R.id.nameView);
        TextView nameBrandView = contentView.findViewById(R.id.nameBrandView);
        ImageView logoBrandView = contentView.findViewById(R.id.logoBrandView);
        LikeView likeView = contentView.findViewById(R.id.likeView);
        ImageBadgeView commentView = contentView.findViewById(R.id.commentView);
        TextView materialTypeView = contentView.findViewById(R.id.materialTypeView);
        TextView materialDiameterView = contentView.findViewById(R.id.materialDiameterView);
        TextView materialTempView = contentView.findViewById(R.id.materialTempView);
        TextView materialColorView = contentView.findViewById(R.id.materialColorView);
        LinearLayout materialColorSample = contentView.findViewById(R.id.materialColorSample);
        HorizontalImagesView horizontalImagesView = contentView.findViewById(R.id.horizontalImagesView);

        nameView.setText(filament.title);
        nameView.setOnClickListener(this);

        nameBrandView.setText(filament.brand.title);
        filament.brand.loadImage(activity.getApplicationContext(), logoBrandView);

        likeView.setup(filament.id, Receivable.ReceiverType.MATERIAL, true);
        likeView.setLike(filament.iLikeIt);
        likeView.setCount(filament.likesCount);

        commentView.setOnClickListener(this);
        // The badge shows only for a positive count. For example, 3 shows a badge of 3, and 0
        // hides it.
        if (filament.commentsCount > 0) {
            commentView.setBadgeValue(filament.commentsCount);
            commentView.setVisibleBadge(true);
        } else {
            commentView.setVisibleBadge(false);
        }

        materialTypeView.setText(filament.type.getDisplayName());
        materialDiameterView.setText(filament.diameter.getLabel(activity));
        materialTempView.setText(filament.getTemperatureRange(activity));
        materialColorView.setText(filament.colorName);

        // Setting the resource first gives the sample its rounded shape. The cast that follows
        // requires that drawable to be a GradientDrawable, whose fill is then set to the filament
        // colour.
        materialColorSample.setBackgroundResource(R.drawable.rounded_corners);
        GradientDrawable drawable = (GradientDrawable) materialColorSample.getBackground();
        drawable.setColor(filament.getColor(activity));

        // The details page is shown here whether or not the gallery below has items.
        showDetailsPage();

        // The prints gallery appears only when makes is non-null and non-empty; otherwise it is
        // set to GONE and takes no space.
        if (filament.makes != null && filament.makes.size() > 0) {
            horizontalImagesView.setTitleBold(true);
            horizontalImagesView.setTitleFontSize(14);
            horizontalImagesView.setViewAllFontSize(14);
            horizontalImagesView.setCircular(false);

            horizontalImagesView.setTitle(activity.getString(R.string.prints_with_material));
            horizontalImagesView.setViewAllTitle(activity.getString(R.string.view_more));
            horizontalImagesView.setTitleBottomMargin(15);
            horizontalImagesView.setTextColor(android.R.color.tab_indicator_text);

            horizontalImagesView.setListener(new HorizontalImagesView.HorizontalImagesListener() {
                @Override
                public void onViewAll() {
                    // Same guard as onClick: ignore view-all after the user has dismissed the
                    // popup.
                    if (dismissedByUser)
                        return;

                    MaterialActivity.start(activity, filament.id, MaterialActivity.MaterialPage.MEDIA);
                    dismiss();
                }

                @Override
                public void onItemSelected(Object item) {

                }

                @Override
                public void onRefresh() {

                }
            });


            ArrayList<MediaAdapter.MediaItem> mediaList = new ArrayList<>();

            for (Media media : filament.makes) {
                // Each print becomes an image item carrying only its id and preview URL; the other
                // fields are null.
                mediaList.add(new MediaAdapter.MediaItem(media.id, null, media.getPreviewUrl(), Media.MediaFormat.IMAGE, null));
            }
            horizontalImagesView.setList(mediaList);

            horizontalImagesView.setVisibility(View.VISIBLE);
            horizontalImagesView.showContent();
        } else {
            horizontalImagesView.setVisibility(View.GONE);
        }
    }
}
