/*
 * Holds process-wide app state: the company id, current user and a cached Firebase ID token, all
 * persisted in the default SharedPreferences, plus in-memory maps mirroring six Firebase Realtime
 * Database lists. wireFBListeners builds a FirebaseRecyclerOptions and an FBListener for each
 * list, and a ListContext for each filterable list. startListening attaches each FBListener to its
 * snapshot array, whose change events keep that listener's item map current and are passed on to
 * registered FBUpdateCallbacks. A shared counter of pending first loads marks the app initialized
 * once all six lists have reported data or an error. The listener fields stay null until
 * wireFBListeners runs, so it must come before startListening, the getters and callback
 * registration.
 */
package com.client.clearplan.cleardata.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.client.clearplan.cleardata.CleardataApplication;
import com.client.clearplan.cleardata.objects.lineup.LineupDef;
import com.client.clearplan.cleardata.objects.lineup.Location;
import com.client.clearplan.cleardata.objects.lineup.Tag;
import com.client.clearplan.cleardata.objects.user.TeamMember;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class to hold app state data like company, current user and the Firebase-backed lists.
 */

public class ApplicationState {
    /**
     * The single instance, created lazily by getInstance with double-checked locking on the class
     * object.
     */
    private static ApplicationState instance;

    /**
     * Read from preferences on every call, so the value survives process restarts; it returns an
     * empty string if never set. wireFBListeners builds the company-scoped paths from it, so it
     * must be set before wiring.
     */
    public String getCompanyId() {
        return getPreferences().getString("companyId", "");
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following getCompanyId already sees the new value.
     */
    public void setCompanyId(String companyId) {
        getPreferences().edit().putString("companyId", companyId).apply();
    }

    public String getCurrentUser() {
        return getPreferences().getString("currentUser", "");
    }

    public void setCurrentUser(String currentUser) {
        getPreferences().edit().putString("currentUser", currentUser).apply();
    }

    /**
     * Depends on the static application context in CleardataApplication being set before any
     * preference is read or written.
     */
    private SharedPreferences getPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(CleardataApplication.applicationContext);
    }

    public static ApplicationState getInstance(){
        return getInstance(true);
    }

    /**
     * The flag only matters on the call that creates the instance; later calls return the existing
     * one whatever they pass. For example, if getInstance(false) runs first, a later getInstance()
     * leaves the lists unwired until wireFBListeners is called directly.
     */
    public static ApplicationState getInstance(boolean wireFBListeners) {
        if(instance == null){
            synchronized (ApplicationState.class) {
                if (instance == null) {
                    instance = new ApplicationState();
                    if (wireFBListeners) {
                        instance.wireFBListeners();
                    }
                }
            }
        }
        return instance;
    }

    //DATABASE Objects.
    private DatabaseReference lineupsDatabaseRef;
    private FBListener<LineupDef> lineupDefListener;
    private DatabaseReference lotDatabaseRef;
    private FBListener<Location> locationListener;
    private DatabaseReference teamDBRef;
    private FBListener<TeamMember> teamListener;
    private DatabaseReference tagsDBRef;
    private FBListener<Tag> tagsListener;
    private DatabaseReference propertyDBRef;
    private FBListener<Map<String, Long>> propertyStatesListener;
    private DatabaseReference releaseDBRef;
    private FBListener<Map<String, Long>> releaseStatesListener;
    /**
     * Set to true when the pending counter reaches zero and reset by wireFBListeners;
     * addAppInitializationListener reads it to decide whether to fire at once.
     */
    private boolean applicationInitialized = false;
    /**
     * Raw map keyed by FilterService.FILTERABLE_LISTS with ListContext values; getListContext
     * casts on the way out.
     */
    private Map listContexts;
    private int pendingInitializationCalls;
    /**
     * Only one listener is held at a time, so registering a second before initialization completes
     * replaces the first.
     */
    private AppInitializionListener initializionListener;

