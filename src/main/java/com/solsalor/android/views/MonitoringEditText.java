/*
 * Text input field that tells an optional listener when the user pastes through the text context
 * menu. Other menu actions pass through unchanged.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class MonitoringEditText extends TextInputEditText {

    private PasteListener pasteListener;

    public void notifyPaste() {
        if (pasteListener != null) {
            pasteListener.onPaste();
        }
    }

    /**
     * The base class handles the action first, so the listener runs after the paste has been
     * applied. It is notified whether or not the base reported the action as consumed.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.paste:
                notifyPaste();
                break;
        }
        return consumed;
    }

    public MonitoringEditText(Context context) {
        super(context);
    }

    public void setPasteListener(PasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitoringEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface PasteListener {
        void onPaste();
    }
}
