/*
 * A parameter is a pair of a name and a string value.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IParameter extends IHaveValue {

    String getName();

    void setName(String name);
}
