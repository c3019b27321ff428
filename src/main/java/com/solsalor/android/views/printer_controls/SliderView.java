/*
 * Wraps a FluidSlider with a title, icon and info label to show one printer value for a
 * SliderMode: a current reading and a target the user can drag. setMode() sets the range, labels
 * and slider callbacks, and the slider position maps linearly onto minValue..maxValue. During a
 * drag, tracking blocks outside update() calls and colour changes. Releasing the slider refreshes
 * the labels and colour and sends the new target to the SliderListener.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.printer2.TemperatureFragment;
import com.ramotion.fluidslider.FluidSlider;

import kotlin.Unit;

public class SliderView extends LinearLayout
{
    public enum SliderMode { BED, EXTRUSOR, FAN, FEED_RATE, FLOW_RATE, CHAMBER }
    private FluidSlider slider;
    private Context context;
    private TextView titleView;
    private TextView infoView;
    private ImageView iconView;
    private ImageView settingsView;
    public SliderMode mode;
    private SliderListener listener;

    private int minValue = 0;
    private int maxValue = 100;
    private float currentValue = 0;
    public float targetValue = 0;
    /**
     * True between the slider's begin-tracking and end-tracking callbacks.
     */
    private boolean tracking = false;

    public interface SliderListener
    {
        void onSliderValueChanged(SliderView.SliderMode mode, SliderView sliderView, float requestedValue);
    }

    public SliderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SliderView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SliderView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Rate modes keep whatever colour they have. For the other modes, the bar uses the accent
     * colour when no target is set and the reading is below 40. Otherwise it is coloured by
     * TemperatureFragment.colorForRatio, with the target and reading truncated to ints.
     */
    private void updateColorBar()
    {
        if (mode == SliderMode.FLOW_RATE || mode == SliderMode.FEED_RATE ||  tracking) return;

        if (targetValue == 0 && currentValue < 40)
            slider.setColorBar(context.getResources().getColor(R.color.colorAccent));
        else
            slider.setColorBar(TemperatureFragment.colorForRatio(context, (int) targetValue, (int) currentValue));
        slider.invalidate();
        invalidate();
    }

    private void updateLabels()
    {
        // Temperature modes show reading/target with one decimal on the reading: a reading of
        // 23.46 with target 0 gives "23.5/Off", and with target 210 gives "23.5/210". The fan
        // shows the off string at 0; the other cases show only the integer target.
        if (mode == SliderMode.BED || mode == SliderMode.EXTRUSOR || mode == SliderMode.CHAMBER)
        {
            if (targetValue == 0)
            {
                infoView.setText(String.format("%.1f/Off", currentValue));
                slider.setBubbleText("Off");
            }
            else
            {
                String value = String.valueOf((int)targetValue);
                slider.setBubbleText(value);
                infoView.setText(String.format("%.1f/%s", currentValue, value));
            }
        }
        else if ((targetValue == 0) && (mode == SliderMode.FAN))
        {
            infoView.setText(getContext().getString(R.string.off));
            slider.setBubbleText(getContext().getString(R.string.off));
        }
        else
        {
            String value = String.valueOf((int) targetValue);
            slider.setBubbleText(value);
            infoView.setText(String.format("%s", value));
        }
    }

    public void notifyChanged()
    {
        updateLabels();
        updateColorBar();

        if (listener != null)
        {
            // The listener receives the target that the drag has already written through the
            // position listener.
            listener.onSliderValueChanged(mode, this, targetValue);
        }
    }

    // A target of -1 keeps the current target value
    public void update(float currentValue, float targetValue, boolean config)
    {
        // Outside updates are dropped during a drag so they cannot move the slider under the
        // user's finger or overwrite the dragged target.
        if (tracking) return;

        this.currentValue = currentValue;

        if (targetValue != -1) this.targetValue = targetValue;
        updateLabels();
        updateColorBar();

        // Maps the target into 0..1: EXTRUSOR (0 to 250) with target 200 gives 0.8, and FEED_RATE
        // (50 to 150) with target 100 gives 0.5.
        slider.setPosition((this.targetValue - minValue) / (float)(maxValue - minValue));
    }

    public void setListener(SliderListener listener)
    {
        this.listener = listener;
    }

    public void init(Context context)
    {
        this.context = context;

        View view = LinearLayout.inflate(getContext(), R.layout.view_slider, this);
        slider = view.findViewById(R.id.sliderView);
        titleView = view.findViewById(R.id.titleView);
        infoView = view.findViewById(R.id.infoView);
        settingsView = view.findViewById(R.id.settingsView);
        iconView = view.findViewById(R.id.iconView);
    }

    /**
     * Needs init() to have run first. FEED_RATE and FLOW_RATE call update only after their new
     * range is set, so 100 lands at position 0.5 in both.
     */
    public void setMode(SliderMode mode)
    {
        this.mode = mode;
        switch (mode)
        {
            case EXTRUSOR:
                titleView.setText(getContext().getString(R.string.hot_end_state));
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_extrusor));
                iconView.setTag(R.drawable.ic_extrusor);
                settingsView.setVisibility(VISIBLE);
                maxValue = 250;
                infoView.setText("0/0");
                break;
            case BED:
                titleView.setText(getContext().getString(R.string.bed_state));
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bed));
                iconView.setTag(R.drawable.ic_bed);
                settingsView.setVisibility(VISIBLE);
                maxValue = 80;
                infoView.setText("0/0");
                break;
            case FAN:
                titleView.setText(getContext().getString(R.string.fan_state));
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_fan));
                iconView.setTag(R.drawable.ic_fan);
                settingsView.setVisibility(GONE);
                maxValue = 100;
                infoView.setText("0");
                slider.setBubbleText(getContext().getString(R.string.off));
                break;
            case FEED_RATE:
                currentValue = targetValue = 100;
                titleView.setText(getContext().getString(R.string.feed_rate_state));
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_speed));
                iconView.setTag(R.drawable.ic_speed);
                settingsView.setVisibility(GONE);
                minValue = 50;
                maxValue = 150;
                infoView.setText("0");
                update(100, 100, false);
                break;
            case FLOW_RATE:
                titleView.setText(getContext().getString(R.string.flow_rate_state));
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_extrusor2));
                iconView.setTag(R.drawable.ic_extrusor2);
                settingsView.setVisibility(GONE);
                minValue = 75;
                maxValue = 125;
                infoView.setText("0");
                update(100, 100, false);
                break;
            case CHAMBER:
                titleView.setText(getContext().getString(R.string.chamber_state));
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chamber));
                iconView.setTag(R.drawable.ic_chamber);
                settingsView.setVisibility(VISIBLE);
                maxValue = 150;
                infoView.setText("0/0");
                break;
        }
        slider.setStartText(String.format("%d", minValue));
        slider.setEndText(String.format("%d", maxValue));

        slider.setPositionListener(pos ->
        {
            // The inverse of the mapping in update(), truncated to an int: position 0.5 on
            // FLOW_RATE (75 to 125) gives 100. Only the labels refresh here; the listener waits
            // for the drag to end.
            targetValue = (int)(pos * (maxValue - minValue) + minValue);
            updateLabels();
            return null;
        });

        slider.setBeginTrackingListener(() -> {
            // Starting a drag switches the bar to the accent colour, and updateColorBar() leaves
            // it that way until tracking ends.
            tracking = true;
            slider.setColorBar(context.getResources().getColor(R.color.colorAccent));
            return null;
        });

        slider.setEndTrackingListener(() -> {
            // tracking must be cleared before notifyChanged(), or updateColorBar() would still
            // return early and the bar would keep the accent colour.
            tracking = false;
            notifyChanged();
            return Unit.INSTANCE;
        });
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }
}
