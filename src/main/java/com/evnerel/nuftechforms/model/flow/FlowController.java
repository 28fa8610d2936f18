/*
 * Holds the current value of one form field that drives conditional visibility, plus the match
 * values and show-on-match rule read from that field's parameters. Slaves register through
 * addSlave. Each valueChanged stores the new value and then re-runs every registered slave's
 * assessment in registration order, so bindings reading getCurrentValue see the new value. Chained
 * controllers are only stored and reported here.
 */
package com.evnerel.nuftechforms.model.flow;

import com.evnerel.nuftechforms.managers.flow.FlowHelper;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.util.ParamUtils;

import java.util.ArrayList;
import java.util.List;

public class FlowController {


    private final List<FlowSlave> mSlaves;
    private final String mFlowGroupName;
    private final List<String> mFlowValues;
    private final Boolean mShowOnMatch;
    private String mCollectionId;
    private String mItemId;
    private String mFieldId;

    public String getCollectionId() {
        return mCollectionId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getFieldId() {
        return mFieldId;
    }

    private List<FlowController> mChainedControllers;

    private String mCurrentValue;

    public FlowController(final String collectionId, final String itemId, final IFormElement element) {

        mCollectionId = collectionId;
        mItemId = itemId;
        mFieldId = element.getSlug();
        mFlowGroupName = ParamUtils.GetValue(element, "flowController");

        // Values that this controller should hold TRUE for
        if (ParamUtils.HasKey(element, "defaultFlowValue")) {
            mFlowValues = ParamUtils.GetValues(element, "defaultFlowValue");
        } else {
            mFlowValues = new ArrayList<String>();
            mFlowValues.add("true");
        }

        // Get the Visibility Rule
        if (ParamUtils.HasKey(element, "defaultFlowMatchVis")) {
            mShowOnMatch = FlowHelper.convertMatchVisibility(ParamUtils.GetValue(element, "defaultFlowMatchVis"));
        } else {
            mShowOnMatch = FlowHelper.convertMatchVisibility("show");
        }


        // Starts as an empty string rather than null, so bindings see "" before the first change.
        mCurrentValue = "";

        mSlaves = new ArrayList<FlowSlave>();

    }

    public void setChainedControllers(List<FlowController> controllers) {
        mChainedControllers = controllers;
    }

    public List<FlowController> getChainedControllers() {
        return mChainedControllers;
    }

    /**
     * False for both a null list and an empty one.
     */
    public boolean isChained() {
        return mChainedControllers != null && mChainedControllers.size() > 0;
    }

    public String getFlowGroup() {
        return mFlowGroupName;
    }

    public List<String> getFlowValues() {
        return mFlowValues;
    }

    public Boolean getShowOnMatch() {
        return mShowOnMatch;
    }

    public String getCurrentValue() {
        return mCurrentValue;
    }

    /**
     * Slaves are notified synchronously, and only those already added; a slave added afterwards is
     * not assessed until the next change. The value is stored as given, null included.
     */
    public void valueChanged(String newValue) {

        mCurrentValue = newValue;

        // Notify Slaves
        for (FlowSlave slave : mSlaves) {
            slave.assessVisibility();
        }

    }

    public void addSlave(FlowSlave slave) {
        mSlaves.add(slave);
    }


}
