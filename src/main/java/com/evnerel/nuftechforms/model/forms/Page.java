/*
 * Holds one form page: a name, a slug, its params and its ordered sections. Both lists are
 * returned and replaced as references, so a caller that adds a section through getSections changes
 * this page directly.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;

import java.util.ArrayList;
import java.util.List;

/**
 * Params and sections start as empty lists, so params can be added to a page that had none.
 */
public class Page implements IPage {
    private String name;
    private String slug;
    private List<IParameter> params = new ArrayList<>();
    private List<ISection> sections = new ArrayList<>();

    public Page() {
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

    /**
     * Replaces the list. Passing null undoes the empty-list default, and later getParams calls
     * then return null.
     */
    @Override
    public void setParams(List<IParameter> params) {
        this.params = params;
    }

    @Override
    public List<ISection> getSections() {
        return sections;
    }

    @Override
    public void setSections(List<ISection> sections) {
        this.sections = sections;
    }
}