    /**
     * Only builds the references, options and listeners; nothing is received until startListening
     * attaches them.
     */
    public void wireFBListeners(){
        //We're waiting on 6 different FB listeners to get data down before app is 100% init
        pendingInitializationCalls = 6;
        // A second wiring (a new login in the same process) waits for the new listeners too.
        applicationInitialized = false;
        String companyId = getCompanyId();
        // The lineup definitions and the property and release state lists use URLs without the
        // company id, while lots, team and tags are scoped to the stored company.
        lineupsDatabaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLineupDefURL());
        FirebaseRecyclerOptions<LineupDef> options = new FirebaseRecyclerOptions.Builder<LineupDef>()
                .setQuery(lineupsDatabaseRef, LineupDef.class)
                .build();

        lotDatabaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getLotsURL(companyId));
        FirebaseRecyclerOptions<Location> optionsLocations = new FirebaseRecyclerOptions.Builder<Location>()
                .setQuery(lotDatabaseRef, Location.class)
                .build();

        teamDBRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getTeamURL(companyId));
        FirebaseRecyclerOptions<TeamMember> optionsTeam = new FirebaseRecyclerOptions.Builder<TeamMember>()
                .setQuery(teamDBRef, TeamMember.class)
                .build();

        tagsDBRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getTagsURL(companyId));
        FirebaseRecyclerOptions<Tag> optionsTags = new FirebaseRecyclerOptions.Builder<Tag>()
                .setQuery(tagsDBRef, Tag.class)
                .build();

        propertyDBRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getPropertyStatesURL());
        // A custom parser is needed because these nodes hold plain maps rather than model classes;
        // a child whose value is null becomes an empty map instead of null.
        FirebaseRecyclerOptions<Map<String, Long>> optionsPropertyStates = new FirebaseRecyclerOptions.Builder<Map<String, Long>>()
                .setQuery(propertyDBRef, new SnapshotParser<Map<String, Long>>() {
                    @Override
                    public Map<String, Long> parseSnapshot(DataSnapshot snapshot) {
                        if(snapshot.getValue() != null){
                            return (Map)snapshot.getValue();
                        }else{
                            return new HashMap<>();
                        }
                    }
                })
                .build();

        releaseDBRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FBObjectUtil.getReleaseStatesURL());
        FirebaseRecyclerOptions<Map<String, Long>> optionsReleaseStates = new FirebaseRecyclerOptions.Builder<Map<String, Long>>()
                .setQuery(releaseDBRef, new SnapshotParser<Map<String, Long>>() {
                    @Override
                    public Map<String, Long> parseSnapshot(DataSnapshot snapshot) {
                        if(snapshot.getValue() != null){
                            return (Map)snapshot.getValue();
                        }else{
                            return new HashMap<>();
                        }
                    }
                })
                .build();
        lineupDefListener = new FBListener<LineupDef>(options);
        locationListener = new FBListener<Location>(optionsLocations);
        teamListener = new FBListener<TeamMember>(optionsTeam);
        tagsListener = new FBListener<Tag>(optionsTags);
        releaseStatesListener = new FBListener<Map<String, Long>>(optionsReleaseStates);
        propertyStatesListener = new FBListener<Map<String, Long>>(optionsPropertyStates);

        // New contexts are created on every wiring, so any filter state in the previous ones is
        // dropped. Only these three lists get a context.
        listContexts = new HashMap<FilterService.FILTERABLE_LISTS, ListContext>();
        listContexts.put(FilterService.FILTERABLE_LISTS.LINEUP, new ListContext());
        listContexts.put(FilterService.FILTERABLE_LISTS.RELEASE, new ListContext());
        listContexts.put(FilterService.FILTERABLE_LISTS.PP, new ListContext());
    }

    /**
     * Each FBListener skips registration if it is already attached, so calling this twice does not
     * double the events.
     */
    public void startListening(){
        locationListener.startListening();
        lineupDefListener.startListening();
        teamListener.startListening();
        tagsListener.startListening();
        releaseStatesListener.startListening();
        propertyStatesListener.startListening();
    }

    /**
     * Detaches all six lists; their item maps keep the last received data.
     */
    public void stopListening(){
        locationListener.stopListening();
        lineupDefListener.stopListening();
        teamListener.stopListening();
        tagsListener.stopListening();
        releaseStatesListener.stopListening();
        propertyStatesListener.stopListening();
    }

    /**
     * Each call appends to the list, so a callback added twice is notified twice per change.
     */
    public void addLocationCallback(FBUpdateCallback<Location> callback){
        locationListener.addCallback(callback);
    }



    /**
     * If initialization has already finished, the listener fires immediately and nothing is
     * stored. Otherwise it is kept and fired later by onDataChanged when the counter reaches zero.
     * Passing null while not yet initialized clears any stored listener.
     */
    public void addAppInitializationListener(AppInitializionListener listener) {
        if(applicationInitialized){
            if(listener != null)
                listener.applicationInitialized();
            this.initializionListener = null;
        }else{
            this.initializionListener = listener;
        }
    }


    public interface AppInitializionListener{
        void applicationInitialized();
    }

    public void addLineupDefCallback(FBUpdateCallback<LineupDef> callback){
        lineupDefListener.addCallback(callback);
    }

    public Map<String, LineupDef> getLineupDefinitions(){
        return lineupDefListener.getItems();
    }

    public Map<String, Location> getLots() {
        return locationListener.getItems();
    }

    public Map<String, Long> getReleaseStates() {
        // The items map is keyed by child name; the "states" child holds a name-to-number map.
        // This returns null until that child has arrived.
        return releaseStatesListener.getItems().get("states");
    }

    /**
     * Reverse lookup by linear search: it returns the first name whose number equals state. For
     * example, with states {"A": 4} and state 4L it returns "A". If two names share a number, the
     * one met first in the map's iteration wins. Null input, a missing "states" child or no match
     * all give an empty string.
     */
    public String getReleaseStateName(Long state) {
        if (state == null) return "";

        Map<String, Long> states = releaseStatesListener.getItems().get("states");
        if (states == null) return "";

        for(Map.Entry<String, Long> entry : states.entrySet()) {
            if (entry.getValue().equals(state)) {
                return entry.getKey();
            }
        }

        return "";
    }

    /**
     * Same reverse lookup as getReleaseStateName, run over the property states list.
     */
    public String getPropertyStateName(Long state) {
        if (state == null) return "";

        Map<String, Long> states = propertyStatesListener.getItems().get("states");
        if (states == null) return "";

        for(Map.Entry<String, Long> entry : states.entrySet()) {
            if (entry.getValue().equals(state)) {
                return entry.getKey();
            }
        }

        return "";
    }

    public Map<String, Long> getPropertyStates() {
        return propertyStatesListener.getItems().get("states");
    }

    public Map<String, TeamMember> getTeam() {
        return teamListener.getItems();
    }

    public TeamMember getTeamMember(final String id) {
        if (id == null) return null;

        Map<String, TeamMember> team = getTeam();
        return team.get(id.replace(".",","));
    }

    public Map<String, Tag> getTags() {
        return tagsListener.getItems();
    }

    /**
     * Inner, non-static class, so its callbacks can update the outer pending counter,
     * initialization flag and initialization listener.
     */
    class FBListener<T> implements ChangeEventListener {
        FirebaseRecyclerOptions<T> options;
        Map<String, T> items;
        private List<FBUpdateCallback<T>> callbacks;
        private boolean loaded;

        FBListener(FirebaseRecyclerOptions<T> options){
            this.options = options;
            items = new HashMap<String, T>();
            callbacks = new ArrayList<FBUpdateCallback<T>>();
        }

        /**
         * The isListening check prevents registering the same listener twice on one snapshot
         * array.
         */
        public void startListening(){
            if(!options.getSnapshots().isListening(this)){
                options.getSnapshots().addChangeEventListener(this);
            }
        }

        public void addCallback(FBUpdateCallback<T> callback){
            callbacks.add(callback);
        }

        public void stopListening(){
            options.getSnapshots().removeChangeEventListener(this);
        }

        /**
         * ADDED and CHANGED store the parsed object at newIndex under the child key, REMOVED
         * deletes by key, and MOVED is ignored because a key-based map has no order. After every
         * event, each callback receives the whole map, so an initial load of n children triggers n
         * rounds of callbacks.
         */
        @Override
        public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {

            switch (type) {
                case ADDED:
                    items.put(snapshot.getKey(), options.getSnapshots().get(newIndex));
                    break;
                case CHANGED:
                    items.put(snapshot.getKey(), options.getSnapshots().get(newIndex));
                    break;
                case REMOVED:
                    items.remove(snapshot.getKey());
                    break;
                case MOVED:
                    break;
                default:
                    // Reached only if ChangeEventType gains a value not handled above.
                    throw new IllegalStateException("Incomplete case statement");
            }
            if(callbacks.size() > 0){
                for (FBUpdateCallback<T> callback : callbacks) {
                    callback.itemsUpdated(items);
                }
            }
        }

        /**
         * Returns the live internal map rather than a copy, so callers see later updates, and any
         * change they make alters the cached list.
         */
        public Map<String, T> getItems(){
            return items;
        }

        @Override
        public void onDataChanged() {
            // Each of the six listeners decrements the shared counter once, on its first load. The
            // counter starts at 6 in wireFBListeners.
            if (loaded) return;
            // The per-listener flag stops later data batches from decrementing again. For example,
            // with the counter at 6, five loaded lists bring it to 1, and the sixth brings it to 0
            // and marks the app initialized.
            loaded = true;
            pendingInitializationCalls --;

            if(pendingInitializationCalls == 0){
                applicationInitialized = true;
                if(initializionListener != null){
                    // The listener is cleared right after it fires, so it runs only once per
                    // registration.
                    initializionListener.applicationInitialized();
                    initializionListener = null;
                }
            }
        }

        @Override
        public void onError(DatabaseError e) {
            // A failed list counts as loaded (empty), so initialization still completes.
            onDataChanged();
        }
    }


    public boolean isIdTokenValid(){
        // Validity is measured from when setIdToken stored the token, not from the token's own
        // expiry: 3,540,000 ms is 59 × 60 × 1000.
        return System.currentTimeMillis() < getIdTokenTime() + 3540000; //59 minutes
    }

    public String getIdToken() {
        return getPreferences().getString("idToken", "");
    }

    public long getIdTokenTime() {
        // Defaults to 0 when nothing is stored, so a missing token counts as expired.
        return getPreferences().getLong("idTokenTime", 0);
    }

    public void setIdToken(String token) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // The timestamp and the token are written in one editor, so both are applied together.
        editor.putLong("idTokenTime", System.currentTimeMillis());
        editor.putString("idToken", token);
        editor.apply();
    }

    public interface FirebaseIdTokenRetriever{
        void onFirebaseIdTokenRetrieved(String token);
    }

    /**
     * When the cached token is still valid, the callback runs synchronously. Otherwise the token
     * is refreshed with forceRefresh true. In both cases the callback runs exactly once and is
     * given the stored token; after a failed refresh that is whatever was saved before, possibly
     * expired or empty. A signed-in user is required, because the result of getCurrentUser is
     * dereferenced.
     */
    public void retrieveFirebaseIdToken(final FirebaseIdTokenRetriever callback){
        if(getInstance().isIdTokenValid()){
            callback.onFirebaseIdTokenRetrieved(getIdToken());
        }else {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                // Get token and update data store
                                GetTokenResult result = task.getResult();
                                if(getInstance() != null)
                                    getInstance().setIdToken(result.getToken());
                            }
                            callback.onFirebaseIdTokenRetrieved(getIdToken());
                        }
                    });
        }
    }

    public interface FBUpdateCallback<T>{
        void itemsUpdated(Map<String, T> items);
    }

    /**
     * Returns null before wiring, and for any list other than the three registered in
     * wireFBListeners.
     */
    public ListContext getListContext(FilterService.FILTERABLE_LISTS list) {
        return (ListContext)listContexts.get(list);
    }
}
