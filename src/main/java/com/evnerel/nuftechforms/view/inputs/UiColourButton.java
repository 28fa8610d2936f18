/*
 * A button that steps through the items of a dataset, one per click. It shows each item's hex
 * value as the background, the item's name as the label, and a text colour that contrasts with
 * that background. The input value is the current item's name. Until setData supplies a dataset,
 * each lookup fails with a caught NullPointerException and falls back to "Error" and a default
 * hex. The constructors therefore show the fallback first. setData does not redraw, so a new
 * dataset shows only after the next click or setInputValue.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataSetConsumer;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.util.ColourUtil;
import com.evnerel.nuftechforms.util.DatasetIterator;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

public class UiColourButton extends Button implements IFormInput, IValueInput, IDataSetConsumer, View.OnClickListener {

    private InputChangeManager mInputHandler = new InputChangeManager();
    private DatasetIterator mDataSet;

    public UiColourButton(Context context) {
        super(context);
        initialise();
    }

    public UiColourButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public void initialise(){
        setColour();
        mInputHandler.notifyValueChanged(getInputValue());
        setOnClickListener(this);
        // The height is given in pixels.
        setHeight(25);
    }

    private void nextColour(){
        try {
            // Advances the iterator; with no dataset the exception is swallowed and the fallback
            // colour is redrawn.
            mDataSet.getNext();
        } catch (NullPointerException ex){
            // do nothing
        }
        setColour();
    }

    /**
     * The name is both the label text and the value reported by getInputValue.
     */
    private String getCurrentColourName(){
        String name = "Error";
        try {
            name = mDataSet.getCurrentItem().getName();
        } catch (NullPointerException ex){
            // do nothing
        }
        return name;
    }

    private String getColourHex(){
        String hex = "FF0000";
        try {
            hex = mDataSet.getCurrentItem().getValue();
        } catch (NullPointerException ex){
            // do nothing
        }
        // Removes any leading '#', so callers can prefix "#FF" to build an opaque colour string.
        return ColourUtil.stripHash(hex);
    }

    /**
     * The hex has no alpha, so "FF" is put in front to make it opaque. For example, "00FF00"
     * becomes "#FF00FF00". If parsing fails, opaque white is used.
     */
    private ColorDrawable getCurrentColour(){
        int colour=Color.WHITE;
        try{
            colour = Color.parseColor("#FF"+getColourHex());
        }catch (Exception ex){
            // do nothing for now
        }
        return new ColorDrawable(colour);
    }

    /**
     * Asks ColourUtil for a text colour that contrasts with the current hex, made opaque the same
     * way as the background. Black is used if parsing fails.
     */
    private ColorDrawable getContrastingColourForText(){
        int colour=Color.BLACK;

        try{
            colour = Color.parseColor("#FF"+ColourUtil.getContrastingTextColour(getColourHex()));
        }catch (Exception ex){
            // do nothing for now
        }

        return new ColorDrawable(colour);
    }

    /**
     * Background, label and text colour are all set before the change is reported, so listeners
     * see the new name.
     */
    private void setColour(){
        setBackground(getCurrentColour());
        setText(getCurrentColourName());
        setTextColor(getContrastingColourForText().getColor());
        mInputHandler.notifyValueChanged(getInputValue());
    }

    @Override
    public void onClick(View view) {
        nextColour();
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public String getInputValue() {
        return getCurrentColourName();
    }

    @Override
    public void setInputValue(String value, InputChangeSource source) {
        // With no dataset the value is ignored and only the display is refreshed. The source is
        // then not set, so the notification goes out under the current source.
        if(mDataSet!=null){
            mInputHandler.setInputValueChangeSource(source);
            mDataSet.SetCurrentItem(value);
        }
        setColour();
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setEnabled(!readOnly);
    }

    @Override
    public void setInputHint(String hint) {
        setHint(hint);
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setData(IDataset dataSet) {
        // Wraps the dataset in a new iterator, which replaces any previous position.
        mDataSet = new DatasetIterator(dataSet);
    }

}
