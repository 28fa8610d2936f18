/*
 * Provides the edit text that UiText hosts, and changes where the keyboard's Next action sends
 * focus. A next view that is a list, or that refuses focus, ends editing instead.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

class UiTextInternalEditText extends TextInputEditText{

    public UiTextInternalEditText(final Context context) {
        super(context);
        setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Next, the view below is looked up. A ListView target, or one that refuses
                // focus, makes the field fire Done on itself and consume the action. If no view is
                // found, false lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    View nextView = v.focusSearch(View.FOCUS_DOWN);
                    // Lists don't get focus; if the next view can't take focus, finish editing instead
                    if (nextView != null
                            && (nextView instanceof ListView || !nextView.requestFocus(View.FOCUS_DOWN))) {
                        v.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }
}
