/*
 * Supplies list and spinner rows for dataset items. Both the closed view and each drop-down row
 * reuse a recycled view or inflate a layout, then write the item's name into the datasetItem_name
 * text view. The drop-down layout starts as the same layout as the closed view and differs only
 * after setDropDownViewResource is called.
 */
package com.evnerel.nuftechforms.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;

import java.util.ArrayList;

public class DatasetAdapter extends ArrayAdapter<IDatasetItem> {
    /**
     * Both view methods look up items by position in this list.
     */
    ArrayList<IDatasetItem> objects;
    private int dropdownResource;
    private int resource;

    public DatasetAdapter(Context context, int resource, ArrayList<IDatasetItem> objects) {
        super(context, resource, objects);
        this.objects = objects;
        this.resource = resource;
        this.dropdownResource = resource;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        // getDropDownView inflates from this field rather than asking the base class, so the new
        // layout is recorded here as well as passed on.
        this.dropdownResource = resource;
        super.setDropDownViewResource(resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with no parent, so this is the view returned for the row.
            view = layoutInflater.inflate(dropdownResource, null);
        }

        // A null item, or a layout without datasetItem_name, leaves the text as it is, so a
        // recycled row keeps its earlier name.
        IDatasetItem item = objects.get(position);
        if (item != null) {
            TextView textView = view.findViewById(R.id.datasetItem_name);

            if (textView != null) {
                textView.setText(item.getName());
            }
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(resource, null);
        }

        // Same lookup as the drop-down row, but the view is inflated from the closed-view layout.
        IDatasetItem item = objects.get(position);
        if (item != null) {
            TextView textView = view.findViewById(R.id.datasetItem_name);

            if (textView != null) {
                textView.setText(item.getName());
            }
        }

        return view;
    }
}
