/*
 * Full-screen popup with a transparent background that slides in from the bottom and offers a
 * single Next button. show places it on screen, and tapping Next notifies the Callback2 listener
 * and then dismisses the popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;

public class PluginVersionPopup extends PopupWindow implements View.OnClickListener {

    @LayoutRes
    private static int layoutId = R.layout.popup_new_plugin_version;

    private Callback2 listener;
    private View contentView;

    public interface Callback2{
        void onNextClicked();
    }

    public PluginVersionPopup(Activity activity, Callback2 listener){
        super(activity);
        this.listener = listener;
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Both dimensions are MATCH_PARENT, so the window covers the screen, and the transparent
        // background leaves the layout to decide what shows through.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimationBottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView = View.inflate(activity, layoutId, null);
        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);
        setContentView(contentView);
    }

    public void show(){
        if(contentView != null)
            showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only buttonNext has this popup as its click listener. The callback runs before dismiss.
        if(id == R.id.buttonNext){
            if(listener != null)
                listener.onNextClicked();
            dismiss();
        }
    }
}
