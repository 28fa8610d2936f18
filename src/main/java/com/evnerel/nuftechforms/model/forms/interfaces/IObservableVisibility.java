/*
 * Visibility flag held as a boxed Boolean, so it can also be null.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IObservableVisibility {
    Boolean getVisible();

    void setVisible(Boolean visible);
}
