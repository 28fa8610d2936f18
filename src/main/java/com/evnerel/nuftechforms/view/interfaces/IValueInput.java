package com.evnerel.nuftechforms.view.interfaces;

import com.evnerel.nuftechforms.model.InputChangeSource;

/**
 * An input whose field value is a single string.
 */
public interface IValueInput {
    void setInputValue(String value, InputChangeSource source);
    String getInputValue();
}
