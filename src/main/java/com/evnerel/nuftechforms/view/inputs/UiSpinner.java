/*
 * A drop-down that lists a dataset's items through DatasetAdapter and uses the selected item's
 * name as its value. Every selection event, from the user or from code, notifies the
 * InputChangeManager. setInputValue finds an item by name and selects its position, with the
 * caller's source set only around that call.
 */
package com.evnerel.nuftechforms.view.inputs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataSetConsumer;
import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.DatasetAdapter;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

public class UiSpinner extends Spinner implements IFormInput, IValueInput, IDataSetConsumer {

    private InputChangeManager mInputHandler = new InputChangeManager();
    /**
     * setInputValue counts positions over getData(), the same call that supplies the adapter's
     * items.
     */
    private IDataset mDataset;

    public UiSpinner(Context context) {
        super(context);
        attachListeners();
    }

    public UiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachListeners();
    }

    private void attachListeners() {
        setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mInputHandler.notifyValueChanged(getInputValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected getInputValue returns "", so listeners receive an empty
                // string.
                mInputHandler.notifyValueChanged(getInputValue());
            }

        });
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputHint(String hint) {
    }

    /**
     * Matches names ignoring case. When nothing matches or no data is set, the selection does not
     * change, and any exception is caught and only logged.
     */
    @Override
    public void setInputValue(String value, InputChangeSource source) {
        AndroidLogHelper.d("ui", "Setting spinner value");

        try {

            if (mDataset != null) {
                int i = 0;
                for (IDatasetItem item : mDataset.getData()) {
                    if (item.getName().equalsIgnoreCase(value)) {
                        AndroidLogHelper.d("ui", "setting spinner");
                        mInputHandler.setInputValueChangeSource(source);
                        setSelection(i);
                        // The source goes back to LOCAL as soon as setSelection returns.
                        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
                        return;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            AndroidLogHelper.d("ui", "Error setting spinner value");
        }
        AndroidLogHelper.d("ui", "Spinner value set");
    }

    @Override
    public String getInputValue() {
        // A null selection, or one that is not an IDatasetItem, gives "".
        String val = "";
        Object item = getSelectedItem();
        if(item instanceof IDatasetItem) {
            val = ((IDatasetItem) item).getName();
        }
        return val;
    }

    @Override
    public void setManualInputEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setEnabled(!readOnly);
    }

    /**
     * data must not be null, because getData() is called on it directly. A new adapter replaces
     * the whole list of items.
     */
    @Override
    public void setData(IDataset data) {
        mDataset = data;
        DatasetAdapter adapter = new DatasetAdapter(getContext(), R.layout.listitem_datasetitem, data.getData());
        AndroidLogHelper.d("spinner", "adapter set");
        adapter.setDropDownViewResource(R.layout.listitem_datasetitem_dropdown);
        setAdapter(adapter);
    }
}
