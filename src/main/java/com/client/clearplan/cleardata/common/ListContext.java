/*
 * Holds one ListItemState per item id for a list, together with a flag that records whether a
 * filter is applied.
 */
package com.client.clearplan.cleardata.common;

import com.client.clearplan.cleardata.objects.ListItemState;

import java.util.HashMap;
import java.util.Map;

public class ListContext {

    private boolean filterApplied;
    /**
     * Adding an id again replaces its earlier state, and getState returns null for an unknown id.
     * getStates hands out this live map itself.
     */
    private Map<String, ListItemState> states = new HashMap<>();

    public void addState(String id, ListItemState state) {
        this.states.put(id, state);
    }

    public ListItemState getState(String id) {
        return this.states.get(id);
    }

    public boolean isFilterApplied() {
        return filterApplied;
    }

    public void setFilterApplied(boolean filterApplied) {
        this.filterApplied = filterApplied;
    }

    public Map<String, ListItemState> getStates() {
        return states;
    }
}
