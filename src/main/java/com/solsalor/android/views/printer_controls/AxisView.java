/*
 * Builds a jog panel of three side-by-side strips: a wide XY area on the left, an extruder strip
 * on the right and a Z strip between them. Each strip holds a stack of CircleControlView controls.
 * Every control reports back to this view, which turns a tapped side into a move call on the
 * AxisListener, carrying the axis, step and direction, and turns a home tap into a home call.
 * Sizes come from the default display's width when the view is built.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.solsalor.android.R;

import java.util.ArrayList;

public class AxisView extends RelativeLayout implements CircleControlView.CircleControlListener
{
    private Context context;
    private RelativeLayout xyContainer;
    private RelativeLayout eContainer;

    public enum Axis { XY, Z, E }
    /**
     * Step choices for one jog, each holding a magnitude and a printf pattern. With "%.0f" the
     * label is the whole magnitude, so D10 formats as "100", or "-100" when negative.
     */
    public enum AxisValue
    {
        D10(100, "%.0f"),
        D1(10, "%.0f"),
        D01(1, "%.0f");

        float value;
        String formatter;

        AxisValue(float value, String formatter)
        {
            this.value = value;
            this.formatter = formatter;
        }

        public float signedValue(boolean negative)
        {
            return negative ? -value : value;
        }

        public String format(boolean isNegative)
        {
            String str = String.format(formatter, value);
            return isNegative ? String.format("-%s", str) : str;
        }
    }
    public enum Direction { POSITIVE, NEGATIVE }

    private AxisListener listener;

    public void setListener(AxisListener listener)
    {
        this.listener = listener;
    }

    public interface AxisListener
    {
        void homeXY();
        void homeZ();

        void moveX(AxisValue value, Direction direction);
        void moveY(AxisValue value, Direction direction);
        void moveZ(AxisValue value, Direction direction);
        void moveExtruder(AxisValue value, Direction direction);
    }

    public static class AxisConfig
    {
        public Axis axis;
        public int size;
        public int padding = 0;
        public AxisValue value;
        public int margin;
        @ColorRes
        public int fillColor = R.color.colorWhite;

        @ColorRes public int color;
        @DrawableRes public int icon;

        public AxisConfig(AxisValue value, Axis axis, int size, int margin, int color, int icon )
        {
            this.value = value;
            this.size = size;
            this.axis = axis;
            this.margin = margin;
            this.color = color;
            this.icon = icon;
        }
    }

    public AxisView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AxisView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AxisView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Scales a pixel size by 420 divided by the screen's densityDpi, capped at 1 so it can only
     * shrink a size. At 560 dpi the factor is 0.75 and 100 px becomes 75. At 320 dpi the factor
     * would be above 1, so 100 px stays 100. The cast truncates.
     */
    public static int scaleForDensity(Context context, int px)
    {
        float  factor = 420f / (float)context.getResources().getDisplayMetrics().densityDpi;
        float factor2 = factor > 1.0f ? 1.0f : factor;
        return (int) (px * factor2);
    }

    public void init(Context context)
    {
        this.context = context;

        // Measures the default display in pixels, so the sizes below follow the screen width, not
        // this view's own measured width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The XY strip takes 60% of the width and the E and Z strips take 10% each, so a 1080 px
        // screen gives 648 and 108 px. The XY width also sets the largest control size in every
        // strip.
        int xyX = (int)(size.x * 6.0f / 10);
        int eX = (int)(size.x * 1.0f / 10);

        xyContainer = createAxisLayout(Axis.XY, xyX, xyX);
        eContainer = createAxisLayout(Axis.E, eX, xyX);
        // Z is built last because its RIGHT_OF and LEFT_OF rules read the ids of xyContainer and
        // eContainer, and those fields must already hold their strips.
        createAxisLayout(Axis.Z, eX, xyX);

    }

    /**
     * Creates one strip of the given width at full parent height, adds it to this view, fills it
     * with four controls and returns it. xySize, not width, scales the controls.
     */
    public RelativeLayout createAxisLayout(Axis axis, int width, int xySize)
    {
        RelativeLayout container = new RelativeLayout(this.context);
        LayoutParams containerParams = new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);

        int eIcon = R.drawable.ic_extrusor2;
        int homeIcon = R.drawable.ic_home;

        if (axis == Axis.E)
        {
            // Extruder container is aligned to the right
            containerParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            container.setId(R.id.eContainer);
            // The extruder strip shows the extruder icon on its fourth control where the other
            // strips show the home icon.
            homeIcon = eIcon;
        }
        if (axis == Axis.XY)
        {
            containerParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            container.setId(R.id.xyContainer);
        }
        if (axis == Axis.Z)
        {
            containerParams.addRule(RelativeLayout.RIGHT_OF, xyContainer.getId());
            containerParams.addRule(RelativeLayout.LEFT_OF, eContainer.getId());
            container.setId(R.id.zContainer);
        }

        this.addView(container);

        ArrayList<AxisConfig> configs = new ArrayList<AxisConfig>();

        // Four controls per strip, going from the largest step to the smallest and then a
        // step-less home control, sized at 100%, 75%, 50% and 25% of xySize. An xySize of 648
        // gives 648, 486, 324 and 162 px.
        configs.add(new AxisConfig(AxisValue.D10, axis, (int) (1.0f * xySize), 0, R.color.colorAccent,0));
        configs.add(new AxisConfig(AxisValue.D1, axis, (int)(0.75f * xySize), 0, R.color.colorLoading, 0));
        configs.add(new AxisConfig(AxisValue.D01, axis,(int)(0.50f * xySize), 0, R.color.colorRed, 0));
        configs.add(new AxisConfig(null, axis,(int)(0.25f * xySize), 0, R.color.colorWhite, homeIcon));

        // A RelativeLayout draws children in the order they are added, so each smaller control is
        // drawn over the larger one before it.
        for (AxisConfig config : configs)
        {
            CircleControlView circleView = new CircleControlView(this.context);
            circleView.setAxis(config.axis);
            container.addView(circleView);

            if (config.axis == Axis.XY)
            {
                // XY controls are circles with a radius of half the config size, and they get
                // labels for their step. Z and E controls are rectangles given both the size and
                // the strip width, and they keep a step formatter.
                circleView.styleCircle(config.size / 2, config.color, config.padding, config.fillColor, config.margin);
                if (config.value != null) circleView.addLabels(config.value);
            }
            else
            {
                circleView.styleRectangle(config.size, width, config.color, config.padding, config.fillColor, config.margin);
                if (config.value != null) circleView.setDistanceFormatter(config.value);

            }

            // Only the fourth config has no step and a non-zero icon, so only it gets a home
            // button.
            if (config.value == null && config.icon != 0)
            {
                circleView.addHomeButton(config.icon, R.color.colorPrimary);
            }
            circleView.setListener(this);
        }

        return container;
    }

    /**
     * Maps the tapped side to a signed move. On XY, TOP and BOTTOM move Y positive and negative,
     * and RIGHT and LEFT move X positive and negative. Z and E react only to TOP and BOTTOM; other
     * sides make no call.
     */
    @Override
    public void onDistanceClick(Axis axis, AxisValue distance, CircleControlView.Side side)
    {
        switch (axis)
        {
            case XY:
                switch (side)
                {
                    case TOP:
                        listener.moveY(distance, Direction.POSITIVE);
                        break;
                    case BOTTOM:
                        listener.moveY(distance,Direction.NEGATIVE);
                        break;
                    case LEFT:
                        listener.moveX(distance, Direction.NEGATIVE);
                        break;
                    case RIGHT:
                        listener.moveX(distance, Direction.POSITIVE);
                        break;
                }
                break;
            case Z:
                switch (side)
                {
                    case TOP:
                        listener.moveZ(distance, Direction.POSITIVE);
                        break;
                    case BOTTOM:
                        listener.moveZ(distance, Direction.NEGATIVE);
                        break;
                }
                break;
            case E:
                switch (side)
                {
                    case TOP:
                        listener.moveExtruder(distance, Direction.POSITIVE);
                        break;
                    case BOTTOM:
                        listener.moveExtruder(distance, Direction.NEGATIVE);
                        break;
                }
                break;
        }

    }

    /**
     * Only XY and Z have a home action. A home tap from the E strip does nothing, and so does any
     * tap while no listener is set.
     */
    @Override
    public void onHomeClick(Axis axis)
    {
        if (listener != null)
        {
            switch (axis)
            {
                case XY:
                    listener.homeXY();
                    break;
                case Z:
                    listener.homeZ();
                    break;
            }
        }
    }
}
