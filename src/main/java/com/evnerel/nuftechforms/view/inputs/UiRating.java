package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

/**
 * Star rating input. Its value is the number of stars chosen, e.g. "3".
 */
public class UiRating extends LinearLayout implements IFormInput, IValueInput {

    private InputChangeManager mInputHandler = new InputChangeManager();
    private RatingBar mRatingBar;

    public UiRating(Context context) {
        super(context);
        // The bar is wrapped, because a RatingBar wider than its stars draws extra ones.
        mRatingBar = new RatingBar(context);
        mRatingBar.setNumStars(5);
        mRatingBar.setStepSize(1);
        addView(mRatingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        attachListeners();
    }

    private void attachListeners() {
        // RatingBar reports only real changes, so setting the same rating again sends nothing.
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) ->
                mInputHandler.notifyValueChanged(getInputValue()));
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputHint(String hint) {
    }

    /**
     * Any value that is not a whole number, including "", clears the rating.
     */
    @Override
    public void setInputValue(String value, InputChangeSource source) {
        int stars;
        try {
            stars = Integer.parseInt(value);
        } catch (Exception ex) {
            stars = 0;
        }

        mInputHandler.setInputValueChangeSource(source);
        mRatingBar.setRating(stars);
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
    }

    @Override
    public String getInputValue() {
        return Integer.toString((int) mRatingBar.getRating());
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        mRatingBar.setEnabled(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        mRatingBar.setIsIndicator(readOnly);
    }
}
