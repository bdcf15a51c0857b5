/*
 * Keeps a FlexibleAdapter in step with a FirebaseUI snapshot list by holding a filtered,
 * optionally sorted list of raw values and converting it to display items through the converter.
 * After the first onDataChanged, a background task filters and sorts every snapshot value into
 * that list. Each later child event becomes a small background task that edits the list in place.
 * These tasks run one at a time through a queue, and finished tasks push the list to the adapter.
 * Lifecycle start and stop attach and detach the snapshot listener, and a filter event rebuilds
 * the list from the snapshots.
 */
package com.client.clearplan.cleardata.adapters;

import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.client.clearplan.cleardata.common.ObjectConverter;
import com.client.clearplan.cleardata.events.FilterEvent;
import com.client.clearplan.cleardata.objects.filter.Filter;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * T is the displayed item type and F the raw value type held by the snapshots; the converter turns
 * a list of F into a list of T.
 */
public class FirebaseFlexibleAdapter<T extends IFlexible, F> extends FlexibleAdapter<T> implements ChangeEventListener, Observer{

    /**
     * Pending child-change tasks; only the one in mCurrentUpdate runs, and its onPostExecute polls
     * and starts the next, so list edits never overlap.
     */
    private Queue<onChildChangedAsyncTask> mChildChangedQueue = new ConcurrentLinkedQueue<>();
    private onChildChangedAsyncTask mCurrentUpdate;
    private FilterAndSortAsyncTask mFilterAndSortTask;
    /**
     * Raw values currently shown, in display order; both task types replace or edit it, and the
     * validator's index lookups point into it.
     */
    private List<F> filteredItems;
    private FirebaseRecyclerOptions<F> options;
    private Filter<F> filter;
    private Comparator<F> comparator;
    private ObjectConverter<F, T> converter;
    /**
     * Child events are ignored while this is true, since the full filter pass started by the first
     * onDataChanged covers the initial snapshot.
     */
    private boolean mInitialLoad = true;
    /**
     * Size of the current burst of child events, used only for progress logging; set to 1 when an
     * idle adapter starts a task and to 0 when the queue drains.
     */
    private Float queuedItemCount = 0f;
    /**
     * Time of the last push to the adapter, used to throttle pushes to about one per 500 ms during
     * a burst.
     */
    private long mLastUpdateTime = 0;
    private Validator<F> validator;
    /**
     * Makes hasNewFilter report true so filterItems reruns the unchanged filter text over a new
     * list; onPostFilter clears it.
     */
    private boolean mForceFilterRefresh = false;

    /**
     * getIndex must return the position in filteredItems of the value with the given key, or -1
     * when none is shown.
     */
    public interface Validator<F> {
        boolean validate(F item);
        int getIndex(String key);
    }


    public FirebaseFlexibleAdapter(List<F> items, FirebaseRecyclerOptions<F> options, final Object context, ObjectConverter<F, T> converter, Validator<F> validator, Comparator<F> comparator) {
        // The other constructor sets comparator to null, so it must be assigned after the chained
        // call.
        this(items, options, context, converter, validator);
        this.comparator = comparator;
    }

