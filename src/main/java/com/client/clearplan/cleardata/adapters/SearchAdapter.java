/*
 * Base list adapter whose filter keeps items whose lowercase toString contains the lowercase query
 * anywhere. The first filtering copies the current list as the originals, and every later query
 * filters that copy. publishResults replaces the shown list with the matches. clear empties and
 * drops both the list and the filter's originals. Subclasses supply the item views.
 */
package com.client.clearplan.cleardata.adapters;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Held by reference; until the first published result it is the caller's own list.
     */
    private List<T> list;

    private SearchFilter mFilter;

    public SearchAdapter(List<T> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }


    /**
     * Empties the list in place before dropping it, so the list passed to the constructor is
     * emptied too if it is still held.
     */
    public void clear() {
        if (list != null) {
            list.clear();
            list = null;
        }

        if (mFilter != null) {
            mFilter.clear();
            mFilter = null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filtering reorders or removes items.
        return position;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SearchFilter();
        }

        return mFilter;
    }

    private class SearchFilter extends Filter {

        private final Object mLock = new Object();
        /**
         * Taken once from the list on first filtering; later changes to the list are not seen
         * until clear resets it.
         */
        private ArrayList<T> mOriginalValues;

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<T>(list);
                }
            }

            // An empty or null query returns a copy of all originals.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<T> items = new ArrayList<T>(mOriginalValues);
                    results.values = items;
                    results.count = items.size();
                }
            } else {
                // Matching is a substring test after lowercasing both sides. Example: "an" matches
                // an item printing "Banana".
                String prefixString = prefix.toString().toLowerCase();

                final ArrayList<T> localList;
                synchronized (mLock) {
                    // Filtering runs off the main thread, so a copy is made under the lock and
                    // scanned outside it.
                    localList = new ArrayList<>(mOriginalValues);
                }

                final int count = localList.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T item = localList.get(i);
                    final String entry = item.toString().toLowerCase();

                    if (entry.contains(prefixString)) {
                        newValues.add(item);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The matches become the shown list; with none, the adapter is invalidated rather than
            // just notified.
            list = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        public void clear() {
            if (mOriginalValues != null) {
                mOriginalValues.clear();
                mOriginalValues = null;
            }
        }
    }
}
