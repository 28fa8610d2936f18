/*
 * Change payload that carries a new string value, with the InputChangeSource passed to the
 * ChangePayload base.
 */
package com.evnerel.nuftechforms.model;

public class ValueChangePayload extends ChangePayload {

    private final String mValue;


    public ValueChangePayload(String value, InputChangeSource source) {
        super(source);
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
