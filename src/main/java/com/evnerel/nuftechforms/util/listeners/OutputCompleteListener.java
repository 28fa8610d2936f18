/*
 * Declares one no-argument callback that implementers receive as a completion signal.
 */
package com.evnerel.nuftechforms.util.listeners;

public interface OutputCompleteListener {

    void OnOutputComplete();
}
