/*
 * Lists forms with a select icon per row and Cancel and Sign buttons, building on
 * AbstractFormListFragment. Taps on the icons add and remove FormItems in selectedFormItems, which
 * also decides the icon drawn when a row is rebound and whether Cancel shows. Sign groups the
 * selected forms by VIN into one MultiSignatureRequest, shows a please-wait dialog and posts the
 * request. SignatureResponseHandler then closes the dialog and opens WebViewActivity with a URL
 * built from the returned token, or shows a failure dialog. The dialog stays up for at least one
 * second, with a timer thread and the dismissal path sharing isWaiting and dismissPending under
 * lock.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.objects.cleardata.MultiSignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.SignatureRequest;
import com.client.clearplan.cleardata.objects.cleardata.SignatureResponse;
import com.client.clearplan.cleardata.objects.lineup.FormItem;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormListFragment extends AbstractFormListFragment {

    protected LinearLayout actionbtnLayout;
    protected TextView cancelBtn;
    protected TextView signBtn;
    /**
     * The selection itself; row icons and their tag maps only mirror it, and FormItem equality
     * decides contains and remove.
     */
    private List<FormItem> selectedFormItems = new ArrayList<>();

    /**
     * Values kept under the "state" key of each select icon's tag map.
     */
    private final static int UNSELECTED = 0;
    private final static int SELECTED = 1;

    /**
     * True from launching the wait dialog until it is really dismissed, and Sign ignores taps
     * while it is set.
     */
    private boolean queryInProgress;
    private MaterialDialog plsWaitDialog;
    /**
     * True during the dialog's first second; dismissPending records a dismissal asked for in that
     * time.
     */
    private boolean isWaiting;
    private boolean dismissPending;
    /**
     * Guards isWaiting and dismissPending between the timer thread and the thread that dismisses
     * the dialog.
     */
    private final Object lock = new Object();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen dismisses the wait dialog, or leaves that to the timer during the
        // dialog's first second.
        dismissPlsWaitDialog();
    }

    @Override
    protected String getDatabaseReferenceURL(String companyId, String vin) {
        return FBObjectUtil.getLineupFormsURL(companyId, vin);
    }

    @Override
    protected void showToast() {
        if (isVisibleToUser == true && mAdapter != null && mAdapter.getItemCount() == 0) {
            Toast.makeText(getContext(), "No Forms Available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void populateActionBtns() {
        View rootView = getView();
        // Nothing is wired when the fragment is inactive or has no view yet.
        if (active == false || rootView == null) {
            return;
        }
        actionbtnLayout = (LinearLayout) rootView.findViewById(R.id.formlist_actionbtns_layout);
        cancelBtn = (TextView) rootView.findViewById(R.id.formlist_cancel);
        signBtn = (TextView) rootView.findViewById(R.id.formlist_sign);

        // An empty list hides both buttons and returns before any listener is set.
        if (mAdapter != null && mAdapter.getItemCount() == 0) {
            actionbtnLayout.setVisibility(View.GONE);
            return;
        } else {
            actionbtnLayout.setVisibility(View.VISIBLE);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Undo the selections
                ImageView selectIcon;
                Map<String, Object> map;
                int count = mAdapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    // Only rows laid out now have a holder. The others are skipped here and
                    // cleared with the whole selection below.
                    RecyclerView.ViewHolder rvholder = mAdapter.getRecyclerViewHolder(i);
                    if (rvholder == null) {
                        continue;
                    }
                    selectIcon = (ImageView) rvholder.itemView.findViewById(R.id.fragment_formlist_item_selectIcon);
                    map = (Map<String, Object>) selectIcon.getTag();
                    if ((int) map.get("state") == SELECTED) {
                        selectIcon.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_circle_o));
                        map.put("state", UNSELECTED);
                        FormItem fi = mAdapter.getList().get(i);
                        selectedFormItems.remove(fi);
                    }
                }
                // Forms of rows not laid out now are unselected too.
                selectedFormItems.clear();
                cancelBtn.setVisibility(View.INVISIBLE);
            }
        });
        // Cancel stays hidden until a form is selected.
        cancelBtn.setVisibility(View.INVISIBLE);

        signBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Populate the data
                if (!queryInProgress && !selectedFormItems.isEmpty()) {
                    MultiSignatureRequest multiSignatureRequest = new MultiSignatureRequest();
                    // Only the first inner list of vins is filled. For example, forms A and C on
                    // VIN 1 and B on VIN 2, taken in that order, give one inner list: (VIN 1, [A,
                    // C]), (VIN 2, [B]).
                    multiSignatureRequest.vins = new ArrayList();
                    multiSignatureRequest.vins.add(new ArrayList<>());
                    for (FormItem formItem : selectedFormItems) {
                        boolean isVinEntryPresent = false;
                        for (SignatureRequest signatureRequest : multiSignatureRequest.vins.get(0)) {
                            // Objects.equals also matches two null VINs, so forms without a VIN
                            // share one entry.
                            if (Objects.equals(signatureRequest.vin, formItem.getVin())) {
                                signatureRequest.forms.add(formItem.getName());
                                isVinEntryPresent = true;
                                break;
                            }
                        }
                        if (!isVinEntryPresent) {
                            List<String> names = new ArrayList<>();
                            names.add(formItem.getName());
                            multiSignatureRequest.vins.get(0).add(new SignatureRequest(formItem.getVin(), names));
                        }
                    }

                    //Make the post call and launch the web activity
                    launchPlsWaitDialog();
                    // The wait dialog launched just above has set queryInProgress, so further Sign
                    // taps are ignored until the dialog is dismissed.
                    Utils.postMultiSignaturePost(multiSignatureRequest, new SignatureResponseHandler());
                }
            }
        });
    }

    @Override
    protected void populateSelectIcon(View rootView, int position) {
        final ImageView selectIcon = (ImageView) rootView.findViewById(R.id.fragment_formlist_item_selectIcon);
        // Runs for every bound row, so the tag map and the listener are replaced on each rebind.
        selectIcon.setVisibility(View.VISIBLE);
        // A rebound row shows whether its form is still selected.
        boolean selected = selectedFormItems.contains(mAdapter.getFormItem(position));
        selectIcon.setImageDrawable(new IconDrawable(getContext(), selected ? FontAwesomeIcons.fa_check_circle_o : FontAwesomeIcons.fa_circle_o));
        // The tag carries the row position and its state, and the click listener reads both back
        // from it.
        Map<String, Object> map = new HashMap<>(2);
        map.put("position", position);
        map.put("state", selected ? SELECTED : UNSELECTED);
        selectIcon.setTag(map);
        selectIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, Object> map = (Map<String, Object>) selectIcon.getTag();
                if ((int) map.get("state") == SELECTED) {
                    selectIcon.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_circle_o));
                    map.put("state", UNSELECTED);
                    FormItem fi = mAdapter.getFormItem((int) map.get("position"));
                    selectedFormItems.remove(fi);
                } else {
                    selectIcon.setImageDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_check_circle_o));
                    map.put("state", SELECTED);
                    FormItem fi = mAdapter.getFormItem((int) map.get("position"));
                    selectedFormItems.add(fi);
                }
                // Cancel is visible exactly while the selection is non-empty.
                if (selectedFormItems.isEmpty()) {
                    cancelBtn.setVisibility(View.INVISIBLE);
                } else {
                    cancelBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Modal message that only the Close button ends.
     */
    private void displayMessage(String header, String message) {
        (new MaterialDialog.Builder(getContext())).title(header).content(message)
                .positiveText("Close").cancelable(false).build().show();
    }

    private void launchPlsWaitDialog() {
        this.queryInProgress = true;
        plsWaitDialog = (new MaterialDialog.Builder(getContext())).title("Please Wait!")
                .content("We are loading the forms signature site for you.").cancelable(false).build();
        plsWaitDialog.show();
        // Set after show, so the one-second minimum runs from when the dialog appears.
        isWaiting = true;

        //Ensure that takes at least 1 second
        final Timer closeTimer = new Timer();
        // The timer clears isWaiting after 1000 ms and then runs a dismissal asked for earlier on
        // the main thread, so the dialog is shown for at least one second.
        closeTimer.schedule(new TimerTask() {
            public void run() {
                // Shares the lock with dismissPlsWaitDialog, so a dismissal request cannot slip in
                // between clearing isWaiting and checking dismissPending.
                synchronized (lock) {
                    isWaiting = false;
                    if (dismissPending) {
                        dismissPending = false;
                        // The dialog is handled on the main thread, so the dismissal is posted
                        // there instead of running on the timer thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // A fragment destroyed meanwhile lost the dialog with its window.
                                if (isAdded()) {
                                    dismissPlsWaitDialog();
                                }
                            }
                        });
                    }
                }
                // The Timer serves this one task, and cancelling it ends its thread.
                closeTimer.cancel();
            }
        }, 1000);
    }

    /**
     * Example: a response 300 ms after launch only sets dismissPending, and the timer closes the
     * dialog at 1000 ms. A response at 1500 ms closes the dialog here at once and clears
     * queryInProgress.
     */
    private void dismissPlsWaitDialog() {
        synchronized (lock) {
            if (isWaiting) {
                // Left to the timer, so the calling thread goes on at once.
                dismissPending = true;
                return;
            }
        }

        // A call with no dialog showing, as from onPause, only clears queryInProgress.
        if (plsWaitDialog != null) {
            plsWaitDialog.dismiss();
            plsWaitDialog = null;
        }
        queryInProgress = false;
    }

    private class SignatureResponseHandler implements Callback<SignatureResponse> {
        public void onResponse(Call<SignatureResponse> call, Response<SignatureResponse> response) {
            // Responses arriving while the fragment is inactive are dropped.
            if (active == false) {
                return;
            }

            dismissPlsWaitDialog();

            SignatureResponse signatureResponse = response.body();
            // Retrofit gives a null body for an unsuccessful HTTP status; that, a missing token
            // and a blank token all end in the failure dialog.
            if (signatureResponse == null || signatureResponse.token == null || signatureResponse.token.trim().isEmpty()) {
                displayMessage("Failure", "Loading of forms signature site failed. Please try later");
                return;
            }

            // The token goes into the query string of the signature site address, which the web
            // activity receives under the "url" extra.
            String url = "https://signatures.example/#!/taps?a=" + signatureResponse.token + "&b=1";
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        /**
         * Called for network errors or a response that cannot be read; the dialog is closed before
         * the message appears.
         */
        public void onFailure(Call<SignatureResponse> call, Throwable t) {
            if (active == false) {
                return;
            }
            dismissPlsWaitDialog();
            displayMessage("Failure", "Loading of forms signature site failed. Please try later");
        }
    }
}
