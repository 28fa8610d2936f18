/*
 * Holds one entry of a dataset: a display name, a value, an optional math value, a sort order and
 * whether it is the default choice. Each property is read through IDatasetItem and set through a
 * plain setter.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;

/**
 * Order starts at 0 and default at false; mathValue stays null unless set.
 */
public class DatasetItem implements IDatasetItem {
    private String name;
    private String value;
    private String mathValue;
    private int order = 0;
    private boolean isDefault = false;

    public DatasetItem() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getMathValue() {
        return mathValue;
    }

    public void setMathValue(String mathValue) {
        this.mathValue = mathValue;
    }

    /**
     * The int field is boxed on return, so the result is never null.
     */
    @Override
    public Integer getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
