/*
 * Shows the forms for one or more vehicle ids read from the hosting activity's intent, with each
 * row giving a form name, a date and a team member. On resume it asks a remote call for related
 * ids. It then attaches a Firebase child listener at a subclass-built URL for each returned id, or
 * for the intent's own id when the call returns no list or fails. Each valid child is put at the
 * top of the adapter's list, and tapping a row opens its url in PdfViewActivity. Listeners are
 * kept in a map so that pause can detach them all, and the active flag stops late callbacks from
 * touching the list.
 */
package com.client.clearplan.cleardata.activities;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.CustomPicassoLoader;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.objects.cleardata.RelatedAppointmentResponse;
import com.client.clearplan.cleardata.objects.lineup.FormItem;
import com.client.clearplan.cleardata.objects.user.TeamMember;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbstractFormListFragment extends Fragment {

    /**
     * True between onResume and onPause. Callbacks that arrive while it is false change nothing:
     * the child listener and the remote reply return early, and the single read skips its toast.
     */
    protected boolean active;
    protected boolean isVisibleToUser;

    protected RecyclerView formListView;
    protected FormsAdapter mAdapter;
    protected String mVin, mScheduled, mApptType, mLotId;
    protected List<String> mVins = new ArrayList<>();
    /**
     * Holds one child listener per database reference so that pause can remove each one. It is
     * emptied on pause after every listener has been detached.
     */
    protected Map<DatabaseReference,ChildEventListener> mListenerMap = new HashMap<>();

    /**
     * Stores the flag before calling super. When the fragment becomes visible, the subclass is
     * asked to show its toast.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showToast();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeps the soft keyboard hidden when this list's window opens.
        getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return inflater.inflate(R.layout.fragment_formlist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The recycler view is set up here rather than in onCreateView because it needs getView(),
        // which is only set once onCreateView has returned.
        initializeRecyclerView(savedInstanceState);
    }

    private void initializeRecyclerView(Bundle savedInstanceState)
    {
        // Any of these extras may be null. All four are passed unchanged to the
        // related-appointments request, and mVin is also the fallback id to listen to.
        mVin = getActivity().getIntent().getStringExtra("vin");
        mScheduled = getActivity().getIntent().getStringExtra("scheduled");
        mApptType = getActivity().getIntent().getStringExtra("status");
        mLotId = getActivity().getIntent().getStringExtra("lot");

        formListView = getView().findViewById(R.id.fragment_formlist);
        formListView.setNestedScrollingEnabled(true);
        formListView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        formListView.setItemAnimator(new DefaultItemAnimator());
        // Adds 15 pixels of space below the last row only.
        formListView.addItemDecoration(new BottomPaddingDecoration(15));
    }

    protected abstract void populateActionBtns();

    protected abstract void showToast();

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        retrieveForms();
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        for(Map.Entry<DatabaseReference,ChildEventListener> entry : mListenerMap.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        mListenerMap.clear();
    }

    protected abstract String getDatabaseReferenceURL(String companyId, String vin);

    private void startListeningForVin(String companyId, final String vinToListenTo) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getDatabaseReferenceURL(companyId, vinToListenTo));
        // A one-time read of the whole node, used only to show the subclass toast once the data
        // (even empty data) has arrived, provided the fragment is still resumed and attached.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if( active && getContext() != null)
                    showToast();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        });

        // Only a reference not yet in the map gets a child listener. The single-value read above
        // runs on every call regardless.
        if(!mListenerMap.containsKey(databaseReference)) {
            ChildEventListener listener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {
                    // Children delivered after pause are ignored. On the next resume a new
                    // listener is attached, and child-added fires again for every existing child.
                    if(!active)
                        return;
                    FormItem formItem = dataSnapshot.getValue(FormItem.class);

                    // The vin comes from the id being listened to, not from the stored data, so
                    // each row records which related vehicle it belongs to.
                    formItem.setVin(vinToListenTo);

                    List<FormItem> list = mAdapter.getList();

                    // A child missing a name, url, timestamp or user id is skipped, and so is one
                    // whose timestamp DateUtil cannot turn into a date.
                    if(formItem.getName() != null && formItem.getUrl() != null
                            && formItem.getTimeStamp() != null && formItem.getUserId() != null) {
                        if (DateUtil.getDate(formItem.getTimeStamp()) == null)
                            return;
                        // The returned member is unused here; bind looks it up again when the row
                        // is drawn.
                        ApplicationState.getInstance().getTeamMember(formItem.getUserId());
                        // The adapter's list survives pause, so this equality check keeps children
                        // that are replayed after a later resume from being listed twice.
                        if (!list.contains(formItem)) {
                            // New items go to the top, so rows appear in reverse order of arrival.
                            // The whole list is then redrawn and the action buttons refreshed.
                            list.add(0, formItem);
                            mAdapter.notifyDataSetChanged();
                            populateActionBtns();
                        }
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) { }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) { }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) { }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) { }
            };

            databaseReference.addChildEventListener(listener);
            mListenerMap.put(databaseReference, listener);
        }
    }

    protected abstract void populateSelectIcon(View itemView, int position);

    private void retrieveForms() {

        String companyId = ApplicationState.getInstance().getCompanyId();
        // The adapter and its list are created once and kept across pause and resume, so items
        // gathered earlier stay on screen.
        if( mAdapter == null) {
            mAdapter = new FormsAdapter(new ArrayList<FormItem>());
            formListView.setAdapter(mAdapter);
        }

        // Add Related vins
        Utils.postRelatedAppointments(mVin, mScheduled, mApptType, mLotId, new Callback<RelatedAppointmentResponse>() {
            @Override
            public void onResponse(Call<RelatedAppointmentResponse> call, Response<RelatedAppointmentResponse> response) {
                Log.d("CASEY_TEST", "RelatedAppointmentResponse: " + response);
                // onPause has already removed the listeners, so any attached by a late reply would
                // never be detached; the reply is ignored instead.
                if( !active )
                    return;

                RelatedAppointmentResponse r = response.body();
                // A returned id list replaces mVins and each of its ids is listened to, whether or
                // not it includes mVin. An empty list attaches nothing. Only a null body or a null
                // list falls back to mVin alone.
                if( r != null && r.vins != null) {
                    mVins = r.vins;
                    for(String vin : mVins)
                        startListeningForVin(companyId, vin);

                } else {
                    startListeningForVin(companyId, mVin);
                }
            }

            @Override
            public void onFailure(Call<RelatedAppointmentResponse> call, Throwable t) {
                Log.d("CASEY_TEST", "RelatedAppointmentResponse Failure: " + t.getMessage());
                // A fragment paused meanwhile attaches nothing; its next resume asks again.
                if( !active )
                    return;
                startListeningForVin(companyId, mVin);
            }
        });
    }

    //SPACER DECORATOR

    private class BottomPaddingDecoration extends RecyclerView.ItemDecoration {

        private final int bottomPadding;

        public BottomPaddingDecoration(int bottomPadding) {
            this.bottomPadding = bottomPadding;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Compares the row's layout position with the adapter's last index, so only the final
            // row gets the bottom gap. Every other row keeps zero offsets.
            if (((RecyclerView.LayoutParams) view.getLayoutParams())
                    .getViewLayoutPosition() == parent.getAdapter().getItemCount() - 1) {
                outRect.set(0, 0, 0, bottomPadding);
            }
        }

    }

    protected class FormListRecyclerViewHolder extends RecyclerView.ViewHolder {
        public TextView name, date, userName;
        public AvatarView userIcon;
        private LinearLayout selectableLayout;

        public FormListRecyclerViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.fragment_formlist_item_name);
            date = (TextView) itemView.findViewById(R.id.fragment_formlist_item_date);
            userName = (TextView) itemView.findViewById(R.id.fragment_formlist_item_userName);

            userIcon = (AvatarView) itemView.findViewById(R.id.fragment_formlist_item_UserIcon);

            selectableLayout = (LinearLayout) itemView.findViewById(R.id.fragment_formlist_item_selectable_layout);
        }

        void bind(final FormItem formItem, final int position) {
            name.setText(formItem.getName());

            date.setText(DateUtil.getDateAndTimeDescription(formItem.getTimeStamp()));

            // The user id is resolved to a team member at bind time, so a member that becomes
            // known later shows up when the row is rebound.
            TeamMember teamMember = ApplicationState.getInstance().getTeamMember(formItem.getUserId());

            if( teamMember != null) {
                userName.setText(teamMember.getName());
                CustomPicassoLoader customPicassoLoader = new CustomPicassoLoader();
                customPicassoLoader.loadImage(userIcon, teamMember.getImageUrl(), teamMember.getName());
            } else {
                // Without a known team member, the avatar falls back to a fixed drawable and the
                // user id is shown as the name.
                Drawable defaultTeamMemberDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cleardata_arrows_gray);
                userIcon.setImageDrawable(defaultTeamMemberDrawable);
                userName.setText(formItem.getUserId());
            }

            // The subclass sets the row's select icon based on its position.
            populateSelectIcon(itemView, position);

            // A new click listener replaces the old one each time the holder is rebound, so it
            // always opens the item currently bound.
            selectableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PdfViewActivity.class);
                    intent.putExtra("url", formItem.getUrl());
                    intent.putExtra("title", formItem.getName());
                    startActivity(intent);
                }
            });
        }
    }

    class FormsAdapter extends RecyclerView.Adapter<FormListRecyclerViewHolder> {

        /**
         * The same list object that getList returns. The fragment's child listener changes it
         * directly and then notifies the adapter.
         */
        private List<FormItem> list;

        FormsAdapter(List<FormItem> list){
            this.list = list;
        }

        @Override
        public FormListRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_formlist_item, parent, false);
            return new FormListRecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FormListRecyclerViewHolder holder, int position) {
            holder.bind(list.get(position), position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public List<FormItem> getList() {
            return list;
        }

        public FormItem getFormItem(int position) {
            return list.get(position);
        }

        /**
         * The holder bound at this adapter position, or null when that row is not laid out.
         */
        public FormListRecyclerViewHolder getRecyclerViewHolder(int position) {
            return (FormListRecyclerViewHolder) formListView.findViewHolderForAdapterPosition(position);
        }
    }
}
