/*
 * Image view that recolours its drawable from a colour state list. The list comes from the first
 * attribute of the TintableImageView styleable, or from setTint. On every drawable state change,
 * such as pressed or selected, the colour matching the current state is applied as a colour
 * filter. The single-argument constructor reads no attributes, so its tint stays null until
 * setTint is called.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.solsalor.android.R;

/**
 * tintable image view
 */
public class TintableImageView extends AppCompatImageView {

    private Context context;
    private ColorStateList tintList;

    public TintableImageView(Context context) {
        super(context);
        // Stores context so that setTint can resolve colour resources.
        this.context = context;
    }

    public TintableImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(final Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;
        TypedArray attributes = context
                .obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);

        // Index 0 is the first attribute in the styleable.
        tintList = attributes.getColorStateList(0);

        // The colour list has already been extracted, so the TypedArray can be recycled before the
        // tint is used.
        attributes.recycle();
        if (tintList != null) {
            applyTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Stateful and plain colour lists are both applied.
        if (tintList != null) {
            applyTint();
        }
    }

    private void applyTint() {
        // Uses colour value 0 when the list has no entry for the current drawable state.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
    public void setTint(@ColorRes int id){
        if(context != null){
            // The new list is only stored here. It reaches the drawable at the next
            // drawableStateChanged call.
            tintList = ContextCompat.getColorStateList(context,id);
        }
    }
}
