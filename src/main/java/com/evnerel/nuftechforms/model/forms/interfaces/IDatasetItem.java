/*
 * Read-only view of one dataset entry: name, value, math value, order and default flag.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IDatasetItem {
    String getName();

    String getValue();

    String getMathValue();

    Integer getOrder();

    boolean isDefault();
}
