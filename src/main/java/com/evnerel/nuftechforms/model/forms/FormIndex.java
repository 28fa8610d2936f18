/*
 * Plain holder for a form's summary entry: its name, id, last-updated time and status. IFormIndex
 * exposes only the getters; the setters exist only on this class, so whatever fills an entry needs
 * the concrete type.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;

import org.joda.time.DateTime;

public class FormIndex implements IFormIndex {
    private String name;
    private String id;
    private DateTime updated;
    private String status;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUpdated(DateTime updated) {
        this.updated = updated;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
