/*
 * Reuses UiImage with just one change: init only turns isSquare off and does not call the base
 * init, so it replaces that setup instead of adding to it.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;

import com.evnerel.nuftechforms.view.InputValidationSettings;

/** Image input that is not kept square. */
public class UiSignature extends UiImage {

    /**
     * The one-argument and attribute constructors both pass null validation settings to UiImage.
     */
    public UiSignature(Context context) {
        this(context, (InputValidationSettings) null);
    }

    public UiSignature(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public UiSignature(Context context, InputValidationSettings inputValidationSettings) {
        super(context, inputValidationSettings);
    }

    public UiSignature(Context context, AttributeSet attrs, InputValidationSettings inputValidationSettings) {
        super(context, attrs, inputValidationSettings);
    }

    @Override
    protected void init() {
        isSquare = false;
    }
}
