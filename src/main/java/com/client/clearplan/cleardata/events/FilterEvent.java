/*
 * Event that names which filterable list a filter change targets, carries the filters grouped
 * under string keys, and says whether to apply or reset them.
 */
package com.client.clearplan.cleardata.events;

import com.client.clearplan.cleardata.objects.filter.AbstractFilter;
import com.client.clearplan.cleardata.services.FilterService;

import java.util.List;
import java.util.Map;

public class FilterEvent {

    public FilterService.FILTERABLE_LISTS getType() {
        return type;
    }

    FilterService.FILTERABLE_LISTS type;

    Map<String, List<AbstractFilter>> filters;

    public enum ACTION {
        APPLY, RESET
    }

    public Map<String, List<AbstractFilter>> getFilters() {
        return filters;
    }

    public ACTION getAction() {
        return action;
    }

    ACTION action;

    /**
     * Keeps the map reference as given, so later changes to that map show through the event.
     */
    public FilterEvent(FilterService.FILTERABLE_LISTS type, Map<String, List<AbstractFilter>> filters, ACTION action) {
        this.type = type;
        this.filters = filters;
        this.action = action;
    }
}
