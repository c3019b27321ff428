/*
 * Shows a full-width banner at the top of the screen for loading, error or success messages. Each
 * show method sets the background, text, icon and spinner for its state. It then calls
 * showAnchored, which dismisses any current display and shows the popup again. Error and success
 * close themselves after 4000 ms, while loading stays until dismissed. Tapping the banner
 * dismisses it unless disableTouch was called.
 */
package com.solsalor.android.views.popup;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;

public class MessagePopup extends PopupWindow implements View.OnClickListener {

    @LayoutRes
    private static int layoutRes = R.layout.popup_msg;

    public Context context;
    public View contentView;

    private TextView messageView;
    private ImageView iconView;
    private ProgressBar loadingBar;
    private ProgressBar progressBar;
    private RelativeLayout container;
    private Handler dismissHandler;

    public MessagePopup(Context context) {
        super();

        // A null context leaves every view field null. The setters below check for that and do
        // nothing.
        if (context == null) return;
        this.context = context;

        setFocusable(true);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupAnimationTop);

        contentView = View.inflate(context, layoutRes, null);
        setContentView(contentView);

        messageView = contentView.findViewById(R.id.textView);
        iconView = contentView.findViewById(R.id.iconView);
        loadingBar = contentView.findViewById(R.id.loadingView);
        progressBar = contentView.findViewById(R.id.progressView);
        container = contentView.findViewById(R.id.container);
        container.setOnClickListener(this);
    }

    public void setMessage(String message) {
        if (messageView == null) return;
        messageView.setText(message);
    }

    public void showError(String message) {
        if (container == null) return;
        container.setBackground(context.getResources().getDrawable(R.drawable.shape_popup_msg_error));
        // The container and icon tags hold the resource id of the drawable last applied, so that
        // id can be read back from the views.
        container.setTag(R.drawable.shape_popup_msg_error);
        messageView.setText(message);
        iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_error_circle));
        iconView.setTag(R.drawable.ic_error_circle);
        iconView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        showAnchored(true);
    }

    public void showLoading(String message) {
        if (container == null) return;
        container.setBackground(context.getResources().getDrawable(R.drawable.shape_popup_msg_loading));
        container.setTag(R.drawable.shape_popup_msg_loading);
        messageView.setText(message);
        // Loading hides the icon, shows the spinner, and passes false so no auto-dismiss is
        // scheduled.
        iconView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        showAnchored(false);
    }

    public void showSuccess(String message) {
        if (container == null) return;
        container.setBackground(context.getResources().getDrawable(R.drawable.shape_popup_msg_succeed));
        container.setTag(R.drawable.shape_popup_msg_succeed);
        messageView.setText(message);
        iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle));
        iconView.setTag(R.drawable.ic_check_circle);
        iconView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        showAnchored(true);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Shows the separate progress bar with the given value. No show method hides it, so it stays
     * visible through later state changes.
     */
    public void setProgress(int progress) {
        if (progressBar == null) return;
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the tap-to-dismiss listener and turns off focus and outside touches. The banner then
     * closes only through code or its timer.
     */
    public void disableTouch () {
        if (container == null) return;
        container.setOnClickListener(null);
        setFocusable(false);
        setOutsideTouchable(false);
    }

    private void showAnchored(boolean autoClose) {
        try {
            if (contentView != null) {
                // Cancels the timer of an earlier error or success display before showing again.
                // This keeps a loading state shown afterwards from being closed by the old 4000 ms
                // callback.
                if (dismissHandler != null) dismissHandler.removeCallbacksAndMessages(null);
                // Dismissing first lets the same popup be shown again at the top centre with its
                // new content.
                dismiss();
                showAtLocation(contentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }

            if (autoClose) {

                try {
                    // Creates a Handler on the calling thread and posts dismiss after 4000 ms.
                    // Exceptions here and in the show step above are swallowed, so a failed show
                    // throws nothing to the caller.
                    dismissHandler = new Handler();
                    dismissHandler.postDelayed(this::dismiss, 4000);
                }
                catch (IllegalArgumentException exception) {
                    // Just ignore.
                }
            }

        } catch (Exception e) {
            // Just ignore.
        }

    }
}
