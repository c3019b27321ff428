/*
 * Lets the user pick a number of copies from 1 to 20 on a SliderView and hands the rounded count
 * to a DuplicateListener when next is pressed. The bubble follows the slider with the same
 * rounding. Typed values are not reported as they change; they are read only on next, through
 * SliderView.getValue.
 */
package com.solsalor.android.views.popups.stl_control;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.views.popup.BasePopup;

public class DuplicatePopup extends BasePopup implements View.OnClickListener, SliderView.ValueListener {

    @LayoutRes
    private static int duplicateLayout = R.layout.popup_stl_duplicate;

    private DuplicateListener callback;
    /**
     * Passed to the slider as its bounds; getValue maps position 0..1 onto them, so position 0
     * gives 1 and position 1 gives 20.
     */
    private int minCount = 1;
    private int maxCount = 20;

    public DuplicatePopup(Activity act, DuplicateListener listener) {
        super(act);
        callback = listener;

        addContentLayout(duplicateLayout);

        setTitleVisible(false);
        enableSwipeDismiss();

        showDetailsPage();
        SliderView slider = contentView.findViewById(R.id.duplicateView);
        setupSlider(slider, act.getString(R.string.number_of_copies));
        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);
    }

    public interface DuplicateListener {
        void onCopiesChosen(int copies);
    }

    private void setupSlider(SliderView slider, String title) {
        slider.setTitle(title);
        slider.setMin(minCount);
        slider.setMax(maxCount);
        slider.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // The bubble, the start label and the edit text all begin at minCount, 1.
        slider.getFluidSlider().setBubbleText(String.format("%d", minCount));
        slider.getFluidSlider().setStartText(String.format("%d", minCount));
        slider.getFluidSlider().setEndText(String.format("%d", maxCount));
        slider.getEditText().setText(String.valueOf(minCount));
        slider.setListener(this);
    }

    public void updateBubble(SliderView view, float value) {
        // Rounded as the chosen count is. Position 0.5 gives Math.round(19 * 0.5 + 1) = 11.
        int n = Math.round((maxCount - minCount) * value + minCount);
        view.getFluidSlider().setBubbleText(String.format("%d", n));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.buttonNext) {
            SliderView slider = contentView.findViewById(R.id.duplicateView);
            // Reads the slider position or, when the editor is showing, the parsed text, and null
            // sends nothing. A slider at 0.5 gives 1 + 0.5 × 19 = 10.5, which rounds to 11.
            Float copies = slider.getValue();

            if (callback != null && copies != null)
                callback.onCopiesChosen(Math.round(copies));
        }
    }

    /**
     * Nothing happens while text is typed; the text is read when next is pressed.
     */
    @Override
    public void onValueTyped(SliderView sv, float v) {
    }

    @Override
    public void onSliderChanged(SliderView sv, float v) {
        updateBubble(sv, v);
    }
}
