/*
 * Holds one section of a page: a name, a slug, its params, its ordered fields and a visibility
 * flag. The lists are kept and returned by reference, so changes made through getFields show in
 * this section.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

import java.util.ArrayList;
import java.util.List;

/**
 * Visible by default. Params and fields start as empty lists.
 */
public class Section implements ISection {
    private String name;
    private String slug;
    private List<IParameter> params = new ArrayList<>();
    private List<IField> fields = new ArrayList<>();
    /**
     * Boxed, so a caller can set null, and getVisible then returns null rather than true.
     */
    private Boolean visible = Boolean.TRUE;

    public Section() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSlug() {
        return slug;
    }

    @Override
    public void setSlug(String slug) {
        this.slug = slug;
    }

    @Override
    public List<IParameter> getParams() {
        return params;
    }

    @Override
    public void setParams(List<IParameter> params) {
        this.params = params;
    }

    @Override
    public List<IField> getFields() {
        return fields;
    }

    /**
     * Replaces the whole list. Passing null here replaces the empty-list default.
     */
    @Override
    public void setFields(List<IField> fields) {
        this.fields = fields;
    }

    @Override
    public Boolean getVisible() {
        return visible;
    }

    @Override
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
