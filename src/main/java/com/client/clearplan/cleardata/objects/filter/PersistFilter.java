/*
 * Value snapshot of a filter's name and active flag, for which runFilter always returns false.
 * Unlike the base class, equals and hashCode also use the active flag, and equals requires the
 * exact same class.
 */
package com.client.clearplan.cleardata.objects.filter;

import com.client.clearplan.cleardata.objects.lineup.Lineup;

public class PersistFilter extends AbstractFilter<Lineup> {

	public PersistFilter(String name, boolean active) {
		super(name);
		super.setActive(active);
	}

	/**
	 * Copies the name and flag from any filter, so a snapshot can be taken of a live filter.
	 */
	public PersistFilter(AbstractFilter filter) {
		super(filter.name);
		super.setActive(filter.active);
	}

	@Override
	public int hashCode() {
		int hash = 111;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		hash = hash + (getActive() ? 1231 : 1237);
		hash = 37 * hash + name.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		final PersistFilter otherFilter = (PersistFilter) other;
		if (!name.equals(otherFilter.name)) {
			return false;
		}
		// !a != b is true exactly when a == b, so both flags must match.
		return !this.getActive() != otherFilter.getActive();
	}

	@Override
	public boolean runFilter(Lineup obj) {
		return false;
	}
}
