/*
 * A LinearLayout that, while locked, takes each new touch away from its children and reports it to
 * an optional LockListener. While unlocked it intercepts as a plain LinearLayout would.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class LockedView extends LinearLayout
{
    public boolean locked = false;

    public void setListener(LockListener listener)
    {
        this.listener = listener;
    }

    private LockListener listener;

    public interface LockListener
    {
        void onLockedTouch();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true on ACTION_DOWN claims the whole gesture for this view, so no child sees
        // it. The listener is told once per press.
        if (locked && ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (listener != null) listener.onLockedTouch();
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setLocked(boolean enabled)
    {
        locked = enabled;
    }

    public LockedView(Context context)
    {
        super(context);
    }

    public LockedView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LockedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
