/*
 * Callback that receives a filter action code: apply (0) or reset (1).
 */
package com.client.clearplan.cleardata.filters;

public interface FilterActionListener {
    int FILTER_ACTION_APPLY = 0;
    int FILTER_ACTION_RESET = 1;

    public void onFilterAction(int action);
}
