/*
 * Builds one lineup row for a FlexibleAdapter list: a header summary, a folding cell with details,
 * and one slider per task. Each row's fold state lives in a shared ListContext, keyed by VIN or by
 * make/model/year/color when the VIN is null. The constructor creates that entry, the click
 * handler toggles it, and a short timer after binding reapplies it. Moving a slider runs
 * TaskSliderView.onPositionChanged. That method either writes the new task state through
 * FirebaseUpdateHelper or hands the write to a dialog for the keys, pp and pics tasks. Undo is
 * offered through SnackbarLauncher with a SnackbarWrapper that records the old and new state.
 */
package com.client.clearplan.cleardata.activities.lineup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.activities.LineupDetailActivity;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.common.ListContext;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.events.PicturesEvent;
import com.client.clearplan.cleardata.objects.ListItemState;
import com.client.clearplan.cleardata.objects.filter.AbstractFilter;
import com.client.clearplan.cleardata.objects.filter.TaskFilter;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.objects.lineup.LineupDef;
import com.client.clearplan.cleardata.services.FilterService;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;
import com.ramotion.foldingcell.FoldingCell;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Defines the LineupListItem and related inner classes
 */
public class LineupListItem extends AbstractFlexibleItem<LineupListItem.LineupListItemViewHolder> implements IFilterable<String>, Serializable {
    /**
     * The row's data; equals compares only this object, and every bound field and slider reads
     * from it.
     */
    private Lineup lineup;
    /**
     * Used to start the detail activity and to build sliders and dialogs; TaskSliderView casts it
     * to Activity, so it must be one.
     */
    private Context context;

    // Needed to launch snackbars for undoing
    private LineupListItem.SnackbarLauncher snackbarLauncher;

    /**
     * Rows are not selectable. The constructor guarantees that a ListItemState exists for this
     * lineup before binding, so later lookups by the same key in onClick, populateTasks and showPP
     * find an entry.
     */
    public LineupListItem(Lineup lineup, Context context, SnackbarLauncher snackbarLauncher) {
        this.lineup = lineup;
        this.context = context;
        this.snackbarLauncher = snackbarLauncher;
        this.mSelectable = false;

        // The key is the VIN when present, otherwise make/model/year/color; every lookup in this
        // class repeats the same choice.
        ListContext listContext = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.LINEUP);
        ListItemState listItemState;
        if (lineup.getVin() == null) {
            listItemState = listContext.getState(lineup.getMakeModelYearColor());
        } else {
            listItemState = listContext.getState(lineup.getVin());
        }

