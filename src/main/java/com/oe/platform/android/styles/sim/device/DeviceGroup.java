/*
 * Holds a titled list of items for a collapsible section with a mutable expanded flag; the title
 * and list reference are fixed at construction.
 */
package com.oe.platform.android.styles.sim.device;

import java.util.List;

public final class DeviceGroup {

    private final String title;
    private final List<Object> items;
    private boolean expanded;

    public final List<Object> getItems() {
        return items;
    }

    public final void setExpanded(boolean value) {
        this.expanded = value;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final String getTitle() {
        return title;
    }

    public DeviceGroup(String title, List<? extends Object> data, boolean expanded) {
        super();

        this.title = title;
        // The unchecked cast keeps the caller's list rather than a copy, so the caller's later
        // changes show through getItems.
        this.items = (List<Object>) data;
        this.expanded = expanded;
    }
}
