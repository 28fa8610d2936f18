package com.evnerel.nuftechforms.managers;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evnerel.nuftechforms.util.ListAdapterParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows a list of maps in a ListView through a SimpleAdapter built from ListAdapterParams. The
 * list may be set before the view is set up.
 */
public class ListViewManager {

    private final List<Map<String, Object>> mList = new ArrayList<>();
    private SimpleAdapter mAdapter;

    public ListViewManager() {
    }

    public void setup(Activity activity, ListView listView, View emptyView, ListAdapterParams params, AdapterView.OnItemClickListener listener) {
        mAdapter = new SimpleAdapter(activity, mList, params.getLayoutId(), params.getMappingStrings(), params.getMappingIds());
        listView.setAdapter(mAdapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(listener);
    }

    /**
     * The adapter keeps this manager's list, so the new items are copied into it.
     */
    public void setList(List<Map<String, Object>> list) {
        mList.clear();
        mList.addAll(list);
    }

    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
