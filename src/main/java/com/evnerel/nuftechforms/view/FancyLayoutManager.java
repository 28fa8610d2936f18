/*
 * A linear layout manager that sums the heights of the form rows after every layout pass and keeps
 * the result for getLastTotalItemsHeight. Rows that have a child view are measured directly and
 * remembered by index in heightMap. When getChildAt returns null for an index, the last height
 * cached for it is used. The total is reported only when it fits within the RecyclerView's own
 * height. Otherwise, or when a lookup throws NullPointerException, the result is -1.
 */
package com.evnerel.nuftechforms.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.nuftechforms.R;

import java.util.HashMap;
import java.util.Map;

public class FancyLayoutManager extends LinearLayoutManager {
    private static final String TAG = "FancyLayoutManager";

    private final RecyclerView mRecyclerView;
    private int lastTotalItemsHeight = -1;
    /**
     * Index to last measured height; rows whose inner layout is hidden are stored as 0 and keep
     * adding nothing when read from the cache.
     */
    private Map<Integer,Integer> heightMap = new HashMap<>();

    public FancyLayoutManager(Context context, RecyclerView recyclerView) {
        super(context);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        RefreshItemsHeight();
    }

    public void RefreshItemsHeight()
    {
        lastTotalItemsHeight = getItemsHeight();
    }

    public int getItemsHeight() {
        int height = -1;
        try {
            float totalHeight = 0;
            int numItems = getItemCount();
            for (int i = 0; i < numItems; i++) {
                View view = getChildAt(i);
                if (view != null)
                {
                    int viewHeight = view.getHeight();
                    if ( view.findViewById(R.id.listItem_formElement_innerLayout).getVisibility() == View.VISIBLE){
                        //we expect this inner part of the item to be big so if it's small (before layout pass), then we want to not register a height
                        if (viewHeight != 0)
                        {
                            totalHeight += viewHeight;
                        }
                    } else{
                        viewHeight = 0;
                    }

                    heightMap.put(i, viewHeight);
                }
                else if (heightMap.containsKey(i))
                {
                    totalHeight += heightMap.get(i);
                }
            }
            // only report the height when the items fit inside the recycler view
            float recyclerHeight = mRecyclerView.getHeight();
            int roundedHeight = Math.round(totalHeight);
            // Example: an 800 px RecyclerView with rows of 300 and 200 px reports 500; rows
            // totalling 900 px leave -1.
            if (recyclerHeight >= roundedHeight) {
                height = roundedHeight;
            }
        }
        catch(NullPointerException exception){
            Log.d(TAG, "NullpointerException on getItemsHeight " + exception.getMessage());
            exception.printStackTrace();
        }
        return height;
    }

    public int getLastTotalItemsHeight()
    {
        return lastTotalItemsHeight;
    }

}
