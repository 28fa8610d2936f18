/*
 * Holds a form's identity and progress: its id, name, filename, status, start, update and submit
 * times and two ident strings. Each setter replaces the stored value with no checks, so null can
 * be set for any of them.
 */
package com.evnerel.nuftechforms.model.forms;

import com.evnerel.nuftechforms.model.forms.interfaces.IMetadata;

import org.joda.time.DateTime;

/**
 * Dates start at the time of creation and filename and idents start as "", so a new Metadata
 * serialises and parses back. Status and name stay null until set.
 */
public class Metadata implements IMetadata {
    private String id;
    private String name;
    private String filename = "";
    /**
     * Both dates are read from the clock when the object is built, in the default time zone.
     * Because they come from two separate reads, they can differ by the time between these two
     * initialisers.
     */
    private DateTime dateStarted = new DateTime();
    private DateTime dateUpdated = new DateTime();
    /**
     * Has no default, so it is null until setDateSubmitted is called.
     */
    private DateTime dateSubmitted;
    private String status;
    private String identMain = "";
    private String identSub = "";

    public Metadata() {
    }

    /**
     * Only the id is set here; the other fields keep the defaults above.
     */
    public Metadata(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public DateTime getDateStarted() {
        return dateStarted;
    }

    @Override
    public void setDateStarted(DateTime start) {
        this.dateStarted = start;
    }

    @Override
    public DateTime getDateUpdated() {
        return dateUpdated;
    }

    @Override
    public void setDateUpdated(DateTime updated) {
        this.dateUpdated = updated;
    }

    @Override
    public void setDateSubmitted(DateTime submitted) {
        this.dateSubmitted = submitted;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getIdentMain() {
        return identMain;
    }

    @Override
    public void setIdentMain(String identMain) {
        this.identMain = identMain;
    }

    @Override
    public String getIdentSub() {
        return identSub;
    }

    @Override
    public void setIdentSub(String identSub) {
        this.identSub = identSub;
    }
}
