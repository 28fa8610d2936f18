/*
 * Getter and setter pair for a string value.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IHaveValue {
    String getValue();

    void setValue(String value);
}
