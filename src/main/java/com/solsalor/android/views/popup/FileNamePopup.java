/*
 * Asks for a file name, optionally prefilled, and hands the trimmed name to the caller's listener
 * once it is not empty. The popup then closes. The Next button and the field's listener both
 * submit.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;

public class FileNamePopup extends BasePopup {
    @LayoutRes
    private static int layoutId6 = com.solsalor.android.R.layout.popup_file_name;

    /**
     * May be null. In that case a valid submit does nothing and the popup stays open.
     */
    private FileNameListener listener;

    public interface FileNameListener {
        void onNameEntered(String fileName);
    }

    public FileNamePopup(Activity context, String fileName, FileNameListener listener) {
        super(context);

        this.listener = listener;
        addContentLayout(layoutId6);

        setTitleVisible(false);

        enableSwipeDismiss();

        contentView.findViewById(com.solsalor.android.R.id.buttonNext).setOnClickListener(this);

        ((CustomTextInputLayout) contentView.findViewById(com.solsalor.android.R.id.fileNameView)).setListener(() -> submitFileName());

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

        // The field is filled only when a name is given; with null, the field keeps whatever the
        // layout sets.
        if (fileName != null) {
            ((CustomTextInputLayout) contentView.findViewById(R.id.fileNameView)).getEditText().setText(fileName);
        }

        showDetailsPage();
    }

    public void submitFileName() {
        String fileName = ((CustomTextInputLayout)contentView.findViewById(com.solsalor.android.R.id.fileNameView)).getEditText().getText().toString().trim();

        // Input of only spaces trims to an empty string and is rejected here with an error popup.
        Text error = validateFileName(fileName);
        if (error != null) {
            new MessagePopup(activity).showError(error.text);
        } else {
            if (listener != null) {
                listener.onNameEntered(fileName);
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
                submitFileName();
                break;
        }
    }

    public Text validateFileName(String fileNameStr) {
        if ((fileNameStr == null || fileNameStr.length() == 0)) {
            return new Text(activity.getString(com.solsalor.android.R.string.please_enter_a_file_name));
        }
        return null;
    }
}
