/*
 * Shows the company's Firebase releases in a RecyclerView and lets the user undo release status
 * changes or send an RDN disposition through a Retrofit service. List items report status changes
 * through snackbarLauncher. A change not already queued is pushed onto the actions stack and shown
 * as a snackbar: undo pops it and writes the old state back, while a timeout or leaving the
 * fragment just pops it. Changes that carry an RDN case id get a snackbar that opens two
 * disposition dialogs, and the chosen label is sent through the static service built once per
 * process, whose interceptor reads the sent JSON back to toast the outcome through a static
 * context that onPause clears. Picture picks arrive over EventBus, are uploaded with
 * FirebaseImagesUploader, and feed a second snackbar queue, idActions.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.CleardataApplication;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.adapters.FirebaseFlexibleAdapter;
import com.client.clearplan.cleardata.common.ActivityResultEvent;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.FirebaseImagesUploader;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.common.ObjectConverter;
import com.client.clearplan.cleardata.events.PicturesEvent;
import com.client.clearplan.cleardata.objects.Release;
import com.client.clearplan.cleardata.objects.cleardata.UpdateRDNDispositionRequest;
import com.client.clearplan.cleardata.objects.lineup.LineupMedia;
import com.client.clearplan.cleardata.services.CDRDNSyncService;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.utils.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Release tab of the list screens; the constructor fixes type to the RELEASE filterable list, so
 * the filter cache lookups and filtering work on releases.
 */
public class ReleaseListFragment extends BaseListFragment<ReleaseListItem, Release> {

    /**
     * Turns Release records into list rows, handing each row this fragment's context and
     * snackbarLauncher so a status change made on a row comes back to handleSnackbarLaunch.
     */
    class Converter implements ObjectConverter<Release, ReleaseListItem> {

        @Override
        public ReleaseListItem convert(Release object) {
            return new ReleaseListItem(object, getContext(), snackbarLauncher);
        }

        @Override
        public List<ReleaseListItem> convert(List<Release> objects) {
            // Sized to the input so the list never regrows; output order matches input order, and
            // an empty input gives an empty list.
            List<ReleaseListItem> itemObjects = new ArrayList<ReleaseListItem>(objects.size());
            for (Release object : objects) {
                itemObjects.add(convert(object));
            }
            return itemObjects;
        }
    }

    /**
     * Built once in the static initializer and shared by every instance, so all fragments send
     * disposition updates through the same cached OkHttp client.
     */
    private static CDRDNSyncService cdrdnSyncService;
    /**
     * Static so the interceptor, which has no fragment reference, can toast; updateRDNDisposition
     * sets it and onPause clears it, so a result that arrives after the fragment paused shows no
     * toast.
     */
    private static Context contextForUpdateRDNDispositionToast;

