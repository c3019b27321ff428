/*
 * Shows four timer boxes in a row: start time, finish time, elapsed and remaining. Each box is a
 * StatusItemView whose value starts as --:--:--. Each setter stores its value and calls updateAll,
 * which rewrites only the boxes whose backing value is positive. Start and finish are clock times
 * computed from the current time. reset puts all three values back to -1 and rebuilds the boxes
 * with placeholders.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.helpers.TimeFormatUtils;

public class TimersView extends LinearLayout {

    private Context context;
    private StatusItemView startAtView;
    private StatusItemView remainingView;
    private StatusItemView finishAtView;
    private StatusItemView elapsedView;

    /**
     * -1 means unknown. The update methods skip any value that is not positive, so zero also
     * leaves its box unchanged.
     */
    private long timeLeft =    -1;
    private long elapsedTime = -1;
    private long startTime =   -1;


    public TimersView(Context context) {
        super(context);
        init(context);
    }

    public TimersView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimersView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        rebuildViews();
    }

    public void updateStartAt() {
        if (startTime > 0) {
            startAtView.setText(TimeFormatUtils.formatDateWithPattern("HH:mm:ss", startTime));
        }
    }

    public void updateRemaining() {
        if (timeLeft > 0) {
            remainingView.setText(TimeFormatUtils.formatDuration( timeLeft));
            updateFinishAt();
        }
    }

    public void updateElapsed() {
        if (elapsedTime > 0) {
            elapsedView.setText(TimeFormatUtils.formatDuration( elapsedTime));
        }
    }

    /**
     * Finish time is now plus the time left, so 600000 ms left at 14:00:00 shows 14:10:00. It is
     * recomputed on each call, so it shifts as the remaining time is refreshed.
     */
    public void updateFinishAt() {
        if (timeLeft > 0) {
            long finishAtTime = System.currentTimeMillis() + timeLeft;
            finishAtView.setText(TimeFormatUtils.formatDateWithPattern("HH:mm:ss", finishAtTime));
        }
    }

    public void updateAll() {
        updateStartAt();
        updateFinishAt();
        updateElapsed();
        updateRemaining();
    }


    /**
     * Clears all children first, then recreates the four boxes with resource ids so the fields can
     * be looked up again.
     */
    public void rebuildViews() {
        removeAllViews();
        int imageSizeSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, this.getResources().getDisplayMetrics());
        int imageSizeMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, this.getResources().getDisplayMetrics());
        int imageSizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6, this.getResources().getDisplayMetrics());

        // The margins pair up so every gap between neighbours is 8 dp (6+2, 4+4 and 2+6), with no
        // outer margin at the row's two ends.
        StatusItemView startAt = new StatusItemView(context);
        startAt.setId(R.id.timerStartAt);
        startAt.addRow(getContext().getString(R.string.started_at), "--:--:--");
        startAt.setMargins(0, 0, imageSizeLarge, 0);
        addView(startAt);

        StatusItemView finishAt = new StatusItemView(context);
        finishAt.setId(R.id.timerFinishAt);
        finishAt.addRow(getContext().getString(R.string.finish_at), "--:--:--");
        finishAt.setMargins(imageSizeSmall, 0, imageSizeMedium, 0);
        addView(finishAt);

        StatusItemView elapsed = new StatusItemView(context);
        elapsed.setId(R.id.timerElapsed);
        elapsed.addRow(getContext().getString(R.string.elapsed), "--:--:--");
        elapsed.setMargins(imageSizeMedium, 0, imageSizeSmall, 0);
        addView(elapsed);

        StatusItemView remaining = new StatusItemView(context);
        remaining.setId(R.id.timerRemaining);
        remaining.addRow(getContext().getString(R.string.remaining), "--:--:--");
        remaining.setMargins(imageSizeLarge, 0, 0, 0);
        addView(remaining);

        // Looks up the boxes just added; because removeAllViews ran first, each id matches only
        // the new box.
        startAtView = findViewById(R.id.timerStartAt);
        finishAtView = findViewById(R.id.timerFinishAt);
        elapsedView = findViewById(R.id.timerElapsed);
        remainingView = findViewById(R.id.timerRemaining);
    }

    /**
     * Setting the values back to -1 before rebuilding means later update calls skip every box
     * until new values arrive.
     */
    public void reset() {
        startTime    = -1;
        timeLeft     = -1;
        elapsedTime  = -1;
        rebuildViews();
    }


    public void setDuration(long duration) {
        updateAll();
    }

    /**
     * Also overwrites startTime: 90000 ms elapsed sets the start to 90 seconds before now, and
     * setStartTime is then ignored until reset.
     */
    public void setElapsedTime(long elapsed_time) {
        elapsedTime = elapsed_time;
        // Start time is derived from the current time and the elapsed duration
        startTime  = System.currentTimeMillis()-elapsedTime;
        updateAll();
    }

    /**
     * Ignored once a start time is known, whether it came from here or from setElapsedTime; only
     * reset clears it.
     */
    public void setStartTime(long start_time) {
        if (startTime > 0) return;
        startTime = start_time;
        updateAll();
    }

    public void setTimeLeft(long remaining_duration) {
        timeLeft = remaining_duration;
        updateAll();
    }


}
