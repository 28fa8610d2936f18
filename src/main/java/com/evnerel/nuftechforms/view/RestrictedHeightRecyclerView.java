package com.evnerel.nuftechforms.view;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose measured height can be capped by setMaxHeight.
 */
public class RestrictedHeightRecyclerView extends RecyclerView {

    private int mMaxHeight = -1;

    public RestrictedHeightRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive cap becomes an AT_MOST spec, e.g. 400 limits the list to 400 px; any value of
        // 0 or below passes the parent spec through.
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
