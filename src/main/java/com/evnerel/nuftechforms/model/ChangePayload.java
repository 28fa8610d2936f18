/*
 * Base for change payloads; holds the InputChangeSource fixed at construction for subscribers to
 * read.
 */
package com.evnerel.nuftechforms.model;

public abstract class ChangePayload {
    private final InputChangeSource mSource;

    public ChangePayload(InputChangeSource source) {
        mSource = source;
    }

    public InputChangeSource getSource() {
        return mSource;
    }
}
