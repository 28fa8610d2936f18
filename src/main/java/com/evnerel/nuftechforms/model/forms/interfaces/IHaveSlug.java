/*
 * Getter and setter pair for a slug string.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IHaveSlug {
    String getSlug();
    void setSlug(String slug);
}
