/*
 * A named dataset of items, one of which is designated as the default. setData stores the list and
 * chooses that default, and getDefaultItem then returns it.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;

import java.util.ArrayList;

public class Dataset implements IDataset {
    private String id;
    private String slug;
    private String name;
    private ArrayList<IDatasetItem> items;
    private IDatasetItem defaultItem;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ArrayList<IDatasetItem> getData() {
        return items;
    }

    /**
     * The first item is the default unless an item reports isDefault; the loop does not stop
     * early, so the last flagged item wins, e.g. [a, b*, c*] gives c. A null or empty list clears
     * the default. Later edits to the same list do not recompute it.
     */
    @Override
    public void setData(ArrayList<IDatasetItem> items) {
        this.items = items;

        if (items == null || items.size() == 0) {
            defaultItem = null;
        } else {
            defaultItem = items.get(0);
            for (IDatasetItem item : items) {
                if (item.isDefault()) {
                    defaultItem = item;
                }
            }
        }
    }

    /**
     * Null when there are no items; otherwise the stored default, falling back to the first item.
     */
    @Override
    public IDatasetItem getDefaultItem() {
        if (items == null || items.size() == 0) {
            return null;
        }

        if (defaultItem == null) {
            return items.get(0);
        } else {
            return defaultItem;
        }
    }

    @Override
    public String getSlug() {
        return slug;
    }

    @Override
    public void setSlug(String slug) {
        this.slug = slug;
    }
}
