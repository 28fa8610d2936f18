/*
 * An image input that adds nothing to UiImage and offers only the two standard view constructors.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;

public class UiDraw extends UiImage {
    public UiDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public UiDraw(Context context) {
        super(context);
    }
}
