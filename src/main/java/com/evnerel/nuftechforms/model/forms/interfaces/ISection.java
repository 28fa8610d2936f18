/*
 * A section is a form element with visibility and a list of fields.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import java.util.List;

public interface ISection extends IFormElement, IObservableVisibility {
    List<IField> getFields();

    void setFields(List<IField> fields);
}
