/*
 * A single test that says whether one object of type T passes.
 */
package com.client.clearplan.cleardata.objects.filter;

public interface Filter<T> {

	public boolean runFilter(T obj);
}
