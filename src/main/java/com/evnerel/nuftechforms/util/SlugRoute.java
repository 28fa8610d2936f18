/*
 * Holds the form, page and section that a route resolves to. They are set only in the constructor
 * and exposed through getters, with no setters to change them afterwards.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

public class SlugRoute {

    private IForm mForm;
    private IPage mPage;
    private ISection mSection;

    public IForm getForm() {
        return mForm;
    }

    public IPage getPage() {
        return mPage;
    }

    public ISection getSection() {
        return mSection;
    }

    public SlugRoute(IForm form, IPage page, ISection section) {
        mForm = form;
        mPage = page;
        mSection = section;
    }
}
