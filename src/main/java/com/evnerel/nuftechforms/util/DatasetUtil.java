/*
 * Resolves a field's 'dataset' parameter to the form's dataset with that slug. From that dataset
 * it reads either a default item name, or the value or math value of the item whose name equals
 * the field's current value. Each public lookup returns an empty string rather than null when no
 * dataset or item matches.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;

import org.apache.commons.lang3.StringUtils;

public class DatasetUtil {

    public static IDataset getDataset(IForm form, IField field) {
        String datasetName = ParamUtils.GetValue(field, "dataset");

        if (StringUtils.isNotBlank(datasetName)) {
            for (IDataset d : form.getDatasets()) {
                // The first dataset whose slug matches wins; a blank name or no match returns
                // null.
                if (d.getSlug().equals(datasetName))
                    return d;
            }
        }

        return null;
    }

    public static String getDefaultName(IForm form, IField field) {
        String s = null;
        IDataset dataset = getDataset(form, field);

        if (dataset != null) {
            s = dataset.getDefaultItem().getName();
            // A blank default item name falls back to the first item's name, if there is one.
            if (StringUtils.isBlank(s) && dataset.getData() != null && dataset.getData().size() > 0)
                s = dataset.getData().get(0).getName();
        }

        return (s == null) ? "" : s;
    }

    public static String getDatasetValue(IForm form, IField field){
        IDataset dataset = getDataset(form, field);

        return (dataset == null) ? "" : getDatasetValue(dataset, field);
    }

    public static String getDatasetMathValue(IForm form, IField field){
        IDataset dataset = getDataset(form, field);

        return (dataset == null) ? "" : getDatasetMathValue(dataset, field);
    }

    public static String getDatasetMathValue(IDataset dataset, IField field) {
        for(IDatasetItem i : dataset.getData()){
            // The comparison is called on the item name, so a null field value finds no match, and
            // the first item with a matching name wins.
            if(i.getName().equals(field.getValue()))
                return i.getMathValue();
        }

        return "";
    }

    public static String getDatasetValue(IDataset dataset, IField field) {
        for(IDatasetItem i : dataset.getData()){
            if(i.getName().equals(field.getValue()))
                return i.getValue();
        }

        return "";
    }
}
