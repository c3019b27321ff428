/*
 * Asks for a folder name, optionally prefilled, and passes the trimmed name to the caller's
 * listener if it is not empty. The popup then closes. The Next button and the field's listener
 * both submit. The name field uses the fileNameView id within this layout.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;

public class FolderNamePopup extends BasePopup {
    @LayoutRes
    private static int layoutId7 = com.solsalor.android.R.layout.popup_folder_name;

    /**
     * May be null. In that case a valid submit does nothing and the popup stays open.
     */
    private FolderNameListener listener;

    public interface FolderNameListener {
        void onNameEntered(String folderName);
    }

    /**
     * The fileName argument is the folder name used to prefill the field, if it is not null.
     */
    public FolderNamePopup(Activity context, String fileName, FolderNamePopup.FolderNameListener listener) {
        super(context);

        this.listener = listener;
        addContentLayout(layoutId7);

        setTitleVisible(false);

        enableSwipeDismiss();

        contentView.findViewById(com.solsalor.android.R.id.buttonNext).setOnClickListener(this);

        ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.fileNameView)).setListener(() -> submitFolderName());

        View activityRootView = context.findViewById(android.R.id.content);

        // Shift the popup above the soft keyboard
        final View rootView = activityRootView;
        addLayoutListener(activityRootView, () -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            // The offset is the hidden part of the root view plus a 120 margin. For example, a
            // 1800 root with a 1000 visible frame gives 920.
            int heightDiff = rootView.getHeight() - r.height() + 120;
            update(0, heightDiff, -1, -1);
        });

        if (fileName != null) {
            ((CustomTextInputLayout) contentView.findViewById(R.id.fileNameView)).getEditText().setText(fileName);
        }

        showDetailsPage();
    }

    public void submitFolderName() {
        String folderName = ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.fileNameView)).getEditText().getText().toString().trim();

        // Input of only spaces trims to an empty string and is rejected here with an error popup.
        Text error = validateFolderName(folderName);
        if (error != null) {
            new MessagePopup(activity).showError(error.text);
        } else {
            if (listener != null) {
                listener.onNameEntered(folderName);
                // The popup closes only after the listener has received the name.
                dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            case R.id.buttonNext:
                submitFolderName();
                break;
        }
    }

    public Text validateFolderName(String folderNameStr) {
        if ((folderNameStr == null || folderNameStr.length() == 0)) {
            return new Text(activity.getString(com.solsalor.android.R.string.please_enter_a_folder_name));
        }
        return null;
    }
}
