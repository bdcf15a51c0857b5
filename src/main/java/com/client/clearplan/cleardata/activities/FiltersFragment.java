/*
 * Lets the user toggle the filters of one list type, shown as a ListView of titled sections that
 * each hold a GridView of filter cells. On view creation it clones FilterService's
 * section-to-filters map into filterMap, so taps change only these copies until Apply. Apply
 * requires at least one active location filter and one active disposition filter. It then hands
 * filterMap in an APPLY FilterEvent to FilterService directly and over the EventBus, tells the
 * host listener, and marks the list context applied. Reset clears every copy and sends an
 * empty-map RESET event the same two ways. When the page becomes visible and the list context
 * shows no applied filter, the copies are refreshed from the service.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.ListContext;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.events.FilterEvent;
import com.client.clearplan.cleardata.filters.FilterActionListener;
import com.client.clearplan.cleardata.objects.filter.AbstractFilter;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.services.FilterService.FILTERABLE_LISTS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FiltersFragment extends Fragment {
    /**
     * Argument key holding the list type's enum name, read back in onCreateView.
     */
    private static final String TYPE = "TYPE";

    private FILTERABLE_LISTS type;
    /**
     * Set by the host pager adapter. Both menu actions call it without a null check, so it must be
     * set before the menu is used.
     */
    private FilterActionListener filterActionListener;
    /**
     * Every section grid created by RViewHolder is gathered here so resetFilters can reach it;
     * entries are only ever added.
     */
    private List<GridView> gridViews;
    /**
     * Every inflated filter cell is gathered here so resetFilters can restyle it; entries are only
     * ever added.
     */
    private List<View> views;
    private RecyclerAdapter adapter;

    /**
     * Insertion-ordered, so sections keep the order in which the service map iterates them; values
     * are the lists built by cloneFilterList.
     */
    private Map<String, List<AbstractFilter>> filterMap = new LinkedHashMap<>();

    public FiltersFragment() {
        views = new ArrayList<>();
        gridViews = new ArrayList<>();
    }

    public static FiltersFragment newInstance(FilterService.FILTERABLE_LISTS type) {
        FiltersFragment fragment = new FiltersFragment();
        Bundle args = new Bundle(1);
        args.putString(TYPE, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    public void setFilterActionListener(FilterActionListener filterActionListener) {
        this.filterActionListener = filterActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String filterType = getArguments().getString(TYPE);
        type = FILTERABLE_LISTS.valueOf(filterType);

        // Entries are put by key, so recreating the view replaces each section's list with fresh
        // copies, while a section missing from the service map stays.
        Map<String, List<AbstractFilter>> filtersDB = FilterService.getInstance().getFilters(type);
        for (Map.Entry<String, List<AbstractFilter>> entry : filtersDB.entrySet()) {
            filterMap.put(entry.getKey(), cloneFilterList(entry.getValue()));
        }

        View rootView = inflater.inflate(R.layout.fragment_filter_view, container, false);
        ListView lv = (ListView) rootView.findViewById(R.id.filters_recycler_view);
        // The adapter keeps a reference to filterMap itself, so later puts into the map are
        // visible to it.
        adapter = new RecyclerAdapter(filterMap, lv);
        lv.setAdapter(adapter);

        // Keeps the soft keyboard hidden while this page is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible with no filter applied, unapplied toggles are discarded by
        // re-cloning the service's filters; after an Apply, the user's choices are left as they
        // are.
        if (isVisibleToUser) {
            ListContext listContext = ApplicationState.getInstance().getListContext(type);
            // A null list context leaves the copies untouched.
            if (listContext != null) {
                boolean isFilterApplied = listContext.isFilterApplied();
                if (!isFilterApplied) {
                    Map<String, List<AbstractFilter>> filtersDB = FilterService.getInstance().getFilters(type);
                    for (Map.Entry<String, List<AbstractFilter>> entry : filtersDB.entrySet()) {
                        filterMap.put(entry.getKey(), cloneFilterList(entry.getValue()));
                    }

                    adapter.updateFilters(filterMap);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Set before attaching, so this fragment's Reset and Apply items join the host's options
        // menu.
        setHasOptionsMenu(true);
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_todo_filter_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        FilterEvent event;

        switch (itemId) {
            // Reset restyles and clears the copies first, then reports an empty filter map, so the
            // service and EventBus subscribers see no filters.
            case R.id.action_reset:
                // Reset all pills
                resetFilters();

                // Reset Filters
                event = new FilterEvent(type, new HashMap<>(), FilterEvent.ACTION.RESET);
                // The service gets the event by a direct call before it is posted, so it has
                // handled the event before any EventBus subscriber runs.
                FilterService.getInstance().onMessageEvent(event);
                EventBus.getDefault().post(event);
                // FILTER_ACTION_RESET does not switch pages in CompositeFragment's listener.
                filterActionListener.onFilterAction(FilterActionListener.FILTER_ACTION_RESET);

                // Marked not applied, so the next time this page turns visible the copies are
                // reloaded from the service.
                ApplicationState.getInstance().getListContext(type).setFilterApplied(false);
                Toast.makeText(getContext(), "Clearing all Filters", Toast.LENGTH_SHORT).show();
                return true;

            case R.id.action_apply:
                // Each failed check shows a toast and returns with nothing sent and the pager left
                // where it is.
                boolean atleastOne = FilterService.getInstance().isAnyLocationFilterSet(type, filterMap);
                if (!atleastOne) {
                    Toast.makeText(getContext(), "Please select at least one Lot", Toast.LENGTH_SHORT).show();
                    return true;
                }

                atleastOne = FilterService.getInstance().isAnyDispositionFilterSet(type, filterMap);
                if (!atleastOne) {
                    Toast.makeText(getContext(), "Please select at least one Disposition", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The event carries filterMap itself, meaning the fragment's working copies, not a
                // fresh clone.
                event = new FilterEvent(type, filterMap, FilterEvent.ACTION.APPLY);
                FilterService.getInstance().onMessageEvent(event);
                EventBus.getDefault().post(event);
                // FILTER_ACTION_APPLY makes the host pager move to the list page.
                filterActionListener.onFilterAction(FilterActionListener.FILTER_ACTION_APPLY);

                // Marking it applied stops setUserVisibleHint from reloading the copies over the
                // user's choices.
                ApplicationState.getInstance().getListContext(type).setFilterApplied(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds copies with clone, so toggles act on copies rather than on the filter objects the
     * service returned. A filter whose clone throws is left out, so the copy can be shorter than
     * the source.
     */
    private List<AbstractFilter> cloneFilterList(List<AbstractFilter> list) {
        List<AbstractFilter> clone = new ArrayList<>();
        for (AbstractFilter f : list) {
            try {
                clone.add(f.clone());
            } catch (CloneNotSupportedException e) {
                ;
            }
        }
        return clone;
    }

    /**
     * One row per section. items keeps the section titles in map order, so a row position maps to
     * a key of filterMap.
     */
    private class RecyclerAdapter extends BaseAdapter {
        Map<String, List<AbstractFilter>> filterMap;
        List<String> items = new ArrayList<>();

        View view;
        /**
         * Holds the holder of the row bound last; getView sets it before each use.
         */
        RViewHolder holder;

        RecyclerAdapter(Map<String, List<AbstractFilter>> filterMap, View view) {
            this.filterMap = filterMap;
            this.view = view;
            items.addAll(filterMap.keySet());
        }

        @Override
        public int getCount() {
            return filterMap.size();
        }

        /**
         * Called from setUserVisibleHint after filterMap has been refilled with new copies.
         * notifyDataSetChanged makes the rows rebind, giving each grid a new GridViewAdapter over
         * those copies.
         */
        public void updateFilters(Map<String, List<AbstractFilter>> map) {
            this.filterMap = map;
            items.addAll(filterMap.keySet());
            this.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // A new row inflates its layout and creates its holder once, while a recycled row
            // reuses the holder stored in its tag.
            if (itemView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                itemView = inflater.inflate(R.layout.fragment_filter_view_item, parent, false);
                holder = new RViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (RViewHolder) itemView.getTag();
            }

            String sectionTitle = items.get(position);
            List<AbstractFilter> list = filterMap.get(sectionTitle);
            holder.filterSectionTitle.setText(sectionTitle);
            // A fresh GridViewAdapter on each bind wraps the section's list without copying it, so
            // cell taps change the very objects held in filterMap.
            holder.filterSectionGrid.setAdapter(new GridViewAdapter(list));

            return itemView;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Used only as a plain holder. Its constructor wires the grid's click listener and records the
     * grid for resetFilters.
     */
    private class RViewHolder extends RecyclerView.ViewHolder {
        TextView filterSectionTitle;
        GridView filterSectionGrid;

        RViewHolder(View itemView) {
            super(itemView);
            filterSectionTitle = (TextView) itemView.findViewById(R.id.filter_section_title);
            filterSectionGrid = (GridView) itemView.findViewById(R.id.filter_section_grid);
            filterSectionGrid.setOnItemClickListener(new GridViewItemClickListener(filterSectionGrid));
            gridViews.add(filterSectionGrid);
        }
    }

    private class GridViewAdapter extends BaseAdapter {
        private List<AbstractFilter> list;

        /**
         * Wraps the given list directly, and the active flags of its filters decide each cell's
         * look.
         */
        GridViewAdapter(List<AbstractFilter> filters) {
            this.list = filters;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AbstractFilter filter = (AbstractFilter) getItem(position);
            ViewHolder holder;

            // Only a newly inflated cell is added to views; a recycled cell is already there.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.fragment_filter_view_item_grid_view_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.fragment_todo_new_filters_gv_textview);
                view.setTag(holder);

                views.add(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.name.setText(Utils.convertCamelCase(filter.name));
            // Active cells show orange bold text and inactive ones light gray normal text, keeping
            // the cell's current typeface family.
            if (filter.active) {
                holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.cp_orange));
                holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
            }
            else {
                holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray));
                holder.name.setTypeface(holder.name.getTypeface(), Typeface.NORMAL);
            }

            return view;
        }
    }

    /**
     * Flips a filter's active flag in place and restyles the tapped cell at once, without
     * notifying any adapter.
     */
    private class GridViewItemClickListener implements AdapterView.OnItemClickListener {
        GridView gridView;

        GridViewItemClickListener(GridView gridView) {
            this.gridView = gridView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the filter through the grid's current adapter, so the flag is flipped on the
            // copy held in filterMap.
            AbstractFilter filter = (AbstractFilter) gridView.getItemAtPosition(position);
            filter.active = !filter.active;

            ViewHolder holder = (ViewHolder) view.getTag();
            if (filter.active) {
                holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.cp_orange));
                // Passing null selects the default typeface family with the given style, unlike
                // getView, which keeps the cell's current family.
                holder.name.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray));
                holder.name.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Restyles all cells as inactive first, then clears the active flags. The filter objects, not
     * the cells, are what a later Apply reads.
     */
    private void resetFilters() {
        for (View v : views) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Every inflated cell is shown inactive, whatever filter it currently displays.
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            holder.name.setTypeface(null, Typeface.NORMAL);
        }

        for (GridView gv : gridViews) {
            // Only positions up to the grid's child count are cleared here; the loop below
            // clears the filters past the cells created so far.
            for (int i=0; i<gv.getChildCount(); i++) {
                AbstractFilter filter = (AbstractFilter) gv.getItemAtPosition(i);
                if (filter != null) {
                    filter.setActive(false);
                }
            }
        }

        // Every copy in the map is cleared, also those of rows scrolled off screen.
        for (List<AbstractFilter> list : filterMap.values()) {
            for (AbstractFilter filter : list) {
                filter.setActive(false);
            }
        }
    }

    /**
     * Tag object of a grid cell, giving direct access to its text view.
     */
    private static class ViewHolder {
        public TextView name;
    }
}
