/*
 * Fills a swipe-dismissable popup with one badge's title, description and level, writing into the
 * badge layout's own views while the base title stays hidden.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.Badge;

public class BadgeInfoPopup extends BasePopup implements View.OnClickListener {

    @LayoutRes
    private static int badgeLayout = R.layout.popup_badge_info;

    /**
     * Order matters: the badge layout must be added before the setters below run, since each of
     * them looks its view up in contentView.
     */
    public BadgeInfoPopup(Activity act, Badge badge) {
        super(act);

        addContentLayout(badgeLayout);

        setTitleVisible(false);
        enableSwipeDismiss();

        // Set the title of the pop up.
        setTitle(badge.title);
        setSubtitle(badge.description);
        showLevel(badge.level);
        showDetailsPage();
    }

    /**
     * Both the text colour and the label come from the level, with the label resolved against the
     * activity.
     */
    public void showLevel(Badge.BadgeLevel level) {
        TextView view = contentView.findViewById(R.id.levelView);
        view.setTextColor(level.getColor());
        view.setText(level.getLabel(activity));
    }

    public void setTitle(String title) {
        setTextOrHide(R.id.titleView, title);
    }

    public void setSubtitle(String title) {
        setTextOrHide(R.id.subtitleView, title);
    }

    /**
     * A null text hides the view with GONE so it takes no space; any other text, an empty one
     * included, makes it visible.
     */
    private void setTextOrHide(@IdRes int viewId, String text) {
        TextView view = contentView.findViewById(viewId);
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
}
