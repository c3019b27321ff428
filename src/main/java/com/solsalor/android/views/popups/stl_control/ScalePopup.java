/*
 * Scales a model with X, Y and Z sliders whose positions map to factors from 0.1 to 10. When the
 * uniform checkbox is ticked, only the X slider is shown, titled as plain scale, and every change
 * goes to onUniformScale; otherwise each slider reports its own axis. The constructor sets up all
 * three sliders and then applies the uniform layout. onScaled picks the route from the checkbox
 * state, not from which sliders are visible.
 */
package com.solsalor.android.views.popups.stl_control;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.views.popup.BasePopup;

public class ScalePopup extends BasePopup implements View.OnClickListener, SliderView.ValueListener {

    @LayoutRes
    private static int scaleLayout = R.layout.popup_stl_scale;

    public interface ScaleListener {
        void onUniformScale(float value);
        void onScaleZ(float value);
        void onScaleY(float value);
        void onScaleX(float value);
    }

    /**
     * The slider range before the division by ten, so 1..100 becomes factors 0.1..10.
     */
    private int minScale = 1;
    private int maxScale = 100;
    private ScaleListener listener;
    private CheckBox uniformCheck;

    public ScalePopup(Activity act, ScaleListener listener) {
        super(act);

        this.listener = listener;
        addContentLayout(scaleLayout);
        setTitleVisible(false);
        enableSwipeDismiss();

        showDetailsPage();

        uniformCheck = contentView.findViewById(R.id.uniformCheck);
        // Ticking or unticking only switches the layout; onScaled reads the checkbox on every
        // change.
        uniformCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            setUniform(b);
        });

        SliderView slider = contentView.findViewById(R.id.scaleX);
        setupSlider(slider, act.getString(R.string.scale_x));
        slider = contentView.findViewById(R.id.scaleY);
        setupSlider(slider, act.getString(R.string.scale_y));
        slider = contentView.findViewById(R.id.scaleZ);
        setupSlider(slider, act.getString(R.string.sacale_z));

        setUniform(true);
    }

    @Override
    public void onValueTyped(SliderView sv, float v) {
        onScaled(sv, v);
    }

    public void setUniform(boolean isUniform) {
        // Hides Y and Z with GONE and retitles X; the hidden sliders keep their positions.
        if (isUniform) {
            SliderView slider = contentView.findViewById(R.id.scaleX);
            slider.setTitle(activity.getString(R.string.scale));

            slider = contentView.findViewById(R.id.scaleY);
            slider.setVisibility(View.GONE);
            slider = contentView.findViewById(R.id.scaleZ);
            slider.setVisibility(View.GONE);
        } else {
            SliderView slider = contentView.findViewById(R.id.scaleX);
            slider.setTitle(activity.getString(R.string.scale_x));

            slider = contentView.findViewById(R.id.scaleY);
            slider.setVisibility(View.VISIBLE);
            slider = contentView.findViewById(R.id.scaleZ);
            slider.setVisibility(View.VISIBLE);
        }
    }

    // The slider range is shown divided by ten.
    public void updateBubble(SliderView view, float value) {
        // Position 0 gives 1 / 10 = 0.1 and position 1 gives 100 / 10 = 10.0; the whole factor is
        // sent, not a change.
        float n = ((maxScale - minScale) * value + minScale) / 10f;
        String pad2Str = String.format("%.1f", n);
        view.getFluidSlider().setBubbleText(pad2Str);

        onScaled(view, n);
    }

    private void setupSlider(SliderView slider, String title) {
        slider.setTitle(title);

        // Aims at a factor of 1. For 1..100 this is 9 / 99, about 0.091.
        float value = (10f - minScale) / (maxScale - minScale);
        slider.getFluidSlider().setPosition(value);
        slider.getFluidSlider().setBubbleText(String.format("%.1f", 1f));
        // Integer division: 1 / 10 is 0 and 100 / 10 is 10, so the start label reads 0.
        slider.getFluidSlider().setStartText(String.format("%d", minScale / 10));
        slider.getFluidSlider().setEndText(String.format("%d", maxScale / 10));
        // The text shows the factor 1 that the start position aims at.
        slider.getEditText().setText(String.valueOf(1));
        slider.setListener(this);
    }

    public void onScaled(SliderView view, float value) {
        // A typed value arrives here unconverted, so typing 2 sends a factor of 2, while slider
        // values come already divided by ten.
        if (listener == null)
            return;

        if (uniformCheck.isChecked()) {
            listener.onUniformScale(value);
        } else {
            switch (view.getId()) {
                case R.id.scaleX:
                    listener.onScaleX(value);
                    break;
                case R.id.scaleY:
                    listener.onScaleY(value);
                    break;
                case R.id.scaleZ:
                    listener.onScaleZ(value);
                    break;
            }
        }
    }

    @Override
    public void onSliderChanged(SliderView sv, float v) {
        updateBubble(sv, v);
    }
}
