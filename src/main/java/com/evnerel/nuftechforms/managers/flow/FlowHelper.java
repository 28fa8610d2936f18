package com.evnerel.nuftechforms.managers.flow;

/**
 * Handles the conversion between flow parameter values and internal logic
 */
public class FlowHelper {
  /**
   * Convert a flow flowValues param into the required visibility boolean.
   * Matching is currently defined as 'show' unless flowValues is 'hide'
   * @param flowValues string value which has been read from the flow parameters
   * @return false only when flowValues is 'hide'
   */
  static public  Boolean convertMatchVisibility(String flowValues) {
    // Comparing from the literal means a null flowValues counts as not 'hide', so null gives true.
    return !"hide".equals(flowValues);
  }
}
