/*
 * Linear layout that notes when a touch gesture ends on it or its children. If it or an ancestor
 * stops being visible within two seconds after that, it reports a click to a registered callback.
 * dispatchTouchEvent stamps the time and onVisibilityChanged checks it.
 */
package com.norlano.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutForInterceptTouch extends LinearLayout {
    /**
     * Nanosecond time of the latest ACTION_UP seen by dispatchTouchEvent, read by
     * onVisibilityChanged.
     */
    long mTimestamp = 0;
    ClickDetectedCallback mClickDetectedCallback;

    public LinearLayoutForInterceptTouch(Context context) {
        super(context);
    }

    public LinearLayoutForInterceptTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutForInterceptTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LinearLayoutForInterceptTouch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // Stamped before the event is passed on, so a hide triggered while it is delivered to
            // children still sees the new time.
            mTimestamp = System.nanoTime();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming hidden within two seconds of a touch-up counts as a click
        if (visibility != VISIBLE) {
            // 2000000000 ns is two seconds; both values come from System.nanoTime, so the
            // difference is elapsed time. INVISIBLE and GONE both reach this check.
            if ((System.nanoTime() - mTimestamp) < 2000000000L) {
                if (mClickDetectedCallback != null) {
                    mClickDetectedCallback.onClicked();
                }
            }
        }
    }

    /**
     * Passing null stops notifications, because onVisibilityChanged skips a null callback.
     */
    public void setClickDetectedCallback(ClickDetectedCallback clickDetectedCallback) {
        this.mClickDetectedCallback = clickDetectedCallback;
    }

    public interface ClickDetectedCallback {
        void onClicked();
    }
}
