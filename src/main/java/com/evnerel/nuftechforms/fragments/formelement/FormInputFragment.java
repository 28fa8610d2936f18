/*
 * Shows one form input full screen inside the rugged dialog, with an optional overlay drawn over
 * it. The input and overlay live only in fields set by newInstance, so a recreated fragment closes
 * itself in onCreateView.
 */
package com.evnerel.nuftechforms.fragments.formelement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evnerel.nuftechforms.view.interfaces.IFormInput;

public class FormInputFragment extends RuggedDialogFragment {

    IFormInput mInput = null;
    View mOverlay = null;

    public static FormInputFragment newInstance(IFormInput input, View overlay){
        FormInputFragment fragment = new FormInputFragment();
        fragment.mInput = input;
        fragment.mOverlay = overlay;
        // This makes the parent's onCreateDialog build a full-screen window.
        fragment.mFullScreen = true;
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // Recreated after rotation or a process restore, the fragment has lost its input and
        // buttons, which belonged to the screen that showed it, so it closes.
        if (mInput == null) {
            dismiss();
            return null;
        }
        FrameLayout wrap = new FrameLayout(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        wrap.setLayoutParams(params);

        // The input must also be a View. The overlay at index 1 is drawn over it.
        wrap.addView((View)mInput, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if(mOverlay!=null) {
            wrap.addView(mOverlay, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // With the parent's dialog layout, the wrapper goes in first and its weight makes it take
        // the remaining height. Embedded, the parent returns null and the wrapper becomes the
        // root.
        if(v!=null) {
            ((ViewGroup)v).addView(wrap, 0, params);
            return v;
        }

        return wrap;
    }

}
