/*
 * Template record with id, name and status; its form can be attached later, and the template
 * counts as ready once the form is set.
 */
package com.evnerel.nuftechforms.model;

import com.evnerel.nuftechforms.model.forms.interfaces.IForm;

import org.apache.commons.lang3.StringUtils;

public class Template {

    public final String id;
    public final String name;
    public final String status;
    public final Boolean isDraft;
    public IForm form;

    public Template(String templateId, String name, String status, IForm form) {
        this.id = templateId;
        this.name = name;
        this.status = status;
        this.form = form;
        // Draft only for the exact, case-sensitive status "DRAFT"; a null or blank status gives
        // false.
        this.isDraft = StringUtils.isNotBlank(status) && status.equals("DRAFT");
    }

    public Boolean getIsReady() {
        return this.form != null;
    }

}
