/*
 * Origin of a change payload; InputChangeManager stamps LOCAL unless another source is set.
 */
package com.evnerel.nuftechforms.model;

public enum InputChangeSource {
    LOCAL,
    REMOTE,
    DEFAULT
}
