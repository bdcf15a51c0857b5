/*
 * Matches Release or Property items by status name. Some statuses get extra gates: transport,
 * redemption and delivery for releases, and redemption for properties. Those gates read the
 * filters currently active in FilterService, so the result for one item can change when other
 * filters are switched.
 */
package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.objects.Property;
import com.client.clearplan.cleardata.objects.Release;
import com.client.clearplan.cleardata.services.FilterService;

import java.util.List;

public class StatusFilter extends AbstractFilter<Object> {

	public StatusFilter(String name) {
		super(name);
	}

	@Override
	public boolean runFilter(Object obj) {
		String status = null;

		Release r = null;
		Property p = null;
		if (obj instanceof Release) {
			r = (Release) obj;
			status = r.getStatus();
			// A null status makes equalsIgnoreCase false, so no null check is needed before the
			// status comparisons.
			if (name.equalsIgnoreCase(status) && (status.equalsIgnoreCase("transport")
					|| status.equalsIgnoreCase("redemption") || status.equalsIgnoreCase("delivery"))) {
				// A gated release is rejected when confirmed is false or scheduled is an empty
				// string. A null confirmed or a null scheduled passes.
				if (r.getConfirmed() != null && !r.getConfirmed()) {
					return false;
				}
				if (r.getScheduled() != null && r.getScheduled().isEmpty()) {
					return false;
				}
				Long state = r.getState();
				// Asks the FilterService singleton at call time for the active "Release States"
				// filters.
				List<AbstractFilter> activeStateFilters = FilterService.getInstance().getActiveFilters(FilterService.FILTERABLE_LISTS.RELEASE,
						"Release States");
				// Releases in RELEASE_OFF_LOT_STATE or DONE_STATE are hidden unless some "Release
				// States" filter is active.
				if (activeStateFilters.isEmpty() && (state == Constants.DONE_STATE || state == Constants.RELEASE_OFF_LOT_STATE)) {
					return false;
				} else {
					return true;
				}

			}
		} else if (obj instanceof Property) {
			p = (Property) obj;
			status = p.getStatus();
			// Only redemption is gated for properties. A non-empty hold rejects the item before
			// the confirmed and scheduled checks run.
			if (name.equalsIgnoreCase(status) && status.equalsIgnoreCase("redemption")) {
				if (p.getHold() != null && !p.getHold().isEmpty()) {
					return false;
				}
				if (p.getConfirmed() != null && !p.getConfirmed()) {
					return false;
				}
				if (p.getScheduled() != null && p.getScheduled().isEmpty()) {
					return false;
				}
				Long state = p.getState();
				// Same idea as for releases, but it uses the "Property States" filters of the PP
				// list.
				List<AbstractFilter> activeStateFilters = FilterService.getInstance().getActiveFilters(FilterService.FILTERABLE_LISTS.PP,
						"Property States");
				// Properties in DONE_STATE are hidden unless some "Property States" filter is
				// active.
				if (activeStateFilters.isEmpty() && state == Constants.DONE_STATE) {
					return false;
				} else {
					return true;
				}

			}
		} else
			return false;

		// Reached for statuses without gates, or when the name differs. This comparison is
		// case-sensitive, unlike the gated path, so a filter named "open" does not match the
		// status "Open".
		return name.equals(status);

	}
}
