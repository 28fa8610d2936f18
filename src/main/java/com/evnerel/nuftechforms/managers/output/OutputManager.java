/*
 * Lets an activity produce output for a form and be told when it is done. The constructor keeps
 * the activity and, if it implements OutputCompleteListener, also uses it as the listener.
 * doOutput goes straight to onComplete, which notifies that listener on the UI thread. The private
 * start helpers launch an intent for a result and can fall back to a store page.
 */
package com.evnerel.nuftechforms.managers.output;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.evnerel.nuftechforms.activities.BaseActivity;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.util.AndroidLogHelper;
import com.evnerel.nuftechforms.util.listeners.OutputCompleteListener;

import org.apache.commons.lang3.StringUtils;

public class OutputManager {

    /**
     * Request code passed to startActivityForResult, so the activity can tell this result apart
     * from its other requests.
     */
    private static final int OUTPUT_RESPONSE = 12399;

    private BaseActivity mActivity;
    private OutputCompleteListener returnActivity;

    public OutputManager(BaseActivity activity) {
        mActivity = activity;
        if (activity instanceof OutputCompleteListener) {
            returnActivity = (OutputCompleteListener) activity;
        }
    }

    public void doOutput(IForm form) {
        onComplete();
    }

    private void onComplete() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (returnActivity != null) {
                    returnActivity.OnOutputComplete();
                }
                // Clearing the listener after the first call means a later doOutput on the same
                // instance notifies nobody.
                returnActivity = null;
            }
        });
    }


    private void tryStartActivity(Intent intent) {
        tryStartActivity(intent, "");
    }

    private void tryStartActivity(Intent intent, String appId) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Do we have an app id to open the store with if the app is not installed?
            if (!StringUtils.isBlank(appId)) {
                // With a non-blank app id, the store app's details page is tried first, then the
                // web details page if no activity handles that.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                }
            }
        } catch (Exception e) {
            AndroidLogHelper.d("output", "couldn't start activity", e);
            e.printStackTrace();
        }
    }


    private void startActivity(Intent intent) {
        mActivity.startActivityForResult(intent, OUTPUT_RESPONSE);
    }
}
