/*
 * Root of the form model: an id, metadata, parameters, pages and datasets.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import java.util.List;

public interface IForm extends IHaveName, IHaveParams {
    String getId();
    IMetadata getMetadata();
    List<IPage> getPages();
    List<IDataset> getDatasets();
    void setPages(List<IPage> pages);
}
