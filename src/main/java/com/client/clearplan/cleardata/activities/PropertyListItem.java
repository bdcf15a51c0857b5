/*
 * Builds one row of a filterable property list in a FlexibleAdapter. Each row is a folding cell:
 * the header shows a summary of a Property, and the expanded content shows details, action buttons
 * and a task slider. Each row's folded or unfolded state lives in a ListItemState kept in the
 * shared PP list context of ApplicationState, keyed by VIN or, when there is no VIN, by
 * make/model/year/colour. The constructor creates that state, the view holder's click handler
 * flips it, and populateTasks restores it after each bind. Moving the slider writes the new status
 * through FirebaseUpdateHelper and hands moves onto DONE_STATE to a SnackbarLauncher.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.common.ListContext;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.events.PicturesEvent;
import com.client.clearplan.cleardata.objects.ListItemState;
import com.client.clearplan.cleardata.objects.Property;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.objects.lineup.Location;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.joanzapata.iconify.widget.IconTextView;
import com.ramotion.foldingcell.FoldingCell;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements IFilterable<String> so the adapter can pass the search text to filter; selection is
 * switched off in the constructor, since rows expand by folding rather than by being selected.
 */
public class PropertyListItem extends AbstractFlexibleItem<PropertyListItem.PropertyListItemViewHolder> implements IFilterable<String>, Serializable {

    /**
     * Regex that splits a search constraint on any run of commas and spaces, so "abc, lot" yields
     * the parts "abc" and "lot".
     */
    private static final String SPLIT_EXPRESSION = "([, ]+)";
    /**
     * Used to launch activities and dialogs from click handlers and to build the task slider; the
     * slider casts it to Activity, so it must be one.
     */
    private Context context;
    /**
     * Receives this row's slider moves onto DONE_STATE, passed through populateTasks to each
     * TaskSliderView.
     */
    private SnackbarLauncher snackbarLauncher;

    /**
     * Two items are equal when their properties are equal; the context and the launcher play no
     * part.
     */
    @Override
    public boolean equals(Object inObject) {
        if (!(inObject instanceof PropertyListItem)) {
            return false;
        }

        PropertyListItem otherPropertyListItem = (PropertyListItem) inObject;

        return this.property.equals(otherPropertyListItem.property);
    }

    /**
     * The row's data, read on every bind, by filter, and by the view holder's click handler
     * through the adapter.
     */
    public Property property;

    public PropertyListItem(Property inProperty, Context context, SnackbarLauncher snackbarLauncher) {
        this.property = inProperty;
        this.context = context;
        this.mSelectable = false;
        this.snackbarLauncher = snackbarLauncher;

        // Create the list state for this list item if it doesn't already exist.
        ListContext listContext = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.PP);
        // The state key is the VIN, or the make/model/year/colour text when the VIN is null; two
        // items with the same key share one state.
        ListItemState listItemState;
        if(this.property.getVin() == null){
            listItemState = listContext.getState(this.property.getMakeModelYearColor());
        }
        else{
            listItemState = listContext.getState(this.property.getVin());
        }

        // A state is created only when none exists, so an item rebuilt for the same property keeps
        // its earlier fold state.
        if (listItemState == null) {
            listItemState = new ListItemState();
            if(this.property.getVin() == null){
                listItemState.setId(this.property.getMakeModelYearColor());
            }
            else {
                listItemState.setId(this.property.getVin());
            }

            // Stored under its id, the same key the lookup above uses.
            listContext.addState(listItemState.getId(), listItemState);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.property_list_item;
    }

