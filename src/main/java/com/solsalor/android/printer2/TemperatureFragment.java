/*
 * Shows a live temperature chart and a column of heater and fan sliders for a printer.
 * onCreateView builds one HeaterChannel for the bed, one per extruder and one for an optional
 * chamber, then setupPlot and setupSliders attach two plot series and a slider to each. Printer
 * callbacks write current and target values into the channels on the UI thread and recolour their
 * lines. A background TemperatureSampler, started in onResume and stopped in onPause, appends each
 * channel's values to a rolling buffer every sample period and tells PlotRedrawer to repaint.
 * Slider moves are sent to the controller as new targets.
 */
package com.solsalor.android.printer2;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.androidplot.Plot;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.ui.widget.Widget;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.solsalor.android.R;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.views.printer_controls.LockedView;
import com.solsalor.android.views.printer_controls.SliderView;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Printer temperature screen
 */

public class TemperatureFragment extends PrinterBaseFragment implements SliderView.SliderListener {
    private PlotRedrawer redrawer;
    private TemperatureSampler sampler;
    private Thread samplerThread;
    private XYPlot plot;
    public static int SAMPLE_PERIOD_MS = 3000;
    public static int WINDOW_MINUTES = 5;
    /**
     * With the defaults, 5 * 60 * 1000 / 3000 = 100 samples fill the plotted window; the series
     * size and the trimming in recordSample both depend on this count.
     */
    public static int MAX_POINTS = (WINDOW_MINUTES * 60 * 1000) / SAMPLE_PERIOD_MS;

    /**
     * Must run before setupSliders, which adds series only once plot is set, and before onResume,
     * which starts a thread on the sampler created here. Some paints are set twice and the later
     * calls win, so the grid background ends transparent and the border takes colorPrimary.
     */
    public void setupPlot() {
        plot = rootView.findViewById(R.id.plot);
        Widget legend = plot.getLegend();
        legend.setVisible(false);
        plot.getGraph().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getDomainSubGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getGridBackgroundPaint().setColor(Color.WHITE);
        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getBorderPaint().setColor(Color.TRANSPARENT);
        Widget graph = plot.getGraph();
        graph.setSize(new Size((float) 0.0, SizeMode.FILL, (float) 0.0, SizeMode.FILL));
        graph.position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 0, VerticalPositioning.ABSOLUTE_FROM_TOP);

        plot.getGraph().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getBorderPaint().setColor(getContext().getResources().getColor(R.color.colorPrimary));


        // The sampler notifies this redrawer after every tick, so each tick repaints the plot.
        redrawer = new PlotRedrawer(plot);
        sampler = new TemperatureSampler();
        sampler.addObserver(redrawer);
        plot.setDomainStepMode(StepMode.INCREMENT_BY_FIT);
        plot.setDomainStepValue(60);
        plot.setRangeStepMode(StepMode.INCREMENT_BY_FIT);
        plot.setRangeStepValue(50);

