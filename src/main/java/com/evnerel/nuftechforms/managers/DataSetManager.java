package com.evnerel.nuftechforms.managers;

import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.util.DatasetIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the datasets of the open form, so inputs can look them up by slug.
 */
public class DataSetManager {

    private static List<IDataset> sDatasets = new ArrayList<>();

    public static void setDatasets(List<IDataset> datasets) {
        sDatasets = datasets;
    }

    /**
     * Null when no dataset has the given slug.
     */
    public static DatasetIterator getDataSet(String name) {
        for (IDataset dataset : sDatasets) {
            if (dataset.getSlug().equals(name)) {
                return new DatasetIterator(dataset);
            }
        }
        return null;
    }
}