    @Override
    public PropertyListItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PropertyListItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, PropertyListItemViewHolder holder, final int position, List payloads) {
        // Computed once and shown in both the header and the expanded content.
        String scheduledDate = DateUtil.getDateAndTimeDescription(property.getScheduled());
        String binName = property.getBin() == null ? "NA" : Utils.convertCamelCase(property.getBin());
        String daysRecoveredElapsed = DateUtil.getDaysElapsed(property.getRecoveredDate());

        //Header
        holder.vin.setText(property.getLast8Vin());
        // When fees are set, the header replaces the plain getLast8Vin text with, for example,
        // "12345678 - $150".
        String feesCleared = property.getFees();
        if (feesCleared != null && !feesCleared.isEmpty()) {
            holder.vin.setText(property.getLast8Vin() + " - $" + feesCleared);
        }
        if (!scheduledDate.isEmpty()) {
            holder.scheduledDate.setText(scheduledDate);
            // Only an explicit true counts as confirmed and shows green; false and null both show
            // red.
            if (property.getConfirmed() != null && property.getConfirmed().equals(true)) {
                holder.scheduledDate.setTextColor(Color.GREEN);
            } else {
                holder.scheduledDate.setTextColor(Color.RED);
            }
        } else {
            holder.scheduledDate.setText("");
        }
        holder.storageNote.setText(property.getMakeModelYearColor() + " - " + binName);
        holder.debtor.setText(property.getDebtor());
        // The lot name comes from ApplicationState's lots map; a null lot, or one missing from the
        // map, leaves the location blank.
        if (property.getLot() != null && ApplicationState.getInstance() != null
                && ApplicationState.getInstance().getLots().get(property.getLot()) != null) {
            Location lot = ApplicationState.getInstance().getLots().get(property.getLot());
            holder.location.setText(lot.getName());
        } else {
            holder.location.setText("");
        }
        holder.status.setText(Utils.convertCamelCase(property.getStatus()));
        // The hold text and its icon are shown together, and only for a non-empty hold.
        if (property.getHold() == null || "".equals(property.getHold())) {
            holder.blocker.setVisibility(View.GONE);
            holder.blockerIcon.setVisibility(View.GONE);
        } else {
            holder.blockerIcon.setVisibility(View.VISIBLE);
            holder.blocker.setVisibility(View.VISIBLE);
            holder.blocker.setText(Utils.convertCamelCase(property.getHold()));
        }
        holder.recoveredDays.setText(daysRecoveredElapsed);
        holder.state.setText(Utils.convertCamelCase(ApplicationState.getInstance().getPropertyStateName(property.getState())));

        // Listeners are set again on each bind because the holder is recycled between items; each
        // one captures this item's property.
        holder.notesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.launchNotesDialog(context, property.getKeys_reason(), property.getBin(), property.getVin());
            }
        });

        //Details
        holder.vin1.setText(property.getVin());
        holder.storageNote1.setText(property.getMakeModelYearColor() + " - " + binName);
        // Opens FormsActivity for this vehicle with its VIN, lot and scheduled value, plus the
        // fixed status extra "property".
        holder.forms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FormsActivity.class);
                intent.putExtra("vin", property.getVin());
                intent.putExtra("lot", property.getLot());
                intent.putExtra("scheduled", property.getScheduled());
                intent.putExtra("status", "property");
                context.startActivity(intent);
            }
        });

        // Posts a PicturesEvent on the default EventBus; the subscriber handles taking the
        // picture.
        holder.takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PicturesEvent(property.getVin(), PicturesEvent.PICS.RELEASES));
            }
        });
        holder.scheduledDate1.setText(scheduledDate);
        holder.recoveredDays1.setText(daysRecoveredElapsed);
        holder.debtor1.setText(property.getDebtor());
        holder.detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the lineup record for this VIN once. A record that does not come back as a
                // Lineup is treated as archived and shown in a dialog; otherwise
                // LineupDetailActivity opens for the VIN.
                FirebaseDatabase fb = FirebaseDatabase.getInstance();
                DatabaseReference dbRef = fb.getReferenceFromUrl(FBObjectUtil.getLineupInstanceURL(ApplicationState.getInstance().getCompanyId(), property.getVin()));
                dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue(Lineup.class) == null) {
                            String message = "The details of " + property.getVin() + " have been archived. " +
                                    "Please use the chrome app to look it up if you need to.";
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                    .title("Details")
                                    .positiveText("Okay!")
                                    .alwaysCallInputCallback()
                                    .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                                    .content(message);
                            builder.show();
                        } else {
                            Intent intent = new Intent(context, LineupDetailActivity.class);
                            intent.putExtra("vin", property.getVin());
                            context.startActivity(intent);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }
        });

        // The task slider is rebuilt last, after the other views are filled, and populateTasks
        // also schedules the fold-state restore.
        holder.populateTasks(property, this.context, this.snackbarLauncher);
    }

    /**
     * Returns true as soon as any one constraint part is a substring of any of six lowercased
     * fields: getLast8Vin, bin, debtor, hold, lot and status. For example, "abc xyz" matches a row
     * whose debtor contains "abc" even if nothing contains "xyz". The parts are compared as given,
     * without lowercasing. An empty constraint splits into one empty part, which matches any item
     * with at least one non-null field among these six.
     */
    @Override
    public boolean filter(String constraint) {
        boolean ret = false;
        String[] constraintParts = constraint.split(this.SPLIT_EXPRESSION);
        for (String constraintPart : constraintParts) {
            ret = (property.getLast8Vin() != null && property.getLast8Vin().toLowerCase().contains(constraintPart)) ||
                    (property.getBin() != null && property.getBin().toLowerCase().contains(constraintPart)) ||
                    (property.getDebtor() != null && property.getDebtor().toLowerCase().contains(constraintPart)) ||
                    (property.getHold() != null && property.getHold().toLowerCase().contains(constraintPart)) ||
                    (property.getLot() != null && property.getLot().toLowerCase().contains(constraintPart)) ||
                    (property.getStatus() != null && property.getStatus().toLowerCase().contains(constraintPart));
            if (ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Holds both the header and the content views of one folding cell. The cell and the content
     * header send their clicks to onClick, which toggles the fold and records it in the row's
     * ListItemState.
     */
    static final class PropertyListItemViewHolder extends FlexibleViewHolder implements View.OnClickListener {
        //Header views
        TextView vin;
        TextView scheduledDate;
        TextView storageNote;
        TextView debtor;
        TextView location;
        TextView status;
        TextView recoveredDays;
        TextView state;
        TextView blocker;
        /**
         * The folding cell itself; onClick toggles it, and populateTasks folds or unfolds it to
         * match the stored state.
         */
        FoldingCell fc;
        IconTextView blockerIcon;
        View notesIcon;

        //Content views
        TextView vin1;
        TextView forms;
        TextView storageNote1;
        TextView scheduledDate1;
        TextView debtor1;
        TextView recoveredDays1;
        TextView detailsBtn;
        View takePhoto;
        /**
         * Container for the task slider; populateTasks clears and refills it on every bind.
         */
        LinearLayout tasksLinearLayout;
        View contentViewHeader;

        PropertyListItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            //Header views
            this.vin = view.findViewById(R.id.property_list_item_vin);
            this.scheduledDate = view.findViewById(R.id.property_list_scheduled_date);
            this.storageNote = view.findViewById(R.id.property_list_item_storageNote);
            this.debtor = view.findViewById(R.id.property_list_item_debtor);
            this.location = view.findViewById(R.id.property_list_item_location);
            this.status = view.findViewById(R.id.property_list_item_status);
            this.recoveredDays = view.findViewById(R.id.property_list_item_storedDays);
            this.state = view.findViewById(R.id.property_list_item_state);
            this.blocker = view.findViewById(R.id.property_list_item_blocker);
            this.blockerIcon = view.findViewById(R.id.property_list_item_blockerIcon);
            this.notesIcon = view.findViewById(R.id.property_list_item_notesIcon_layout);
            fc = view.findViewById(R.id.property_folding_cell);
            // Clicks on the folded cell toggle it.
            fc.setOnClickListener(this);

            //Content views
            contentViewHeader = view.findViewById(R.id.property_vin_title_layout);
            // The expanded content's header also toggles the cell, so an open cell can be closed
            // from its content.
            contentViewHeader.setOnClickListener(this);
            this.vin1 = view.findViewById(R.id.property_vin);
            this.forms = view.findViewById(R.id.property_forms);
            this.storageNote1 = view.findViewById(R.id.property_storageNote);
            this.scheduledDate1 = view.findViewById(R.id.property_Scheduled);
            this.debtor1 = view.findViewById(R.id.property_debtor);
            this.recoveredDays1 = view.findViewById(R.id.property_days);
            this.detailsBtn = view.findViewById(R.id.property_detailsBtn);
            this.takePhoto = view.findViewById(R.id.property_takePhoto);
            this.tasksLinearLayout = view.findViewById(R.id.property_tasks_layout);
        }

        @Override
        public void onClick(View view) {
            // FlexibleAdapter does its own click handling before the fold logic runs.
            super.onClick(view);

            // The item is fetched from the adapter by position, because a recycled holder may have
            // been bound to other items before.
            int position = getFlexibleAdapterPosition();
            PropertyListItem item = (PropertyListItem) mAdapter.getItem(position);
            if (item == null) {
                return;
            }

            Property property = item.property;
            ListContext listContext = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.PP);

            // Make sure all other cells are in the folded state.
            for(ListItemState listItemState : listContext.getStates().values()){
                if(!listItemState.isUnfolded()){
                    continue;
                }

                boolean hasVin = property.getVin()!=null;
                boolean idIsOfVin = listItemState.getId().equals(property.getVin());
                boolean idIsOfMMYC = listItemState.getId().equals(property.getMakeModelYearColor());
                // If this item's own cell is the open one, nothing else is folded here, and the
                // toggle below closes it.
                if((!hasVin && idIsOfMMYC) || (hasVin && idIsOfVin)){
                    break;
                }

                // Only unfolded states keep a holder (see setViewHolder), so a non-null holder
                // here is a cell currently shown open.
                PropertyListItemViewHolder viewHolder = (PropertyListItemViewHolder)listItemState.getViewHolder();
                if (viewHolder != null) {
                    viewHolder.fc.toggle(true);
                    listItemState.setIsUnfolded(fc.isUnfolded());
                    this.setViewHolder(listItemState);
                    break;
                }
            }

            // Toggle this folding cell.
            ListItemState listItemState = listContext.getState(property.getVin() == null ? property.getMakeModelYearColor() : property.getVin());
            // The toggle runs before the state is read back, so isUnfolded records the cell's new
            // position.
            fc.toggle(true);
            listItemState.setIsUnfolded(fc.isUnfolded());
            this.setViewHolder(listItemState);
        }

        /**
         * Runs on every bind. The old slider is removed first, so a recycled holder does not stack
         * sliders.
         */
        void populateTasks(final Property property, Context context, final SnackbarLauncher launcher) {
            this.tasksLinearLayout.removeAllViewsInLayout();

            // Generate the task slider.
            new TaskSliderView(context, this.tasksLinearLayout, property, launcher);

            // Newly inflated views need time to render and layout so let's wait a bit.
            new CountDownTimer(100, 100) {
                @Override
                public void onTick(long l) {
                }

                // Fires once, after 100 ms. The stored fold is applied only if the cell has a
                // non-zero size by then; otherwise the cell keeps its current fold and the state's
                // holder is left as it was.
                @Override
                public void onFinish() {
                    // The state is looked up by vin (or make/model/year/colour), just as in onClick.
                    // A missing state means nothing is restored.
                    ListItemState listItemState =
                            ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.PP).getState(property.getVin() == null ? property.getMakeModelYearColor() : property.getVin());
                    if(listItemState == null){
                        return;
                    }

                    if (fc.getWidth() > 0 && fc.getHeight() > 0) {
                        if (listItemState.isUnfolded()) {
                            fc.unfold(true);
                        } else {
                            fc.fold(true);
                        }

                        // Registers this holder as the open one, or clears it, so a later click on
                        // another row can fold it.
                        setViewHolder(listItemState);
                    }
                }
            }.start();
        }

        /**
         * Unfolded states point at this holder and folded ones at no holder; onClick relies on
         * this to find an open cell to close.
         */
        private void setViewHolder(ListItemState listItemState) {
            if (listItemState.isUnfolded()) {
                listItemState.setViewHolder(this);
            } else {
                listItemState.setViewHolder(null);
            }
        }
    }

    /**
     * Implemented by the list's host; called only from the task slider, when a move onto
     * DONE_STATE is written.
     */
    public interface SnackbarLauncher {
        void handleSnackbarLaunch(SnackbarWrapper wrapper);
    }

    /**
     * Carries one slider move to the snackbar: the VIN, and the state before and after the move.
     */
    public static class SnackbarWrapper {
        public String vin;
        public long oldTaskState;
        public long newTaskState;

        /**
         * Equal when the VINs match and newTaskState matches; when this VIN is null, only the
         * other VIN being null is checked. oldTaskState is never compared. The argument is cast
         * without a type check, so it must be a SnackbarWrapper.
         */
        @Override
        public boolean equals(Object o) {
            if(this.vin == null){
                return ((SnackbarWrapper)o).vin == null;
            }
            else{
                SnackbarWrapper otherSnackbarWrapper = (SnackbarWrapper)o;
                return this.vin.equals(otherSnackbarWrapper.vin) && this.newTaskState == otherSnackbarWrapper.newTaskState;
            }
        }
    }

    /**
     * Builds a discrete slider with one tick per property state, ordered and labelled by numeric
     * state, and writes the chosen state to Firebase. Constructing one adds its layout to the
     * given parent; the instance is then reached only through its own listeners.
     */
    private static class TaskSliderView {
        /**
         * Shared by all sliders: the labels layout width, measured once and reused, so later
         * sliders place their labels right away in the constructor. Zero means not measured yet.
         */
        private static int tickMarkLabelsRelativeLayoutWidth = 0;
        private DiscreteSlider discreteSlider;
        private TextView name;
        private RelativeLayout tickMarkLabelsRelativeLayout;
        private Property property;
        private Context mContext;
        /**
         * State name to numeric value, as held in ApplicationState.
         */
        private Map<String, Long> states;
        /**
         * Numeric states in ascending order; a slider index picks the state at that position.
         */
        List<Long> taskStates;
        /**
         * Numeric state to name, kept sorted ascending by the TreeMap, which supplies the tick
         * labels in slider order.
         */
        private Map<Long, String> stateMap;
        private long oldTaskState;

        TaskSliderView(Context context, LinearLayout parentLayout, Property property, SnackbarLauncher snackbarLauncher) {
            this.mContext = context;
            this.property = property;
            this.states = ApplicationState.getInstance().getPropertyStates();

            // Without the state table, no layout is inflated or added, so the row shows no slider.
            if (this.states == null) {
                return;
            }

            // The layout is inflated without a parent and is added to parentLayout at the end of
            // the constructor.
            LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
            View layout = inflater.inflate(R.layout.tasksliderlayout, null);
            this.tickMarkLabelsRelativeLayout = layout.findViewById(R.id.taskslider_labels_layout);
            this.discreteSlider = layout.findViewById(R.id.taskslider_discrete_slider);
            this.discreteSlider.setTickMarkCount(this.states.size());

            // Order the states by their numeric value so the slider runs from the lowest to the highest state.
            this.stateMap = new TreeMap<>();
            // Inverting the map means that two names with the same number keep only the one put
            // last. Example: {done=3, new=1, working=2} becomes 1→new, 2→working, 3→done, so
            // taskStates is [1, 2, 3].
            for (Map.Entry<String, Long> entry : this.states.entrySet()) {
                stateMap.put(entry.getValue(), entry.getKey());
            }

            this.taskStates = new ArrayList<>();
            for (Map.Entry<Long, String> entry : this.stateMap.entrySet()) {
                taskStates.add(entry.getKey());
            }

            this.name = layout.findViewById(R.id.taskslider_task_name);
            this.name.setText(Utils.convertCamelCase(property.getStatus()));

            Long taskState = property.getState();
            // indexOf gives -1 when the property's state is not a known state; the slider then
            // gets the blue thumb to show that no position is current.
            int taskIndex = this.taskStates.indexOf(taskState);
            this.discreteSlider.setPosition(taskIndex);
            if (taskIndex == -1) {
                this.discreteSlider.setThumb(ContextCompat.getDrawable(this.mContext, R.drawable.blue_draw_thumb));
            }
            // Keeps the state last written, so a move to DONE_STATE can be reported together with
            // the state it came from. Each written move updates it.
            this.oldTaskState = taskState.intValue();
            // Called when the slider moves. It recolours the labels so the selected one is orange,
            // then maps the index to a numeric state and writes it.
            final DiscreteSlider.OnDiscreteSliderChangeListener sliderListener = new DiscreteSlider.OnDiscreteSliderChangeListener() {
                @Override
                public void onPositionChanged(int index) {

                    //HighLight selectedTaskName
                    int count = tickMarkLabelsRelativeLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        TextView textView = (TextView) tickMarkLabelsRelativeLayout.getChildAt(i);
                        if (index != -1) {
                            //Don't set the thumb when there isn't a current task state.
                            discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.thumb));
                        }
                        if (i == index) {
                            textView.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
                        } else {
                            textView.setTextColor(mContext.getResources().getColor(R.color.gray));
                        }
                    }

                    // Example: with taskStates [1, 2, 3], index 2 gives state 3.
                    Long newTaskState = taskStates.get(index);
                    // Moving from DONE_STATE to DONE_STATE is neither written nor reported. Every
                    // other change updates the stored status, and only a move onto DONE_STATE
                    // raises the snackbar.
                    if(!(TaskSliderView.this.oldTaskState == Constants.DONE_STATE && newTaskState == Constants.DONE_STATE)){
                        SnackbarWrapper wrapper = new SnackbarWrapper();
                        wrapper.vin = TaskSliderView.this.property.getVin();
                        wrapper.oldTaskState = TaskSliderView.this.oldTaskState;
                        wrapper.newTaskState = newTaskState;
                        // oldTaskState is updated right after the write, so the next move is
                        // compared with this one. For example, a move from 2 to DONE is written
                        // and reported, and a following DONE to DONE move is skipped.
                        FirebaseUpdateHelper.updatePropertyStatus(TaskSliderView.this.property.getVin(), newTaskState);
                        TaskSliderView.this.oldTaskState = newTaskState;
                        if(newTaskState == Constants.DONE_STATE){
                            snackbarLauncher.handleSnackbarLaunch(wrapper);
                        }
                    }
                }
            };
            this.discreteSlider.setOnDiscreteSliderChangeListener(sliderListener);

            // When an earlier slider already measured the width, labels are built now; otherwise
            // they wait for a layout pass.
            if (TaskSliderView.tickMarkLabelsRelativeLayoutWidth != 0) {
                addTickMarkTextLabels(taskIndex);
            } else {
                // Runs on each layout pass until the width is known. addTickMarkTextLabels records
                // the width on the first pass where it is non-zero, and the listener then removes
                // itself.
                tickMarkLabelsRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The layout is released once the view is detached.
                        if (TaskSliderView.this.tickMarkLabelsRelativeLayout == null) {
                            return;
                        }

                        addTickMarkTextLabels(taskIndex);

                        if (TaskSliderView.tickMarkLabelsRelativeLayoutWidth != 0) {
                            //noinspection deprecation
                            TaskSliderView.this.tickMarkLabelsRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }

            // Placeholder label until the tick mark labels are added.
            final TextView blankTextView = new TextView(this.mContext);
            blankTextView.setText(" ");
            this.tickMarkLabelsRelativeLayout.addView(blankTextView);

            // Release the slider and its views once detached, and take them back when the row is
            // attached again without a rebind.
            layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // Looks up the views again from the attached layout and puts the listener
                    // back, reversing what detach clears.
                    TaskSliderView.this.discreteSlider = view.findViewById(R.id.taskslider_discrete_slider);
                    TaskSliderView.this.tickMarkLabelsRelativeLayout = view.findViewById(R.id.taskslider_labels_layout);
                    TaskSliderView.this.discreteSlider.setOnDiscreteSliderChangeListener(sliderListener);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Removing the listener and the views stops slider callbacks while the row is
                    // off screen.
                    TaskSliderView.this.discreteSlider.setOnDiscreteSliderChangeListener(null);
                    TaskSliderView.this.discreteSlider = null;
                    TaskSliderView.this.tickMarkLabelsRelativeLayout = null;
                    TaskSliderView.this.name = null;
                }
            });

            parentLayout.addView(layout);
        }

        /**
         * Places one label per tick under the slider, each centred on its tick, and colours the
         * label at index orange. Returns without adding labels while the layout's measured width
         * is still zero.
         */
        private void addTickMarkTextLabels(int index) {
            if (TaskSliderView.tickMarkLabelsRelativeLayoutWidth == 0) {
                if (tickMarkLabelsRelativeLayout.getMeasuredWidth() == 0) {
                    return;
                }
                TaskSliderView.tickMarkLabelsRelativeLayoutWidth = tickMarkLabelsRelativeLayout.getMeasuredWidth();
            }

            int tickMarkCount = discreteSlider.getTickMarkCount();
            float tickMarkRadius = discreteSlider.getTickMarkRadius();

            int labelsLayoutWidth = TaskSliderView.tickMarkLabelsRelativeLayoutWidth;
            int sideMargin = DisplayUtility.dp2px(mContext, 32);  // left/right margins
            // Spacing between tick centres: the width left after both side margins and one tick
            // diameter, split into tickMarkCount - 1 gaps. Example: a width of 1000 px, sideMargin
            // of 64 px, radius of 8 px and 5 ticks give (1000 - 128 - 16) / 4 = 214 px.
            int widthBetweenTickMarkCenters = (labelsLayoutWidth - (2 * sideMargin) - (int) (2 * tickMarkRadius)) / (tickMarkCount - 1);

            // Every label gets this width and is centred on its tick by moving its left margin
            // back by half of it.
            int maxLabelWidth = DisplayUtility.dp2px(mContext, 80);

            String[] tickMarkTitles = new String[states.size()];
            stateMap.values().toArray(tickMarkTitles);

            // Clears any existing children, such as earlier labels, so a second call does not
            // duplicate them.
            tickMarkLabelsRelativeLayout.removeAllViews();
            for (int i = 0; i < tickMarkCount; i++) {

                TextView labelTextView = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(maxLabelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

                labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelTextView.setText(Utils.convertCamelCase(tickMarkTitles[i]));
                labelTextView.setGravity(Gravity.CENTER);
                if (i == index) {
                    labelTextView.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
                } else {
                    labelTextView.setTextColor(mContext.getResources().getColor(R.color.gray));
                }
                // Centre of tick i. Continuing the example with 160 px labels, i = 2 gives 64 + 8
                // + 428 = 500, so the left margin is 500 - 80 = 420.
                int x = sideMargin + (int) tickMarkRadius + (widthBetweenTickMarkCenters * i);
                layoutParams.setMargins(x - (maxLabelWidth / 2), 0, 0, 0);
                labelTextView.setLayoutParams(layoutParams);
                tickMarkLabelsRelativeLayout.addView(labelTextView);
            }
        }
    }
}
