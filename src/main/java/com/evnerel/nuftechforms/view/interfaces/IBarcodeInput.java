package com.evnerel.nuftechforms.view.interfaces;

/**
 * An input that can take the text of a scanned barcode.
 */
public interface IBarcodeInput {
    void handleBarcodeScan(String barcode);

    @Deprecated
    void setIsBarcodeInputEnabled(boolean isEnabled);
}
