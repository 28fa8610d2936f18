/*
 * Getter and setter pair for a list of name/value parameters.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

import java.util.List;

public interface IHaveParams {

    List<IParameter> getParams();
    void setParams(List<IParameter> params);
}
