/*
 * Matches Lineup, Release or Property items by the name of the lot they sit on, looked up in the
 * shared ApplicationState lot map.
 */
package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.objects.Property;
import com.client.clearplan.cleardata.objects.Release;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.objects.lineup.Location;

public class LocationFilter extends AbstractFilter<Object> {

	public LocationFilter(String name) {
		super(name);
	}

	@Override
	public boolean runFilter(Object obj) {
		String lotId = null;
		Location location = null;
		if (obj instanceof Lineup) {
			Lineup lineup = (Lineup) obj;
			lotId = lineup.getLot();
		} else if (obj instanceof Release) {
			Release r = (Release) obj;
			lotId = r.getLot();
		} else if (obj instanceof Property) {
			Property p = (Property) obj;
			lotId = p.getLot();
		}

		// A null or blank lot matches only a filter named "Empty Lot" in any case. Objects of any
		// other type also arrive here, because lotId stays null.
		if (lotId == null || lotId.trim().isEmpty()) {
			return (name.equalsIgnoreCase("Empty Lot"));
		} else {
			// A lot id missing from the map never matches. For a lot whose Location is named
			// "North", a filter named "north" matches.
			if (ApplicationState.getInstance().getLots().get(lotId) != null) {
				location = ApplicationState.getInstance().getLots().get(lotId);
				return name.equalsIgnoreCase(location.getName());
			} else
				return false;
		}
	}
}
