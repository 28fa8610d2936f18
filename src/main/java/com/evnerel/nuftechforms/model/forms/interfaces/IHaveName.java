/*
 * Getter and setter pair for a name string.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IHaveName {
    String getName();
    void setName(String name);
}
