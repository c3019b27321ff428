/*
 * Turns flings on one view into swipe callbacks. The constructor installs a touch listener that
 * feeds every event to a GestureDetectorCompat backed by this object. onFling then measures the
 * finger's travel on each axis and reports a direction to the SwipeListener.
 */
package com.solsalor.android.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

/**
 * Implementation of a swipe gesture for any view.
 */


public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{

    public enum SwipeDirection {UP, DOWN, LEFT, RIGHT}

    /**
     * These limits are in pixels and shared by all instances. A fling counts on an axis only when
     * its travel along that axis lies between 100 and 1000 inclusive.
     */
    private static int minDistanceX = 100;
    private static int minDistanceY = 100;
    private static int maxDistanceX = 1000;
    private static int maxDistanceY = 1000;

    public interface SwipeListener{
        void onSwipe(SwipeDirection direction);
    }

    private SwipeListener listener;

    public SwipeGestureListener(Context context, View v,final SwipeListener l) {
        this.listener = l;
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, this);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true consumes every touch, so the view's own touch handling, including
                // click listeners, does not receive the events.
                return true;
            }
        });

    }

    /**
     *
     * @param event1 start point on the screen of the swipe
     * @param event2 end point on the screen of the swipe
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // Start minus end, so a positive value means the finger moved left or up; e.g. moving from
        // x 500 to x 200 gives 300, reported as LEFT.
        float distanceX = event1.getX() - event2.getX();
        float distanceY = event1.getY() - event2.getY();

        float absDisX = Math.abs(distanceX);
        float absDisY = Math.abs(distanceY);

        if(absDisX>=minDistanceX && absDisX<=maxDistanceX){
            if(distanceX > 0)
                listener.onSwipe(SwipeDirection.LEFT);
            else listener.onSwipe(SwipeDirection.RIGHT);
        }

        // Checked apart from the X axis, so a diagonal fling moving 300 pixels on each axis fires
        // two callbacks, horizontal first.
        if(absDisY>=minDistanceY && absDisY<=maxDistanceY){
            if(distanceY > 0)
                listener.onSwipe(SwipeDirection.UP);
            else listener.onSwipe(SwipeDirection.DOWN);
        }

        return true;
    }

    @Override
   public boolean onDoubleTap(MotionEvent e) {
       return true;
   }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }
}
