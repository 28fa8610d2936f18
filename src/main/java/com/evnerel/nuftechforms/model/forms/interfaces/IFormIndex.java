/*
 * Read-only summary of a form: id, name, status and last update time.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import org.joda.time.DateTime;

public interface IFormIndex {
    String getId();
    String getName();
    String getStatus();
    DateTime getUpdated();
}
