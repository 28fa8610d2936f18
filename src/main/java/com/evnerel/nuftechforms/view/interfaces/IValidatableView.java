package com.evnerel.nuftechforms.view.interfaces;

/**
 * An input that validates itself and can show its errors.
 */
public interface IValidatableView {
    void setShowErrors(boolean showErrors);
    boolean getHasErrors();
}
