/*
 * Shows one horizontal progress bar per history Post and animates them one at a time. While a bar
 * animates, the bars before it are full and the bars after it are empty. setHistories builds the
 * bars and animateProgress starts one. The shared animator field lets pause, resume and reset act
 * on whichever bar is running, and a finished bar is reported through
 * ProgressListener.onProgressFinished.
 */
package com.solsalor.android.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.model.Post;

import java.util.ArrayList;

public class HistoryProgressView extends LinearLayout {
    private ProgressListener listener;
    private ArrayList<Post> histories;
    public ObjectAnimator animator;

    public HistoryProgressView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Inflates history_progress once per history into this layout; resetProgress and
     * animateProgress cast every child to ProgressBar, so that layout's root must be a
     * ProgressBar.
     */
    public void addProgressBars(){
        // add progress bars dynamically based on history list
        int count = histories.size();

        for (int i = 0; i < count; i++)
            inflate(getContext(), R.layout.history_progress, this);
    }

    public void resetProgress() {

        // stop animation
        if (animator != null) {
            animator.cancel();
        }

        // reset progress
        for (int i = 0; i < getChildCount(); i++) {
            ProgressBar view = (ProgressBar) getChildAt(i);
            view.setProgress(0);
        }
    }

    public void resumeAnimation(){
        if (animator != null)
            animator.resume();
    }

    public void setHistories(ArrayList<Post> histories) {
        // A null or empty list is ignored and adds no bars; bars added by an earlier call are not
        // removed.
        if (histories != null && histories.size() > 0) {
            this.histories = histories;

            addProgressBars();
        }
    }

    public void setListener(final ProgressListener listener) {
        this.listener = listener;
    }

    public void initView(Context context){
        setOrientation(HORIZONTAL);
    }

    public HistoryProgressView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Cancels any running bar first, then fills the bars before index to 100, empties the bars
     * after it and animates the one at index. Example: four bars with index 2 give 100, 100,
     * animating, 0. An index outside the children leaves animator null, so pause and resume then
     * do nothing.
     */
    public void animateProgress(final int index, int duration){

        // stop animation
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // reset progress
        for (int i = 0; i < getChildCount(); i++){
            ProgressBar view = (ProgressBar) getChildAt(i);

            // animate the selected index
            if (i == index) {
                animateBar(view, duration);

            } else {

                // set all previous bars to complete
                if (i < index)
                    view.setProgress(100);

                // set all next bars to zero
                else
                    view.setProgress(0);
            }
        }
    }

    public HistoryProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void animateBar(final ProgressBar bar, int duration){

        // Animates the bar's progress property from 0 to 100 over duration milliseconds, slowing
        // toward the end.
        animator = ObjectAnimator.ofInt(bar, "progress", 0, 100);

        // duration is the time needs to load
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.onProgressFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Android calls onAnimationEnd after onAnimationCancel; removing the listeners
                // first keeps a cancelled bar from reporting onProgressFinished.
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });

        animator.start();
    }

    public void pauseAnimation(){
        if (animator != null)
            animator.pause();
    }

    public interface ProgressListener {
        void onProgressFinished();
    }

}
