/*
 * Contract for objects that are handed a whole dataset through setData.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IDataSetConsumer {
    void setData(IDataset dataset);
}
