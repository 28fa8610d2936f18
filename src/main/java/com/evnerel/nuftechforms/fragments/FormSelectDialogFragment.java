package com.evnerel.nuftechforms.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.DialogFragment;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.forms.JsonSerialiser;
import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.ListUtil;
import com.evnerel.nuftechforms.util.listeners.OnFormSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dialog listing forms by name. When the user picks one, its id is passed to the hosting
 * activity's OnFormSelectedListener.
 */
public class FormSelectDialogFragment extends DialogFragment {

    private static final String formsKey = "forms";
    List<Map<String, Object>> mFormsList;
    OnFormSelectedListener mCallback;
    private List<IMetadata> mForms;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement OnFormSelectedListener. Otherwise attaching fails
            // straight away, not later on the first click.
            mCallback = (OnFormSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFormSelectedListener");
        }
    }

    public static FormSelectDialogFragment newInstance(List<IMetadata> forms) {
        FormSelectDialogFragment fragment = new FormSelectDialogFragment();
        Bundle args = new Bundle();
        ArrayList<String> formsStr = new ArrayList<>();
        // Bundle arguments cannot hold IMetadata, so each entry is stored as a JSON string. An
        // entry that fails to serialise is logged and dropped, so the list can be shorter than the
        // input.
        for (IMetadata metadata : forms) {

            // Form metadata serialisation takes place as we need to pass these along in an arraylist
            try {
                formsStr.add(JsonSerialiser.SerialiseMetadata(metadata).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Serialise the metadata to store it in an arraylist passed as an arg
        args.putStringArrayList(formsKey, formsStr);


        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set the dialog title
        getDialog().setTitle(R.string.formSelectDialogTitle);

        View view = inflater.inflate(R.layout.fragment_form_select_dialog, container, false);

        // This rebuilds the forms from the JSON strings on every view creation. Entries that fail
        // to parse are skipped, and missing arguments give an empty list.
        mForms = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(formsKey)) {
            for (String str : bundle.getStringArrayList(formsKey)) {
                try {
                    IMetadata metadata = JsonSerialiser.ParseMetadata(new JSONObject(str));
                    mForms.add(metadata);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This must run before setupListView, because the adapter is built from mFormsList.
        ShowForms(mForms);
        setupListView((ListView) view.findViewById(R.id.formsListView), view.findViewById(R.id.emptyElement));

        return view;
    }

    private void setupListView(ListView listview, View emptyView) {
        if (listview == null) {
            AndroidLogHelper.d("formSelect", "No listview found");
            return;
        }

        // With an empty list, the empty element is shown instead of the ListView.
        if (emptyView != null)
            listview.setEmptyView(emptyView);

        listview.setAdapter(new SimpleAdapter(
                getActivity(),
                mFormsList,
                android.R.layout.simple_list_item_1,
                new String[]{ListUtil.MapKeys.NAME},
                new int[]{android.R.id.text1}));

        listview.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // The row map holds the metadata under ITEM. If the lookup or cast throws, it is
                // logged and the dialog stays open.
                IMetadata form = (IMetadata) mFormsList.get(position).get(ListUtil.MapKeys.ITEM);
                formSelected(form);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void ShowForms(List<IMetadata> forms) {
        mFormsList = new ArrayList<>();
        for (IMetadata metadata : forms) {
            mFormsList.add(ListUtil.createListViewItem(metadata, metadata.getName(), metadata.getId()));
        }
    }

    private void formSelected(IMetadata form) {
        // The template's id, which a stored template's metadata keeps while its filename is "".
        // The second argument is always an empty string here.
        mCallback.onFormSelected(form.getId(), "");
        dismiss();
    }
}
