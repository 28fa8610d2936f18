/*
 * Form model holding metadata plus lists of datasets, pages and parameters. Name and id are
 * delegated to the Metadata object created in the constructor. The lists start empty, and the
 * setters replace them by reference.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;

import java.util.ArrayList;
import java.util.List;

public class Form implements IForm {

    private Metadata metadata;
    private List<IDataset> datasets;
    private List<IPage> pages;
    private List<IParameter> parameters;

    /**
     * Every list is initialised, so a new form returns empty lists rather than null until a setter
     * stores something else.
     */
    public Form(String name) {
        metadata = new Metadata(name);
        datasets = new ArrayList<>();
        pages = new ArrayList<>();
        parameters = new ArrayList<>();
    }

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public void setName(String name) {
        metadata.setName(name);
    }

    /**
     * Read-only here: the id comes only from the metadata, which this class never changes beyond
     * its name.
     */
    @Override
    public String getId() {
        return metadata.getId();
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public List<IParameter> getParams() {
        return parameters;
    }

    /**
     * The given list is stored as is, null included, so later changes to it show through
     * getParams.
     */
    @Override
    public void setParams(List<IParameter> params) {
        parameters = params;
    }

    @Override
    public void setPages(List<IPage> pages) {
        this.pages = pages;
    }

    @Override
    public List<IPage> getPages() {
        return pages;
    }

    @Override
    public List<IDataset> getDatasets() {
        return datasets;
    }

    public void setDatasets(List<IDataset> datasets) {
        this.datasets = datasets;
    }
}
