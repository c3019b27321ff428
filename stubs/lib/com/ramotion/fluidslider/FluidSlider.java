// Stand-in for the FluidSlider library (com.ramotion.fluidslider, not served): a horizontal bar
// with start and end texts and a round bubble that the user drags; the position runs from 0 to 1,
// the bubble shows a text set by the caller, and Kotlin-typed listeners hear the position and the
// begin and end of a drag.
package com.ramotion.fluidslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Draws a rounded bar with start and end texts and a bubble whose centre moves across the bar as
 * the position goes from 0 to 1. A touch down tells the begin listener and stops the parent from
 * intercepting the touch. Down and move map x through the inset track that bubbleCenter uses,
 * clamp it through setPosition, then tell the position listener. Up or cancel releases the parent
 * and tells the end listener.
 */
public class FluidSlider extends View {

    private float position = 0.5f;
    private String bubbleText;
    private String startText;
    private String endText;
    private Function1<Float, Unit> positionListener;
    private Function0<Unit> beginTrackingListener;
    private Function0<Unit> endTrackingListener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FluidSlider(Context context) {
        this(context, null);
    }

    public FluidSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        barPaint.setColor(0xFF6168E7);
        bubblePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        bubbleTextPaint.setColor(Color.BLACK);
        bubbleTextPaint.setTextSize(textSize);
        bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getPosition() {
        return position;
    }

    /** Values outside 0..1 are clamped. The position listener is told only of the user's drags. */
    public void setPosition(float position) {
        this.position = Math.max(0f, Math.min(1f, position));
        invalidate();
    }

    public void setBubbleText(String text) {
        bubbleText = text;
        invalidate();
    }

    public void setStartText(String text) {
        startText = text;
        invalidate();
    }

    public void setEndText(String text) {
        endText = text;
        invalidate();
    }

    public void setColorBar(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setPositionListener(Function1<Float, Unit> listener) {
        positionListener = listener;
    }

    public void setBeginTrackingListener(Function0<Unit> listener) {
        beginTrackingListener = listener;
    }

    public void setEndTrackingListener(Function0<Unit> listener) {
        endTrackingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2;
        canvas.drawRoundRect(0, 0, getWidth(), height, radius, radius, barPaint);

        float baseline = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        if (startText != null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(startText, radius / 2, baseline, textPaint);
        }
        if (endText != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(endText, getWidth() - radius / 2, baseline, textPaint);
        }

        float centerX = bubbleCenter(position);
        canvas.drawCircle(centerX, height / 2, radius * 0.85f, bubblePaint);
        if (bubbleText != null) {
            canvas.drawText(bubbleText, centerX, baseline, bubbleTextPaint);
        }
    }

    /** The bubble's centre runs from one bubble radius inside the left end to the same inside the right end. */
    private float bubbleCenter(float position) {
        float radius = getHeight() / 2f;
        return radius + position * (getWidth() - 2 * radius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (beginTrackingListener != null) beginTrackingListener.invoke();
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (endTrackingListener != null) endTrackingListener.invoke();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float radius = getHeight() / 2f;
        float track = getWidth() - 2 * radius;
        setPosition(track > 0 ? (x - radius) / track : 0f);
        if (positionListener != null) positionListener.invoke(position);
    }
}
