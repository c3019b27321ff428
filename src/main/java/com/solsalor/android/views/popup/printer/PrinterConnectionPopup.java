/*
 * Shows a full-screen popup from the bottom that asks the user to confirm a printer connection.
 * Tapping next calls the confirm listener, if one was given, and then dismisses the popup.
 */
package com.solsalor.android.views.popup.printer;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;

public class PrinterConnectionPopup extends PopupWindow implements View.OnClickListener {

    @LayoutRes
    private static int printerLayout = R.layout.popup_suggestion_printer_connection;
    
    public interface ConfirmListener {
        void onConfirm();
    }

    private ConfirmListener listener;
    private View contentView;

    public PrinterConnectionPopup(Activity act, ConfirmListener listener) {
        super(act);
        this.listener = listener;

        // Focusable and matched to the parent in both dimensions, so it covers the screen; the
        // drawable is fully transparent.
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimationBottom);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        contentView = View.inflate(act, printerLayout, null);
        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);
        setContentView(contentView);
    }

    public void show() {
        if (contentView != null) {
            // Anchored by contentView and placed at the bottom centre with no offset.
            showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the next button is handled, and the listener runs before dismiss, while the popup
        // is still showing.
        if (view.getId() == R.id.buttonNext) {
            if (listener != null) {
                listener.onConfirm();
            }

            dismiss();
        }
    }
}
