/*
 * Single-button message popup. Title, subtitle and button label are each shown when non-null and
 * hidden when null. A click on the next button calls the optional listener and then dismisses the
 * popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.solsalor.android.R;

public class SingleMessagePopup extends BasePopup implements View.OnClickListener {

    @LayoutRes
    private static int layoutRes = R.layout.popup_single_message;
    private NextListener listener;
    public SingleMessagePopup(Activity activity, String title, String subtitle, String button, NextListener listener) {
        super(activity);

        this.listener = listener;
        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();
        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);
        // setTextOrHide looks its views up in contentView, so these calls come after the content
        // layout is added.
        setTitle(title);
        setSubtitle(subtitle);
        setButtonText(button);
        showDetailsPage();
    }

    public void setButtonText(String text){
        setTextOrHide(R.id.btnText,text);
    }

    public void setSubtitle(String subtitle) {

        setTextOrHide(R.id.subtitleView,subtitle);
    }

    public void setTitle(String title) {
        setTextOrHide(R.id.titleView,title);
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.buttonNext:

                // With no listener the click only dismisses.
                if(this.listener != null)
                    this.listener.onNext();
                dismiss();
                break;
        }
    }

    /**
     * Only null hides the view. An empty string keeps the view visible with no text.
     */
    private void setTextOrHide(@IdRes int id, String text){
        TextView view = contentView.findViewById(id);
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
    public interface NextListener {
        void onNext();
    }

}
