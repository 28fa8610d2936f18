/*
 * Declares a callback that receives the chosen form collection's id and name.
 */
package com.evnerel.nuftechforms.util.listeners;

public interface OnFormSelectedListener {
    void onFormSelected(String collectionId, String collectionName);
}
