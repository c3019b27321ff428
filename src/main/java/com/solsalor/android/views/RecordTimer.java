/*
 * Shows a recording clock: a vertical layout with an mm:ss label and a blinking bullet inflated
 * from R.layout.record_timer. start() sets a base time and schedules a Runnable on a Handler that
 * recomputes the elapsed time, rewrites the label and reschedules itself once per second; it also
 * shows the view and starts an endless fade on the bullet. stop() removes the pending tick and
 * hides the view, and a later start() begins again from zero.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RecordTimer extends LinearLayout {

    public LinearLayout bulletView;
    public TextView timerView;
    private Handler handler = null;
    private Runnable ticker = null;
    /**
     * Base taken from SystemClock.uptimeMillis, which does not advance during deep sleep, so that
     * time is not counted.
     */
    public long startTime;
    /**
     * Updated on every tick and kept after stop.
     */
    public long elapsedMillis = 0;

    public RecordTimer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Formats the duration as a time of day from the epoch in GMT, so 0 gives 00:00; because only
     * minutes and seconds are shown, 3,725,000 ms (1 h 2 min 5 s) gives 02:05.
     */
    public static String formatElapsed(long elapsedMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(elapsedMillis);
    }

    public RecordTimer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Clearing both fields lets a later start create a fresh Handler and ticker.
     */
    public void stop() {
        if (ticker!=null&&handler!=null) {
            handler.removeCallbacks(ticker);
        }
        handler = null;
        ticker = null;
        setVisibility(GONE);
    }

    public void init(Context context){
        setOrientation(LinearLayout.VERTICAL);
        inflate(getContext(), R.layout.record_timer, this);
        timerView = findViewById(R.id.timerView);
        bulletView = findViewById(R.id.bulletView);
    }

    /**
     * Any earlier ticker is removed first, so calling start twice does not leave two loops
     * updating the label.
     */
    public void start(){
        startTime = SystemClock.uptimeMillis();
        if (ticker!=null&&handler!=null) {
            handler.removeCallbacks(ticker);
        }
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one, such as the main thread.
        handler = new Handler();
        ticker = new Runnable() { public void run() {
            elapsedMillis = (SystemClock.uptimeMillis() - startTime);
            timerView.setText(formatElapsed(elapsedMillis));
            handler.postDelayed(this, 1000);
        } };
        // A delay of 0 makes the first tick, and so the first label, appear right away instead of
        // after one second.
        handler.postDelayed(ticker, 0);
        setVisibility(VISIBLE);
        // Fades from invisible to opaque over 500 ms and back, forever, giving the blink.
        AlphaAnimation blinkAnimation = new AlphaAnimation(0,1);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(0);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        bulletView.startAnimation(blinkAnimation);
    }

    public RecordTimer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


}
