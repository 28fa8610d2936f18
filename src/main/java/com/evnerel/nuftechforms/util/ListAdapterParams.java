/*
 * Holds a row layout id with two arrays that pair, by position, map keys with the view ids that
 * show them; the arrays are stored and returned as passed.
 */
package com.evnerel.nuftechforms.util;

public class ListAdapterParams {
    private int mLayoutId;
    private String[] mMappingStrings;
    private int[] mMappingIds;

    public ListAdapterParams(int layoutId, String[] mappingStrings, int[] mappingIds) {
        mLayoutId = layoutId;
        mMappingIds = mappingIds;
        mMappingStrings = mappingStrings;
    }

    //--------------------------------------------------------------------------
    public int getLayoutId() {
        return mLayoutId;
    }

    public String[] getMappingStrings() {
        return mMappingStrings;
    }

    public int[] getMappingIds() {
        return mMappingIds;
    }
}
