/*
 * Decides whether one controller's current value makes a slave element visible. A Builder takes
 * the match values and show-on-match rule from a FlowController, either can be overridden, and
 * build copies them into a fixed binding. assessVisibility reads the controller's live value on
 * every call, so its result follows later valueChanged updates.
 */
package com.evnerel.nuftechforms.model.flow;

import com.evnerel.nuftechforms.util.LogHelper;

import java.util.List;

public class FlowBinding {

    private final String TAG = this.getClass().getName();

    private final FlowController mController;
    private final List<String> mFlowMatchValues;
    private final Boolean mShowOnMatch;


    private FlowBinding(Builder builder) {
        mController = builder.mController;
        mFlowMatchValues = builder.mFlowMatchValues;
        mShowOnMatch = builder.mShowOnMatch;
    }

    /**
     * The element is visible when "some match value equals the current value" agrees with the
     * rule: with values ["true"] and rule TRUE, a current value of "TRUE" gives true, while rule
     * FALSE gives false.
     */
    public Boolean assessVisibility() {

        if (mController == null) {
            // Without a controller the binding never hides the slave
            LogHelper.debug(TAG, "FlowBinding: No Controller set");
            return Boolean.TRUE;
        }

        String currentValue = mController.getCurrentValue();

        // Defaults
        if (currentValue == null) {
            currentValue = "";
        }

        // Assess register
        Boolean match = false;
        // The comparison ignores case and does not stop at the first hit; a null current value has
        // become "", so it only matches an empty entry.
        for (String value : mFlowMatchValues) {
            if (value.equalsIgnoreCase(currentValue)) {
                match = true;
            }
        }

        if (match != mShowOnMatch) {
            return false;
        } else {
            return true;
        }

    }

    public static class Builder {

        private final FlowController mController;

        private List<String> mFlowMatchValues;
        private Boolean mShowOnMatch;

        /**
         * The controller is read at once for the defaults, so it must not be null here.
         */
        public Builder(FlowController controller) {

            mController = controller;
            mFlowMatchValues = mController.getFlowValues();
            mShowOnMatch = mController.getShowOnMatch();

        }

        public Builder flowValues(List<String> flowValues) {
            mFlowMatchValues = flowValues;
            return this;
        }

        public Builder showOnMatch(Boolean showOnMatch) {
            mShowOnMatch = showOnMatch;
            return this;
        }

        public FlowBinding build() {
            return new FlowBinding(this);
        }

    }

}
