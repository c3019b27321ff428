/*
 * Renders notification cards with a title, an HTML subtitle, a date and an image, plus a selection
 * mode that controls a check icon. The adapter's selectionMode is copied into each holder when the
 * holder is created and again on every bind. In MULTIPLE_SELECTION mode the adapter asks the
 * hosting NotificationActivity whether a notification is chosen and marks the holder to match.
 * Each holder hides its icon and clears its selected flag whenever it is not in multiple-selection
 * mode.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.helpers.TimeFormatUtils;
import com.solsalor.android.model.Notification;

import java.util.ArrayList;

public class NotificationAdapter extends BaseCardAdapter {

    public enum SelectionMode {
        NORMAL,
        MULTIPLE_SELECTION
    }

    /**
     * Read when holders are created and on every bind. Holders that are already bound keep their
     * old mode until they are rebound.
     */
    public NotificationAdapter.SelectionMode selectionMode = SelectionMode.NORMAL;

    public NotificationAdapter(Context context, AdapterListener listener) {
        this.context = context;
        setListener(listener);
    }

    public void setSelectionMode(NotificationAdapter.SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                NotificationViewHolder.layoutId, parent, false);
        NotificationViewHolder viewHolder = new NotificationViewHolder(view);
        viewHolder.setSelectionMode(selectionMode);
        return viewHolder;
    }

    @Override
    public void onBindItem(ItemViewHolder viewHolder, Object item, int position) {
        super.onBindItem(viewHolder, item, position);
        NotificationViewHolder holder = (NotificationViewHolder)viewHolder;
        Notification notification = (Notification)item;
        holder.bind(context, notification);
        // The mode is applied after bind so onSelectionChanged sees it. In NORMAL mode this also
        // clears any selection left on a reused holder.
        holder.setSelectionMode(selectionMode);

        if (selectionMode != null && selectionMode == SelectionMode.MULTIPLE_SELECTION) {
            // In multiple-selection mode the context must be a NotificationActivity, which knows
            // which notifications are chosen. Any other context type throws ClassCastException.
            boolean contains = ((NotificationActivity)context).containsItem(notification);
            viewHolder.setSelected(contains);
        }
    }

    /**
     * Prepending keeps the given order ahead of the existing items. When items is null nothing is
     * added.
     */
    public void addNotifications(ArrayList<Notification> notifications, boolean prepend) {
        if (items != null) {
            if (prepend) {
                ((ArrayList)items).addAll(0, notifications);
            } else {
                ((ArrayList)items).addAll(notifications);
            }
            try {
                // A NullPointerException from the redraw is swallowed, so the notifications stay
                // in the list.
                notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
        }
    }

    public static class NotificationViewHolder extends ItemViewHolder {

        @LayoutRes public static int layoutId = R.layout.card_notification;

        private CircularImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView dateView;
        private LinearLayout newContainer;

        public ImageView selectedIcon;

        private SelectionMode selectionMode;

        NotificationViewHolder(View v) {
            super(v);

            RelativeLayout cardView = v.findViewById(R.id.card_notification);

            imageView = v.findViewById(R.id.imageView);
            titleView = v.findViewById(R.id.titleView);
            subtitleView = v.findViewById(R.id.subtitleView);
            dateView = v.findViewById(R.id.dateView);
            selectedIcon = v.findViewById(R.id.selectedView);
            newContainer = v.findViewById(R.id.newContainer);
        }

        public void bind(Context context, Notification notification) {
            titleView.setText(notification.title);
            // Android N and later take an explicit compact HTML mode. Older versions use the
            // single-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subtitleView.setText(Html.fromHtml(notification.getFormattedSubtitle(true),
                        Html.FROM_HTML_MODE_COMPACT));
            } else {
                subtitleView.setText(Html.fromHtml(notification.getFormattedSubtitle(true)));
            }
            dateView.setText(TimeFormatUtils.formatDate(notification.createdAt));

            ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context.getApplicationContext()).load(notification.imageUrl).centerCrop()).into(imageView);
            // Unread notifications get a highlight background. Read ones are set back to white, so
            // a reused holder does not keep the highlight.
            if (!notification.read) {
                newContainer.setBackgroundColor(context.getResources().getColor(
                        R.color.colorUnreadNotification));
            } else {
                newContainer.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            }
        }

        @Override
        public void onSelectionChanged() {
            super.onSelectionChanged();
            // Only multiple-selection mode lets the check icon follow the selected flag. Any other
            // mode, including null, forces selected back to false.
            if (selectionMode != null && selectionMode == SelectionMode.MULTIPLE_SELECTION) {
                if (selected) {
                    selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    selectedIcon.setVisibility(View.GONE);
                }
            } else {
                selected = false;
                selectedIcon.setVisibility(View.GONE);
            }
        }

        public void setSelectionMode(SelectionMode selectionMode) {
            this.selectionMode = selectionMode;
            // Called at once so the icon reflects the new mode without waiting for the next
            // selection change.
            onSelectionChanged();
        }
    }

}
