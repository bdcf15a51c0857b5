/*
 * Lists a company's lineups from the Firebase database, ordered by recoveredDate, and handles
 * picture uploads and undoable "moved to Done" task changes for them. onCreate points mDatabaseRef
 * at the company's lineup URL; onActivityCreated builds the adapter over that query and starts
 * listening, and onDestroyView stops it. A PicturesEvent starts a photo picker. The result arrives
 * as a sticky ActivityResultEvent, and then the photos upload and a completion dialog asks whether
 * the task is done. Task moves reported by list items go onto a stack of pending actions. Each
 * action gets a snackbar with UNDO, and timeouts, undo and leaving the fragment all pop from that
 * stack.
 */
package com.client.clearplan.cleardata.activities.lineup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.activities.BaseListFragment;
import com.client.clearplan.cleardata.activities.LoginActivity;
import com.client.clearplan.cleardata.adapters.FirebaseFlexibleAdapter;
import com.client.clearplan.cleardata.common.ActivityResultEvent;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.FirebaseImagesUploader;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.common.ObjectConverter;
import com.client.clearplan.cleardata.events.PicturesEvent;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.objects.lineup.LineupMedia;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LineupListFragment extends BaseListFragment<LineupListItem, Lineup> {
    /**
     * Static, so it is shared by all instances; it keeps the last picture request so the picker
     * result can later read its vin.
     */
    private static PicturesEvent picturesEvent;

    private TextView emptyTextView;
    /**
     * Pending "moved to Done" actions, newest on top; the snackbar always describes the top entry.
     */
    private Stack<LineupListItem.SnackbarWrapper> actions = new Stack<>();

    public LineupListFragment() {
        // Required empty public constructor
        type = FilterService.FILTERABLE_LISTS.LINEUP;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Losing visibility discards pending actions and dismisses the snackbar, as pausing does.
        if (!isVisibleToUser) {
            handleSnackbarOnFragmentExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without application state the user is sent to login and mDatabaseRef stays unset, so
        // nothing else in onCreate runs.
        if (ApplicationState.getInstance() == null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
            return;
        }

        String company_code = ApplicationState.getInstance().getCompanyId();
        mDatabaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupURL(company_code));
        // indicate this fragment has options menu items to show
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lineups_list, container, false);

        emptyTextView = rootView.findViewById(R.id.lineups_list_empty_text);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration lasts only while resumed, so both subscriber methods run only then; a
        // sticky ActivityResultEvent posted while paused is delivered on the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        handleSnackbarOnFragmentExit();
    }

    private void handleSnackbarOnFragmentExit() {
        takeActionOnActions();

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * The picker starts on the host activity, so Android hands the result to the activity and not
     * straight to this fragment's onActivityResult.
     */
    @Subscribe
    public void handlePics(PicturesEvent picturesEvent) {
        LineupListFragment.picturesEvent = picturesEvent;
        switch (picturesEvent.picType) {
            case PP:
                // Request code REQUEST_PP_IMAGES marks a personal property pick and
                // REQUEST_PICS_IMAGES a general picture pick; onActivityResult branches on these.
                getActivity().startActivityForResult(Constants.getPhotosIntent(getActivity()), Constants.REQUEST_PP_IMAGES);
                break;
            default:
                getActivity().startActivityForResult(Constants.getPhotosIntent(getActivity()), Constants.REQUEST_PICS_IMAGES);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleOnActivityResult(ActivityResultEvent event) {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
        // Removing the sticky event after handling stops the same result from being processed
        // again on the next resume.
        EventBus.getDefault().removeStickyEvent(event);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch reads the vin from the stored picturesEvent and the picked photos from the
        // "select_result" extra, and reads data only when the result is RESULT_OK; an empty
        // selection uploads nothing and shows no dialog.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_PP_IMAGES) {
            if (resultCode == Activity.RESULT_OK) {
                final String vin = LineupListFragment.picturesEvent.vin;
                final List photos = data.getParcelableArrayListExtra("select_result");

                if (!photos.isEmpty()) {
                    FirebaseImagesUploader imageUploader = new FirebaseImagesUploader(vin, photos, "pp", new FirebaseImagesUploader.FirebaseImagesUploaderListener() {
                        @Override
                        public void onImageUploadCompletion(String vin, String task, String url) {
                            // do nothing
                        }

                        @Override
                        public void onAllImageUploadCompletion(String vin, List<String> taskNames, List<LineupMedia> photos, String taskType) {
                            // Once every upload has finished, and only while the fragment is
                            // active, the top entry of idActions gets its snackbar.
                            if (active && !idActions.empty()) {
                                launchIDActionSnackbar(idActions.peek());
                            }
                        }
                    });

                    // The upload starts before the dialog opens, so it continues whichever button
                    // is pressed.
                    imageUploader.uploadImages();

                    MaterialDialog task_completion_dialog = new MaterialDialog.Builder(getContext())
                            .title("Personal Property")
                            .content("Selected pictures are uploading in the background.")
                            .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_cleardata_arrows_gray))
                            .negativeText("Not Done")
                            .positiveText("Task Completed")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // DONE_STATE counts as done, and the check in
                                    // areAllTasksDone compares against the same value. After
                                    // marking it, the lineup may get a processor entry.
                                    FirebaseUpdateHelper.updateTask(vin, "pp", Constants.DONE_STATE);
                                    handledAllTaskDoneScenario(vin, "pp");
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // "Not Done" leaves the task state alone and only redraws the
                                    // list.
                                    mAdapter.notifyDataSetChanged();
                                }
                            }).build();

                    task_completion_dialog.show();
                }
            }
        } else if (requestCode == Constants.REQUEST_PICS_IMAGES) {
            if (resultCode == Activity.RESULT_OK) {
                final String vin = LineupListFragment.picturesEvent.vin;
                final List photos = data.getParcelableArrayListExtra("select_result");

                if (!photos.isEmpty()) {
                    FirebaseImagesUploader imageUploader = new FirebaseImagesUploader(vin, photos, "pics", new FirebaseImagesUploader.FirebaseImagesUploaderListener() {
                        @Override
                        public void onImageUploadCompletion(String vin, String task, String url) {
                            // do nothing
                        }

                        @Override
                        public void onAllImageUploadCompletion(String vin, List<String> taskNames, List<LineupMedia> photos, String taskType) {
                            if (active && !idActions.empty()) {
                                launchIDActionSnackbar(idActions.peek());
                            }
                        }
                    });

                    imageUploader.uploadImages();
                    MaterialDialog task_completion_dialog = new MaterialDialog.Builder(getContext())
                            .title("Pictures")
                            .icon(ContextCompat.getDrawable(getContext(), R.drawable.ic_cleardata_arrows_gray))
                            .customView(R.layout.pic_sel_completion_dialog, true)
                            .build();

                    // Both buttons come from the custom layout; if an id is absent, that button
                    // gets no click handler.
                    View btn1 = task_completion_dialog.getCustomView().findViewById(R.id.pic_sel_completion_btn1);
                    View btn2 = task_completion_dialog.getCustomView().findViewById(R.id.pic_sel_completion_btn2);
                    if (btn1 != null) {
                        btn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The pictures task is set to PICS_UPLOAD_STATE here, not to
                                // DONE_STATE, and no all-tasks-done check follows.
                                FirebaseUpdateHelper.updateTask(vin, "pics", Constants.PICS_UPLOAD_STATE);
                                task_completion_dialog.dismiss();

                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    if (btn2 != null) {
                        btn2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This button closes the dialog without changing the pictures
                                // task.
                                task_completion_dialog.dismiss();

                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    task_completion_dialog.show();
                }
            }
        }
    }

    /**
     * The lineup is found by exact, case-sensitive vin match in the adapter's values, unlike
     * getIndex below; if no lineup matches, no processor entry is added.
     */
    private void handledAllTaskDoneScenario(String vin, String taskId) {
        Lineup lineup = null;

        for (Lineup candidate : mAdapter.getValues()) {
            if (candidate.getVin().equals(vin)) {
                lineup = candidate;
                break;
            }
        }

        if (lineup != null && areAllTasksDone(lineup, taskId)) {
            FirebaseUpdateHelper.addProcessorEntry(lineup.getVin());
        }
    }

    /**
     * The task being completed is skipped because its state in the local data may not yet show the
     * update. Every other task needs a "state" of DONE_STATE; a missing state counts as not done.
     */
    private boolean areAllTasksDone(Lineup lineup, String taskId) {
        // A lineup with no tasks at all counts as all done.
        for (Map.Entry<String, Map<String, Object>> entry : lineup.getTasks().entrySet()) {
            if (!taskId.equals(entry.getKey())) {
                // consider the task to be DONE if the requestor was the trigger
                if (!Long.valueOf(Constants.DONE_STATE).equals(entry.getValue().get("state"))) {
                    return false;
                }
            }
        }

        return true;
    }

    public void loadItems(List<Lineup> items) {
        // Items come from the query ordered by recoveredDate, and the passed list is the cached
        // filtered items for this list type.
        Query lineups_query = mDatabaseRef.orderByChild("recoveredDate");

        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Lineup>().setQuery(lineups_query, Lineup.class).build();
        mAdapter = new FirebaseFlexibleAdapter<>(items, options, getActivity(), new Converter(), new FirebaseFlexibleAdapter.Validator<Lineup>() {
            @Override
            public boolean validate(Lineup item) {
                // The validator drops lineups that have no tasks map or no vin.
                if (item.getTasks() == null) {
                    return false;
                }

                return item.getVin() != null;
            }

            @Override
            public int getIndex(String vin) {
                List<Lineup> lineups = mAdapter.getValues();
                // Lookup is case-insensitive and returns -1 for an empty list or a vin that is not
                // found.
                if (lineups.isEmpty()) {
                    return -1;
                }

                for (int idx = 0, len = lineups.size(); idx < len; idx++) {
                    if (lineups.get(idx).getVin().equalsIgnoreCase(vin)) {
                        return idx;
                    }
                }

                return -1;
            }
        });

        super.setupFilter();

        // listeners must be initialized after adapter creation
        mAdapter.addListener(this);

        // Only onChanged is overridden, so the empty text is updated on full data-set changes and
        // not on item-range notifications.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (mAdapter.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }
            }
        });

        mAdapter.expandItemsAtStartUp()
                .setAutoCollapseOnExpand(false)
                .setAutoScrollOnExpand(true)
                .setAnimateToLimit(Integer.MAX_VALUE)
                .setNotifyMoveOfFilteredItems(true)
                .setAnimationOnReverseScrolling(true);

        // The adapter is attached last, after filtering, listeners and expand settings are in
        // place.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists by this point, so initializeRecyclerView can call getView() to find the
        // recycler view.
        initializeRecyclerView(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the listening started in initializeRecyclerView, so the adapter gets no database
        // updates after the view is gone.
        mAdapter.stopListening();
    }

    private void initializeRecyclerView(Bundle savedInstanceState) {
        // mRecyclerView has to be assigned before loadItems, which calls setAdapter on it.
        mRecyclerView = getView().findViewById(R.id.lineups_list_recycler_view);
        loadItems(mFilteredItemCache.GetFilteredItemCache(type));
        mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(6));
        // Listening starts only after the adapter is attached and the layout is configured.
        mAdapter.startListening();
    }

    /**
     * Given to each LineupListItem through Converter; items report their task moves through it to
     * handleSnackbarLaunch.
     */
    private LineupListItem.SnackbarLauncher snackbarLauncher = new LineupListItem.SnackbarLauncher() {
        @Override
        public void handleSnackbarLaunch(LineupListItem.SnackbarWrapper wrapper) {
            LineupListFragment.this.handleSnackbarLaunch(wrapper);
        }
    };

    public void handleSnackbarLaunch(LineupListItem.SnackbarWrapper wrapper) {
        // contains uses equals, so a wrapper already pending is not pushed or announced a second
        // time.
        if (!actions.contains(wrapper)) {
            actions.push(wrapper);
            launchSnackbar();
        }
    }

    private void launchSnackbar() {
        // If a snackbar is showing, it is dismissed, and its onDismissed callback then shows the
        // new top. For example, with A showing and B pushed, A is dismissed manually and B
        // appears, and A stays below B on the stack.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        } else {
            if (!actions.empty()) {
                launchSnackbar(actions.peek());
            }
        }
    }

    private void launchSnackbar(LineupListItem.SnackbarWrapper wrapper) {
        String vin = wrapper.vin;
        // Only the last 8 characters of a longer vin are shown; a 17-character vin
        // "ABCDEFGHIJKLMNOPQ" appears as "JKLMNOPQ".
        if (vin.length() > 8) {
            vin = vin.substring(vin.length() - 8);
        }

        // The snackbar is anchored to the parent fragment's view.
        snackbar = Snackbar.make(getParentFragment().getView(), wrapper.taskName + " of " + vin + " is moved to Done", Snackbar.LENGTH_LONG);
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoAction();
            }
        });
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // a timed-out snackbar commits the top pending action;
                // any remaining actions get their own snackbar
                if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT && !actions.isEmpty()) {
                    LineupListFragment.this.onToDoStatusUpdate();
                }

                // After UNDO the undone entry has already been popped, so the next pending action,
                // if any, gets a snackbar. After a manual dismissal the same top entry is shown
                // again.
                if (!actions.isEmpty()) {
                    launchSnackbar(actions.peek());
                }
            }

        });

        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        // snackbar_text is the text view inside the Material snackbar layout; it is set to white
        // to match the white action text.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void undoAction() {
        if (!actions.isEmpty()) {
            LineupListItem.SnackbarWrapper wrapper = actions.pop();
            // The popped action's task is written back to its oldTaskState; entries lower on the
            // stack are untouched.
            FirebaseUpdateHelper.updateTask(wrapper.vin, wrapper.taskId, wrapper.taskValue, wrapper.oldTaskState);
        }
    }

    private void takeActionOnActions() {
        // Empties the stack without any database write, so every pending change stays as it is and
        // can no longer be undone.
        while (!actions.isEmpty()) {
            onToDoStatusUpdate();
        }
    }

    private void onToDoStatusUpdate() {
        // Pops the top action without writing anything, which makes that change final; on an empty
        // stack nothing happens.
        if (!actions.isEmpty()) {
            actions.pop();
        }
    }

    class Converter implements ObjectConverter<Lineup, LineupListItem> {
        @Override
        public LineupListItem convert(Lineup item) {
            return new LineupListItem(item, getContext(), snackbarLauncher);
        }

        @Override
        public List<LineupListItem> convert(List<Lineup> items) {
            // The list version converts items one by one and keeps their order and count.
            List<LineupListItem> result = new ArrayList<>(items.size());
            for (Lineup item : items) {
                result.add(convert(item));
            }

            return result;
        }
    }
}
