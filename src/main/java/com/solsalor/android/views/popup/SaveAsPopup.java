/*
 * Popup offering two actions, save and save-as. A click on either one notifies the optional
 * listener with the matching callback and then dismisses the popup.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;

public class SaveAsPopup extends BasePopup {

    @LayoutRes
    private static int layoutRes = R.layout.popup_save_as;
    private SaveListener listener;
    public SaveAsPopup(Activity activity, SaveListener listener) {
        super(activity);

        this.listener = listener;
        addContentLayout(layoutRes);
        setTitleVisible(false);
        enableSwipeDismiss();
        contentView.findViewById(R.id.saveView).setOnClickListener(this);
        contentView.findViewById(R.id.saveAsView).setOnClickListener(this);
        showDetailsPage();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this class handles its own two ids.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.saveView:
                // The listener may be null. The popup still dismisses either way.
                if(this.listener != null)
                    this.listener.onSave();
                dismiss();
                break;
            case R.id.saveAsView:
                if(this.listener != null)
                    this.listener.onSaveAs();
                dismiss();
                break;
        }
    }

    public interface SaveListener {
        public void onSave();
        public void onSaveAs();
    }
}
