/*
 * Bottom popup that offers two choices, explore and cloud, with no title bar. The constructor
 * shows it on child 1 and enables swipe-to-dismiss. Tapping either option calls the matching
 * Listener method and then dismisses the popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.solsalor.android.R;

public class SelectorPopup extends BasePopup {

    private static int layoutId = R.layout.popup_print_profile_selector;

    public interface Listener {
        void onExploreSelected();
        void onCloudSelected();
    }

    private Listener listener;

    public SelectorPopup(Activity activity, Listener listener) {
        super(activity);
        this.listener = listener;
        addContentLayout(layoutId);
        setTitleVisible(false);
        enableSwipeDismiss();

        showDetailsPage();

        LinearLayout exploreView = contentView.findViewById(R.id.exploreView);
        LinearLayout cloudView = contentView.findViewById(R.id.cloudView);

        // Both rows use this popup as their click listener, and onClick tells them apart by view
        // id.
        exploreView.setOnClickListener(this);
        cloudView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.exploreView:
                // A null listener only skips the callback; the popup is dismissed either way.
                if(listener != null) listener.onExploreSelected();
                dismiss();
                break;
            case R.id.cloudView:
                if(listener != null) listener.onCloudSelected();
                dismiss();
                break;
        }
    }
}