    static{
        // Silences the list library's own logging for the whole process, because this block runs
        // once when the class is first loaded.
        Log.setLevel(Log.Level.SUPPRESS);

        // cache file for 10MB
        Cache cache = new Cache(CleardataApplication.applicationContext.getCacheDir(), 10 * 1024 * 1024);

        // The base URL comes from the cleardata.rdnsync.url system property when it is set, and
        // otherwise from the built-in default.
        final Retrofit.Builder cdrdnSyncRetrofitBuilder = new Retrofit.Builder().baseUrl(System.getProperty("cleardata.rdnsync.url", "https://api.vehicle-sync.example"));
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .cache(cache);
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // Every call through this client gets an x-api-key header with the current company
                // id; it is read at request time, so it follows ApplicationState rather than the
                // value at class load.
                Request newRequest = chain.request().newBuilder()
                        .addHeader("x-api-key", ApplicationState.getInstance().getCompanyId())
                        .build();
                // The request is sent first, and its body is read back afterwards only to build
                // messages; the response is returned unchanged whatever the parsing below does.
                okhttp3.Response response = chain.proceed(newRequest);
                try {
                    JSONObject jsonRequest;
                    // Copies the request body into a buffer and decodes it with the body's
                    // declared charset, falling back to UTF-8, to recover the JSON that was sent.
                    Buffer requestBuffer = new Buffer();
                    newRequest.body().writeTo(requestBuffer);
                    Charset charset = Charset.forName("UTF-8");
                    MediaType contentType = newRequest.body().contentType();
                    if (contentType != null) {
                        charset = contentType.charset(Charset.forName("UTF-8"));
                    }
                    String requestString = requestBuffer.readString(charset);

                    jsonRequest = new JSONObject(requestString);

                    String messageToUser = null;
                    String messageForGraylog = null;
                    // getString throws JSONException when vin or disposition is missing, and the
                    // catch below swallows it, so a body without both fields produces neither a
                    // sys log nor a toast.
                    String vin = jsonRequest.getString("vin");
                    String newRDNDisposition = jsonRequest.getString("disposition");
                    // Only a 202 counts as success; any other status, even another 2xx such as
                    // 200, shows the failure message and writes no sys log.
                    if(response != null && response.code() == 202 && response.isSuccessful()){
                        messageToUser = "RDN Disposition Updated to '" + newRDNDisposition + "' for Vin " + vin;
                        messageForGraylog = "Disposition in RDN changed to " + newRDNDisposition;
                        FirebaseUpdateHelper.addSysLog(vin, messageForGraylog);
                    } else {
                        messageToUser = "RDN Disposition Failed to Update to '" + newRDNDisposition + "' for Vin " + vin;
                    }

                    if(contextForUpdateRDNDispositionToast != null) {
                        final String messageToShowUser = messageToUser;
                        // Interceptors run on OkHttp's worker thread, so the toast is posted to
                        // the main looper; the context is checked again inside because onPause may
                        // clear it before the post runs.
                        final Handler mainThread = new Handler(Looper.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if(contextForUpdateRDNDispositionToast != null) {
                                    Toast.makeText(contextForUpdateRDNDispositionToast, messageToShowUser, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }
        });
        // Attaches the intercepting client and a Gson converter before build; create then yields
        // the service implementation that updateRDNDisposition calls.
        cdrdnSyncRetrofitBuilder.client(httpClient.build());
        cdrdnSyncRetrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        Retrofit cdrdnSyncRetrofit = cdrdnSyncRetrofitBuilder.build();
        ReleaseListFragment.cdrdnSyncService = cdrdnSyncRetrofit.create(CDRDNSyncService.class);
    }

    /**
     * Pending release status changes, newest on top; the top entry is the one the current snackbar
     * shows. undoAction pops and reverts it, and a timeout or leaving the fragment pops it without
     * reverting.
     */
    private Stack<ReleaseListItem.SnackbarWrapper> actions = new Stack<ReleaseListItem.SnackbarWrapper>();
    /**
     * Handed to each row through Converter so changes triggered on a row reach this fragment's
     * queue.
     */
    private ReleaseListItem.SnackbarLauncher snackbarLauncher = new ReleaseListItem.SnackbarLauncher() {
        @Override
        public void handleSnackbarLaunch(ReleaseListItem.SnackbarWrapper snackbarWrapper) {
            ReleaseListFragment.this.handleSnackbarLaunch(snackbarWrapper);
        }
    };
    private TextView emptyTextView;

    public ReleaseListFragment(){
        super();
        // Fixes the list kind before any lifecycle method runs, so initializeRecyclerView reads
        // the release entries from the filter cache.
        type = FilterService.FILTERABLE_LISTS.RELEASE;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the tab settles pending changes and drops the snackbar the same way onPause does.
        if (!isVisibleToUser) {
            handleSnackbarOnFragmentExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Ensure we're logged in before anything else gets setup.
        if (ApplicationState.getInstance() == null) {
            // Without application state there is no company id, so the user is sent to login and
            // the host activity finishes; the early return leaves mDatabaseRef unset.
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
            return;
        }

        String companyId = ApplicationState.getInstance().getCompanyId();
        // Points the fragment at the company's release list node; loadItems builds its query from
        // this reference, so it needs onCreate to have run first.
        mDatabaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getReleaseListURL(companyId));

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.release_list, container, false);
        emptyTextView = (TextView) rootView.findViewById(R.id.release_list_empty_text);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so sticky ActivityResultEvent posts made while away are
        // delivered on the next resume.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        handleSnackbarOnFragmentExit();
        // After this is cleared, a later interceptor or failure callback skips its toast instead
        // of using a paused fragment's context.
        contextForUpdateRDNDispositionToast = null;
    }

    private void handleSnackbarOnFragmentExit(){
        // The stack is emptied before dismissing, so the dismiss callback finds nothing to chain
        // and no further snackbar appears.
        takeActionOnActions();
        if(snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Subscribe
    public void handlePics(PicturesEvent event){
        // Kept so that onActivityResult can read its vin once the photo picker returns; only
        // RELEASES pictures open the picker, and other kinds are ignored.
        picturesEvent = event;
        switch(picturesEvent.picType){
            case RELEASES:
                // onActivityResult checks for this same request code.
                getActivity().startActivityForResult(Constants.getPhotosIntent(getActivity()), Constants.REQUEST_RELEASES_IMAGES);
            default:
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleOnActivityResult(ActivityResultEvent result) {
        // The sticky event is removed after handling, so registering again in a later onResume
        // does not replay the same result and upload the pictures twice.
        onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
        EventBus.getDefault().removeStickyEvent(result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes do nothing; data is read only on an OK result
        // for the releases request.
        if (requestCode == Constants.REQUEST_RELEASES_IMAGES && resultCode == Activity.RESULT_OK)
        {
            String vin = ReleaseListFragment.this.picturesEvent.vin;
            // select_result holds the chosen images; an empty selection starts no upload and shows
            // no toast.
            List selected = data.getParcelableArrayListExtra("select_result");
            if (!selected.isEmpty()) {
                // Uploads carry the releases label for this vin. Each finished image pushes an
                // entry onto idActions while the fragment is active, and when all are done the
                // newest entry is shown as a snackbar.
                FirebaseImagesUploader uploader = new FirebaseImagesUploader(vin, selected, "releases", new FirebaseImagesUploader.FirebaseImagesUploaderListener() {
                    @Override
                    public void onImageUploadCompletion(String vin, String fileName, String formName) {
                        if (ReleaseListFragment.this.active) {
                            idActions.push(new IDActionSnackbarWrapper(vin, fileName, formName));
                        }
                    }

                    @Override
                    public void onAllImageUploadCompletion(String vin, List<String> uploadedKeys, List<LineupMedia> uploadedMedias, String mediaSubType) {
                        //Handle the snackbar.
                        if (ReleaseListFragment.this.active && !idActions.empty()) {
                            launchIDActionSnackbar(idActions.peek());
                        }
                    }
                });
                uploader.uploadImages();

                Toast.makeText(getContext(), "Selected pictures are uploading in the background.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeRecyclerView(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the Firebase listener that initializeRecyclerView started, so no more updates
        // reach a destroyed view.
        mAdapter.stopListening();
    }

    private void initializeRecyclerView(Bundle savedInstanceState) {

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.release_list_recycler_view);
        // Seeds the adapter with the cached filtered releases so rows can show before live
        // Firebase data arrives.
        List<Release> releases = mFilteredItemCache.GetFilteredItemCache(type);

        loadItems(releases);

        mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new BaseListFragment.VerticalSpaceItemDecoration(6));

        // startListening comes last, after loadItems has set the adapter on the view, so the first
        // Firebase events find a ready list.
        mAdapter.startListening();
    }

    public void loadItems(final List<Release> unfilteredItems) {
        // Firebase delivers rows ordered by recoveredDate, but the comparator below decides the
        // display order.
        Query query = mDatabaseRef.orderByChild("recoveredDate");

        FirebaseRecyclerOptions<Release> options = new FirebaseRecyclerOptions.Builder<Release>()
                .setQuery(query, Release.class)
                .build();

        mAdapter = new FirebaseFlexibleAdapter<>(unfilteredItems, options, getActivity(), new ReleaseListFragment.Converter(),
                new FirebaseFlexibleAdapter.Validator<Release>() {
                    @Override
                    public boolean validate(Release object) {
                        // Releases without a VIN are rejected here.
                        if (object.getVin() != null) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public int getIndex(String itemId) {
                        // Finds a row by VIN, ignoring case, with a linear scan of the current
                        // values; -1 means not present, an empty list included. For values with
                        // VINs ABC1 and XYZ9, an itemId of xyz9 gives 1.
                        List<Release> current = mAdapter.getValues();
                        if (current.isEmpty()) {
                            return -1;
                        } else {
                            for (int i = 0, size = current.size(); i < size; i++) {
                                if (itemId.equalsIgnoreCase(current.get(i).getVin())) {
                                    return i;
                                }
                            }
                        }
                        return -1;
                    }
                },
                new Comparator<Release>() {
                    // Rows with a scheduled date come first, later dates first, because o2 is
                    // compared to o1. Unscheduled rows follow, sorted by recoveredDate ascending,
                    // with rows lacking a recovered date ahead of rows that have one. Example:
                    // scheduled day 5, scheduled day 1, unscheduled with no recovered date,
                    // recovered day 2, recovered day 9.
                    @Override
                    public int compare(Release o1, Release o2) {

                        // if both the sched dates are available
                        if (o1.getScheduled() != null && o2.getScheduled() != null) {
                            return o2.getScheduled().compareTo(o1.getScheduled());
                        } else if (o1.getScheduled() != null && o2.getScheduled() == null) {
                            // sched date of o1 is available, use it
                            return -1;
                        } else if (o1.getScheduled() == null && o2.getScheduled() != null) {
                            // sched date of o2 is available, use it
                            return 1;
                        } else if (o1.getRecoveredDate() != null && o2.getRecoveredDate() != null) {
                            // both the RecoveredDate are available
                            return o1.getRecoveredDate().compareTo(o2.getRecoveredDate());
                        } else if (o1.getRecoveredDate() != null && o2.getRecoveredDate() == null) {
                            // recovered date of o1 is available, use it
                            return 1;
                        } else if (o1.getRecoveredDate() == null && o2.getRecoveredDate() == null) {
                            // both the dates are null
                            return 0;
                        }
                        // recovered date is available in o2 and not in o1
                        return -1;
                    }
                });

        setupFilter();

        mAdapter.addListener(this);

        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
            @Override
            public void onChanged() {
                super.onChanged();
                // Runs on each full data change, so the explanation shows whenever filtering or
                // Firebase leaves no rows and hides as soon as a change brings rows back.
                if(mAdapter.isEmpty()){
                    emptyTextView.setText("Transports, Redemptions and Deliveries will only appear " +
                            "on this list, if they are RELEASE APPROVED with a CONFIRMED schedule " +
                            "date and no HOLD is set.");
                    emptyTextView.setVisibility(View.VISIBLE);
                }else {
                    emptyTextView.setVisibility(View.GONE);
                }
            }
        });

        // Rows start expanded, opening one row does not collapse the others, and Integer.MAX_VALUE
        // puts no item-count limit on animated updates.
        mAdapter.expandItemsAtStartUp()
                .setAutoCollapseOnExpand(false)
                .setAutoScrollOnExpand(true)
                .setAnimateToLimit(Integer.MAX_VALUE)
                .setNotifyMoveOfFilteredItems(true)
                .setAnimationOnReverseScrolling(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void handleSnackbarLaunch(ReleaseListItem.SnackbarWrapper snackbarWrapper){
        // Duplicates, judged by the wrapper's equals, are ignored, so a repeated report from the
        // same row is neither queued twice nor relaunched.
        if(!actions.contains(snackbarWrapper)){
            actions.push(snackbarWrapper);
            launchSnackbar();
        }
    }

    private void launchSnackbar(){
        // When a snackbar is up it is only dismissed, and its onDismissed callback then shows the
        // new top. Example: A is showing and B is pushed; A is dismissed manually without a pop, B
        // is shown, and when B times out it is popped and A appears again.
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        }else if(!actions.isEmpty()){
            launchSnackbar(actions.peek());
        }
    }
    private void launchSnackbar(final ReleaseListItem.SnackbarWrapper snackbarWrapper) {

        // Wrappers whose rdnCaseId is longer than five characters get the RDN snackbar; a null id
        // or a shorter one, such as five characters, gets the plain undo snackbar.
        if(snackbarWrapper.rdnCaseId != null && snackbarWrapper.rdnCaseId.length() > 5) {
            launchRDNDispositionSnackbar(snackbarWrapper);
            return;
        }

        String snackbarText = "";
        // The done, on lot, inventory, staged and off lot states have messages; any other state
        // shows an empty message but still offers undo.
        if(snackbarWrapper.newTaskState == Constants.DONE_STATE) {
            snackbarText = "Release Completed! ";
        } else if(snackbarWrapper.newTaskState == Constants.RELEASE_ON_LOT_STATE){
            snackbarText = "Release moved to on lot! ";
        } else if(snackbarWrapper.newTaskState == Constants.RELEASE_INVENTORY_STATE){
            snackbarText = "Release moved to inventory! ";
        } else if(snackbarWrapper.newTaskState == Constants.RELEASE_STAGED_STATE){
            snackbarText = "Release moved to staged! ";
        } else if(snackbarWrapper.newTaskState == Constants.RELEASE_OFF_LOT_STATE){
            snackbarText = "Release moved to off lot! ";
        }

        try {
            snackbar = Snackbar.make(getParentFragment().getView(), snackbarText, Snackbar.LENGTH_LONG);
        }catch(IllegalArgumentException iae){
            //most likely, the view is no longer there (fragment transition).
            actions.clear();
            return;
        }
        // UNDO pops and reverts the top change; the dismiss that follows is not a timeout, so the
        // callback pops nothing more and only shows the next change.
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoAction();
            }
        });

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // A timeout accepts the shown change by popping it; manual and action dismissals
                // leave the popping to whatever triggered them.
                if(event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT) {
                    if(!actions.isEmpty()) {
                        onToDoStatusUpdate();
                    }
                }
                //launch the next snackbar, if need be.
                if(!actions.isEmpty()){
                    launchSnackbar(actions.peek());
                }
            }
        });
        // Changing action button text color
        snackbar.setActionTextColor(Color.WHITE);

        // Changing message text color
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }
    private void launchRDNDispositionSnackbar(final ReleaseListItem.SnackbarWrapper snackbarWrapper){
        try {
            snackbar = Snackbar.make(getParentFragment().getView(), "Update RDN Disposition or Undo release state update?", Snackbar.LENGTH_LONG);

            // The cast relies on Snackbar's view being its SnackbarLayout. The built-in text is
            // made invisible, so it still takes its space, while the custom row is added at index
            // 0 with the padding zeroed.
            Snackbar.SnackbarLayout sbView = (Snackbar.SnackbarLayout) snackbar.getView();

            //hide the built-in text
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setVisibility(View.INVISIBLE);


            // Inflated with no parent, then attached to the snackbar layout below.
            View rdnSnackbarView = getLayoutInflater().inflate(R.layout.custom_design_layout_snackbar_include, null);
            TextView messageTextView = (TextView) rdnSnackbarView.findViewById(R.id.snackbar_text);
            messageTextView.setText("Update RDN Disposition or Undo release state update?");

            Button rdnAction = (Button)rdnSnackbarView.findViewById(R.id.snackbar_updaterdn_action);
            rdnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing RDN accepts the release change by popping it before the dialog
                    // opens; the manual dismiss that follows pops nothing else and shows any older
                    // queued change.
                    if(!actions.isEmpty()) {
                        onToDoStatusUpdate();
                    }
                    snackbar.dismiss();
                    launchRdnDispositionOptionsDialog(getContext(), snackbarWrapper.rdnCaseId, snackbarWrapper.vin);
                }
            });

