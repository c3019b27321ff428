// Stand-in for the AHBottomNavigation library (not usable here: its served build is pre-AndroidX):
// a bottom bar of tabs (icon and title), the current tab in the accent colour, the others in the
// inactive colour, a tab-selected listener, and hide/restore by sliding the bar down and back.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState {
        ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        /** Returns false to leave the tab unselected. */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private OnTabSelectedListener listener;
    private int currentItem = 0;
    private Integer accentColor;
    private int inactiveColor = 0xFF747474;
    private boolean forceTint;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        final int position = items.size();
        items.add(item);

        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        int padding = dp(6);
        tab.setPadding(0, padding, 0, padding);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.drawableRes);
        tab.addView(icon, new LayoutParams(dp(24), dp(24)));
        TextView title = new TextView(getContext());
        title.setText(item.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tab.setOnClickListener(v -> setCurrentItem(position, true));
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** With useCallback false the tab-selected listener is not told. */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) return;
        if (useCallback && listener != null && !listener.onTabSelected(position, position == currentItem)) return;
        currentItem = position;
        refresh();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    /** Tints the icons with the accent and inactive colours as well as the titles. */
    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    /** Titles are always shown. */
    public void setTitleState(TitleState titleState) {
    }

    /** The bar does not follow scrolling by itself; the callers hide and restore it. */
    public void setBehaviorTranslationEnabled(boolean enabled) {
    }

    public void hideBottomNavigation(boolean withAnimation) {
        moveTo(getHeight(), withAnimation);
    }

    public void restoreBottomNavigation(boolean withAnimation) {
        moveTo(0, withAnimation);
    }

    private void moveTo(float translationY, boolean withAnimation) {
        animate().cancel();
        if (withAnimation) {
            animate().translationY(translationY).setDuration(200).start();
        } else {
            setTranslationY(translationY);
        }
    }

    private void refresh() {
        for (int i = 0; i < items.size(); i++) {
            // Without an accent colour set, the current tab takes its item's own colour.
            int color = i != currentItem ? inactiveColor
                    : accentColor != null ? accentColor : getContext().getResources().getColor(items.get(i).colorRes);
            LinearLayout tab = (LinearLayout) getChildAt(i);
            ImageView icon = (ImageView) tab.getChildAt(0);
            if (forceTint) icon.setColorFilter(color);
            else icon.clearColorFilter();
            ((TextView) tab.getChildAt(1)).setTextColor(color);
            tab.setSelected(i == currentItem);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
