/*
 * Represents a form element or section whose visibility depends on one or more controllers. The
 * constructor reads the element's parameters: the controller groups it follows, the boolean
 * operator that combines them, and optional local overrides of the match values and show rule.
 * Bindings are attached afterwards with addBinding. Each assessVisibility evaluates every binding,
 * combines the results with the operator, records VISIBLE or GONE, and reports that to the
 * FlowManager with this element's collection, item and field ids.
 */
package com.evnerel.nuftechforms.model.flow;

import com.evnerel.nuftechforms.managers.flow.FlowHelper;
import com.evnerel.nuftechforms.managers.flow.FlowManager;
import com.evnerel.nuftechforms.model.FlowVisibility;
import com.evnerel.nuftechforms.model.forms.interfaces.IFormElement;
import com.evnerel.nuftechforms.model.forms.interfaces.ISection;
import com.evnerel.nuftechforms.util.ParamUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FlowSlave {

    private final String mCollectionId;
    private final String mItemId;
    private final String mFieldId;
    /**
     * Operator name, compared case-sensitively in assessVisibility against and, nand, or, xor and
     * nor.
     */
    private final String mBool;

    private final List<String> mFlowValues;
    private final Boolean mShowOnMatch;

    private final List<String> mFlowGroups;

    private final FlowManager mManager;

    private final boolean mIgnoreChains;
    private final boolean mIsSection;

    /**
     * Null until the first assessment.
     */
    private FlowVisibility mCurrentVisibility;

    private List<FlowBinding> mFlowBindings;


    public FlowSlave(FlowManager manager, String collectionId, String itemId, IFormElement element, Boolean ignoreChains) {

        mCollectionId = collectionId;
        mItemId = itemId;
        mFieldId = element.getSlug();

        mManager = manager;
        mIgnoreChains = ignoreChains;
        mIsSection = element instanceof ISection;


        mFlowBindings = new ArrayList<FlowBinding>();

        // Groups this slave depends on
        mFlowGroups = parseFlowGroups(element);

        // Operator to use on this set of controllers
        if (ParamUtils.HasKey(element, "flowBool")) {
            mBool = ParamUtils.GetValue(element, "flowBool");
        } else {
            mBool = "and";
        }

        // Register local override values
        if (ParamUtils.HasKey(element, "flowValue")) {
            mFlowValues = ParamUtils.GetValues(element, "flowValue", ";");
        } else {
            mFlowValues = null;
        }

        // Register local override visible / gone rule
        if (ParamUtils.HasKey(element, "flowMatchVis")) {
            mShowOnMatch = FlowHelper.convertMatchVisibility(ParamUtils.GetValue(element, "flowMatchVis"));
        } else {
            mShowOnMatch = null;
        }

    }

    /**
     * Splits the flowSlave parameter on ";" and trims each part, so "a; b" gives [a, b]; a blank
     * value gives an empty list.
     */
    private List<String> parseFlowGroups(final IFormElement element) {

        String slaves = ParamUtils.GetValue(element, "flowSlave");
        if (StringUtils.isBlank(slaves)) {
            return new ArrayList<String>();
        }

        List<String> result = new ArrayList<String>();
        String[] components = slaves.split(";");
        for (String component : components) {
            result.add(component.trim());
        }

        return result;
    }

    public List<String> getFlowGroups() {
        return mFlowGroups;
    }

    public void addBinding(FlowBinding binding) {
        mFlowBindings.add(binding);
    }

    public void assessVisibility() {

        // Check all the controllers on their local visibility rules
        List<Boolean> assessments = new ArrayList<Boolean>();

        for (FlowBinding binding : mFlowBindings) {
            assessments.add(binding.assessVisibility());
        }

        // Then combine the results per Bool value

        Boolean match = true;
        // match stays true only if every result is true, and hit becomes true if any result is;
        // with no bindings match stays true and hit stays false.
        Boolean hit = false;
        for (Boolean res : assessments) {
            if (res) {
                hit = true;
            } else {
                match = false;
            }
        }

        // Worked with results [true, false]: and gives false, nand true, or true, xor true, nor
        // false. xor means some but not all are true, and nor is true only when there is at least
        // one result and every result is false. Any other operator string leaves the element
        // visible.
        Boolean assessment = true;
        if (mBool.equals("and")) {
            assessment = match;
        }
        if (mBool.equals("nand")) {
            assessment = !match;
        }
        if (mBool.equals("or")) {
            assessment = hit;
        }
        if (mBool.equals("xor")) {
            assessment = hit && !match;
        }
        if (mBool.equals("nor")) {
            assessment = !(hit || match);
        }

        // This assessment is the visibility of this slave element.
        // Pass it to the manager for further handling
        OnVisibilityChange(assessment);

    }

    /**
     * The manager is notified on every assessment, even when the visibility has not changed.
     */
    private void OnVisibilityChange(Boolean visible) {

        mCurrentVisibility = visible ? FlowVisibility.VISIBLE : FlowVisibility.GONE;

        // Let the manager apply the change
        mManager.NotifyVisibilityChange(mCollectionId, mItemId, mFieldId, mCurrentVisibility);

    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getFieldId() {
        return mFieldId;
    }

    public List<String> getFlowValues() {
        return mFlowValues;
    }

    public Boolean getShowOnMatch() {
        return mShowOnMatch;
    }

    public boolean isIgnoreChains() {
        return mIgnoreChains;
    }

    public FlowVisibility getCurrentVisibility() {
        return mCurrentVisibility;
    }

    public boolean getIsSection() {
        return mIsSection;
    }
}
