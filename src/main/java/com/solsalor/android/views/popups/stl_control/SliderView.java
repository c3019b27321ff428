/*
 * Compound view that pairs a FluidSlider with a text field for the same value, plus a pad button
 * that swaps which of the two is visible. Drags report raw positions from 0 to 1, and valid typed
 * numbers report parsed values, both through one ValueListener. Converting positions is left to
 * the listener or to getValue, which uses the stored min and max. Labels and bubble text are
 * formatted with the format strings held here.
 */
package com.solsalor.android.views.popups.stl_control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.ramotion.fluidslider.FluidSlider;

public class SliderView extends LinearLayout implements View.OnClickListener {

    private FluidSlider slider;
    private ImageView pad;
    private EditText valueEdit;

    public interface ValueListener {
        void onSliderChanged(SliderView view, float value);
        void onValueTyped(SliderView view, float value);
    }

    private ValueListener listener;

    /**
     * Bounds used by getValue and setCurrentValue; setMin and setMax also update the end labels.
     */
    private float minValue = 0f;
    private float maxValue = 100f;
    /**
     * bubbleFormat serves setCurrentValue and setBubbleFormatter, and textFormat serves the start
     * and end labels.
     */
    private String bubbleFormat = "%.0f";
    private String textFormat = "%.0f";

    public TextView title;

    public SliderView(Context context) {
        super(context);
        init(context);
    }

    public SliderView(Context context,
                      @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SliderView(Context context,
                      @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void showSlider() {
        slider.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden control's space, so the row does not change
        // size when toggled.
        valueEdit.setVisibility(View.INVISIBLE);
    }

    public void showEditor() {
        slider.setVisibility(View.INVISIBLE);
        valueEdit.setVisibility(View.VISIBLE);
    }

    public EditText getEditText() {
        return valueEdit;
    }

    public FluidSlider getFluidSlider() {
        return slider;
    }

    public Float getValue() {
        // The visible control decides the source: with 0..100, position 0.3 gives 0 + 0.3 × 100 =
        // 30. In editor mode the raw text is parsed, and anything unparseable returns null.
        if (slider.getVisibility() == View.VISIBLE) {
            return minValue + slider.getPosition() * (maxValue - minValue);
        } else {
            try {
                return Float.valueOf(valueEdit.getText().toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.padView) {
            if (slider.getVisibility() == View.VISIBLE)
                showEditor();
            else
                showSlider();
        }
    }

    public void setBubbleFormatter(String format) {
        bubbleFormat = format;
        slider.setBubbleText(String.format(format, getValue()));
    }

    public void setCurrentValue(float currentValue) {
        // Inverse of getValue's mapping: with 1..20, the value 10.5 gives (10.5 − 1) / 19 = 0.5.
        // The math is in floats, so equal bounds give NaN or infinity rather than an exception.
        float position = (currentValue - minValue) / (maxValue - minValue);
        slider.setPosition(position);
        valueEdit.setText(String.valueOf(currentValue));
        slider.setBubbleText(String.format(bubbleFormat, currentValue));
    }

    public void setFormatter(String format) {
        this.textFormat = format;
        // Re-applies the current bounds only to redraw both end labels in the new format.
        setMax(maxValue);
        setMin(minValue);
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setMax(float max) {
        maxValue = max;
        slider.setEndText(String.format(textFormat, maxValue));
    }

    public void setMin(float min) {
        minValue = min;
        slider.setStartText(String.format(textFormat, minValue));
    }

    public void setTitle(String name) {
        title.setText(name);
    }

    public void init(Context context) {
        // Inflates view_slider2 into this layout, so the child views are looked up under this
        // view.
        View root = inflate(getContext(), R.layout.view_slider2, this);
        slider = root.findViewById(R.id.sliderView);
        title = root.findViewById(R.id.titleView);
        pad = root.findViewById(R.id.padView);
        pad.setOnClickListener(this);


        valueEdit = root.findViewById(R.id.editText);
        valueEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Empty or blank text is ignored; commas become dots, so "1,5" parses as 1.5, and
                // text that still fails to parse is ignored.
                String value = s.toString().trim();
                if (value.length() > 0) {
                    value = value.replace(",", ".");
                    if (value.length() > 0) {
                        try {
                            float f = Float.valueOf(value);
                            if (listener != null && value != null && value.length() > 0)
                                listener.onValueTyped(SliderView.this, f);
                        }
                        catch (NumberFormatException e) {
                        }
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Passes the raw position from 0 to 1, not a value in min..max. The listener has a return
        // type, so the lambda returns null.
        slider.setPositionListener(pos -> {
            if (listener != null)
                listener.onSliderChanged(SliderView.this, pos);
            return null;
        });

        // With the default bounds and format, the labels start as 0 and 100.
        slider.setStartText(String.format(textFormat, minValue));
        slider.setEndText(String.format(textFormat, maxValue));

    }
}
