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
        // Only this constructor stores context, so setTint has an effect only on views built in
        // code through it.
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
        TypedArray attributes = context
                .obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);

        // Index 0 is the first attribute of the styleable array; this is null when the attribute
        // is not set.
        tintList = attributes.getColorStateList(0);

        attributes.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list is never applied, so it leaves the image untinted.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        // When no state in the list matches, the filter colour falls back to 0.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
    /**
     * Only replaces the list; the new tint appears on the next drawable state change.
     */
    public void setTint(@ColorRes int id){
        if(context != null){
            tintList = ContextCompat.getColorStateList(context,id);
        }
    }
}
