package com.evnerel.nuftechforms.view.interfaces;

/**
 * An input with controls in its overlay, shown again each time the input is bound.
 */
public interface IControlOverlay {
    void showControls();
}
