// Stand-in for the QuadFlask colour picker library (com.flask.colorpicker, not served): a colour
// wheel of round swatches, the hue running round the circle and the saturation out from the white
// centre over `density` rings; a tap picks the nearest swatch, which is then ringed.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a square colour wheel of round swatches. onSizeChanged lays out `density` rings, taking
 * each swatch's hue from its angle and its saturation from its ring, and onDraw paints them. A
 * touch down or move picks the nearest swatch, draws a ring around it and stores its colour.
 * setSelectedColor on its own stores a colour without moving or showing the ring.
 */
public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        CIRCLE
    }

    private int density = 10;
    private int selectedColor = Color.WHITE;
    private float selectedX = -1, selectedY = -1;
    private final List<float[]> swatches = new ArrayList<>(); // x, y, colour
    private float swatchRadius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.DKGRAY);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        requestLayout();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        swatches.clear();
        float wheelRadius = Math.min(w, h) / 2f;
        float step = wheelRadius / density;
        swatchRadius = step * 0.4f;
        for (int ring = 0; ring < density; ring++) {
            float radius = ring * step;
            int count = ring == 0 ? 1 : (int) (2 * Math.PI * radius / step);
            for (int i = 0; i < count; i++) {
                double angle = 2 * Math.PI * i / count;
                float[] hsv = {(float) Math.toDegrees(angle), ring / (float) (density - 1), 1f};
                swatches.add(new float[]{w / 2f + (float) (radius * Math.cos(angle)),
                        h / 2f - (float) (radius * Math.sin(angle)), Color.HSVToColor(hsv)});
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] s : swatches) {
            fillPaint.setColor((int) s[2]);
            canvas.drawCircle(s[0], s[1], swatchRadius, fillPaint);
        }
        if (selectedX >= 0) {
            canvas.drawCircle(selectedX, selectedY, swatchRadius * 1.3f, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float[] nearest = null;
            double best = Double.MAX_VALUE;
            for (float[] s : swatches) {
                double d = Math.hypot(s[0] - event.getX(), s[1] - event.getY());
                if (d < best) {
                    best = d;
                    nearest = s;
                }
            }
            if (nearest != null) {
                selectedX = nearest[0];
                selectedY = nearest[1];
                setSelectedColor((int) nearest[2]);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
