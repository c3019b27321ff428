/*
 * Base bottom-anchored PopupWindow that the other popups extend. It inflates a shared frame with a
 * header (title, icon and options button), a content slot and a two-child ViewFlipper, and lets
 * subclasses drop their own layout into the slot. Subclasses call addContentLayout, which also
 * shows the popup, then pick a flipper child with showMainPage or showDetailsPage and fill in the
 * header. Clicks on the options button go through onClick to the overridable onPrimaryAction. Once
 * enableSwipeDismiss is called, a downward swipe dismisses the popup and sets dismissedByUser, so
 * subclasses can ignore later taps.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.helpers.SwipeGestureListener;

public class BasePopup extends PopupWindow implements SwipeGestureListener.SwipeListener, View.OnClickListener {

    @LayoutRes
    private static int layoutId = R.layout.popup_parent;

    public Activity activity;
    /**
     * Set only in onSwipe, and no method here resets it. Subclasses check it to ignore taps after
     * a swipe has closed the popup.
     */
    public boolean dismissedByUser = false;

    public View contentView;
    public ViewFlipper viewFlipper;

    public BasePopup(Activity activity){
        this.activity = activity;
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupAnimationBottom);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        contentView = View.inflate(activity, layoutId, null);
        viewFlipper = contentView.findViewById(R.id.popup_view_flipper);
        contentView.findViewById(R.id.optionsHeader).setOnClickListener(this);
        setContentView(contentView);
    }


    public void addContentLayout(@LayoutRes int layoutId){
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout linearLayout = contentView.findViewById(R.id.content_popup);
        // Inflating against the content container with attachToRoot false gives the child the
        // LinearLayout's layout params without adding it. The addView below does the adding.
        View childView = inflater.inflate(layoutId, linearLayout, false);
        linearLayout.addView(childView);
        // Every call shows the popup, so a subclass constructor that calls this is already on
        // screen before it binds any data.
        showPopup();
    }

    public void setShowMoreButton(boolean visible, View.OnClickListener clickListener){
        LinearLayout showMore = contentView.findViewById(R.id.showMoreButton);
        showMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The click listener is set even when the button is hidden.
        showMore.setOnClickListener(clickListener);
    }

    public void setTitleVisible(boolean visible){
        contentView.findViewById(R.id.titleContainer).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOptionsVisible(boolean visible){
        ImageView options = contentView.findViewById(R.id.optionsHeader);
        options.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSwipe(SwipeGestureListener.SwipeDirection swipeDirection) {
        if (swipeDirection == SwipeGestureListener.SwipeDirection.DOWN) {
            dismissedByUser = true;
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.optionsHeader){
            // Only the options button reaches onPrimaryAction. Subclasses that override onClick
            // call super first to keep this behaviour.
            onPrimaryAction();
        }
    }

    public void onPrimaryAction(){

    }

    public void showMainPage(){
        viewFlipper.setDisplayedChild(0);
    }

    public void showDetailsPage(){
        viewFlipper.setDisplayedChild(1);
    }

    /**
     * Runs the listener on every layout pass of root, such as the activity's content, while the
     * popup is open. It is removed when the popup closes, so a closed popup is not kept alive.
     */
    public void addLayoutListener(View root, ViewTreeObserver.OnGlobalLayoutListener listener) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        setOnDismissListener(() -> root.getViewTreeObserver().removeOnGlobalLayoutListener(listener));
    }

    public void enableSwipeDismiss(){
        // The gesture helper is not stored here. It is given the content view and this popup, and
        // this popup receives onSwipe.
        new SwipeGestureListener(activity, contentView, this);
    }

    public void showPopup(){
        if(contentView != null){
            // Any exception from showAtLocation is caught and dropped, so a popup that cannot be
            // shown stays hidden and no error is reported.
            try {
                showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            } catch (Exception e){
            }
        }
    }

    public void setHeader(String title, @DrawableRes Integer optionsImageRes){
        TextView titleView = contentView.findViewById(R.id.titleHeader);
        titleView.setText(title);
        ImageView primaryButton = contentView.findViewById(R.id.iconHeader);
        // A null icon id hides the header icon. Otherwise the icon is shown and its tag keeps the
        // resource id, e.g. R.drawable.ic_3d.
        if (optionsImageRes == null){
            primaryButton.setVisibility(View.GONE);
        }else{
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setTag(optionsImageRes);
            primaryButton.setImageDrawable(activity.getResources().getDrawable(optionsImageRes));
        }
    }

}
