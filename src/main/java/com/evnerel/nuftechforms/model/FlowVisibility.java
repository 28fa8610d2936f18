/*
 * Visibility states; FirebaseField writes any but VISIBLE when a field is finalised.
 */
package com.evnerel.nuftechforms.model;

public enum FlowVisibility {
    VISIBLE,
    HIDDEN,
    GONE
}
