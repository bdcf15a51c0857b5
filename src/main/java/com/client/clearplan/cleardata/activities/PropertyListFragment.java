/*
 * Lists a company's properties from Firebase in a RecyclerView through FirebaseFlexibleAdapter,
 * converting each Property into a PropertyListItem and ordering items with a local comparator.
 * Items report a completion through snackbarLauncher, which pushes a SnackbarWrapper on the
 * actions stack, and each snackbar shows the top entry. UNDO pops that entry and writes its old
 * task state back through FirebaseUpdateHelper, while a timeout or leaving the fragment only pops
 * entries. A PicturesEvent from EventBus opens a photo picker, and the result, delivered directly
 * or as a sticky ActivityResultEvent, uploads the chosen images. EventBus registration lasts from
 * onResume to onPause.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.adapters.FirebaseFlexibleAdapter;
import com.client.clearplan.cleardata.common.ActivityResultEvent;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.FirebaseImagesUploader;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.common.ObjectConverter;
import com.client.clearplan.cleardata.events.PicturesEvent;
import com.client.clearplan.cleardata.objects.Property;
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
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PropertyListFragment extends BaseListFragment<PropertyListItem, Property> {
    /**
     * Pending completions, newest on top; the top entry is what the snackbar shows and what UNDO
     * reverts.
     */
    private Stack<PropertyListItem.SnackbarWrapper> actions = new Stack<>();
    /**
     * Handed to every PropertyListItem by Converter so that items can reach this fragment's stack.
     */
    private PropertyListItem.SnackbarLauncher snackbarLauncher = new PropertyListItem.SnackbarLauncher() {
        @Override
        public void handleSnackbarLaunch(PropertyListItem.SnackbarWrapper sw) {
            PropertyListFragment.this.handleSnackbarLaunch(sw);
        }
    };
    private TextView emptyTextView;

    public PropertyListFragment() {
        type = FilterService.FILTERABLE_LISTS.PP;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page drops the pending entries without any write and hides the snackbar.
        if (!isVisibleToUser) {
            handleSnackbarOnFragmentExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without application state there is no company id, so the user is sent to login, and the
        // return leaves mDatabaseRef unset.
        if (ApplicationState.getInstance() == null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
            return;
        }
        String companyID = ApplicationState.getInstance().getCompanyId();
        mDatabaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyListURL(companyID));

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.property_list, container, false);
        emptyTextView = v.findViewById(R.id.property_list_empty_text);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with startListening in initializeRecyclerView, so the adapter stops taking
        // database updates once its view is gone.
        mAdapter.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sticky ActivityResultEvent posted while the fragment was paused is delivered once this
        // registration runs.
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


    @Subscribe
    public void handlePics(PicturesEvent picturesEvent) {
        // Kept in a field so onActivityResult can read the vin of the request after the picker
        // returns; types other than RELEASES are ignored.
        PropertyListFragment.picturesEvent = picturesEvent;
        switch (picturesEvent.picType){
            case RELEASES:
                // The picker is started from the host activity, so its result goes to the
                // activity's onActivityResult.
                getActivity().startActivityForResult(Constants.getPhotosIntent(getActivity()), Constants.REQUEST_RELEASES_IMAGES);
                break;
        }

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleOnActivityResult(ActivityResultEvent activityResultEvent){
        onActivityResult(activityResultEvent.getRequestCode(), activityResultEvent.getResultCode(), activityResultEvent.getData());
        // Removing the sticky event stops it from being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(activityResultEvent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Constants.REQUEST_RELEASES_IMAGES must match the request code used in handlePics.
        if(requestCode == Constants.REQUEST_RELEASES_IMAGES){
            if(resultCode == Activity.RESULT_OK){
                String vin = picturesEvent.vin;
                // An empty selection ends here, and no uploader is created.
                List result = data.getParcelableArrayListExtra("select_result");
                if(result.isEmpty()){
                    return;
                }
                new FirebaseImagesUploader(vin, result, "releases", new FirebaseImagesUploader.FirebaseImagesUploaderListener() {
                    @Override
                    public void onImageUploadCompletion(String vin, String fileName, String formName) {
                        // Each uploaded image pushes an entry while the fragment is active; after
                        // the last upload, the top entry's snackbar is launched.
                        if (active)
                            idActions.push(new IDActionSnackbarWrapper(vin, fileName, formName));
                    }

                    @Override
                    public void onAllImageUploadCompletion(String vin, List<String> mediaIds, List<LineupMedia> lineupMedias, String mediaSubType) {
                        if (active && !idActions.empty()) {
                            launchIDActionSnackbar(idActions.peek());
                        }
                    }
                }).uploadImages();
                Toast.makeText(getContext(), "Selected pictures are uploading in the background.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeRecyclerView(savedInstanceState);
    }

    private void initializeRecyclerView(Bundle savedInstanceState) {
        mRecyclerView = getView().findViewById(R.id.property_list_recycler_view);
        // The cached filtered list is the adapter's starting content, before Firebase delivers
        // data.
        List<Property> filteredItemCache = mFilteredItemCache.GetFilteredItemCache(type);
        loadItems(filteredItemCache);
        RecyclerView.LayoutManager mLayoutManager = new SmoothScrollLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(6));
        // Listening starts only after the adapter and layout are set, and stops in onDestroyView.
        mAdapter.startListening();
    }

    public void loadItems(List<Property> items) {
        // The server orders by recoveredDate, but the adapter's comparator below sets the order
        // shown.
        Query query = mDatabaseRef.orderByChild("recoveredDate");
        FirebaseRecyclerOptions<Property> options =
                new FirebaseRecyclerOptions.Builder<Property>()
                        .setQuery(query, Property.class)
                        .build();
        mAdapter = new FirebaseFlexibleAdapter<>(items, options, getActivity(), new Converter(), new FirebaseFlexibleAdapter.Validator<Property>() {
            @Override
            public boolean validate(Property model) {
                // Models without a vin are rejected because getIndex matches items by vin.
                if (model.getVin() == null)
                    return false;
                return true;
            }

            @Override
            public int getIndex(String modelId) {
                // A case-insensitive linear search by vin over the adapter's values; it returns -1
                // when the list is empty or nothing matches.
                List<Property> current = mAdapter.getValues();
                if (current.isEmpty()) {
                    return -1;
                }
                int size = current.size();
                for (int i = 0; i < size; i++) {
                    if (modelId.equalsIgnoreCase(current.get(i).getVin())) {
                        return i;
                    }
                }
                return -1;
            }
        }, new Comparator<Property>(){
            @Override
            public int compare(Property p1, Property p2) {
                //sort by scheduled date not null
                if(p1.getScheduled() != null && p2.getScheduled() != null){
                    return p2.getScheduled().compareTo(p1.getScheduled());
                }else if(p1.getScheduled() != null && p2.getScheduled() == null){
                    return -1;
                }else if(p1.getScheduled() == null && p2.getScheduled() != null){
                    return 1;
                }else{
                    if(p1.getRecoveredDate() != null && p2.getRecoveredDate() != null){
                        return p1.getRecoveredDate().compareTo(p2.getRecoveredDate());
                    }else if(p1.getRecoveredDate() != null && p2.getRecoveredDate() == null){
                        return 1;
                    }else if(p1.getRecoveredDate() == null && p2.getRecoveredDate() != null){
                        return -1;
                    }
                    return 0;
                }
            }
        });
        setupFilter();
        mAdapter.addListener(this);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();

                // Runs on every full data change, so the explanation text follows the adapter
                // between empty and non-empty.
                if(mAdapter.isEmpty()) {
                    emptyTextView.setText("Redemptions will only appear on this list if they are CONFIRMED with a schedule date and no HOLD is set. Disposals will appear if a schedule date is set or automatically generated by the system");
                    emptyTextView.setVisibility(View.VISIBLE);
                }else{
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
        mRecyclerView.setAdapter(mAdapter);
    }

    public void handleSnackbarLaunch(PropertyListItem.SnackbarWrapper snackbarWrapper) {
        // A wrapper already on the stack, as judged by its equals, is ignored, so one completion
        // gets only one snackbar.
        if (!actions.contains(snackbarWrapper)) {
            actions.push(snackbarWrapper);
            launchSnackbar();
        }
    }

    private void launchSnackbar() {
        // If a snackbar is showing, dismissing it lets its onDismissed callback show the new top
        // entry; otherwise the top entry is shown directly.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        } else if (!actions.isEmpty()) {
            launchSnackbar(actions.peek());
        }
    }

    private void launchSnackbar(PropertyListItem.SnackbarWrapper snackbarWrapper) {
        try {
            // Snackbar.make throws IllegalArgumentException when the view has no suitable parent;
            // pending entries are then dropped without writes.
            snackbar = Snackbar.make(getParentFragment().getView(), "Property Completed! ", Snackbar.LENGTH_LONG);
        } catch (IllegalArgumentException iae) {
            actions.clear();
            return;
        }

        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoAction();
            }
        });

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Only a timeout confirms an entry by popping it; UNDO has already popped its own.
                // With the stack [A, B], B timing out pops B and shows A's snackbar.
                if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT && !actions.isEmpty()) {
                    onToDoStatusUpdate();
                }
                if (!actions.isEmpty()) {
                    launchSnackbar(actions.peek());
                }
            }
        });
        snackbar.setActionTextColor(Color.WHITE);
        TextView snackBarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackBarText.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void undoAction() {
        if (!actions.isEmpty()) {
            PropertyListItem.SnackbarWrapper action = actions.pop();
            // Reverts the item in Firebase with the state saved before completion; the list itself
            // changes through the adapter's database listener.
            FirebaseUpdateHelper.updatePropertyStatus(action.vin, action.oldTaskState);
        }
    }

    private void takeActionOnActions() {
        // Each pending completion is confirmed by popping it; nothing is written, so the completed
        // state stays.
        while (!actions.isEmpty()) {
            onToDoStatusUpdate();
        }
    }

    private void onToDoStatusUpdate() {
        if (!actions.isEmpty()) {
            actions.pop();
        }
    }


    class Converter implements ObjectConverter<Property, PropertyListItem> {

        @Override
        public PropertyListItem convert(Property from) {
            // Every item gets the fragment's context and the shared snackbarLauncher.
            return new PropertyListItem(from, getContext(), snackbarLauncher);
        }

        @Override
        public List<PropertyListItem> convert(List<Property> from) {
            // Sized to the input, and the source order is kept.
            List<PropertyListItem> toList = new ArrayList<>(from.size());
            for (Property fromItem : from) {
                toList.add(convert(fromItem));
            }
            return toList;
        }
    }
}
