/*
 * Plays a single one-second animation of a view's backgroundColor property between two colours.
 */
package com.evnerel.nuftechforms.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimUtil
{
    public static void PulseBackground(final View view, int fromColour, int toColour)
    {
        final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(view, "backgroundColor",
                fromColour, toColour);
        backgroundColorAnimator.setDuration(1000);
        // ArgbEvaluator interpolates each channel separately, whereas plain int interpolation
        // would pass through unrelated colours.
        backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
        backgroundColorAnimator.setRepeatCount(0);
        backgroundColorAnimator.start();
    }
}
