/*
 * Loads a TextView's typeface from the app's assets under fonts/, using the file name given by the
 * first attribute of the TextViewWithFont styleable in XML. The constructors that take attributes
 * read that name and call loadFont, and loadFont can also be called later to switch fonts.
 */
package com.solsalor.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.solsalor.android.R;

@SuppressLint("AppCompatCustomView")
public class TextViewWithFont extends TextView {

    public TextViewWithFont(Context context) {
        super(context);
    }

    /**
     * Index 0 is the first attribute declared in the TextViewWithFont styleable; recycle returns
     * the TypedArray once the name has been read.
     */
    private void applyAttributes (Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
        String font = a.getString(0);
        loadFont(context, font);
        a.recycle();
    }

    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public TextViewWithFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    /**
     * If the attribute was absent, the null name becomes the path "fonts/null", which fails like
     * any missing asset: the error is logged, false is returned and the current typeface is kept.
     */
    public boolean loadFont(Context context, String customFont) {

        Typeface tf = null;
        try {
            // createFromAsset throws when the asset cannot be found or read, which is why the call
            // is wrapped in a catch.
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont);
        } catch (Exception e) {
            Log.e("TextView", "Unable to load typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
