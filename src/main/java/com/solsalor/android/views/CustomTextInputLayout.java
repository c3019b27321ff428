/*
 * TextInputLayout that hooks its inner EditText after the first layout pass, passes focus, click
 * and Enter or Done events to optional listeners, and hides the floating hint of an empty field
 * while it is unfocused. Setup is deferred with a one-shot global layout listener so that
 * getEditText can find the attached child. Listeners set before that point are read when setup
 * runs.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputLayout;

public class CustomTextInputLayout extends TextInputLayout implements View.OnFocusChangeListener, View.OnClickListener {
    private EditText editText;
    private TextInputLayout hintLayout;
    private ClickListener clickListener;
    private FocusListener focusListener;
    private ActionListener actionListener;
    /**
     * When false, updateHint does nothing and the hint stays as configured.
     */
    private boolean animated = true;
    private boolean toggled = false;
    public CustomTextInputLayout(Context context) {
        super(context);
        hintLayout = this;
        registerLayoutListener(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        hintLayout = this;
        registerLayoutListener(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hintLayout = this;
        registerLayoutListener(context);
    }

    public interface ClickListener {
        void onClick(View view);
    }

    public interface FocusListener {
        void onFocus(View view, boolean hasFocus);
    }

    public interface ActionListener {
        void onAction();
    }

    @Override
    public void onClick(View view) {
        toggled = !toggled;
        // A click always applies the focused hint state, whatever the current focus.
        updateHint(true);
        if (clickListener != null) clickListener.onClick(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        updateHint(hasFocus);
        if (focusListener != null) focusListener.onFocus(view, hasFocus);
    }

    public void setAnimated(boolean isAnimated) {
        this.animated = isAnimated;
        this.setHintAnimationEnabled(isAnimated);
    }

    public void setListener(ClickListener listener) {
        clickListener = listener;
        // A click listener makes the field unfocusable by touch, so taps arrive as clicks instead
        // of opening the keyboard. If setup has not run yet, setupEditText applies the same rule.
        if (editText != null) editText.setFocusableInTouchMode(false);
    }

    public void setListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setListener(FocusListener listener) {
        focusListener = listener;
    }

    private void registerLayoutListener(Context context) {
        TextInputLayout layout = this;
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so setup runs once per view
                // rather than on every layout.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initEditText(CustomTextInputLayout.this);
            }
        });
    }

    static void initEditText(CustomTextInputLayout layout) {
        layout.setupEditText();
    }

    private void setupEditText() {
        editText = getEditText();
        if (editText != null) {
            editText.setOnFocusChangeListener(this);
            editText.setOnClickListener(this);
            // setTextSize with a single float uses scaled pixels, so this sets 16sp.
            editText.setTextSize(16);
            if (clickListener != null) editText.setFocusableInTouchMode(false);
            editText.setOnEditorActionListener((textView, actionId, event) -> {
                // Fires the action listener for a hardware Enter key event or for the IME Done
                // action. Returning false keeps the editor's default handling.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (actionListener != null) actionListener.onAction();
                }
                return false;
            });
        }
    }

    /**
     * Expects setupEditText to have set editText. Only an empty or blank field changes: focus
     * shows the hint with animation and a bottom margin of -8 pixels, and losing focus hides it
     * with a zero margin. The cast assumes the EditText sits in a FrameLayout.
     */
    public void updateHint(boolean hasFocus) {
        if (!animated) return;
        boolean emptyHint = (editText.getText() == null || editText.getText().toString().trim().length() == 0);
        if (!emptyHint) return;
        hintLayout.setHintAnimationEnabled(hasFocus);
        hintLayout.setHintEnabled(hasFocus);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, hasFocus ? -8 : 0);
        editText.setLayoutParams(layoutParams);
    }
}
