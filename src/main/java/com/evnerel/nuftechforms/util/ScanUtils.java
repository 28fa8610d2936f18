/*
 * Starts a ZXing scan and keeps one pending target in a static field. HandleBarcodeResult hands
 * the contents to that target once and clears it, so each result needs a preceding
 * StartBarcodeScan.
 */
package com.evnerel.nuftechforms.util;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.evnerel.nuftechforms.view.interfaces.IBarcodeInput;

public class ScanUtils {

    private static IBarcodeInput ScanTarget;

    public static void StartBarcodeScan(IBarcodeInput target, Activity activity) {

        ScanTarget = target;

        new IntentIntegrator(activity).initiateScan();
    }

    public static void HandleBarcodeResult(String contents) {

        if (ScanTarget != null) {
            ScanTarget.handleBarcodeScan(contents);
        }
        ScanTarget = null;
    }
}
