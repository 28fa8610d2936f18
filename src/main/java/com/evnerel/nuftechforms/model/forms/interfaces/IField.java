/*
 * A form field: a named, slugged element with parameters, a string value and visibility.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IField extends IFormElement, IHaveValue, IHaveSlug, IObservableVisibility {
}
