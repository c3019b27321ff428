/*
 * Shows a short-lived banner at the top of the screen for a Notification, with a title, an HTML
 * subtitle and a circular avatar, and reports taps on it. showNotification fills the views, loads
 * the image with Glide and calls showAndAutoDismiss, which re-shows the window and schedules it to
 * close five seconds later. A tap anywhere on the container dismisses the banner and passes the
 * last shown notification to the Listener.
 */
package com.solsalor.android.views.popup;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.bumptech.glide.Glide;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.model.Notification;

public class NotificationPopup extends PopupWindow implements View.OnClickListener {

    @LayoutRes
    private static int layoutId = R.layout.popup_notification;

    public interface Listener {
        void onNotificationClicked(Notification notification);
    }

    public Context context;
    private Listener listener;

    public View contentView;
    /**
     * The last notification passed to showNotification. onClick reads it to tell the listener
     * which one was tapped.
     */
    public Notification notification;

    private TextView titleView;
    private TextView subtitleView;
    private CircularImageView avatarImage;
    private RelativeLayout container;

    public NotificationPopup(final Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupAnimationTop);
        contentView = View.inflate(context, layoutId, null);
        setContentView(contentView);

        titleView = contentView.findViewById(R.id.titleView);
        subtitleView = contentView.findViewById(R.id.subtitleView);
        avatarImage = contentView.findViewById(R.id.imageView);
        container = contentView.findViewById(R.id.container);

        container.setOnClickListener(this);
    }

    public void showNotification(Notification notification){
        this.notification = notification;

        // The background drawable is applied again on each show, and its resource id is stored as
        // the container's tag.
        container.setBackground(context.getResources().getDrawable(R.drawable.shape_popup_notification));
        container.setTag(R.drawable.shape_popup_notification);

        titleView.setText(notification.title);
        // Html.FROM_HTML_MODE_LEGACY exists only from API 24 (N). Older devices use the
        // one-argument fromHtml instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subtitleView.setText(Html.fromHtml(notification.getFormattedSubtitle(true), Html.FROM_HTML_MODE_LEGACY));
        }else{
            subtitleView.setText(Html.fromHtml(notification.getFormattedSubtitle(true)));
        }

        Glide.with(context)
                .load(notification.imageUrl)
                .centerCrop()
                .into(avatarImage);

        showAndAutoDismiss(true);
    }

    @Override
    public void onClick(View v) {
        // The banner is dismissed first, so the listener runs after it has started closing.
        dismiss();
        if(listener != null){
            listener.onNotificationClicked(notification);
        }
    }

    private void showAndAutoDismiss(boolean dismissing){
        try {
            if(contentView != null){
                // PopupWindow.showAtLocation does nothing while the window is already showing.
                // Dismissing first lets a new notification replace a visible one and replay the
                // entry animation.
                dismiss();
                showAtLocation(contentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            // hides the notification again after five seconds
            if(dismissing){
                // The no-argument Handler binds to the calling thread's Looper, so
                // showNotification must be called on a thread that has one, such as the main
                // thread.
                new Handler().postDelayed(() -> {
                    dismiss();
                }, 5000);
            }
        } catch (Exception e) {
        }
    }
}
