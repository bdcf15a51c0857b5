/*
 * Base for named filters that can be switched on and off, with each subclass supplying runFilter
 * to test one item of type T. Identity rests on the name alone, because equals and hashCode ignore
 * the active flag and accept any AbstractFilter subclass. A LocationFilter and a StatusFilter that
 * share a name are therefore equal. clone makes a shallow copy through Object.clone, which the
 * Cloneable marker permits.
 */
package com.client.clearplan.cleardata.objects.filter;

public abstract class AbstractFilter<T> implements Cloneable, Filter<T> {
	public final String name;
	/**
	 * Starts false until setActive is called.
	 */
	public boolean active;

	public AbstractFilter(String name) {
		this.name = name;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public abstract boolean runFilter(T item);

	@Override
	public String toString() {
		return "AbstractFilter : Name --> " + name + ", active --> " + active;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof AbstractFilter) {
			AbstractFilter my = (AbstractFilter) other;
			return name.equals((my.name));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// From the name alone, as equals is.
		return name.hashCode();
	}

	@Override
	public AbstractFilter clone() throws CloneNotSupportedException {
		return (AbstractFilter) super.clone();
	}

}
