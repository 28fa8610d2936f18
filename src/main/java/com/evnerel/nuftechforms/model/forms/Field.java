/*
 * Holds one form field: its name, slug, current value, params and whether it shows. Values are
 * stored as given, so setParams replaces the list, and getParams returns the stored list itself,
 * which callers can change in place.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Visible by default, with value "" and an empty params list.
 */
public class Field implements IField {
    private String name;
    private String slug;
    /**
     * Starts empty rather than null, so a new field's value can be read as text at once.
     */
    private String value = "";
    private List<IParameter> params = new ArrayList<>();
    /**
     * Boxed, so setVisible(null) is possible, and readers then get null back rather than a
     * default.
     */
    private Boolean visible = Boolean.TRUE;

    public Field() {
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
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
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
    public Boolean getVisible() {
        return visible;
    }

    @Override
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
