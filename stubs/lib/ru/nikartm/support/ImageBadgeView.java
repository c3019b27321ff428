// Stand-in for the ImageBadgeView library (ru.nikartm.support, not served): an image view that
// draws a round badge at its top-right corner with a number in it (the number is left out while
// it is 0 or below, or the counter is turned off); value, visibility, text size, padding and the
// badge background (a drawable, red circle by default).
package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Draws, over the image's top-right corner, a badge as high as the text size plus twice the
 * padding and widened to fit the number, which is shown only while counting and above zero.
 */
public class ImageBadgeView extends ImageView {

    private int badgeValue;
    private boolean visibleBadge = true;
    private boolean showCounter = true;
    private float padding;
    private Drawable badgeBackground;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageBadgeView(Context context) {
        this(context, null);
    }

    /**
     * Layout attributes go only to ImageView here, while the library also reads its badge settings
     * from XML.
     */
    public ImageBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public void setBadgeValue(int value) {
        badgeValue = value;
        invalidate();
    }

    public void setVisibleBadge(boolean visible) {
        visibleBadge = visible;
        invalidate();
    }

    public void setShowCounter(boolean showCounter) {
        this.showCounter = showCounter;
        invalidate();
    }

    public void setBadgeTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setBadgePadding(float padding) {
        this.padding = padding;
        invalidate();
    }

    public void setBadgeBackground(Drawable background) {
        badgeBackground = background;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visibleBadge) return;

        String text = showCounter && badgeValue > 0 ? String.valueOf(badgeValue) : null;
        float size = textPaint.getTextSize() + 2 * padding;
        float width = Math.max(size, text == null ? 0 : textPaint.measureText(text) + 2 * padding);
        float right = getWidth();
        float left = right - width;
        if (badgeBackground != null) {
            badgeBackground.setBounds((int) left, 0, (int) right, (int) size);
            badgeBackground.draw(canvas);
        } else {
            canvas.drawRoundRect(left, 0, right, size, size / 2, size / 2, backgroundPaint);
        }
        if (text != null) {
            float baseline = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, (left + right) / 2, baseline, textPaint);
        }
    }
}
