/*
 * Shows share targets for one link, plus a read-only field that copies the link to the clipboard.
 * The stlUrl flag chooses which targets appear. Each target forwards the link to the listener and
 * closes the popup. Copying shows a success message and also closes it.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.solsalor.android.R;
import com.solsalor.android.views.CustomTextInputLayout;

public class LinkSharePopup extends BasePopup {
    private static int layoutId8 = com.solsalor.android.R.layout.popup_link;

    private LinkShareListener listener;
    /**
     * Set once in the constructor. Every listener callback and the clipboard copy use this same
     * value.
     */
    private String link;

    public interface LinkShareListener {
        void onFacebookClick(String link);
        void onMessengerClick(String link);
        void onWhatsAppClick(String link);
        void onDownloadClick(String link);
        void onEmailClick(String link);
    }

    public LinkSharePopup(Activity context, String link, boolean stlUrl, LinkShareListener listener) {
        super(context);

        this.listener = listener;
        this.link = link;

        addContentLayout(layoutId8);

        setTitleVisible(false);

        enableSwipeDismiss();

        showDetailsPage();

        LinearLayout messengerView = contentView.findViewById(R.id.messengerView);
        LinearLayout facebookView = contentView.findViewById(R.id.facebookView);
        LinearLayout whatsAppView = contentView.findViewById(R.id.whatsAppView);
        LinearLayout emailView = contentView.findViewById(R.id.emailView);
        LinearLayout downloadView = contentView.findViewById(R.id.downloadView);

        messengerView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        whatsAppView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        downloadView.setOnClickListener(this);

        // Read-only field; tapping it copies the link
        CustomTextInputLayout linkInput = contentView.findViewById(R.id.customTextInput);
        linkInput.getEditText().setText(link);
        // Input type 0 is InputType.TYPE_NULL, so the field opens no keyboard and accepts no
        // typing.
        linkInput.getEditText().setInputType(0);
        linkInput.setListener(view -> copyLink());

        LinearLayout alertView = contentView.findViewById(R.id.alertView);
        // For an STL link, Facebook is hidden and the alert and download rows are shown; otherwise
        // it is the reverse. So exactly one of Facebook and download is visible.
        if (stlUrl) {
            facebookView.setVisibility(View.GONE);
            alertView.setVisibility(View.VISIBLE);
            downloadView.setVisibility(View.VISIBLE);
        } else {
            facebookView.setVisibility(View.VISIBLE);
            alertView.setVisibility(View.GONE);
            downloadView.setVisibility(View.GONE);
        }
    }

    public void copyLink() {
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text labeled "link" and holds the link unchanged.
        ClipData clip = ClipData.newPlainText("link", link);
        clipboard.setPrimaryClip(clip);

        new MessagePopup(activity).showSuccess(activity.getString(com.solsalor.android.R.string.link_copied_to_clipboard));

        dismiss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each option calls its listener method only if a listener exists, but dismisses the popup
        // either way.
        switch (v.getId()) {

            case R.id.facebookView:
                if (listener != null) {
                    listener.onFacebookClick(link);
                }

                dismiss();
                break;

            case R.id.messengerView:
                if (listener != null) {
                    listener.onMessengerClick(link);
                }

                dismiss();
                break;

            case R.id.whatsAppView:
                if (listener != null) {
                    listener.onWhatsAppClick(link);
                }

                dismiss();
                break;

            case R.id.emailView:
                if (listener != null) {
                    listener.onEmailClick(link);
                }

                dismiss();
                break;

            case R.id.downloadView:
                if (listener != null) {
                    listener.onDownloadClick(link);
                }

                dismiss();
                break;
        }
    }
}
