/*
 * Rotates a model around X, Y and Z with three sliders that each span -180 to 180 degrees and
 * start centred at 0. updateBubble turns slider moves into degrees. Both those degrees and typed
 * values go through onMoved, which reports to the RotationListener only the change since the angle
 * last reported on that axis.
 */
package com.solsalor.android.views.popups.stl_control;

import android.app.Activity;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.views.popup.BasePopup;

public class RotationPopup extends BasePopup implements View.OnClickListener, SliderView.ValueListener {

    @LayoutRes
    private static int rotationLayout = R.layout.popup_stl_rotation;

    public interface RotationListener {
        void onRotateX(float deltaX);
        void onRotateY(float deltaY);
        void onRotateZ(float deltaZ);
    }

    private RotationListener listener;
    /**
     * Last angle sent on each axis; 0 matches the centred start, so the first report carries the
     * full angle.
     */
    private float lastX;
    private float lastY;
    private float lastZ;

    public RotationPopup(Activity act, RotationListener listener) {
        super(act);

        this.listener = listener;

        addContentLayout(rotationLayout);

        setTitleVisible(false);
        enableSwipeDismiss();

        showDetailsPage();

        SliderView view = contentView.findViewById(R.id.rotateX);
        setupSlider(view, act.getString(R.string.rotate_x));
        view = contentView.findViewById(R.id.rotateY);
        setupSlider(view, act.getString(R.string.rotate_y));
        view = contentView.findViewById(R.id.rotateZ);
        setupSlider(view, act.getString(R.string.rotate_z));
    }

    private void setupSlider(SliderView view, String title) {
        view.setTitle(title);
        // Position 0.5 is 0 degrees under updateBubble's mapping, so the slider, the text and the
        // bubble agree at the start.
        view.getFluidSlider().setPosition(0.5f);
        view.getEditText().setText("0");
        view.getFluidSlider().setBubbleText("0º");
        view.getFluidSlider().setStartText(String.format("%d", -180));
        view.getFluidSlider().setEndText(String.format("%d", 180));
        view.setListener(this);
    }

    @Override
    public void onValueTyped(SliderView sv, float v) {
        onMoved(sv, v);
    }

    /**
     * Moving X to 90 and then to 45 sends +90 and then -45; ids other than the three axes are
     * ignored.
     */
    public void onMoved(SliderView view, float value) {
        if (listener == null)
            return;

        switch (view.getId()) {
            case R.id.rotateX:
                listener.onRotateX(value - lastX);
                lastX = value;
                break;
            case R.id.rotateY:
                listener.onRotateY(value - lastY);
                lastY = value;
                break;
            case R.id.rotateZ:
                listener.onRotateZ(value - lastZ);
                lastZ = value;
                break;
        }
    }

    // Maps slider position 0..1 to -180..180 degrees.
    public void updateBubble(SliderView view, float value) {
        // Position 0.25 gives -(0.25 × 360) = -90 and 0.75 gives 90, while exactly 0.5 leaves n at
        // 0; the angle is shown with no decimals and passed on as a rotation.
        float n = 0;
        if (value < 0.5)
            n = -(float)((0.5 - value) * 360.0);
        else if (value > 0.5)
            n = (float)((value - 0.5) * 360.0);

        String pad2Str = String.format("%.0fº", n);
        view.getFluidSlider().setBubbleText(pad2Str);
        onMoved(view, n);
    }

    @Override
    public void onSliderChanged(SliderView sv, float v) {
        updateBubble(sv, v);
    }
}
