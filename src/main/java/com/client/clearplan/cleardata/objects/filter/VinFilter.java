/*
 * Matches a Lineup whose trimmed VIN equals the filter name ignoring case; a null VIN never
 * matches.
 */
package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.objects.lineup.Lineup;

public class VinFilter extends AbstractFilter<Lineup> {

	public VinFilter(String name) {
		super(name);
	}

	@Override
	public boolean runFilter(Lineup obj) {
		return obj.getVin() != null && name.equalsIgnoreCase(obj.getVin().trim());
	}
}