        // A state entry is created only when none exists. It is stored under its id, which falls
        // back to make/model/year/color for VIN-less lineups, the key the lookups use.
        if (listItemState == null) {
            ListItemState listItemStateToAdd = new ListItemState();
            if (lineup.getVin() == null) {
                listItemStateToAdd.setId(lineup.getMakeModelYearColor());
            } else {
                listItemStateToAdd.setId(lineup.getVin());
            }
            listContext.addState(listItemStateToAdd.getId(), listItemStateToAdd);
        }
    }

    /**
     * Two rows are equal when their lineups are equal; the context and snackbar launcher play no
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LineupListItem))
            return false;

        LineupListItem inItem = (LineupListItem) o;
        return lineup.equals(inItem.lineup);
    }

    /**
     * Returns the full VIN, which is null for lineups identified by make/model/year/color.
     */
    @Override
    public String toString() {
        return lineup.getVin();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.lineups_list_item;
    }

    @Override
    public LineupListItem.LineupListItemViewHolder createViewHolder(View view, final FlexibleAdapter adapter) {
        return new LineupListItem.LineupListItemViewHolder(view, adapter);
    }

    /**
     * Fills the header and the unfolded detail views, then rebuilds the task sliders. Recycled
     * holders get fresh listeners on every bind, so the listeners always capture this row's
     * lineup.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, LineupListItem.LineupListItemViewHolder holder, int position, List payloads) {

        holder.vin.setText(lineup.getLast8Vin());
        holder.makeModelYearColor.setText(lineup.getMakeModelYearColor());
        holder.client.setText(lineup.getClientName());
        holder.lienHolder.setText(lineup.getLienholder());
        holder.location.setText(lineup.getLotName());
        // Evaluated left to right, the two counts are added before the string join, e.g. 2 in
        // progress and 3 done out of 7 gives "5/7".
        holder.totalTasksCount.setText(lineup.getNumberOfInProgressTasks() + lineup.getNumberOfDoneTasks() + "/" + lineup.getNumberOfTotalTasks());
        // Appending "" turns the count into text; passing a bare int to setText would be read as a
        // string resource id.
        holder.inProgressTasksCount.setText(lineup.getNumberOfInProgressTasks() + "");
        holder.completedTasksCount.setText(lineup.getNumberOfDoneTasks() + "");
        // The days-since-recovery value is computed at bind time, so it only changes when the row
        // is bound again.
        holder.recoveredDaysCount.setText(DateUtil.getDaysElapsed(lineup.getRecoveredDate()));
        holder.notesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.launchNotesDialog(context, lineup.getKeyNote(), lineup.getStorageNote(), lineup.getVin());
            }
        });

        holder.vin1.setText(lineup.getVin());
        holder.makeModelYearColor1.setText(lineup.getMakeModelYearColor());
        holder.days1.setText(DateUtil.getDaysElapsed(lineup.getRecoveredDate()));
        holder.debtor1.setText(lineup.getDebtor());
        String plate;
        // A missing plate shows as "NA" rather than an empty field.
        if (lineup.getPlate() == null) {
            plate = "NA";
        } else {
            plate = lineup.getPlate();
        }
        holder.plate1.setText(plate);

        holder.detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives only the VIN under the "vin" extra, which is null for
                // VIN-less lineups.
                Intent lineupDetailIntent = new Intent(context, LineupDetailActivity.class);
                lineupDetailIntent.putExtra("vin", lineup.getVin());
                context.startActivity(lineupDetailIntent);
            }
        });

        // Runs last, so sliders are built after all text fields are set.
        holder.populateTasks(lineup, context, snackbarLauncher);

    }

    public Lineup getLineup() {
        return lineup;
    }

    // Needed for dynamic filtering
    @Override
    public boolean filter(String constraint) {
        // The constraint is split on runs of commas and spaces, and the row matches when any token
        // is a substring of any lowercased field. For example, "ford 2015" gives "ford" and
        // "2015", and a make of "Ford" matches on the first token. Tokens are not lowercased here,
        // so an uppercase constraint matches nothing. An empty constraint yields one empty token,
        // which matches whenever any checked field is non-null.
        for (String item : constraint.split(SPLIT_EXPRESSION)) {
            if ((lineup.getLast8Vin() != null && lineup.getLast8Vin().toLowerCase().contains(item))
                    || (lineup.getMake() != null && lineup.getMake().toLowerCase().contains(item))
                    || (lineup.getModel() != null && lineup.getModel().toLowerCase().contains(item))
                    || (lineup.getYear() != null && lineup.getYear().toLowerCase().contains(item))
                    || (lineup.getClientName() != null && lineup.getClientName().toLowerCase().contains(item))
                    || (lineup.getLienholder() != null && lineup.getLienholder().toLowerCase().contains(item))) {
                return true;
            }
        }
        return false;
    }

    // Interface used to launch snackbars for undoing changes
    public interface SnackbarLauncher {
        void handleSnackbarLaunch(SnackbarWrapper snackbarWrapper);
    }

    // Class used to provide undo capabilities for the snackbar to put things back properly, set or unset fields
    public static class SnackbarWrapper {
        public String vin;
        public String taskId;
        public String taskName;
        public int oldTaskState;
        public int newTaskState;
        public Map<String, Object> taskValue;

        /**
         * Two wrappers count as equal when VIN (both may be null), task id and new state match.
         * The old state, name and value map are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SnackbarWrapper)) {
                return false;
            }

            SnackbarWrapper snackbarWrapper = (SnackbarWrapper) o;
            return Objects.equals(vin, snackbarWrapper.vin) && taskId.equals(snackbarWrapper.taskId) && newTaskState == snackbarWrapper.newTaskState;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, so equal wrappers land in the same
            // hash bucket.
            return Objects.hash(vin, taskId, newTaskState);
        }
    }

    // Inner class defining task slider view and the events
    public static class TaskSliderView {
        public DiscreteSlider discreteSlider;
        private Context mContext;
        private RelativeLayout tickMarkLabelsRelativeLayout;
        private LineupDef lineupDef;
        private Lineup lineup;
        private TextView name;
        /**
         * Public so populateTasks' timer can replay a saved slider's position with its own task
         * id.
         */
        public String taskId;
        /**
         * This value is static, so it is measured once per screen width and shared by every
         * slider. This assumes all label layouts have the same width.
         */
        private static int tickMarkLabelsRelativeLayoutWidth;
        private static int measuredAtScreenWidthDp;
        /**
         * Maps state value to state name; being a TreeMap, it iterates in ascending value order,
         * which fixes the left-to-right order of ticks and labels.
         */
        private Map<Integer, String> stateMap;
        private LineupListItem.SnackbarLauncher mSnackbarLauncher;
        /**
         * The state last written through this slider. It feeds the undo wrapper and stops a
         * repeated move to DONE_STATE from writing again.
         */
        private int oldTaskState;
        /**
         * Sorted state values, where list index equals slider position, e.g. values {0,1,2} put
         * state 2 at position 2.
         */
        List<Integer> taskStates;
        /**
         * The task's own map from the lineup; updates write through this same object.
         */
        public Map<String, Object> taskValue;

        /**
         * Name-to-value map from the task definition; its size sets the tick count.
         */
        private Map<String, Integer> getStates() {
            return lineupDef.getStates();
        }

        /**
         * Preconditions: context is an Activity, and the lineup's tasks hold taskId with a "state"
         * value stored as a Long. populateTasks skips tasks whose state is null.
         */
        TaskSliderView(Context context, LinearLayout parentLayout, String taskId, LineupDef lineupDef, Lineup lineup, LineupListItem.SnackbarLauncher snackbarLauncher) {
            mContext = context;
            this.lineupDef = lineupDef;
            this.lineup = lineup;
            this.taskId = taskId;
            mSnackbarLauncher = snackbarLauncher;

            // Inflated without a parent; the view is added to the parent layout at the end.
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            // Inflated without a parent, the view is added to the parent layout at the end
            View view = layoutInflater.inflate(R.layout.tasksliderlayout, null);

            // Add the activity name
            name = view.findViewById(R.id.taskslider_task_name);
            name.setText(lineupDef.getName());

            // Need to grab the relative layout view that was defined so we can dymanically add labels
            tickMarkLabelsRelativeLayout = view.findViewById(R.id.taskslider_labels_layout);
            discreteSlider = view.findViewById(R.id.taskslider_discrete_slider);
            discreteSlider.setTickMarkCount(getStates().size());
            Map<String, Integer> states = getStates();

            // Inverting name-to-value lets the ticks follow numeric state order rather than name
            // order. For example, {"b":1, "a":0} becomes {0:"a", 1:"b"}.
            stateMap = new TreeMap<Integer, String>();
            for (Map.Entry<String, Integer> entry : states.entrySet()) {
                stateMap.put(entry.getValue(), entry.getKey());
            }

            taskStates = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : stateMap.entrySet()) {
                taskStates.add(entry.getKey());
            }

            taskValue = lineup.getTasks().get(taskId);
            // indexOf gives -1 when the stored state is not among the definition's values, e.g.
            // state 5 against [0,1,2]. The -1 case gets the alternate thumb below.
            int sliderPosition = taskStates.indexOf(((Long) taskValue.get("state")).intValue());
            discreteSlider.setPosition(sliderPosition);
            if (sliderPosition == -1) {
                // Change the thumb for disabled tasks to something more indicative (haven't started)
                discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.blue_draw_thumb));
            }
            // Seeds the undo origin with the stored state, even when that state had no slider
            // position.
            oldTaskState = ((Long)taskValue.get("state")).intValue();

            // Forwards user moves with the constructor's taskId and taskValue, which are the same
            // values the timer replay passes.
            discreteSlider.setOnDiscreteSliderChangeListener(new DiscreteSlider.OnDiscreteSliderChangeListener() {
                @Override
                public void onPositionChanged(int position) {
                    TaskSliderView.this.onPositionChanged(position, taskId, taskValue);
                }
            });

            // A width measured at another screen width (e.g. before a turn) is measured again.
            if (measuredAtScreenWidthDp != context.getResources().getConfiguration().screenWidthDp) {
                measuredAtScreenWidthDp = context.getResources().getConfiguration().screenWidthDp;
                tickMarkLabelsRelativeLayoutWidth = 0;
            }
            // With a width already cached for this screen width, labels are drawn at once;
            // otherwise they wait for the layout to be measured.
            if (tickMarkLabelsRelativeLayoutWidth != 0) {
                addTickMarkTextLabels(sliderPosition);
            } else {
                ViewTreeObserver observer = tickMarkLabelsRelativeLayout.getViewTreeObserver();
                // Runs on every layout pass until a nonzero width has been measured, then removes
                // itself. Sliders built before the first measurement each keep their own listener
                // until then.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (tickMarkLabelsRelativeLayout == null) // The view may have been detached in the meantime
                            return;

                        addTickMarkTextLabels(sliderPosition);

                        if (tickMarkLabelsRelativeLayoutWidth != 0) {
                            // Before Jelly Bean only the older removeGlobalOnLayoutListener name
                            // exists.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                tickMarkLabelsRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                tickMarkLabelsRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
            }

            // Add an empty trailing text view to the labels layout
            TextView dummy = new TextView(mContext);
            dummy.setText(" ");
            tickMarkLabelsRelativeLayout.addView(dummy);

            // Release view references when detached to prevent memory leaks
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    discreteSlider.setOnDiscreteSliderChangeListener(null);
                    discreteSlider = null;
                    tickMarkLabelsRelativeLayout = null;
                    name = null;
                    view.removeOnAttachStateChangeListener(this);
                }
            });

            // Added last, so the parent only ever receives a fully configured row.
            parentLayout.addView(view);
        }

        /**
         * Recolors the labels so the selected one is highlighted, then persists the new state.
         * When the new state is DONE_STATE, the done-specific handling runs first. For any other
         * state, per-task special actions run first. Either path may replace the default update.
         * Position -1 is not guarded before taskStates.get.
         */
        public void onPositionChanged(int position, String taskId, Map<String, Object> taskValue) {
            // Every child is cast to TextView; the labels layout holds only TextViews added by
            // this class.
            int childCount = tickMarkLabelsRelativeLayout.getChildCount();

            for (int i=0; i < childCount; i++) {
                TextView tv = (TextView) tickMarkLabelsRelativeLayout.getChildAt(i);
                if (position != -1) { // If the task has been updated, reset the thumb to normal
                    discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.thumb));
                }
                if (i == position) {
                    tv.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
                } else {
                    tv.setTextColor(mContext.getResources().getColor(R.color.gray));
                }
            }

            // Converts the slider position back into the state value that is written to storage.
            Integer newTaskState = taskStates.get(position);

            // Moving to done when the task is already done writes nothing and offers no undo.
            if (oldTaskState == Constants.DONE_STATE && newTaskState == Constants.DONE_STATE) {
                return;
            }

            // The wrapper is filled before oldTaskState is advanced, so it records the state being
            // left.
            LineupListItem.SnackbarWrapper snackbarWrapper = new SnackbarWrapper();
            snackbarWrapper.vin = lineup.getVin();
            snackbarWrapper.taskId = taskId;
            snackbarWrapper.taskName = lineupDef.getName();
            snackbarWrapper.oldTaskState = oldTaskState;
            snackbarWrapper.newTaskState = newTaskState;
            snackbarWrapper.taskValue = taskValue;

            // Advanced before any write or dialog, so the next move's undo starts from this state.
            oldTaskState = newTaskState;

            // DONE_STATE means done. An undo snackbar is offered here only when no dialog took over,
            // because the keys dialog launches its own snackbar.
            if (newTaskState == Constants.DONE_STATE) {
                boolean specialHandling = onTaskStateDone(taskId, newTaskState, snackbarWrapper);
                if (!specialHandling) {
                    FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, newTaskState);
                    mSnackbarLauncher.handleSnackbarLaunch(snackbarWrapper); // Offer undo of the done action
                }
                // When the keys dialog took over, its buttons add the processor entry with the
                // done state they write.
                if (!specialHandling && areAllTasksDone(lineup, taskId)) {
                    FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
                }
            } else {
                // Check for other special task handling. If yes, then we handled the update, otherwise handle the update here
                boolean specialHandling = needsSpecialAction(taskId, newTaskState,  snackbarWrapper);
                if (!specialHandling) {
                    FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskValue, newTaskState);
                }
            }
        }

        // True if every task other than the given one is already in DONE_STATE
        private boolean areAllTasksDone(Lineup lineup, String currentlySubmittedTaskId) {
            for (Map.Entry<String, Map<String, Object>> entry : lineup.getTasks().entrySet()) {
                // States are stored as Long, so DONE_STATE is boxed to Long to compare; an Integer
                // would never equal it. The task being submitted is skipped because its stored
                // state may not yet show the new value. An empty task map counts as all done.
                if (currentlySubmittedTaskId.equals(entry.getKey()) || Long.valueOf(Constants.DONE_STATE).equals(entry.getValue().get("state"))) {
                    continue;
                }
                return false;
            }
            return true;
        }

        // Handle custom actions for tasks that have been marked as done, mainly for keys and pp.
        // Returns true if the update has already been handled by this method.
        private boolean onTaskStateDone(String taskId, int newTaskState, SnackbarWrapper snackbarWrapper) {

            // For keys, a dialog takes over. Both Yes and No write DONE_STATE with has_keys set,
            // offer undo and check for a processor entry. The method returns true so the caller
            // writes nothing itself.
            if ("keys".equals(taskId)) {
                // A final holder lets the input callback pass text to the button callbacks.
                // alwaysCallInputCallback makes it update on every edit.
                final Map<String, Object> map = new HashMap<>(1);

                Map<String, Object> taskSubmapValues = lineup.getTasks().get("keys");
                // The dialog is prefilled with the current reason.
                String presetInput = (String) taskSubmapValues.get("keys_reason");


                // Check if they have keys
                new MaterialDialog.Builder(mContext)
                        .title("Key Reason")
                        .positiveText("Yes")
                        .negativeText("No")
                        .alwaysCallInputCallback()
                        .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                        .content("Do we have keys? You can enter a reason if you'd like. This reason gets overwritten everytime it is updated.")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("Reason", presetInput, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                map.put("input", input.toString());
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                String inputKeyStorageNote = (String) map.get("input");

                                // Blank or untouched input leaves the stored reason unchanged;
                                // only has_keys is always rewritten.
                                if (inputKeyStorageNote != null && !inputKeyStorageNote.trim().isEmpty()) {
                                    taskSubmapValues.put("keys_reason", inputKeyStorageNote.trim());
                                }
                                taskSubmapValues.put("has_keys", true);
                                // Writes the lineup's own keys map, changed in place, together
                                // with the done state.
                                FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskSubmapValues, newTaskState);
                                mSnackbarLauncher.handleSnackbarLaunch(snackbarWrapper);
                                if (areAllTasksDone(lineup, taskId)) {
                                    FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                String inputKeyStorageNote = (String) map.get("input");

                                if (inputKeyStorageNote != null && !inputKeyStorageNote.trim().isEmpty()) {
                                    taskSubmapValues.put("keys_reason", inputKeyStorageNote.trim());
                                }
                                taskSubmapValues.put("has_keys", false);
                                FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskSubmapValues, newTaskState);
                                mSnackbarLauncher.handleSnackbarLaunch(snackbarWrapper);
                                if (areAllTasksDone(lineup, taskId)) {
                                    FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
                                }
                            }
                        })
                        .show();

                return true;
            } else if ("pp".equals(taskId)) {
                if (lineup.getStorageNote() == null || lineup.getStorageNote().isEmpty()) {
                    // Prompt to see if the user actually has pp
                    new MaterialDialog.Builder(mContext)
                            .title("Personal Property")
                            .content("Did this account have personal property?")
                            .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                            .negativeText("No")
                            .positiveText("Yes")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    FirebaseUpdateHelper.addProcessorEntry(lineup.getVin(), Constants.PROCESSOR_TYPE_PP);
                                }
                            })
                            .show();
                } else {
                    // We already know they have property because there is a storage note, so immediately send to processor
                    FirebaseUpdateHelper.addProcessorEntry(lineup.getVin(), Constants.PROCESSOR_TYPE_PP);
                }
            }
            return false; // actual update of task is still pending, we will return false unless we handed the update above
        }

        // Handles tasks that need to be treated uniquely within the context of clicking in a particular state (i.e. enabling camera when clicked)
        private boolean needsSpecialAction(String taskId, Integer newTaskState, SnackbarWrapper snackbarWrapper) {
            // Moving keys to KEYS_CUTTING_STATE opens a key-note dialog and returns true. Both
            // buttons write the cutting state with the current user and date. Only Update It with
            // non-blank text also stores the code and copies it as keys_reason into the property
            // and release status fields. No undo is offered on this path.
            if ("keys".equals(taskId) && newTaskState == Constants.KEYS_CUTTING_STATE) {
                final Map<String, Object> map = new HashMap<>(1);

                Map<String, Object> taskSubmapValues = lineup.getTasks().get("keys");

                String presetInput = (String) taskSubmapValues.get("code");

                new MaterialDialog.Builder(mContext)
                        .title("Key Note")
                        .positiveText("Update It")
                        .negativeText("Cancel")
                        .alwaysCallInputCallback()
                        .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                        .content("Add something important, such as a keycode. This note gets overwritten everytime it is updated.")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("Key Code", presetInput, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                map.put("input", input.toString());
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                String inputKeyStorageNote = (String) map.get("input");

                                if (inputKeyStorageNote != null && !inputKeyStorageNote.trim().isEmpty()) {
                                    taskSubmapValues.put("code", inputKeyStorageNote.trim());

                                    FirebaseUpdateHelper.updatePropertyStatusFields(lineup.getVin(), "keys_reason", inputKeyStorageNote.trim());
                                    FirebaseUpdateHelper.updateReleaseStatusFields(lineup.getVin(), "keys_reason", inputKeyStorageNote.trim());
                                }
                                taskSubmapValues.put("key_user", ApplicationState.getInstance().getCurrentUser());
                                taskSubmapValues.put("key_date", DateUtil.getDate());
                                FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskSubmapValues, newTaskState);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                taskSubmapValues.put("key_user", ApplicationState.getInstance().getCurrentUser());
                                taskSubmapValues.put("key_date", DateUtil.getDate());
                                FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskSubmapValues, newTaskState);
                            }
                        })
                        .show();

                return true;
            } else if ("pics".equals(taskId) && (newTaskState == Constants.PICS_SNAP_STATE || newTaskState == Constants.PICS_UPLOAD_STATE)) {
                Map<String, Object> lineupDefTasksSubmap = lineup.getTasks().get(taskId);
                FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, lineupDefTasksSubmap, newTaskState);
                EventBus.getDefault().post(new PicturesEvent(lineup.getVin(), PicturesEvent.PICS.MAIN));
                return true;
            } else if ("pp".equals(taskId) && newTaskState == Constants.PP_STORING_STATE) {
                // showPP always returns false, so the caller still writes PP_STORING_STATE.
                return showPP(taskId, newTaskState, snackbarWrapper);
            }
            return false; // pending updated has still not occured
        }

        /**
         * Shows the personal-property panel. It always returns false, so the caller writes
         * PP_STORING_STATE right away. Each button is wired only if the layout provides it.
         */
        private boolean showPP(String taskId, Integer newTaskState, SnackbarWrapper snackbarWrapper) {
            final MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                    .title("Personal Property")
                    .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                    .customView(R.layout.edit_private_property, true)
                    .build();
            View view = dialog.getCustomView();
            // The buttons are looked up in the panel's custom layout; each one missing from it is
            // left without a listener.
            Button addPropertyPhotos = view.findViewById(R.id.add_property_photos);
            Button updateStorageNote = view.findViewById(R.id.update_storage_note);
            Button createPropertyNoticeLetter = view.findViewById(R.id.create_property_notice_letter);
            Button doneWithProperty = view.findViewById(R.id.done_with_property);
            Button closePrivateProperty = view.findViewById(R.id.close_private_property);

            if (addPropertyPhotos != null) {
                addPropertyPhotos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel closes before pictures open. The slider saved just below lets
                        // populateTasks' timer replay its position after the row is rebuilt. With
                        // the slider still at PP_STORING_STATE, that replay runs
                        // needsSpecialAction again, which rewrites the state and reopens this
                        // panel.
                        dialog.dismiss();
                        // Keep this slider so its position can be reapplied once the list item is rebuilt
                        ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.LINEUP).getState(lineup.getVin() == null ? lineup.getMakeModelYearColor() : lineup.getVin()).setTaskSliderView(LineupListItem.TaskSliderView.this);
                        EventBus.getDefault().post(new PicturesEvent(lineup.getVin(), PicturesEvent.PICS.PP));
                    }
                });
            }

            if (updateStorageNote != null) {
                updateStorageNote.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Map<String, Object> map = new HashMap<>(1);   // Needed to set final map to use in builder if we want the update note to be captured
                        Map<String, Object> taskSubmapValues = lineup.getTasks().get(taskId);

                        // Prefilled with the current bin value.
                        String presetInput = (String) taskSubmapValues.get("bin");

                        new MaterialDialog.Builder(mContext)
                                .title("Storage Note")
                                .positiveText("Update It")
                                .negativeText("Cancel")
                                .alwaysCallInputCallback()
                                .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                                .content("Add something important, like a storage location or bin number. This note gets overwritten everytime it is updated.")
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input("Storage Note", presetInput, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        map.put("input", input.toString());
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        String inputStorageNote = (String) map.get("input");

                                        // Blank input keeps the previous bin, but bin_user and
                                        // bin_date are always refreshed and the task is written
                                        // again with PP_STORING_STATE. Cancel has no callback
                                        // here, so it writes nothing.
                                        if (inputStorageNote != null && !inputStorageNote.trim().isEmpty()) {
                                            taskSubmapValues.put("bin", inputStorageNote.trim());
                                            FirebaseUpdateHelper.updatePropertyStatusFields(lineup.getVin(), "bin", inputStorageNote.trim());
                                        }
                                        taskSubmapValues.put("bin_user", ApplicationState.getInstance().getCurrentUser());
                                        taskSubmapValues.put("bin_date", DateUtil.getDate());
                                        FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, taskSubmapValues, newTaskState);
                                    }
                                })
                                .show();
                    }
                });
            }

            if (createPropertyNoticeLetter != null) {
                // The storage note is checked when the panel opens, not on click. Without a note,
                // the toast appears immediately and this button gets no listener.
                if (!(lineup.getStorageNote() == null || lineup.getStorageNote().isEmpty())) {
                    // Only add the pdf handling logic if we actually have a storage note to add
                    createPropertyNoticeLetter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                                    .title("Cleardata Property Notice")
                                    .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                                    .customView(R.layout.custom_material_dialog_layout, true)
                                    .build();
                            View view = dialog.getCustomView();
                            TextView textView = view.findViewById(R.id.cmd_content);
                            Button okButton = view.findViewById(R.id.cmd_ok);
                            Button cancelButton = view.findViewById(R.id.cmd_cancel);

                            textView.setText("Some states (i.e. Florida) require a property notice letter for the debtor. Do this only after you've taken notes, and your property pictures are done uploading.  This PDF will be added under your forms section and can be signed in the details view under 'Forms'.");
                            okButton.setText("Generate PDF");
                            cancelButton.setText("Cancel");

                            if (okButton != null) {
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Sends the storage note, debtor, client, lienholder and
                                        // vehicle fields to start generating the notice. The toast
                                        // only reports that processing started.
                                        FirebaseUpdateHelper.addPropertyNotice(lineup.getVin(), lineup.getStorageNote(), lineup.getDebtor(), lineup.getClientName(), lineup.getLienholder(), lineup.getYear(), lineup.getMake(), lineup.getModel());
                                        Toast.makeText(mContext, "Property notice letter processing has started. You should see it in forms soon.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            if (cancelButton != null) {
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            }

                            dialog.show();
                        }
                    });
                } else {
                    Toast.makeText(mContext, "Storage note should not be empty for property notice letter generation", Toast.LENGTH_LONG).show();
                }

            }

            if (doneWithProperty != null) {
                doneWithProperty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo from this path must go back to PP_STORING_STATE, which is where the
                        // panel was opened from.
                        snackbarWrapper.oldTaskState = Constants.PP_STORING_STATE; // The task was in progress before being marked done, so undo should go back to in progress
                        Map<String, Object> lineupDefTasksSubmap = lineup.getTasks().get(taskId);
                        // Writes DONE_STATE directly, bypassing onPositionChanged, so the slider's
                        // own oldTaskState is not changed here.
                        FirebaseUpdateHelper.updateTask(lineup.getVin(), taskId, lineupDefTasksSubmap, Constants.DONE_STATE);
                        mSnackbarLauncher.handleSnackbarLaunch(snackbarWrapper); // Offer undo of the done action
                        dialog.dismiss();

                        // Runs after the done write, checking every task other than pp.
                        if (areAllTasksDone(lineup, taskId)) {
                            FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
                        }

                        // Independently of the all-done check, a pp processor entry follows either
                        // at once (storage note present) or after a Yes answer.
                        if (!(lineup.getStorageNote() == null || lineup.getStorageNote().isEmpty())) {
                            // We already know they have property because there is a storage note, so immediately send to processor
                            FirebaseUpdateHelper.addProcessorEntry(lineup.getVin(), Constants.PROCESSOR_TYPE_PP);
                        } else {
                            // Prompt to see if the user actually has pp
                            new MaterialDialog.Builder(mContext)
                                    .title("Personal Property")
                                    .content("Did this account have personal property?")
                                    .icon(ContextCompat.getDrawable(mContext, R.drawable.ic_cleardata_arrows_gray))
                                    .negativeText("No")
                                    .positiveText("Yes")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            FirebaseUpdateHelper.addProcessorEntry(lineup.getVin(), Constants.PROCESSOR_TYPE_PP);
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }

            if (closePrivateProperty != null) {
                // Closing only dismisses the panel; the task stays in PP_STORING_STATE as already
                // written.
                closePrivateProperty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();

            return false; // Since we want the rest of the logic to handle the update at this point, return false
        }

        /**
         * Lays out one label per tick under the slider and highlights startPosition. It needs the
         * labels layout's measured width; a cached nonzero width from an earlier slider is reused.
         */
        private void addTickMarkTextLabels(int startPosition) {
            if (tickMarkLabelsRelativeLayoutWidth == 0) {
                if (tickMarkLabelsRelativeLayout.getMeasuredWidth() != 0) {
                    tickMarkLabelsRelativeLayoutWidth = tickMarkLabelsRelativeLayout.getMeasuredWidth();
                } else {
                    // With no width yet, nothing changes; the global layout listener calls again
                    // on a later pass.
                    return;
                }
            }

            int tickMarkCount = discreteSlider.getTickMarkCount();
            float tickMarkRadius = discreteSlider.getTickMarkRadius();
            // Usable track is the width minus 32dp padding on each side and one tick diameter. For
            // example, at 1000px, 2x density (64px each side) and radius 10, the range is
            // 1000-128-20=852. Three ticks give 852/2=426px between ticks.
            int rangeOfDiscreteSlider = tickMarkLabelsRelativeLayoutWidth - (DisplayUtility.dp2px(mContext, 32) + DisplayUtility.dp2px(mContext, 32)) - (int) (tickMarkRadius + tickMarkRadius);
            int marginBetweenTickMarksWithTickLabels = rangeOfDiscreteSlider / (tickMarkCount - 1); // One gap fewer than there are tick marks
            // Fixed 80dp label width, which the margin below halves so each label is centered.
            int tickMarkTextLabelWidth = DisplayUtility.dp2px(mContext, 80);

            // Get the labels from the state map
            String[] labels = new String[getStates().size()];
            // Labels come out in ascending state-value order, matching tick positions one to one.
            stateMap.values().toArray(labels);

            // Clear out all the subviews when force updating
            tickMarkLabelsRelativeLayout.removeAllViews();

            TextView tv = null;
            for (int i = 0; i < tickMarkCount; i++) {
                tv = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tickMarkTextLabelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                // State names are shown through convertCamelCase rather than as stored.
                tv.setText(Utils.convertCamelCase(labels[i]));
                tv.setGravity(Gravity.CENTER);

                // A start position of -1 leaves every label gray.
                if (i == startPosition) {
                    tv.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
                } else {
                    tv.setTextColor(mContext.getResources().getColor(R.color.gray));
                }
                // Center each label under its tick mark
                layoutParams.setMargins(((int) tickMarkRadius + DisplayUtility.dp2px(mContext, 32)) + i * marginBetweenTickMarksWithTickLabels - tickMarkTextLabelWidth / 2, 0, 0, 0);
                // Continuing the example with 160px labels, the left margins are 10+64+i*426-80,
                // giving -6, 420 and 846 for ticks centered at 74, 500 and 926.
                tv.setLayoutParams(layoutParams);
                tickMarkLabelsRelativeLayout.addView(tv);

            }
        }
    }

    /**
     * Inner class to hold references to view for optimal performance
     */
    final static class LineupListItemViewHolder extends FlexibleViewHolder implements View.OnClickListener {

        // Fields used to populate view holder header
        TextView vin;
        TextView makeModelYearColor;
        TextView client;
        TextView lienHolder;
        TextView location;
        TextView totalTasksCount;
        TextView inProgressTasksCount;
        TextView completedTasksCount;
        TextView recoveredDaysCount;
        View notesIcon;

        /**
         * The expandable cell; both it and the header route clicks to onClick.
         */
        FoldingCell fc;

        // Folding cell header
        View contentViewHeader;

        /**
         * The "1" fields belong to the unfolded content and are bound with the full VIN, days,
         * debtor and plate.
         */
        TextView vin1;
        TextView makeModelYearColor1;
        TextView days1;
        TextView debtor1;
        TextView plate1;

        TextView detailsBtn;

        /**
         * Receives one slider row per shown task; populateTasks clears it before rebuilding.
         */
        LinearLayout tasksLinearLayout;

        LineupListItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // Assign header fields
            vin = view.findViewById(R.id.lineups_list_item_vin);
            makeModelYearColor = view.findViewById(R.id.lineups_list_item_makeModelYearColor);
            client = view.findViewById(R.id.lineups_list_item_client);
            lienHolder = view.findViewById(R.id.lineups_list_item_lienHolder);
            location = view.findViewById(R.id.lineups_list_item_location);
            totalTasksCount = view.findViewById(R.id.lineups_list_item_totalTasksCount);
            inProgressTasksCount = view.findViewById(R.id.lineups_list_item_inprogressTasksCount);
            completedTasksCount = view.findViewById(R.id.lineups_list_item_completedTasksCount);
            recoveredDaysCount = view.findViewById(R.id.lineups_list_item_recoveredDays);
            notesIcon = view.findViewById(R.id.lineups_list_item_notesIcon_layout);

            // Assign clickable views
            fc = view.findViewById(R.id.folding_cell);
            fc.setOnClickListener(this);

            contentViewHeader = view.findViewById(R.id.lineups_vin_title_layout);
            contentViewHeader.setOnClickListener(this);

            // Folding cell view holder fields
            vin1 = view.findViewById(R.id.lineups_vin);
            makeModelYearColor1 = view.findViewById(R.id.lineups_makeModelYearColor);
            days1 = view.findViewById(R.id.lineups_days);
            debtor1 = view.findViewById(R.id.lineups_debtor);
            plate1 = view.findViewById(R.id.lineups_plate);
            detailsBtn = view.findViewById(R.id.lineups_detailsBtn);
            tasksLinearLayout = view.findViewById(R.id.lineups_tasks_layout);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);

            // Item is looked up by adapter position; a null item means no row is there, so nothing
            // toggles.
            int position = getFlexibleAdapterPosition();
            LineupListItem item = (LineupListItem) mAdapter.getItem(position);

            if (item == null) {
                return;
            }

            Lineup lineup = item.getLineup();

            ListContext listContext = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.LINEUP);
            Map<String, ListItemState> stateMap = listContext.getStates();
            // States are walked in the map's iteration order. Reaching this row's own state first
            // stops the walk, so another unfolded row later in the order stays open.
            for ( ListItemState listItemState : stateMap.values() ) {
                if (!listItemState.isUnfolded()) // Only unfolded items need to be folded
                    continue;

                if (lineup.getVin() == null) {
                    if (listItemState.getId().equals(lineup.getMakeModelYearColor()))
                        break;
                } else {
                    if (listItemState.getId().equals(lineup.getVin()))
                        break;
                }

                LineupListItem.LineupListItemViewHolder lineupListItemViewHolder = (LineupListItem.LineupListItemViewHolder) listItemState.getViewHolder();
                // A state with no holder cannot be folded from here, so the walk continues to the
                // next one.
                if (lineupListItemViewHolder == null) // No view holder is attached to this state, keep looking
                    continue;

                lineupListItemViewHolder.fc.toggle(true);
                // Records the cell's actual state after the toggle, then drops or keeps the holder
                // reference to match.
                listItemState.setIsUnfolded(lineupListItemViewHolder.fc.isUnfolded());
                setViewHolder(listItemState);
                break; // Only the first unfolded item found is folded
            }

            // Looks up the state under the key the constructor stored it with.
            ListItemState itemState = listContext.getState(lineup.getVin() == null ? lineup.getMakeModelYearColor() : lineup.getVin());
            fc.toggle(true);
            // Set the view holder reference so we can revert things (fold it) when scrolling occurs
            itemState.setIsUnfolded(fc.isUnfolded());
            setViewHolder(itemState);
        }

        @SuppressWarnings("unchecked")
        void populateTasks(Lineup lineup, Context context, LineupListItem.SnackbarLauncher snackbarLauncher) {

            // Sort the task definitions by position
            Map<String, LineupDef> defs = ApplicationState.getInstance().getLineupDefinitions();
            Map<String, Map<String, Object>> lineupDefTasksMap = lineup.getTasks();

            // A lineup without a task map gets no sliders.
            if (lineupDefTasksMap == null) {
                return;
            }

            Comparator<String> comparator = new Comparator<String>() {
                public int compare(String s1, String s2) {
                    // Orders task ids by their definition's position, e.g. positions 3 and 1 put
                    // the second task first.
                    return defs.get(s1).getPosition() - defs.get(s2).getPosition();
                }
            };

            Map<String, LineupDef> sortedMap = new TreeMap<String, LineupDef>(comparator);
            sortedMap.putAll(defs);

            // Rebuild the tasks info fields
            tasksLinearLayout.removeAllViewsInLayout();

            List<String> filteredTaskIds = new ArrayList<>();
            boolean needsFiltering = false;
            // When Tasks filters are active, only the task ids they name get sliders.
            if (FilterService.getInstance().isAnyFilterSetForCategory(FilterService.FILTERABLE_LISTS.LINEUP, "Tasks")) {
                needsFiltering = true;
                List<AbstractFilter> taskFiltersSet = FilterService.getInstance().getActiveFilters(FilterService.FILTERABLE_LISTS.LINEUP, "Tasks");
                for (AbstractFilter abstractFilter : taskFiltersSet) {
                    TaskFilter taskFilter = (TaskFilter) abstractFilter;
                    filteredTaskIds.add(taskFilter.getTaskId());
                }
            }

            for (Map.Entry<String, LineupDef> entry : sortedMap.entrySet()) {
                String defId = entry.getKey();
                // Tasks missing from the lineup, or lacking a state, are skipped; this keeps the
                // slider constructor's Long cast from meeting null.
                if (lineupDefTasksMap.get(defId) == null || lineupDefTasksMap.get(defId).get("state") == null) {
                    continue;
                }

                if (needsFiltering) {
                    if (filteredTaskIds.contains(defId)) {
                        // Create the task slider
                        new TaskSliderView(context, tasksLinearLayout, defId, entry.getValue(), lineup, snackbarLauncher);
                    }
                } else {
                    // Create the task slider
                    new TaskSliderView(context, tasksLinearLayout, defId, entry.getValue(), lineup, snackbarLauncher);
                }
            }

            // Set the folding cell properly depending on if the item is unfolded
            new CountDownTimer(100, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    ListItemState itemState = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.LINEUP).getState(lineup.getVin() == null ? lineup.getMakeModelYearColor() : lineup.getVin());

                    if (itemState != null) {
                        // A cell with zero size is not yet laid out, so fold state and replay are
                        // skipped for this bind.
                        if (fc.getWidth() > 0 && fc.getHeight() > 0) {
                            if (itemState.isUnfolded()) {
                                fc.unfold(true);
                            } else {
                                fc.fold(true);
                            }

                            setViewHolder(itemState);

                            TaskSliderView taskSliderView = itemState.getTaskSliderView();
                            if (taskSliderView != null && taskSliderView.discreteSlider != null) {
                                // Replays the slider saved by the property panel at its current
                                // position, then clears it so the replay happens only once.
                                taskSliderView.onPositionChanged(taskSliderView.discreteSlider.getPosition(), taskSliderView.taskId, taskSliderView.taskValue);
                                itemState.setTaskSliderView(null);
                            }
                        }
                    }
                }
            }.start();
        }

        /**
         * Only unfolded rows keep a holder reference, which onClick uses to fold them later;
         * folding clears it.
         */
        private void setViewHolder(ListItemState itemState) {
            if (itemState.isUnfolded()) {
                itemState.setViewHolder(this);
            } else {
                itemState.setViewHolder(null);
            }
        }

    }

    /**
     * One or more commas or spaces separate tokens, so "ford, 2015" splits into "ford" and "2015".
     */
    public static final String SPLIT_EXPRESSION = "([, ]+)";
}