    public FirebaseFlexibleAdapter(List<F> items, FirebaseRecyclerOptions<F> options, final Object context, ObjectConverter<F, T> converter, Validator<F> validator) {
        // The given items are shown at once and kept as filteredItems until the first full pass
        // replaces them.
        super(converter.convert(items), context);
        this.options = options;
        this.converter = converter;
        this.filteredItems = items;

        // The listener is attached here as well as on start; the isListening check keeps it from
        // being added twice.
        if (!this.options.getSnapshots().isListening(this)) {
            this.options.getSnapshots().addChangeEventListener(this);
        }

        this.validator = validator;
        this.comparator = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void startListening() {

        if (!options.getSnapshots().isListening(this)) {
            options.getSnapshots().addChangeEventListener(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopListening() {

        // Pending events are dropped rather than kept, so changes made while stopped reach the
        // list only through a later filter event.
        mChildChangedQueue.clear();

        if (mCurrentUpdate != null) mCurrentUpdate.cancel(true);
        // A cancelled task never reaches onPostExecute, so it is let go here; else every change
        // after the next start would wait behind it.
        mCurrentUpdate = null;
        if (mFilterAndSortTask != null) mFilterAndSortTask.cancel(true);

        options.getSnapshots().removeChangeEventListener(this);

        notifyDataSetChanged();
    }


    public void addFilter(Filter<F> filter) {
        this.filter = filter;
    }

    public List<F> getValues() {
        return filteredItems;
    }

    @Override
    public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {

        if (mInitialLoad) return;
        F value;
        if (type == ChangeEventType.REMOVED) {
            // The snapshot list no longer holds a removed child, so its value is found among the
            // shown items by the snapshot's key.
            int index = validator.getIndex(snapshot.getKey());
            // A key with no shown value means the removed child was never displayed, so there is
            // nothing to do.
            if (index == -1) return;
            value = filteredItems.get(index);
        } else {
            // Guards against an index past the end of the snapshot list.
            if (newIndex >= options.getSnapshots().size()) return;
            value = options.getSnapshots().get(newIndex);
        }
        onChildChangedAsyncTask task = new onChildChangedAsyncTask(type, value);

        // An idle adapter runs the task at once; otherwise it waits in the queue. Example: three
        // events arriving while one task runs leave queuedItemCount at 4.
        if (mCurrentUpdate == null) {
            queuedItemCount = 1f;
            mCurrentUpdate = task;
            mCurrentUpdate.execute();
        } else {
            queuedItemCount++;
            mChildChangedQueue.add(task);
        }
    }

    @Override
    public void onError(DatabaseError databaseError) {

    }

    @Override
    public void onDataChanged() {

        // Only the first onDataChanged starts a full pass; later ones are covered by the per-child
        // tasks.
        if (mInitialLoad) {
            Log.d("SCOTTY_TEST", "onDataChanged. Queued Items remaining: " + mChildChangedQueue.size());
            if (mFilterAndSortTask != null) mFilterAndSortTask.cancel(true);
            mFilterAndSortTask = new FilterAndSortAsyncTask();
            mInitialLoad = false;
            mFilterAndSortTask.execute("FILTER");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterEvent(FilterEvent event) {

        // This only says a task object exists; cancelling one that has already finished has no
        // effect.
        boolean isRunningSort = (mFilterAndSortTask != null);
        Log.d("SCOTTY_TEST", "onFilterEvent");
        if (isRunningSort) mFilterAndSortTask.cancel(true);
        mFilterAndSortTask = new FilterAndSortAsyncTask();
        mFilterAndSortTask.execute("FILTER");
    }

    @Override
    public void update(Observable o, Object arg) {

        // Observer callbacks only log and change nothing.
        Log.d("SCOTTY_TEST", "update method called");
    }

    @Override
    public boolean hasNewFilter(Serializable newText) {

        if (mForceFilterRefresh) return true;

        return super.hasNewFilter(newText);
    }

    /**
     * Runs after each filter pass, so the forced refresh lasts for exactly one filterItems call.
     */
    @Override
    protected void onPostFilter() {
        super.onPostFilter();

        mForceFilterRefresh = false;
    }

    private class onChildChangedAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ChangeEventType mType;
        private F mValue;

        public onChildChangedAsyncTask(ChangeEventType type, F value) {
            this.mType = type;
            this.mValue = value;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // ADDED adds a passing value not yet shown; REMOVED drops a shown value; CHANGED
            // replaces a shown value that still passes, drops one that no longer passes, and adds
            // one that newly passes. contains and indexOf rely on F's equals. Returns true only
            // when the list changed.
            switch (mType) {
                case ADDED:
                    if (!isCancelled() && !filteredItems.contains(mValue)) {
                        if (filter == null || filter.runFilter(mValue)) {
                            filteredItems.add(mValue);
                            return true;
                        }
                    }
                    break;

                case REMOVED:
                    if (!isCancelled() && filteredItems.contains(mValue)) {
                        filteredItems.remove(mValue);
                        return true;
                    }
                    break;

                case CHANGED:
                    if (!isCancelled() && filteredItems.contains(mValue)) {
                        if (filter == null || filter.runFilter(mValue)) {
                            // Swaps in the new object at the old position; the comparator may move
                            // it later in onPostExecute.
                            filteredItems.set(filteredItems.indexOf(mValue), mValue);
                            return true;

                        } else {
                            filteredItems.remove(mValue);
                            return true;
                        }
                    } else if (!isCancelled()) {
                        if (filter == null || filter.runFilter(mValue)) {
                            filteredItems.add(mValue);
                            return true;
                        }
                    }
                    break;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The next task is taken before deciding whether to push, so a null here marks the
            // last task of the burst.
            mCurrentUpdate = mChildChangedQueue.poll();

            // Pushes when nothing has been pushed yet, when more than 500 ms have passed, or when
            // this was the last task. Example: last push at 1000 ms, this task ends at 1300 ms
            // with more queued, so no push; the final task always pushes.
            if (result && (mLastUpdateTime == 0 || System.currentTimeMillis() - mLastUpdateTime > 500 || mCurrentUpdate == null)) {

                mLastUpdateTime = System.currentTimeMillis();

                Log.d("SCOTTY_TEST",
                        "UPDATING: Progress: "
                                + Math.round(queuedItemCount
                                - mChildChangedQueue.size())
                                + "/"
                                + Math.round(queuedItemCount)
                                + " : "
                                + (queuedItemCount
                                - mChildChangedQueue.size())
                                / queuedItemCount
                                * 100f
                                + "%");

                // A sorted copy replaces the list, since a filter task may be reading it on its
                // worker thread.
                if (comparator != null) {
                    // Example progress figures: with queuedItemCount 4 and one task still queued,
                    // the log shows 3/4 and 75%.
                    List<F> sorted = new ArrayList<>(filteredItems);
                    Collections.sort(sorted, comparator);
                    filteredItems = sorted;
                }

                // With an active filter, filterItems reruns it over the new items, and the forced
                // flag is needed because the filter text has not changed.
                if (hasFilter()) {
                    mForceFilterRefresh = true;
                    filterItems(converter.convert(filteredItems));
                } else {
                    updateDataSet(converter.convert(filteredItems));
                }
            }

            if (mCurrentUpdate == null) {
                Log.d("SCOTTY_TEST",
                        "Complete: Progress: "
                                + Math.round(queuedItemCount
                                - mChildChangedQueue.size())
                                + "/"
                                + Math.round(queuedItemCount)
                                + " : "
                                + (queuedItemCount
                                - mChildChangedQueue.size())
                                / queuedItemCount
                                * 100f
                                + "%");

                queuedItemCount = 0f;

            } else {
                // Starting the next task only here keeps child tasks strictly sequential.
                mCurrentUpdate.execute();
            }
        }
    }

    private class FilterAndSortAsyncTask extends AsyncTask<String, Void, List<T>> {

        @Override
        protected void onPostExecute(List<T> items) {
            super.onPostExecute(items);

            // AsyncTask skips onPostExecute for a cancelled task, so this mainly guards against a
            // null list.
            if (items != null && !isCancelled()) {
                updateDataSet(items);
            }
        }

        @Override
        protected List<T> doInBackground(String... params) {

            List<F> values = new ArrayList<>();

            String filterType = params[0];

            try {

                // Callers shown pass "FILTER", which rebuilds the list from every snapshot value
                // that passes the filter; the other branch sorts a copy of the current list.
                if (filterType != "UPDATE") {
                    for (F value : options.getSnapshots()) {
                        // A cancelled pass stops early, and its partial list is then discarded by
                        // the check below.
                        if (isCancelled()) break;

                        if (filter != null && !filter.runFilter(value)) {
                            continue;
                        }

                        values.add(value);
                    }
                } else {
                    values = new ArrayList<>(filteredItems);
                }

                if (!isCancelled() && comparator != null) {
                    Collections.sort(values, comparator);
                }

                // A superseded pass must not overwrite the list that a newer pass or child task
                // has produced.
                if (!isCancelled()) {
                    filteredItems = values;
                }

            } catch (Exception e) {
                // On failure the error is logged and filteredItems keeps its previous contents,
                // which are then returned.
                eu.davidea.flexibleadapter.utils.Log.e(e.getMessage(), e);
            } catch (Throwable ignored) {
            }

            // When cancelled, this converts the previous list, but onPostExecute does not run, so
            // nothing is shown from it.
            return converter.convert(filteredItems);
        }
    }
}
