package com.evnerel.nuftechforms.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * FrameLayout whose measured height can be capped by setMaxHeight.
 */
public class RestrictedHeightFrame extends FrameLayout {

    private int mMaxHeight = -1;

    public RestrictedHeightFrame(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive cap replaces the parent spec with AT_MOST that value, e.g. 300 allows at most
        // 300 px; -1 or 0 keeps the parent spec.
        int restrictMeasureHeight = mMaxHeight > 0 ? MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, restrictMeasureHeight);
    }

    /**
     * Sets a maximum height for the control when the control is inside an unlimited size component
     */
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    /**
     * Gets the set maximum height of the control
     */
    public int getMaxHeight() {
        return mMaxHeight;
    }
}
