/*
 * Builds a bare update stamp for a field from its own ids, with no extra data.
 */
package com.evnerel.nuftechforms.model.network;

import com.evnerel.nuftechforms.model.forms.interfaces.IField;

public class FieldInitialiseEventArgs extends FieldChangeEventArgs {
    public FieldInitialiseEventArgs(IField field)
    {
        super(field);
    }
}
