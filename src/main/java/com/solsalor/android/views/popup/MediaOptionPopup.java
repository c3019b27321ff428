package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.solsalor.android.R;

/**
 * Offers camera, gallery and STL choices. Each choice calls the matching listener method and
 * closes the popup. Callers can hide the STL row with setStlVisible.
 */
public class MediaOptionPopup extends BasePopup {
    private static int layoutId11 = R.layout.popup_media_option;

    private MediaOptionListener listener;

    public interface MediaOptionListener {
        void onCameraClick();
        void onStlClick();
        void onGalleryClick();
    }

    public MediaOptionPopup(Activity context, MediaOptionListener listener) {
        super(context);

        this.listener = listener;

        addContentLayout(layoutId11);

        setTitleVisible(false);

        enableSwipeDismiss();

        showDetailsPage();

        LinearLayout cameraView = contentView.findViewById(R.id.cameraView);
        LinearLayout galleryView = contentView.findViewById(R.id.galleryView);
        LinearLayout stlView = contentView.findViewById(R.id.stlView);

        cameraView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        stlView.setOnClickListener(this);
    }

    /**
     * Usable any time after construction, since the row exists once the layout is added. GONE
     * removes the row from the layout instead of leaving a gap.
     */
    public void setStlVisible(boolean visible) {
        ((LinearLayout) contentView.findViewById(R.id.stlView)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each option calls the listener only if one is set, but dismisses the popup either way.
        switch (v.getId()) {

            case R.id.cameraView:
                if (listener != null) {
                    listener.onCameraClick();
                }

                dismiss();
                break;

            case R.id.galleryView:
                if (listener != null) {
                    listener.onGalleryClick();
                }

                dismiss();
                break;

            case R.id.stlView:
                if (listener != null) {
                    listener.onStlClick();
                }

                dismiss();
                break;
        }
    }
}
