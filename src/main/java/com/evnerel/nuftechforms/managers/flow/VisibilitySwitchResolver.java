package com.evnerel.nuftechforms.managers.flow;

import com.evnerel.nuftechforms.model.forms.Parameter;
import com.evnerel.nuftechforms.model.forms.interfaces.IField;
import com.evnerel.nuftechforms.model.forms.interfaces.IForm;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.IPage;
import com.evnerel.nuftechforms.model.forms.interfaces.IParameter;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.util.ParamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This analyses a form looking for IField objects that have a 'visibilitySwitch' parameter.
 * If that param is found, each field that follows it up to the end of its section will be updated to adopt that visibilityFlow parameter.
 */
public class VisibilitySwitchResolver {

  /**
   * Group numbers continue across sections and are not reset by resetVisSwitchGroup, so names stay
   * distinct within one resolver: visSwitch1, visSwitch2, and so on.
   */
  private Integer _LEGACY_currentVisSwitchNo = 1;
  private String mVisSwitchFlowGroupName_current = null;
  private List<String> _LEGACY_visSwitchFlowGroupNames = new ArrayList<>();
  private List<String> mVisSwitchValues = new ArrayList<>();

  public VisibilitySwitchResolver() {
  }

  /**
   * Changes the form's field parameters in place and returns the same form.
   */
  public IForm AnalyseForm(IForm form) {
    Iterator<IPage> pageIterator = form.getPages().iterator();
    while (pageIterator.hasNext()) {
      for (ISection section : pageIterator.next().getSections()) {
        readFlowParameters(section);  // NOOP but a nice structural concept
        for (IField field : section.getFields()) {
          readFlowParameters(field);
        }
        // State is cleared per section, so a switch only affects the fields after it in its own
        // section.
        resetVisSwitchGroup();
      }
    }
    return form;
  }

  private void readFlowParameters(ISection section) {}

  private void readFlowParameters(IField field) {
    Boolean hasSwitch = ParamUtils.CheckParamsForKey(field.getParams(), "visibilitySwitch");

    // Slave setup runs before controller setup, so a switch field is not a slave of its own group
    // but is a slave of earlier switches in the section.
    if (isVisibilitySwitchSlaveSetupRequired()) {
      setupVisSwitchSlave(field);
    }

    if (hasSwitch) {
      setupVisSwitchController(field);
    }

  }

  private void setupVisSwitchController(IField field) {
    String values = ParamUtils.GetValue(field.getParams(), "visibilitySwitch");
    // split takes a regex, so the pipe is escaped; "a|b" gives "a" and "b". Values add up across
    // switches in a section, and later fields receive all of them.
    for (String v : values.split("\\|")) {
      mVisSwitchValues.add(v);
    }
    // ensure next slave will work off this controller's values and name
    setNextVisSwitchGroupName();

    // make it a flow controller for this group
    addParameter(field, "flowController", mVisSwitchFlowGroupName_current);
  }

  private void setupVisSwitchSlave(IField field) {
    // Each later field becomes a slave of every group started so far in this section.
    addParameter(field, "flowSlave", String.join(";", _LEGACY_visSwitchFlowGroupNames));
    for (String val : mVisSwitchValues) {
      addParameter(field, "flowValue", val);
    }
  }

  /**
   * Slave setup is only required once a visibility switch has started a group in this section
   */
  private Boolean isVisibilitySwitchSlaveSetupRequired() {
    return mVisSwitchFlowGroupName_current != null;
  }


  private void addParameter(IFormElement element, String name, String value) {
    IParameter parameter = new Parameter();
    parameter.setName(name);
    parameter.setValue(value);
    element.setParams(ParamUtils.AddParam(element.getParams(), parameter));
  }

  private void setNextVisSwitchGroupName() {
    String newVisSwitchFlowGroupName = "visSwitch" + _LEGACY_currentVisSwitchNo;
    _LEGACY_currentVisSwitchNo += 1;
    mVisSwitchFlowGroupName_current = newVisSwitchFlowGroupName;
    _LEGACY_visSwitchFlowGroupNames.add(newVisSwitchFlowGroupName);
  }

  /**
   * Reset all fields holding info about current group
   */
  public void resetVisSwitchGroup() {
    mVisSwitchFlowGroupName_current = null;
    _LEGACY_visSwitchFlowGroupNames = new ArrayList<>();
    mVisSwitchValues = new ArrayList<>();
  }

}