            Button undoAction = (Button)rdnSnackbarView.findViewById(R.id.snackbar_undo_action);
            undoAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverts first and then dismisses, so the callback sees the smaller stack and
                    // shows the next change if one remains.
                    undoAction();
                    snackbar.dismiss();
                }
            });
            sbView.setPadding(0, 0, 0, 0);
            sbView.addView(rdnSnackbarView, 0);
        }catch(IllegalArgumentException iae){
            //most likely, the view is no longer there (fragment transition).
            actions.clear();
            return;
        }

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                if(event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT) {
                    if(!actions.isEmpty()) {
                        onToDoStatusUpdate();
                    }
                }
                //launch the next snackbar, if need be.
                if(!actions.isEmpty()){
                    launchSnackbar(actions.peek());
                }
            }
        });

        snackbar.show();
    }
    private void launchRdnDispositionOptionsDialog(final Context context, final String rdnCaseId, final String vin){
        // The first page offers five dispositions, a More button that leads to the second page,
        // and a nevermind button that only closes; each choice closes the menu before sending.
        final MaterialDialog rdnMenu = new MaterialDialog.Builder(context)
                .title("Select RDN Disposition")
                .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                .customView(R.layout.cd_rdn_disposition_menu1, true)
                .build();

        Button releaseToDebotr = (Button)rdnMenu.getCustomView().findViewById(R.id.release_to_debtor);
        releaseToDebotr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
                // Each label string is sent as the disposition exactly as written and is echoed
                // later in the toast text.
                updateRDNDisposition(context, rdnCaseId, "Rel To Debtor", vin);
            }
        });

        Button releaseToAuction = (Button)rdnMenu.getCustomView().findViewById(R.id.release_to_auction);
        releaseToAuction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Rel To Auction", vin);
            }
        });

        Button deliverToDebotr = (Button)rdnMenu.getCustomView().findViewById(R.id.deliver_to_debtor);
        deliverToDebotr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Del To Debtor", vin);
            }
        });

        Button deliverToAuction = (Button)rdnMenu.getCustomView().findViewById(R.id.deliver_to_auction);
        deliverToAuction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Del To Auction", vin);
            }
        });

        Button redemptionHold = (Button)rdnMenu.getCustomView().findViewById(R.id.redemption_hold);
        redemptionHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Redemption Hold", vin);
            }
        });

        Button more = (Button)rdnMenu.getCustomView().findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
                // More replaces this menu with the second page, carrying over the same case id and
                // vin.
                launchRdnDispositionMoreOptionsDialog(context, rdnCaseId, vin);
            }
        });

        Button nevermind = (Button)rdnMenu.getCustomView().findViewById(R.id.nevermind1);
        nevermind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdnMenu.dismiss();
            }
        });
        rdnMenu.show();
    }
    private void launchRdnDispositionMoreOptionsDialog(final Context context, final String rdnCaseId, final String vin) {
        // The second page has nine more disposition labels; it has no way back to the first page,
        // only nevermind to close it.
        final MaterialDialog moreRdnMenu = new MaterialDialog.Builder(context)
                .title("Select RDN Disposition")
                .icon(ContextCompat.getDrawable(context, R.drawable.ic_cleardata_arrows_gray))
                .customView(R.layout.cd_rdn_disposition_menu2, true)
                .build();

        Button releaseToClient = (Button)moreRdnMenu.getCustomView().findViewById(R.id.release_to_client);
        releaseToClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Rel To Client", vin);
            }
        });

        Button releaseToOther = (Button)moreRdnMenu.getCustomView().findViewById(R.id.release_to_other);
        releaseToOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Rel To Other", vin);
            }
        });

        Button deliverToClient = (Button)moreRdnMenu.getCustomView().findViewById(R.id.deliver_to_client);
        deliverToClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Del To Client", vin);
            }
        });

        Button deliverToDealer = (Button)moreRdnMenu.getCustomView().findViewById(R.id.deliver_to_dealer);
        deliverToDealer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Del To Dealer", vin);
            }
        });

        Button deliverToOther = (Button)moreRdnMenu.getCustomView().findViewById(R.id.deliver_to_other);
        deliverToOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Del To Other", vin);
            }
        });

        Button roRedeemed = (Button)moreRdnMenu.getCustomView().findViewById(R.id.ro_redeemed);
        roRedeemed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "RO Redeemed", vin);
            }
        });

        Button stored = (Button)moreRdnMenu.getCustomView().findViewById(R.id.stored);
        stored.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Stored", vin);
            }
        });

        Button inAuction = (Button)moreRdnMenu.getCustomView().findViewById(R.id.in_auction);
        inAuction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "In Auction", vin);
            }
        });

        Button soldInAuction = (Button)moreRdnMenu.getCustomView().findViewById(R.id.sold_in_auction);
        soldInAuction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
                updateRDNDisposition(context, rdnCaseId, "Sold In Auction", vin);
            }
        });

        Button nevermind = (Button)moreRdnMenu.getCustomView().findViewById(R.id.nevermind2);
        nevermind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRdnMenu.dismiss();
            }
        });
        moreRdnMenu.show();
    }
    private void updateRDNDisposition(Context context, String rdnCaseId, String rdnDisposition, String vin){
        // Stored before the call so the interceptor can toast the outcome; onResponse stays empty
        // because the interceptor reports an answered request, and onFailure one with no answer.
        contextForUpdateRDNDispositionToast = context;
        // The request is built and enqueued only inside the token callback, so nothing is sent
        // until retrieveFirebaseIdToken hands back a token.
        ApplicationState.getInstance().retrieveFirebaseIdToken(new ApplicationState.FirebaseIdTokenRetriever() {
            @Override
            public void onFirebaseIdTokenRetrieved(String token) {
                // The call passes through the shared interceptor, which adds the company id header
                // and toasts the result once a response arrives.
                Call<Void> call = ReleaseListFragment.cdrdnSyncService.updateRDNDisposition(new UpdateRDNDispositionRequest(rdnCaseId, rdnDisposition, vin));
                call.enqueue(new Callback<Void>(){
                    @Override
                    public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                        //nothing to do here.
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // A request that never got an answer never reached the interceptor's toast.
                        if(contextForUpdateRDNDispositionToast != null) {
                            Toast.makeText(contextForUpdateRDNDispositionToast, "RDN Disposition Failed to Update to '" + rdnDisposition + "' for Vin " + vin, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
    private void undoAction(){
        if(!actions.isEmpty()) {
            // Reverting writes the wrapper's oldTaskState back for its vin; the entry is already
            // off the stack, so a later timeout cannot accept it. On an empty stack undo does
            // nothing.
            ReleaseListItem.SnackbarWrapper action = actions.pop();
            FirebaseUpdateHelper.updateReleaseStatus(action.vin, action.oldTaskState);
        }
   }

    private void takeActionOnActions(){
        // Empties the stack one pop at a time without writing any old state back.
        while(!actions.isEmpty()) {
            onToDoStatusUpdate();
        }
    }

    private void onToDoStatusUpdate() {
        // Accepting a change only removes it from the stack and writes nothing; an empty stack is
        // left as it is.
        if(!actions.isEmpty()) {
            actions.pop();
        }
    }
}