        // Left axis labels show values rounded to whole degrees and leave the zero line
        // unlabelled; the long overload appends nothing.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                if (value != 0) {
                    buffer.append(String.format("%.0f", value));
                }
                return buffer;
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                return buffer;
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                return null;
            }
        });

        // Bottom axis labels. x is a sample index, and integer division turns its distance from
        // MAX_POINTS into a label. With MAX_POINTS 100, x = 40 gives (100 - 40) * 3000 / 60000 = 3,
        // shown as "3m". A result equal to WINDOW_MINUTES is left blank.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
                // At the right edge x = 100 gives 0m; at x = 0 the result is 5, which equals
                // WINDOW_MINUTES and so is hidden.
                int minutesAgo = (TemperatureFragment.MAX_POINTS - ((int) value)) * TemperatureFragment.SAMPLE_PERIOD_MS / 60000;
                int window = TemperatureFragment.WINDOW_MINUTES;
                if (minutesAgo != window) {
                    buffer.append(String.format("%dm", minutesAgo));
                }
                return buffer;
            }

            @Override
            public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
                return buffer;
            }

            @Override
            public Number parse(String string, ParsePosition position) {
                return null;
            }
        });

        plot.getGraph().getLineLabelInsets().setLeft(PixelUtils.dpToPix(15));
        plot.getGraph().getLineLabelInsets().setBottom(PixelUtils.dpToPix(5));

        // Temperatures are drawn on a fixed 0 to 330 scale; the domain spans one full sample
        // buffer.
        plot.setRangeBoundaries(0, 330, BoundaryMode.FIXED);
        plot.setDomainBoundaries(0, TemperatureFragment.MAX_POINTS, BoundaryMode.GROW);
    }



    /**
     * Maps ratio linearly from 1 at start down to 0 at end, since the expression reduces to (end -
     * ratio) / (end - start). For start 0.5, end 1 and ratio 0.75 it returns 0.5.
     */
    private static float interpolate(float start, float end, float ratio) {
        float midpoint = end / (end - start);
        float flat = -midpoint / end * ratio + midpoint;
        return flat;
    }

    // Blends the line colour depending on how close the actual temperature is to the target
    public static int colorForRatio(Context context, int developmentTemp, int actualTemp) {
        // A null context yields 0, a fully transparent colour int.
        if (context == null) {
            return 0;
        }
        try {
            // A zero target gives accent when the actual is also zero and red otherwise.
            if (developmentTemp == 0) {
                if (actualTemp == 0) {
                    return context.getResources().getColor(R.color.colorAccent);
                }
                return context.getResources().getColor(R.color.colorRed);
            }

            // ArgbEvaluator returns its first colour at fraction 0 and its second at 1, and
            // interpolate gives 1 at each band's start, so each band fades from its second colour
            // to its first. Target 200 and actual 150 give ratio 0.75, position 0.5, halfway
            // between colorLoading and colorRed.
            float ratio = (float) actualTemp / (float) developmentTemp;
            float position;

            // Up to half the target: accent at ratio 0 fading to colorLoading at 0.5.
            if (ratio <= 0.5) {
                position = interpolate(0, 0.5f, ratio);
                return ((int) new ArgbEvaluator().evaluate(position,
                        ContextCompat.getColor(context, R.color.colorLoading),
                        ContextCompat.getColor(context, R.color.colorAccent)));
            }

            // Half to full target: colorLoading fading to red; a ratio of exactly 1.0 lands here
            // and is red.
            if (ratio <= 1.0) {
                position = interpolate(0.5f, 1, ratio);
                return ((int) new ArgbEvaluator().evaluate(position,
                        ContextCompat.getColor(context, R.color.colorRed),
                        ContextCompat.getColor(context, R.color.colorLoading)));
            }

            // Above target up to 10% over: accent just past 1.0 fading to colorLoading at 1.1.
            if (ratio <= 1.1) {
                position = interpolate(1f, 1.1f, ratio);
                return ((int) new ArgbEvaluator().evaluate(position,
                        ContextCompat.getColor(context, R.color.colorLoading),
                        ContextCompat.getColor(context, R.color.colorAccent)));
            }
            // Between 10% and 30% over: colorLoading fading to red.
            if (ratio <= 1.3) {
                position = interpolate(1.1f, 1.3f, ratio);
                return ((int) new ArgbEvaluator().evaluate(position,
                        ContextCompat.getColor(context, R.color.colorRed),
                        ContextCompat.getColor(context, R.color.colorLoading)));
            }
        } catch (NullPointerException ex) {
        }
        // Ratios above 1.3, and anything caught above, end as plain red.
        return context.getResources().getColor(R.color.colorRed);
    }

    private enum ChannelType {
        EXTRUSOR,
        BED,
        CHAMBER,
    }

    static class TempSample {
        public float value;

        public TempSample(float value, long timestamp) {
            this.value = value;
        }
    }

    /**
     * Per-heater state: the latest actual and target readings, two rolling sample buffers read by
     * TemperatureSeries, the slider that shows and edits the target, and lazily built line
     * formatters. Readings are written on the UI thread while the buffers grow on the sampler
     * thread.
     */
    class HeaterChannel {
        private ArrayList<TempSample> actualSamples = new ArrayList<>();
        private ArrayList<TempSample> targetSamples = new ArrayList<>();
        public ChannelType type;
        public int index;
        public String title;
        private SliderView slider;
        private float actualValue = 0;
        private float targetValue = 0;
        private LineAndPointFormatter actualFormatter;
        private LineAndPointFormatter targetFormatter;
        @ColorRes
        private int colorResId;

        public HeaterChannel(int index, ChannelType type, @ColorRes int colorId) {
            this.index = index;
            this.type = type;
            this.colorResId = colorId;
            // Extruder 0 gets the plain hotend title; later extruders use the numbered pattern, so
            // index 1 fills hotend__d with 1.
            switch (type) {
                case EXTRUSOR:
                    title = index == 0
                            ? getString(R.string.hotend)
                            : String.format(getString(R.string.hotend__d), index);
                    break;
                case BED:
                    title = getString(R.string.bed);
                    break;
                case CHAMBER:
                    title = getString(R.string.chamber);
                    break;
            }

            // Prefills both buffers so the series has a full window to plot before the first tick.
            resetSamples();
        }

        private void resetSamples() {
            actualSamples = createSampleBuffer(actualSamples);
            targetSamples = createSampleBuffer(targetSamples);
        }

        public void setTargetValue(float value) {
            this.targetValue = value;
        }

        public LineAndPointFormatter getTargetFormatter() {
            if (targetFormatter == null) {
                // Built once on first request; setupSliders triggers this for every channel, which
                // updateDisplay relies on.
                targetFormatter = new LineAndPointFormatter(getContext().getResources().getColor(colorResId), null, null, null);
                targetFormatter.getLinePaint().setStrokeJoin(Paint.Join.ROUND);
                // Paint stroke width is in pixels, not dp.
                targetFormatter.getLinePaint().setStrokeWidth(8);
            }
            return targetFormatter;
        }

        public void setSlider(SliderView slider) {
            this.slider = slider;
        }

        /**
         * Indexes past the end are clamped to the last sample; an empty buffer makes get(-1)
         * throw, which is caught so 0 is returned.
         */
        public float getTargetAt(int index) {
            if (targetSamples != null) {
                try {
                    if (index > targetSamples.size() - 1) {
                        index = targetSamples.size() - 1;
                    }
                    return targetSamples.get(index).value;
                } catch (IndexOutOfBoundsException ex) {

                }
            }
            return 0;
        }

        private ArrayList<TempSample> createSampleBuffer(ArrayList<TempSample> source) {
            ArrayList<TempSample> list = new ArrayList<>();
            // One placeholder per sample period: 0 to 300000 ms in steps of 3000 gives 100 entries
            // of value 1, matching MAX_POINTS.
            for (int i = 0; i < ((WINDOW_MINUTES * 60) * 1000); i += SAMPLE_PERIOD_MS) {
                list.add(new TempSample(1, i));
            }
            return list;
        }

        public LineAndPointFormatter getActualFormatter() {
            if (actualFormatter == null) {
                actualFormatter = new LineAndPointFormatter(getContext().getResources().getColor(colorResId), null, null, null);
                actualFormatter.getLinePaint().setStrokeJoin(Paint.Join.ROUND);
                actualFormatter.getLinePaint().setStrokeWidth(8);
            }
            return actualFormatter;
        }

        public void setActualValue(float value) {
            this.actualValue = value;
        }

        /**
         * Must follow setupSliders, because it paints through both formatters without creating
         * them.
         */
        public void updateDisplay(boolean animate) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            int color;
            // An idle heater, with no target and under 40 degrees, shows accent rather than the
            // zero-target red that colorForRatio would return.
            if (targetValue == 0 && actualValue < 40) {
                color = context.getResources().getColor(R.color.colorAccent);
            } else {
                color = colorForRatio(context, (int) targetValue, (int) actualValue);
            }
            actualFormatter.getLinePaint().setColor(color);

            // The target line reuses the colour at alpha 50 of 255, so it reads as a faint guide
            // beside the actual line.
            targetFormatter.getLinePaint().setColor(ColorUtils.setAlphaComponent(color, 50));
            if (slider != null) {
                slider.update(actualValue, targetValue, animate);
            }
        }

        /**
         * Runs on the sampler thread each tick. Appending and then dropping the oldest entry keeps
         * each prefilled buffer at 100 entries, so the last index holds the newest sample and the
         * plot scrolls left.
         */
        public void recordSample() {
            TempSample sample = new TempSample(actualValue, System.currentTimeMillis());
            actualSamples.add(sample);
            if (actualSamples.size() > (TemperatureFragment.WINDOW_MINUTES * 60 * 1000) / TemperatureFragment.SAMPLE_PERIOD_MS) {
                actualSamples.remove(0);
            }

            TempSample target = new TempSample(targetValue, System.currentTimeMillis());
            targetSamples.add(target);
            if (targetSamples.size() > (TemperatureFragment.WINDOW_MINUTES * 60 * 1000) / TemperatureFragment.SAMPLE_PERIOD_MS) {
                targetSamples.remove(0);
            }
        }

        /**
         * Unlike getTargetAt, an index outside the buffer is not clamped.
         */
        public float getActualAt(int index) {
            if (actualSamples != null) {
                return actualSamples.get(index).value;
            }
            return 0;

        }
    }

    /**
     * Filled in onCreateView in the order bed, extruders, optional chamber; the sampler iterates
     * it from its own thread.
     */
    private ArrayList<HeaterChannel> channels = new ArrayList<>();

    /**
     * The bed slider is created and added first, then extruder and chamber sliders in channel
     * order, and the fan slider last. Each channel contributes an actual and a target series to
     * the plot.
     */
    public void setupSliders() {
        LinearLayout layout = rootView.findViewById(R.id.sliderContainerView);
        SliderView bedSlider = new SliderView(getContext());
        bedSlider.setMode(SliderView.SliderMode.BED);
        bedSlider.setListener(this);
        layout.addView(bedSlider);

        if (plot != null && channels != null) {

            for (HeaterChannel channel : channels) {
                TemperatureSeries actualSeries = new TemperatureSeries(channel, false);
                TemperatureSeries targetSeries = new TemperatureSeries(channel, true);

                plot.addSeries(actualSeries, channel.getActualFormatter());
                plot.addSeries(targetSeries, channel.getTargetFormatter());

                if (channel.type == ChannelType.BED) {
                    // The bed channel reuses the slider already placed at the top instead of
                    // adding another.
                    channel.setSlider(bedSlider);
                } else if (channel.type == ChannelType.CHAMBER) {
                    SliderView sView = new SliderView(getContext());
                    sView.setMode(SliderView.SliderMode.CHAMBER);
                    sView.setListener(this);
                    channel.setSlider(sView);
                    layout.addView(sView);
                } else if (channel.type == ChannelType.EXTRUSOR) {
                    SliderView sView = new SliderView(getContext());
                    sView.setMode(SliderView.SliderMode.EXTRUSOR);
                    sView.setTitle(String.format("%s (℃):",channel.title));
                    sView.setListener(this);
                    channel.setSlider(sView);
                    layout.addView(sView);
                }
            }
        }

        // The fan slider has no channel, so onSliderValueChanged handles it by mode alone.
        SliderView slider = new SliderView(getContext());
        slider.setMode(SliderView.SliderMode.FAN);
        slider.setListener(this);
        layout.addView(slider);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printer_temp);
        showContent();
        LockedView layout = rootView.findViewById(R.id.fragment_printer_temp);
        layout.setListener(() -> getPrinterActivity().showLockedMessage());

        channels.clear();
        HeaterChannel bed = new HeaterChannel(0, ChannelType.BED, R.color.colorAccent);
        channels.add(bed);

        // Without an activity or printer model, one extruder and no chamber are assumed; an
        // extruder count of 0 yields no extruder channels.
        int extrudors = 1;
        boolean hasChamber = false;
        if(getPrinterActivity() != null && getPrinterActivity().printer != null) {
            extrudors = getPrinterActivity().printer.extruders;
            hasChamber = getPrinterActivity().printer.heatedChamber;
        }
        for (int i = 0; i < extrudors; i++) {
            // Indexes are 0-based like OctoPrint's tool0..toolN: onToolTemperature matches on
            // them, and setToolTargets receives them as keys.
            HeaterChannel channel = new HeaterChannel(i, ChannelType.EXTRUSOR, R.color.colorAccent);
            channels.add(channel);
        }

        if (hasChamber) {
            HeaterChannel chamber = new HeaterChannel(0, ChannelType.CHAMBER, R.color.colorAccent);
            channels.add(chamber);
        }

        // setupPlot must come before setupSliders so the series can be attached; the plot starts
        // locked.
        setupPlot();
        setupSliders();
        setPlotLocked(true);
        return rootView;
    }

    /**
     * Loops sleeping one sample period, recording every channel, then notifying observers. It ends
     * when running is cleared and the sleep is interrupted, as onPause does.
     */
    class TemperatureSampler implements Runnable {
        private boolean running = false;
        private TickObservable observable = new TickObservable();

        class TickObservable extends Observable {
            @Override
            public void notifyObservers() {
                // Observable notifies only while its changed flag is set and clears it afterward,
                // so each tick sets it again.
                setChanged();
                super.notifyObservers();
            }
        }

        @Override
        public void run() {
            try {
                running = true;
                while (running) {
                    Thread.sleep(SAMPLE_PERIOD_MS);
                    for (HeaterChannel series : channels) {
                        series.recordSample();
                    }
                    observable.notifyObservers();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void removeObserver(Observer observer) {
            observable.deleteObserver(observer);
        }

        public void stop() {
            running = false;
        }

        private void addObserver(Observer observer) {
            observable.addObserver(observer);
        }
    }

    /**
     * Adapts one channel buffer to androidplot: x is the buffer index and y the actual or target
     * value at that index.
     */
    class TemperatureSeries implements XYSeries {
        private HeaterChannel channel;
        private boolean target; // if yes show target series if no show current

        public TemperatureSeries(HeaterChannel channel, boolean target) {
            this.channel = channel;
            this.target = target;
        }

        @Override
        public String getTitle() {
            if (target) {
                return String.format(getString(R.string._s_target), channel.title);
            }
            return channel.title;
        }

        @Override
        public Number getX(int index) {
            return index;
        }

        @Override
        public Number getY(int index) {
            return (target ? channel.getTargetAt(index) : channel.getActualAt(index));
        }

        @Override
        public int size() {
            // Fixed at the window length, matching the prefilled buffers.
            return TemperatureFragment.MAX_POINTS;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the redrawer stops later ticks from reaching it.
        if (sampler != null && redrawer != null) {
            sampler.removeObserver(redrawer);
        }
    }

    @Override
    public void onPause() {
        // This clears the running flag and interrupts the thread so it ends now.
        sampler.stop();
        if (samplerThread != null) {
            samplerThread.interrupt();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new thread is made on every resume, running the same sampler built in setupPlot; its
        // run sets running back to true.
        samplerThread = new Thread(sampler);
        samplerThread.start();
        super.onResume();
    }

    public void setPlotLocked(boolean locked) {
        // Does nothing before the view exists.
        if (rootView == null) {
            return;
        }
        LockedView lockedView = rootView.findViewById(R.id.fragment_printer_temp);
        lockedView.setLocked(locked);
    }

    @Override
    public void onSliderValueChanged(SliderView.SliderMode mode, SliderView slider, float value) {
        // Each slider is matched to its channel by object identity; the channel's target changes
        // locally even when there is no controller.
        switch (mode) {
            case BED: {
                for (HeaterChannel channel : channels) {
                    if (channel.slider == slider) {
                        channel.setTargetValue(value);
                        if (getController() != null) {
                            getController().setBedTarget(value);
                        }
                    }
                }
                break;
            }
            case CHAMBER: {
                for (HeaterChannel channel : channels) {
                    if (channel.slider == slider) {
                        channel.setTargetValue(value);
                        if (getController() != null) {
                            getController().setChamberTarget(value);
                        }
                    }
                }
                break;
            }
            case EXTRUSOR: {
                for (HeaterChannel channel : channels) {
                    if (channel.slider == slider) {
                        channel.setTargetValue(value);
                        if (getController() != null) {
                            // Only the moved extruder is sent, keyed by its 0-based index.
                            HashMap<Integer, Float> targets = new HashMap<>();
                            targets.put(channel.index, value);
                            getController().setToolTargets(targets);
                        }
                    }
                }
                break;
            }
            case FAN: {
                if (getController() != null) {
                    getController().setFanSpeed(value);
                }
                break;
            }

        }
    }

    public void onPrinterUpdate(Printer2 status) {
    }

    @Override
    public void onBedTemperature(float x, float y) {
        // Updates are posted to the UI thread through the activity; with no activity attached the
        // reading is dropped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (channels == null) {
                return;
            }
            for (HeaterChannel channel : channels) {
                if (channel.type == ChannelType.BED) {
                    // x is the current and y the target temperature.
                    channel.setActualValue(x);
                    channel.setTargetValue(y);
                    channel.updateDisplay(true);
                }
            }
        });
    }

    @Override
    public void onToolTemperature(int index, float x, float y) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (channels == null) {
                return;
            }
            for (HeaterChannel channel : channels) {
                if (channel.type == ChannelType.EXTRUSOR && channel.index == index) {
                    channel.setActualValue(x);
                    channel.setTargetValue(y);
                    channel.updateDisplay(true);
                }
            }
        });
    }

    @Override
    public void onFanSpeed(int percent) {

    }

    @Override
    public void onChamberTemperature(float x, float y) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (channels == null) {
                return;
            }
            for (HeaterChannel channel : channels) {
                if (channel.type == ChannelType.CHAMBER) {
                    // -1 means the printer has no active chamber heater
                    if (x == -1) {
                        // The return leaves the whole lambda, so the chamber's values are not
                        // updated and no further channels are checked.
                        channel.slider.setVisibility(View.GONE);
                        return;
                    }
                    channel.setActualValue(x);
                    channel.setTargetValue(y);
                    channel.updateDisplay(true);
                    channel.slider.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private class PlotRedrawer implements Observer {
        Plot plot;

        public PlotRedrawer(Plot plot) {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg) {
            // Called on the sampler thread after each tick.
            plot.redraw();
        }
    }
}
