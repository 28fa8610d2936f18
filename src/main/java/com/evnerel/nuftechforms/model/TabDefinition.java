/*
 * Describes a tab by its title, a list of status strings and whether it is a template tab or a
 * task tab.
 */
package com.evnerel.nuftechforms.model;

import java.util.ArrayList;

public class TabDefinition {
    public final String title;
    public final ArrayList<String> statuses;
    public final TabType type;

    public TabDefinition(String title, ArrayList<String> statuses, TabType type) {
        this.title = title;
        this.statuses = statuses;
        this.type = type;
    }

    public enum TabType {
        TEMPLATE,
        TASK
    }
}
