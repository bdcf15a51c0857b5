/*
 * Turns values of type F into type T, either one at a time or as a whole list.
 */
package com.client.clearplan.cleardata.common;

import java.util.List;

public interface ObjectConverter<F, T> {

    T convert(F input);

    List<T> convert(List<F> f);
}
