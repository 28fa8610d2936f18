/*
 * Named, slugged list of dataset items, with a lookup for the default item.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import java.util.ArrayList;

public interface IDataset extends IHaveName, IHaveSlug {
    ArrayList<IDatasetItem> getData();
    IDatasetItem getDefaultItem();
    void setData(ArrayList<IDatasetItem> data);
}
