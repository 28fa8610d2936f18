package com.evnerel.nuftechforms.managers;

/**
 * Told when the device goes on or off line. It may be called from the connectivity callback
 * thread.
 */
public interface NetworkChangeListener {
    void onNetworkStatusChanged(boolean isOnline);
}
