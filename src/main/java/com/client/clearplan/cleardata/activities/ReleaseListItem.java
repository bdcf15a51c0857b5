/*
 * Shows one vehicle release as a foldable row in a FlexibleAdapter list, with a summary face, a
 * detail face and a task slider. Whether a row is unfolded is kept in a ListItemState inside the
 * shared RELEASE list context of ApplicationState. That state is keyed by VIN, or by
 * make/model/year/color when there is no VIN, so it survives items being rebuilt and holders being
 * recycled. The view holder toggles rows on click, and TaskSliderView writes state changes through
 * FirebaseUpdateHelper. It then reports each qualifying change as a SnackbarWrapper to the
 * SnackbarLauncher the item was built with, and filter() supplies text search.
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
import com.client.clearplan.cleardata.objects.Release;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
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
 * Each instance wraps a single Release, and equality defers to that release, so two items built
 * for equal releases count as the same list entry.
 */
public class ReleaseListItem extends AbstractFlexibleItem<ReleaseListItem.ReleaseListItemViewHolder> implements IFilterable<String>, Serializable {

    /**
     * Matches a run of one or more commas or spaces, so "ford,, 2015" splits into "ford" and
     * "2015".
     */
    private static final String SPLIT_EXPRESSION = "([, ]+)";
    /**
     * Used to start activities and dialogs, and also handed to TaskSliderView, which casts it to
     * Activity to get an inflater, so it must be an Activity.
     */
    private Context context;
    // Listeners
    private SnackbarLauncher snackbarLauncher;
    /**
     * Public because the view holder's onClick reads it straight from the adapter item at the
     * clicked position.
     */
    public Release release;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReleaseListItem)) {
            return false;
        }
        ReleaseListItem item = (ReleaseListItem) o;
        return this.release.equals(item.release);
    }

    /**
     * Makes sure the RELEASE list context holds a state for this release before any bind, so that
     * onClick and populateTasks can look it up. An existing state is kept, so the fold flag
     * outlives the item. Two VIN-less releases with the same make/model/year/color share one
     * state.
     */
    public ReleaseListItem(Release release, Context context, SnackbarLauncher snackbarLauncher) {
        this.release = release;
        this.context = context;
        this.snackbarLauncher = snackbarLauncher;
        // Turns off adapter selection for this item; clicks are handled by the view holder's
        // folding logic instead.
        mSelectable = false;
        ListContext listContext = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.RELEASE);
        ListItemState listItemState = release.getVin() == null ? listContext.getState(release.getMakeModelYearColor()) : listContext.getState(release.getVin());
        if (listItemState == null) {
            listItemState = new ListItemState();
            if (release.getVin() == null) {
                listItemState.setId(release.getMakeModelYearColor());
            } else {
                listItemState.setId(release.getVin());
            }
            listContext.addState(listItemState.getId(), listItemState);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.release_list_item;
    }

    @Override
    public ReleaseListItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ReleaseListItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ReleaseListItemViewHolder holder, int position, List payloads) {

        // An empty description means there is no schedule to show; the branch below clears the
        // field in that case.
        String scheduledDate = DateUtil.getDateAndTimeDescription(release.getScheduled());

        String fees = release.getFees();
        holder.vin.setText(release.getLast8Vin());
        // For example, last eight VIN characters "12345678" with fees "150" show "12345678 -
        // $150", while null or empty fees leave the VIN alone.
        if (fees != null && !fees.isEmpty()) {
            holder.vin.setText(release.getLast8Vin() + " - $" + fees);
        }
        if (!scheduledDate.isEmpty()) {
            holder.scheduledDate.setText(scheduledDate);
            // A null confirmation fails the equals(true) test, so an unconfirmed or unknown
            // schedule is shown in red.
            if (release.getConfirmed() != null && release.getConfirmed().equals(true)) {
                holder.scheduledDate.setTextColor(Color.GREEN);
            } else {
                holder.scheduledDate.setTextColor(Color.RED);
            }
        } else {
            holder.scheduledDate.setText("");
        }
        holder.makeModelYearColor.setText(release.getMakeModelYearColor());
        holder.client.setText(release.getClientName());
        holder.lienHolder.setText(release.getLienholder());
        //keep run time check for null on lot
        if (release.getLot() == null ||
                ApplicationState.getInstance() == null ||
                ApplicationState.getInstance().getLots().get(release.getLot()) == null) {
            holder.location.setText("");
        } else {
            // The lot name comes from the lots map keyed by the release's lot, and a destination
            // is appended when present, e.g. "Lot A (to Yard B)".
            String locationName = ApplicationState.getInstance().getLots().get(release.getLot()).getName();
            String destination = getDestination();
            if (destination != null) {
                locationName = locationName + " (to " + destination + ")";
            }
            holder.location.setText(locationName);
        }
        holder.status.setText(Utils.convertCamelCase(release.getStatus()));
        // The numeric release state is first turned into a name by ApplicationState and then
        // camel-case converted for display.
        holder.state.setText(Utils.convertCamelCase(ApplicationState.getInstance().getReleaseStateName(release.getState())));
        // Starts as "No" and becomes "Yes" only in the branch that shows the keys icon; it
        // prefixes the release title built below.
        String hasKeys = "No";
        // The keys icon is made visible only for "true" (any case); any other value hides it.
        if (release.getHas_keys() != null && release.getHas_keys().toString().equalsIgnoreCase("true")) {
            holder.keysIcon.setVisibility(View.VISIBLE);
            hasKeys = "Yes";
        } else {
            holder.keysIcon.setVisibility(View.GONE);
        }
        // A non-empty hold shows both the blocker icon and the blocker text, while null or ""
        // hides both.
        if (release.getHold() != null && !"".equals(release.getHold())) {
            holder.blockerIcon.setVisibility(View.VISIBLE);
            holder.blocker.setVisibility(View.VISIBLE);
            holder.blocker.setText(Utils.convertCamelCase(release.getHold()));
        } else {
            holder.blockerIcon.setVisibility(View.GONE);
            holder.blocker.setVisibility(View.GONE);
        }
        holder.notesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the notes dialog with the release's keys reason for this VIN.
                Utils.launchNotesDialog(context, release.getKeys_reason(), null, release.getVin());
            }
        });

        // Combines keys and approval, e.g. "Yes/Approved" or "No/Not Approved", and gives "No/UNK"
        // or "Yes/UNK" when approval is null.
        String releaseTitle;
        if (release.getRelease_approved() != null) {
            if (release.getRelease_approved()) {
                releaseTitle = hasKeys + "/Approved";
            } else {
                releaseTitle = hasKeys + "/Not Approved";
            }
        } else {
            releaseTitle = hasKeys + "/UNK";
        }
        holder.keysReleased.setText(releaseTitle);
        holder.releaseDays.setText(DateUtil.getDaysElapsed(release.getRecoveredDate()));
        holder.vin1.setText(release.getVin());
        holder.forms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forms screen gets vin, lot, scheduled and status as extras.
                Intent i = new Intent(context, FormsActivity.class);
                i.putExtra("vin", release.getVin());
                i.putExtra("lot", release.getLot());
                i.putExtra("scheduled", release.getScheduled());
                i.putExtra("status", release.getStatus());
                context.startActivity(i);
            }
        });
        holder.takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a RELEASES picture request for this VIN on the default EventBus; any
                // registered subscriber for PicturesEvent handles it.
                EventBus.getDefault().post(new PicturesEvent(release.getVin(), PicturesEvent.PICS.RELEASES));
            }
        });
        holder.recoveredDays.setText(DateUtil.getDaysElapsed(release.getRecoveredDate()));
        Map<String, Object> releaseDebtor = release.getRelease();
        // A "company" entry in the release map relabels the row as a transport company and shows
        // that company; otherwise the debtor name is shown.
        if (releaseDebtor != null && releaseDebtor.get("company") != null) {
            holder.debtorLabel.setText("Transport Company");
            holder.debtor1.setText(releaseDebtor.get("company").toString());
        } else {
            holder.debtorLabel.setText("Debtor");
            holder.debtor1.setText(release.getDebtor());
        }
        holder.detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the lineup once at the URL built from the company id and VIN, and opens
                // the detail screen only if a lineup still exists there.
                FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(FBObjectUtil.getLineupInstanceURL(ApplicationState.getInstance().getCompanyId(), release.getVin()))
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Lineup lineup = dataSnapshot.getValue(Lineup.class);
                                // No value at that path gives null; the dialog is shown instead
                                // and the return keeps LineupDetailActivity from starting.
                                if (lineup == null) {
                                    String details_msg = "The details of " + release.getVin() + " have been archived. Please use the chrome app to look it up if you need to.";
                                    new MaterialDialog.Builder(context)
                                            .title("Details")
                                            .positiveText("Okay!")
                                            .alwaysCallInputCallback()
                                            .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                                            .content(details_msg)
                                            .show();
                                    return;
                                }
                                Intent i = new Intent(context, LineupDetailActivity.class);
                                i.putExtra("vin", release.getVin());
                                context.startActivity(i);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }
        });

        // Rebuilds the task slider for this bind and, after a short delay, applies the stored fold
        // state to the cell.
        holder.populateTasks(release, context, snackbarLauncher);
    }

    /**
     * Returns the trimmed "destination" from the release map, or null when the map, the key or a
     * non-blank value is missing; "  Yard B " gives "Yard B" and "   " gives null.
     */
    private String getDestination() {
        Map<String, Object> releaseDetail = release.getRelease();
        if (releaseDetail != null) {
            Object destination = releaseDetail.get("destination");
            if (destination != null && !destination.toString().trim().isEmpty()) {
                return destination.toString().trim();
            }
        }
        return null;
    }

    @Override
    public boolean filter(String constraint) {
        String[] constraintParts = constraint.split(SPLIT_EXPRESSION);
        for (String constraintPart : constraintParts) {
            if ((release.getLast8Vin() != null && release.getLast8Vin().toLowerCase().contains(constraintPart)) ||
                    (release.getMake() != null && release.getMake().toLowerCase().contains(constraintPart)) ||
                    (release.getModel() != null && release.getModel().toLowerCase().contains(constraintPart)) ||
                    (release.getYear() != null && release.getYear().toLowerCase().contains(constraintPart)) ||
                    (release.getDebtor() != null && release.getDebtor().toLowerCase().contains(constraintPart)) ||
                    (release.getRelease() != null && release.getRelease().get("company") != null && release.getRelease().get("company").toString().toLowerCase().contains(constraintPart)) ||
                    (release.getRelease() != null && release.getRelease().get("driver") != null && release.getRelease().get("driver").toString().toLowerCase().contains(constraintPart)) ||
                    (release.getClientName() != null && release.getClientName().toLowerCase().contains(constraintPart)) ||
                    (release.getLienholder() != null && release.getLienholder().toLowerCase().contains(constraintPart))) {
                return true;
            }
        }
        return false;
    }

    /**
     * *
     * VIEW HOLDER
     */
    static final class ReleaseListItemViewHolder extends FlexibleViewHolder implements View.OnClickListener {

        TextView vin;
        TextView scheduledDate;
        TextView makeModelYearColor;
        TextView client;
        TextView lienHolder;
        TextView location;
        TextView status;
        TextView state;
        TextView recoveredDays;
        TextView blocker;
        IconTextView keysIcon;
        IconTextView blockerIcon;
        View notesIcon;
        /**
         * Folding cell whose unfolded flag is mirrored into the item's ListItemState after each
         * toggle.
         */
        FoldingCell fc;
        /**
         * The header inside the cell also routes its clicks to this holder, so tapping either one
         * folds or unfolds.
         */
        View contentViewHeader;
        TextView vin1;
        TextView forms;
        TextView keysReleased;
        TextView debtorLabel;
        TextView debtor1;
        TextView releaseDays;
        TextView detailsBtn;
        View takePhoto;
        /**
         * Container that populateTasks empties and refills with a new TaskSliderView on every
         * bind.
         */
        LinearLayout tasksLinearLayout;

        /**
         * Looks up every view once per holder; later binds reuse these references.
         */
        ReleaseListItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.vin = (TextView) view.findViewById(R.id.release_list_item_vin);
            this.scheduledDate = (TextView) view.findViewById(R.id.release_list_scheduled_date);
            this.makeModelYearColor = (TextView) view.findViewById(R.id.release_list_item_makeModelYearColor);
            this.client = (TextView) view.findViewById(R.id.release_list_item_client);
            this.lienHolder = (TextView) view.findViewById(R.id.release_list_item_lienHolder);
            this.location = (TextView) view.findViewById(R.id.release_list_item_location);
            this.status = (TextView) view.findViewById(R.id.release_list_item_status);
            this.state = (TextView) view.findViewById(R.id.release_list_item_state);
            this.recoveredDays = (TextView) view.findViewById(R.id.release_list_item_recoveredDays);
            this.blocker = (TextView) view.findViewById(R.id.release_list_item_blocker);
            this.keysIcon = (IconTextView) view.findViewById(R.id.release_list_item_keysIcon);
            this.blockerIcon = (IconTextView) view.findViewById(R.id.release_list_item_blockerIcon);
            this.notesIcon = view.findViewById(R.id.release_list_item_notesIcon_layout);
            this.fc = (FoldingCell) view.findViewById((R.id.release_folding_cell));
            this.fc.setOnClickListener(this);
            this.contentViewHeader = view.findViewById(R.id.release_vin_title_layout);
            this.contentViewHeader.setOnClickListener(this);
            this.vin1 = (TextView) view.findViewById((R.id.release_vin));
            this.forms = (TextView) view.findViewById((R.id.release_forms));
            this.keysReleased = (TextView) view.findViewById((R.id.keys_released));
            this.debtorLabel = (TextView) view.findViewById((R.id.release_debtor_label));
            this.debtor1 = (TextView) view.findViewById((R.id.release_debtor));
            this.releaseDays = (TextView) view.findViewById((R.id.release_days));
            this.detailsBtn = (TextView) view.findViewById((R.id.release_detailsBtn));
            this.takePhoto = view.findViewById((R.id.release_takePhoto));
            this.tasksLinearLayout = (LinearLayout) view.findViewById(R.id.release_tasks_layout);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            // The position is resolved at click time because the holder may have been rebound
            // since it was created; if no item is found there, the click ends.
            int pos = getFlexibleAdapterPosition();
            ReleaseListItem li = (ReleaseListItem) mAdapter.getItem(pos);
            if (li == null) {
                return;
            }
            Release release = li.release;
            ListContext listContext = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.RELEASE);
            //Account for folded state by checking each every view holder and find if their card view is unfolded
            for (ListItemState s : listContext.getStates().values()) {
                if (!s.isUnfolded()) {
                    continue;
                }
                // Uses the same key as the constructor. When the first unfolded state reached is
                // this row's own, the search stops without folding anything else.
                boolean isFound = release.getVin() == null ? s.getId().equals(release.getMakeModelYearColor()) : s.getId().equals(release.getVin());
                if (isFound) {
                    break;
                }
                // A state holds a view holder only while its row is unfolded (see setViewHolder).
                // The first unfolded state with a holder has its cell toggled, and the loop then
                // ends, so a click folds at most one other row. Unfolded states without a holder
                // are skipped.
                ReleaseListItemViewHolder viewHolder = (ReleaseListItemViewHolder) s.getViewHolder();
                if (viewHolder != null) {
                    viewHolder.fc.toggle(true);
                    s.setIsUnfolded(fc.isUnfolded());
                    setViewHolder(s);
                    break;
                }
            }
            // Folding cell here
            ListItemState state = listContext.getState(release.getVin() == null ? release.getMakeModelYearColor() : release.getVin());
            // Passing true skips the folding animation, so isUnfolded on the next line already
            // reflects the new state.
            this.fc.toggle(true);
            state.setIsUnfolded(this.fc.isUnfolded());
            // Keeps the holder reference only while unfolded, so a later click on another row can
            // find and fold this one.
            setViewHolder(state);
        }

        void populateTasks(Release release, Context context, SnackbarLauncher snackbarLauncher) {
            // Removes the previous bind's slider so that the row holds exactly the slider added
            // next.
            tasksLinearLayout.removeAllViewsInLayout();

            // TaskSliderView auto-adds itself to its container
            new TaskSliderView(context, tasksLinearLayout, release, snackbarLauncher);

            // A 100 ms timer with a 100 ms interval works as a one-shot delay; the cell then has a
            // chance to be measured before onFinish applies the stored fold state.
            CountDownTimer t = new CountDownTimer(100, 100) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // The state is looked up by vin (or make/model/year/color), the same key used by
                    // the constructor and onClick.
                    ListItemState state = ApplicationState.getInstance().getListContext(FilterService.FILTERABLE_LISTS.RELEASE).getState(release.getVin() == null ? release.getMakeModelYearColor() : release.getVin());
                    // If there is no state, or the cell has zero width or height, nothing is
                    // applied for this bind and the cell stays as it is.
                    if (state == null || fc.getWidth() <= 0 || fc.getHeight() <= 0) {
                        return;
                    }
                    if (state.isUnfolded()) {
                        fc.unfold(true);
                    } else {
                        fc.fold(true);
                    }
                    // Re-links the state to this holder after the fold state is applied, or
                    // unlinks it when the row is folded.
                    setViewHolder(state);
                }
            };
            t.start();
        }

        /**
         * Tying the state to a holder only while unfolded keeps folded rows out of onClick's
         * search.
         */
        private void setViewHolder(ListItemState state) {
            if (state.isUnfolded()) {
                state.setViewHolder(this);
            } else {
                state.setViewHolder(null);
            }
        }
    }

    /**
     * Builds one slider with a tick for each release state known to ApplicationState, and places a
     * label under each tick. Moving the thumb writes the chosen state for the release's VIN and
     * may report the change as a snackbar.
     */
    private static class TaskSliderView {

        private DiscreteSlider discreteSlider;
        private RelativeLayout tickMarkLabelsRelativeLayout;
        /**
         * Static, so it is shared by every slider: the first one to get a non-zero measurement
         * stores the width, and later sliders add their labels at once.
         */
        private static int tickMarkLabelsRelativeLayoutWidth;
        private TextView name;
        /**
         * Maps state name to numeric value; stateMap below is its inverse, sorted by value.
         */
        private Map<String, Long> states;
        private Map<Long, String> stateMap;
        /**
         * State values in ascending order, so slider position i means taskStates.get(i) and is
         * labelled by the i-th value of stateMap.
         */
        List<Long> taskStates;
        /**
         * The state value last written by this slider, or the release's state at construction.
         */
        private long oldTaskState;
        private Context mContext;
        private Release release;

        TaskSliderView(Context context, LinearLayout parentLayout, Release release, SnackbarLauncher snackbarLauncher) {
            mContext = context;
            this.release = release;
            states = ApplicationState.getInstance().getReleaseStates();

            // When no states are loaded the constructor returns before inflating anything, and the
            // row shows no slider.
            if (states == null) {
                return;
            }

            final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Inflated without a parent; it is attached to parentLayout as the constructor's last
            // step.
            final View view = inflater.inflate(R.layout.tasksliderlayout, null);

            tickMarkLabelsRelativeLayout = (RelativeLayout) view.findViewById(R.id.taskslider_labels_layout);

            // Setup the task completion slider
            discreteSlider = (DiscreteSlider) view.findViewById(R.id.taskslider_discrete_slider);
            discreteSlider.setTickMarkCount(states.size());

            // For example, states {"onLot":1, "offLot":2, "done":3} give stateMap {1:onLot,
            // 2:offLot, 3:done} and taskStates [1, 2, 3].
            stateMap = new TreeMap<Long, String>();
            for (Map.Entry s : states.entrySet()) {
                stateMap.put((Long) s.getValue(), (String) s.getKey());
            }

            taskStates = new ArrayList<Long>();
            for (Map.Entry s : stateMap.entrySet()) {
                taskStates.add((Long) s.getKey());
            }

            name = (TextView) view.findViewById(R.id.taskslider_task_name);
            name.setText(Utils.convertCamelCase(release.getStatus()));
            Long taskState = release.getState();
            // indexOf returns -1 when the release's state is not one of the known values; the
            // slider then gets the blue thumb drawable instead of the normal one.
            final int sliderPosition = taskStates.indexOf(taskState);
            discreteSlider.setPosition(sliderPosition);
            if (sliderPosition == -1) {
                discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.blue_draw_thumb));
            }

            oldTaskState = taskState.intValue();
            final DiscreteSlider.OnDiscreteSliderChangeListener sliderListener = new DiscreteSlider.OnDiscreteSliderChangeListener() {
                @Override
                public void onPositionChanged(int position) {

                    // Recolours the labels so the selected one is orange and the rest gray, and
                    // switches the thumb back to the normal drawable for any position other than
                    // -1.
                    int numberOfTextViews = tickMarkLabelsRelativeLayout.getChildCount();
                    for (int i = 0; i < numberOfTextViews; i++) {
                        TextView v = (TextView) tickMarkLabelsRelativeLayout.getChildAt(i);
                        if (position != -1) {
                            discreteSlider.setThumb(ContextCompat.getDrawable(mContext, R.drawable.thumb));
                        }

                        if (i == position) {
                            v.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
                        } else {
                            v.setTextColor(mContext.getResources().getColor(R.color.gray));
                        }
                    }

                    // The slider position is turned back into the state value through the sorted
                    // list.
                    Long newState = taskStates.get(position);
                    // Leaving DONE_STATE selected when it was already DONE_STATE writes nothing and
                    // shows nothing. oldTaskState follows each written move, so this compares
                    // against the state last written.
                    if (oldTaskState == Constants.DONE_STATE && newState == Constants.DONE_STATE) {
                        return;
                    } else {
                        // The wrapper captures the previous state before oldTaskState is
                        // overwritten below, so the launcher sees both the old and the new value.
                        final SnackbarWrapper snackbarWrapper = new SnackbarWrapper();
                        snackbarWrapper.vin = release.getVin();
                        snackbarWrapper.oldTaskState = oldTaskState;
                        snackbarWrapper.newTaskState = newState;
                        snackbarWrapper.rdnCaseId = release.getRdnCaseId();

                        // The write comes before any dialog, so the redemption dialog below holds
                        // back only the snackbar, not the status update.
                        FirebaseUpdateHelper.updateReleaseStatus(release.getVin(), newState);
                        oldTaskState = newState;

                        // For RELEASE_OFF_LOT_STATE and DONE_STATE, a release whose status is
                        // "redemption" (case and surrounding spaces ignored) must first pass through
                        // the redemption dialog. The snackbar is launched only from that dialog's
                        // completion callback.
                        if (newState == Constants.DONE_STATE || newState == Constants.RELEASE_OFF_LOT_STATE) {
                            String currentStatus = release.getStatus();
                            if (currentStatus != null && currentStatus.trim().equalsIgnoreCase("redemption")) {
                                Utils.launchRedemptionReleaseDoneDialog(mContext, release.getVin(), new Utils.TaskStateChangeActionListener() {
                                    @Override
                                    public void taskStateChangeActionCompleted() {
                                        snackbarLauncher.handleSnackbarLaunch(snackbarWrapper);
                                    }
                                });
                            } else {
                                snackbarLauncher.handleSnackbarLaunch(snackbarWrapper);
                            }
                        } else {
                            // For every other state a snackbar is launched only when the case id
                            // is longer than five characters: "12345" gives none, "123456" gives
                            // one. The state write has already happened either way.
                            if (release.getRdnCaseId() != null && release.getRdnCaseId().length() > 5) {
                                snackbarLauncher.handleSnackbarLaunch(snackbarWrapper);
                            }
                        }

                    }
                }
            };
            // The same listener object is kept so that onViewAttachedToWindow can attach it again.
            discreteSlider.setOnDiscreteSliderChangeListener(sliderListener);

            if (tickMarkLabelsRelativeLayoutWidth != 0) {
                // If width of relative layout is already measured early, no need to measure again.
                // Directly add text labels.
                addTickMarkTextLabels(sliderPosition);
            } else {
                // Measure the width of the relative layout only after it's drawn.
                tickMarkLabelsRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The view may already have been detached
                        if (tickMarkLabelsRelativeLayout == null) {
                            return;
                        }
                        // Add text labels for tick marks.
                        addTickMarkTextLabels(sliderPosition);
                        // Remove observer once the width has been measured.
                        if (tickMarkLabelsRelativeLayoutWidth != 0) {
                            // The observer stays registered until a width has been stored, so each
                            // layout pass retries adding the labels until the measurement
                            // succeeds.
                            tickMarkLabelsRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }

            //add a dummy view to force the parent to wrap content as expected
            TextView dummyViewExpansionFix = new TextView(mContext);
            dummyViewExpansionFix.setText(" ");

            // In the already-measured path this filler goes after the labels. In the observer path
            // a later addTickMarkTextLabels call runs removeAllViews, which removes the filler
            // along with any old labels.
            tickMarkLabelsRelativeLayout.addView(dummyViewExpansionFix);

            // On detach, the listener and view references are dropped so the recycled row does not
            // keep this slider alive. The global layout callback checks for this null. A row
            // attached again without a rebind takes them back.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Finds the views again from the attached row and reconnects the listener;
                    // name is not restored here.
                    discreteSlider = (DiscreteSlider) v.findViewById(R.id.taskslider_discrete_slider);
                    tickMarkLabelsRelativeLayout = (RelativeLayout) v.findViewById(R.id.taskslider_labels_layout);
                    discreteSlider.setOnDiscreteSliderChangeListener(sliderListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Clearing the listener first stops position changes from writing state while
                    // the row is detached.
                    discreteSlider.setOnDiscreteSliderChangeListener(null);
                    discreteSlider = null;
                    tickMarkLabelsRelativeLayout = null;
                    name = null;
                }
            });
            // Adding the view here is what puts the slider into the row, which is why
            // populateTasks only has to construct it.
            parentLayout.addView(view);
        }

        /**
         * Places one label per tick under the slider, centred on its tick. For example, at density
         * 2 the 32 dp paddings are 64 px each and the 80 dp label width is 160 px; with a stored
         * width of 1000 px, a tick radius of 8 and 5 ticks, the spacing is (1000 - 144) / 4 = 214
         * px.
         */
        private void addTickMarkTextLabels(int sliderPositionIndex) {
            // Measure the width of relative layout containing tick mark labels
            if (tickMarkLabelsRelativeLayoutWidth == 0) {
                if (tickMarkLabelsRelativeLayout.getMeasuredWidth() == 0) {
                    // Sometimes the getMeasuredWidth doesn't return the right value for cases where
                    // the relativelayout is not displayed, not sure why.
                    // In those cases, return from this method (without adding the labels) and hopefully the next
                    // time we come here we will be able to get the right value for the relativelayout width.
                    return;
                }
                // Stored in the static field, so every later slider skips measuring.
                tickMarkLabelsRelativeLayoutWidth = tickMarkLabelsRelativeLayout.getMeasuredWidth();
            }

            int tickMarkCount = discreteSlider.getTickMarkCount();

            float tickMarkRadius = discreteSlider.getTickMarkRadius();
            int relativeLayoutPaddingLeft = DisplayUtility.dp2px(mContext, 32);
            int relativeLayoutPaddingRight = DisplayUtility.dp2px(mContext, 32);
            // Both side paddings plus a tick radius at each end, e.g. 64 + 64 + 8 + 8 = 144 px.
            int paddingAdjustment = (int) (relativeLayoutPaddingLeft + relativeLayoutPaddingRight + tickMarkRadius + tickMarkRadius);
            int spaceBetweenTickMarks = (tickMarkLabelsRelativeLayoutWidth - paddingAdjustment) / (tickMarkCount - 1);

            // stateMap is sorted by value, so labels[j] names the state at tick j.
            String[] labels = new String[states.size()];
            stateMap.values().toArray(labels);

            // Clears earlier labels and the filler view, so repeated calls do not stack duplicate
            // labels.
            tickMarkLabelsRelativeLayout.removeAllViews();

            for (int j = 0; j < tickMarkCount; j++) {
                TextView textView = new TextView(mContext);

                // Each label is a fixed 80 dp wide and its text is centred, which lets the margin
                // below centre it on its tick.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtility.dp2px(mContext, 80), RelativeLayout.LayoutParams.WRAP_CONTENT);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setText(Utils.convertCamelCase(labels[j]));
                textView.setGravity(Gravity.CENTER);

                // Initially set all the tick mark text to gray
                // Except the selected one, which needs to be orange
                if (j == sliderPositionIndex) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.cp_orange));
                } else {
                    textView.setTextColor(mContext.getResources().getColor(R.color.gray));
                }

                // All the tick mark labels need to be center-aligned around the tick mark
                int leftMargin = relativeLayoutPaddingLeft + (int) tickMarkRadius + (spaceBetweenTickMarks * j) - (DisplayUtility.dp2px(mContext, 80) / 2);

                layoutParams.setMargins(leftMargin, 0, 0, 0);
                textView.setLayoutParams(layoutParams);

                tickMarkLabelsRelativeLayout.addView(textView);
            }

        }

    }

    /**
     * Carries one state change to the SnackbarLauncher: the VIN, the previous and new state
     * values, and the case id.
     */
    public static class SnackbarWrapper {
        public String vin;
        public long oldTaskState;
        public long newTaskState;
        public String rdnCaseId;

        @Override
        public boolean equals(Object obj) {
            if (vin == null) {
                return ((SnackbarWrapper) obj).vin == null;
            } else {
                SnackbarWrapper sbw = (SnackbarWrapper) obj;
                return vin.equals(sbw.vin) && newTaskState == sbw.newTaskState;
            }
        }
    }

    /**
     * Supplied through the item's constructor and called by the slider after a qualifying state
     * write, either directly or from the redemption dialog's completion callback.
     */
    public interface SnackbarLauncher {
        void handleSnackbarLaunch(SnackbarWrapper snackbarWrapper);
    }

}
