/*
 * A page is a form element holding an ordered list of sections.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import java.util.List;

public interface IPage extends IFormElement {
    List<ISection> getSections();

    void setSections(List<ISection> sections);
}
