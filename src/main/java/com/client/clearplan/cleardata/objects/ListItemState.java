/*
 * Holds the per-row state of one list row: its id, whether it is unfolded, and the slider and view
 * holder attached to it. Equality and hashing use only the id. A state built with just an id
 * therefore matches a stored one in a collection, whatever its fold flag or views.
 */
package com.client.clearplan.cleardata.objects;

import com.client.clearplan.cleardata.activities.lineup.LineupListItem;

import eu.davidea.viewholders.FlexibleViewHolder;

public class ListItemState {
    private String id;
    private boolean isUnfolded;
    private LineupListItem.TaskSliderView taskSliderView;
    private FlexibleViewHolder viewHolder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isUnfolded() {
        return isUnfolded;
    }

    public void setIsUnfolded(boolean isUnfolded) {
        this.isUnfolded = isUnfolded;
    }

    public LineupListItem.TaskSliderView getTaskSliderView() {
        return taskSliderView;
    }

    public void setTaskSliderView(LineupListItem.TaskSliderView taskSliderView) {
        this.taskSliderView = taskSliderView;
    }

    public FlexibleViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(FlexibleViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ListItemState that = (ListItemState) o;
        // Two states with null ids are equal, so every id-less state collapses into one entry in a
        // set.
        return (getId() != null ? getId().equals(that.getId()) : that.getId() == null);
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }
}
