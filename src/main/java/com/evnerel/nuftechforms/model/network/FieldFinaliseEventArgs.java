/*
 * Marks a form field or section as finished. Its map carries the base update stamp and a locked
 * flag, plus the flow visibility when that is not VISIBLE. The section flag is kept for callers
 * only and is not written.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.model.FlowVisibility;

import java.util.HashMap;

public class FieldFinaliseEventArgs extends FieldChangeEventArgs {

    private final FlowVisibility mVisibility;
    private final boolean        mIsSection;

    public FieldFinaliseEventArgs(String collectionId, String itemId, String fieldId, FlowVisibility visibility, boolean isSection)
    {
        super(collectionId, itemId, fieldId);

        //Create base args and copy
        mVisibility = visibility;
        mIsSection = isSection;
    }

    @Override
    public HashMap<String, Object> asFirebaseMap() {
        HashMap<String, Object> map = super.asFirebaseMap();

        if (mVisibility != FlowVisibility.VISIBLE) { //Defaults to visible - only stored when it differs
            map.put("visibility", mVisibility.toString());
        }

        // Set unconditionally, so every finalise map marks the field locked.
        map.put("locked", true);

        return map;
    }

    public FlowVisibility getVisibility() {
        return mVisibility;
    }
    public boolean        getIsSection() { return mIsSection; }
}
