/*
 * Matches Release or Property items when the state name that ApplicationState gives for their
 * numeric state equals the filter name, ignoring case. Releases and properties resolve through
 * separate lookups, and an object of any other type never matches.
 */
package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.objects.Property;
import com.client.clearplan.cleardata.objects.Release;

public class StateFilter extends AbstractFilter<Object> {
	public StateFilter(String name) {
		super(name);
	}

	@Override
	public boolean runFilter(Object obj) {
		if (obj instanceof Release) {
			Release r = (Release) obj;
			String stateName = ApplicationState.getInstance().getReleaseStateName(r.getState());
			return name.equalsIgnoreCase(stateName);
		} else if (obj instanceof Property) {
			Property p = (Property) obj;
			String stateName = ApplicationState.getInstance().getPropertyStateName(p.getState());
			return name.equalsIgnoreCase(stateName);
		} else
			return false;
	}
}
