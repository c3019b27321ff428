/*
 * Moves a model along X, Y and Z with three sliders and reports each change to a MoveListener as
 * an offset from the value last reported on that axis. setRanges must be called before use: it
 * fixes each axis's bounds, places each slider at the position of zero and attaches this popup as
 * the slider listener, which the constructor does not do. In updateBubble, slider positions become
 * values clamped to the bounds, while typed values go to onMoved as typed.
 */
package com.solsalor.android.views.popups.stl_control;

import android.app.Activity;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.views.popup.BasePopup;

public class MovePopup extends BasePopup implements View.OnClickListener, SliderView.ValueListener {

    @LayoutRes
    private static int moveLayout = R.layout.popup_stl_move;

    public interface MoveListener {
        void onMoveX(float offsetX);
        void onMoveY(float offsetY);
        void onMoveZ(float offsetZ);
    }

    private MoveListener listener;
    /**
     * Last value sent on each axis; it starts at 0 to match the zero position each slider is
     * placed at, so the first delta equals the first value.
     */
    private float lastX;
    private float lastY;
    private float lastZ;

    public float minX;
    public float minY;
    public float minZ;
    public float maxX;
    public float maxY;
    public float maxZ;


    public MovePopup(Activity act, MoveListener listener) {
        super(act);
        this.listener = listener;

        addContentLayout(moveLayout);
        setTitleVisible(false);
        enableSwipeDismiss();
        showDetailsPage();
    }

    /**
     * The min arguments are distances below zero and are stored negated, so passing minX 10 and
     * maxX 30 gives a range of -10 to 30.
     */
    public void setRanges(float minX, float minY, float minZ,
                           float maxX, float maxY, float maxZ) {
        this.minX = -minX;
        this.minY = -minY;
        this.minZ = -minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;

        SliderView view = contentView.findViewById(R.id.moveX);
        setupSlider(view, activity.getString(R.string.move_x));

        view = contentView.findViewById(R.id.moveY);
        setupSlider(view, activity.getString(R.string.move_y));

        view = contentView.findViewById(R.id.moveZ);
        setupSlider(view, activity.getString(R.string.move_z));
    }

    @Override
    public void onValueTyped(SliderView sv, float v) {
        onMoved(sv, v);
    }

    /**
     * Sends the value minus the axis's last value, then stores the value: moving X from 0 to 5 and
     * then to 3 sends +5 and then -2. Ids other than the three axes are ignored.
     */
    public void onMoved(SliderView view, float value) {
        if (listener == null)
            return;

        switch (view.getId()) {
            case R.id.moveX:
                listener.onMoveX(value - lastX);
                lastX = value;
                break;
            case R.id.moveY:
                listener.onMoveY(value - lastY);
                lastY = value;
                break;
            case R.id.moveZ:
                listener.onMoveZ(value - lastZ);
                lastZ = value;
                break;
        }
    }

    /**
     * Maps position 0..1 linearly onto min..max, so for -10..30 position 0.25 gives 40 × 0.25 − 10
     * = 0. The result is clamped, shown with one decimal and passed on as a move.
     */
    public void updateBubble(SliderView view, float value) {
        float n = 0;
        switch (view.getId()) {
            case R.id.moveX:
                n = (maxX - minX) * value + minX;
                if (n < minX) n = minX;
                else if (n > maxX) n = maxX;
                break;
            case R.id.moveY:
                n = (maxY - minY) * value + minY;
                if (n < minY) n = minY;
                else if (n > maxY) n = maxY;
                break;
            case R.id.moveZ:
                n = (maxZ - minZ) * value + minZ;
                if (n < minZ) n = minZ;
                else if (n > maxZ) n = maxZ;
                break;
        }

        String str = String.format("%.1f", n);
        view.getFluidSlider().setBubbleText(str);
        onMoved(view, n);
    }

    /**
     * The edit text and the bubble both read 0 because the slider is placed where the value is
     * zero.
     */
    private void setupSlider(SliderView view, String title) {
        view.setTitle(title);

        view.getEditText().setText("0");
        view.getFluidSlider().setBubbleText("0");

        switch (view.getId()) {
            case R.id.moveX:
                view.getFluidSlider().setPosition(computePosition(maxX, minX));
                view.getFluidSlider().setStartText(String.format("%.1f", minX));
                view.getFluidSlider().setEndText(String.format("%.1f", maxX));
                break;
            case R.id.moveY:
                view.getFluidSlider().setPosition(computePosition(maxY, minY));
                view.getFluidSlider().setStartText(String.format("%.1f", minY));
                view.getFluidSlider().setEndText(String.format("%.1f", maxY));
                break;
            case R.id.moveZ:
                view.getFluidSlider().setPosition(computePosition(maxZ, minZ));
                view.getFluidSlider().setStartText(String.format("%.1f", minZ));
                view.getFluidSlider().setEndText(String.format("%.1f", maxZ));
                break;
        }
        view.setListener(this);
    }

    // Slider position at which the value is zero.
    public float computePosition(float maxValue, float minValue) {
        // For -10..30 this is |-10 / 40| = 0.25; equal bounds return 0 instead of dividing by
        // zero.
        float delta = maxValue - minValue;
        if (delta != 0)
            return Math.abs(minValue/(maxValue - minValue));
        else
            return 0;
    }

    @Override
    public void onSliderChanged(SliderView sv, float v) {
        updateBubble(sv, v);
    }
}
