/*
 * A progress bar that appears only after a show request has stayed pending for MIN_DELAY and, once
 * visible, stays up for at least MIN_SHOW_TIME. show() and hide() only flip mIsShown and schedule
 * the two runnables. The runnables change the real visibility. mStartTime records when the bar
 * became visible, with -1 meaning it is not showing. A show() made while detached is replayed in
 * onAttachedToWindow, and detaching cancels everything pending.
 */
package com.evnerel.nuftechforms.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {

    private static final long MIN_SHOW_TIME = 500;
    private static final long MIN_DELAY = 500;
    private boolean mIsAttachedToWindow = false;
    private long mStartTime = -1;
    /**
     * Field initializers run after the ProgressBar constructor, so this reflects any visibility
     * set through XML attributes.
     */
    private boolean mIsShown = (getVisibility() == VISIBLE);
    private final Runnable mDelayedHide = new Runnable() {

        @Override
        public void run() {
            setVisibility(GONE);
            mStartTime = -1;
        }
    };
    private final Runnable mDelayedShow = new Runnable() {

        @Override
        public void run() {
            mStartTime = SystemClock.uptimeMillis();
            setVisibility(VISIBLE);
        }
    };

    public ContentLoadingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentLoadingProgressBar(Context context) {
        this(context, null, 0);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttachedToWindow = true;
        if (mIsShown && getVisibility() != VISIBLE) {
            postDelayed(mDelayedShow, MIN_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttachedToWindow = false;
        removeCallbacks(mDelayedHide);
        removeCallbacks(mDelayedShow);
        // The pending hide was just cancelled, so a bar that became visible and was then asked to
        // hide is hidden now.
        if (!mIsShown && mStartTime != -1) {
            setVisibility(GONE);
        }
        mStartTime = -1;
    }

    public void hide() {
        if (mIsShown) {
            mIsShown = false;
            if (mIsAttachedToWindow) {
                removeCallbacks(mDelayedShow);
            }
            long diff = SystemClock.uptimeMillis() - mStartTime;
            // Example: shown at 1000 ms and hidden at 1200 ms gives diff 200, so the hide is
            // posted after 300 ms; with mStartTime -1 the bar never appeared and hides at once.
            if (diff >= MIN_SHOW_TIME || mStartTime == -1) {
                setVisibility(GONE);
                mStartTime = -1;
            } else {
                postDelayed(mDelayedHide, MIN_SHOW_TIME - diff);
            }
        }
    }

    public void show() {
        if (!mIsShown) {
            mIsShown = true;
            if (mIsAttachedToWindow) {
                removeCallbacks(mDelayedHide);
                if (mStartTime == -1) {
                    postDelayed(mDelayedShow, MIN_DELAY);
                }
            }
        }
    }
}
