package com.evnerel.nuftechforms.view.inputs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.model.InputChangeManager;
import com.evnerel.nuftechforms.model.InputChangeSource;
import com.evnerel.nuftechforms.util.LocationManager;
import com.evnerel.nuftechforms.util.UiUtils;
import com.evnerel.nuftechforms.view.InputValidationSettings;
import com.evnerel.nuftechforms.view.interfaces.IFormInput;
import com.evnerel.nuftechforms.view.interfaces.IValueInput;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the field's location as text, in the form of LocationManager.getLocationString. It is the
 * click listener of its overlay's location button, which asks for one fix.
 */
public class UiLocation extends TextView implements IFormInput, IValueInput, View.OnClickListener {

    private InputChangeManager mInputHandler = new InputChangeManager();
    private final Activity mActivity;
    private ImageButton mClearButton;
    private boolean mReadOnly = false;
    private Disposable mLocationRequest;

    /**
     * The validation settings are not used here: a mandatory location is checked on the field's
     * value when the form is confirmed.
     */
    public UiLocation(Activity activity, InputValidationSettings inputValidationSettings) {
        super(activity);
        mActivity = activity;
        setHint(R.string.form_location_none);
    }

    /**
     * Asks for a fix. A new tap drops any request still waiting.
     */
    @Override
    public void onClick(View view) {
        if (mReadOnly) {
            return;
        }
        if (mLocationRequest != null) {
            mLocationRequest.dispose();
        }
        setHint(R.string.form_location_waiting);
        mLocationRequest = new LocationManager(mActivity).GetLocation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> {
                    setHint(R.string.form_location_none);
                    setInputValue(LocationManager.getLocationString(location), InputChangeSource.LOCAL);
                }, error -> {
                    setHint(R.string.form_location_none);
                    UiUtils.MakeToast(mActivity, error.getMessage());
                });
    }

    /**
     * The map stays hidden: the app has no maps API key.
     */
    public void setMapView(MapView mapView) {
        mapView.setVisibility(GONE);
    }

    public void setClearButton(ImageButton clearButton) {
        mClearButton = clearButton;
        mClearButton.setOnClickListener(view -> {
            if (!mReadOnly) {
                setInputValue("", InputChangeSource.LOCAL);
            }
        });
        updateClearButton();
    }

    /**
     * Only the map needs a network, so the text stays hidden with it.
     */
    public void setNoNetworkTextView(TextView noNetworkTextView) {
        noNetworkTextView.setVisibility(GONE);
    }

    private void updateClearButton() {
        if (mClearButton != null) {
            mClearButton.setVisibility(!mReadOnly && StringUtils.isNotBlank(getInputValue()) ? VISIBLE : GONE);
        }
    }

    @Override
    public InputChangeManager getFormInputHandler() {
        return mInputHandler;
    }

    @Override
    public void setInputHint(String hint) {
    }

    /**
     * Every call is reported, with the caller's source.
     */
    @Override
    public void setInputValue(String value, InputChangeSource source) {
        setText(value);
        updateClearButton();
        mInputHandler.setInputValueChangeSource(source);
        mInputHandler.notifyValueChanged(getInputValue());
        mInputHandler.setInputValueChangeSource(InputChangeSource.LOCAL);
    }

    @Override
    public String getInputValue() {
        return getText().toString();
    }

    /**
     * The text is never typed in, so there is nothing to turn off.
     */
    @Override
    public void setManualInputEnabled(boolean enabled) {
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
        updateClearButton();
    }
}
