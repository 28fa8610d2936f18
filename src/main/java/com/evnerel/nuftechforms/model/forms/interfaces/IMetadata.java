/*
 * Descriptive record of a form instance: id, filename, name, status, two identifier strings and
 * Joda timestamps. The started and updated times can be read and written, while the submitted time
 * can only be set.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import org.joda.time.DateTime;

public interface IMetadata extends IHaveName {
    String getId();
    void setId(String id);

    String getFilename();
    void setFilename(String filename);

    DateTime getDateStarted();
    void setDateStarted(DateTime start);

    DateTime getDateUpdated();
    void setDateUpdated(DateTime updated);

    void setDateSubmitted(DateTime submitted);

    String getStatus();
    void setStatus(String status);

    String getIdentMain();
    void setIdentMain(String identMain);

    String getIdentSub();
    void setIdentSub(String identSub);

}
