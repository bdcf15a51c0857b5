/*
 * Builds, holds and persists the on/off states of filter groups for three lists (lineup, release,
 * property), and tests objects against them. Groups are built from ApplicationState data (lots,
 * lineup definitions, release and property states) plus fixed status sets. Each filter's active
 * flag is then restored by name from JSON saved in the default SharedPreferences. The singleton
 * keeps one map per list, keyed by enum name; onMessageEvent changes it, and saveFilters writes
 * every list back to preferences and to the static maps that later rebuilds restore from. The
 * static initializer reads preferences at class load, so the application context must already be
 * set.
 */
package com.client.clearplan.cleardata.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.client.clearplan.cleardata.CleardataApplication;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.events.FilterEvent;
import com.client.clearplan.cleardata.objects.filter.AbstractFilter;
import com.client.clearplan.cleardata.objects.filter.LocationFilter;
import com.client.clearplan.cleardata.objects.filter.PersistFilter;
import com.client.clearplan.cleardata.objects.filter.StateFilter;
import com.client.clearplan.cleardata.objects.filter.StatusFilter;
import com.client.clearplan.cleardata.objects.filter.TaskFilter;
import com.client.clearplan.cleardata.objects.lineup.LineupDef;
import com.client.clearplan.cleardata.objects.lineup.Location;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description: Manages filters for all the lists in app.
 */

public class FilterService {

    /**
     * The three location keys share the value "Locations". Groups stored under LOCATIONS by the
     * builders are therefore found by restoreSavedFilters under RELEASE_LOCATIONS and
     * PROPERTY_LOCATIONS; changing one of them alone would split those lookups.
     */
    public static final String LOCATIONS = "Locations";
    public static final String TASK = "Tasks";
    public static final String PROPERTY_LOCATIONS = "Locations";
    /**
     * These strings are category keys both in the live maps and in the saved JSON, so renaming one
     * orphans the states already saved for that category.
     */
    public static final String PROPERTY_STATUS = "Property Disposition";
    public static final String PROPERTY_STATE = "Property States";
    public static final String RELEASE_LOCATIONS = "Locations";
    public static final String RELEASE_STATUS = "Release Disposition";
    public static final String RELEASE_STATE = "Release States";

    /**
     * Enum names are the keys of the filters map, the suffixes of the preference keys, and the
     * input to valueOf in saveFilters, so renaming a constant loses its saved filters.
     */
    public enum FILTERABLE_LISTS {
        LINEUP,
        RELEASE,
        PP
    }

    /**
     * Each list's JSON is stored under this prefix plus "." plus the enum name, for example the
     * prefix followed by ".RELEASE".
     */
    static final String PREF_FILTERS_SAVED = "com.client.clearplan.cleardata.filtersSaved";

    private static FilterService instance = null;
    /**
     * These maps are filled when the class loads and replaced by every saveFilters, so later
     * restores use the states saved last.
     */
    private static HashMap<String, List<PersistFilter>> PERSISTED_FILTERS_LINEUP = new HashMap<>();
    private static HashMap<String, List<PersistFilter>> PERSISTED_FILTERS_RELEASE = new HashMap<>();
    private static HashMap<String, List<PersistFilter>> PERSISTED_FILTERS_PROPERTY = new HashMap<>();

    /**
     * LinkedHashSet keeps insertion order, so status filters are built in the order listed here.
     */
    private static Set<String> ReleaseStatuses = new LinkedHashSet<>(
            Arrays.asList("ready", "pending", "transport", "redemption", "delivery"));

    private static Set<String> PropertyStatuses = new LinkedHashSet<>(
            Arrays.asList("stored", "disposal", "redemption"));

    /**
     * Live filter state, keyed by list enum name, then by category name, then holding the filters
     * in build order; getFilters hands out these same inner maps.
     */
    Map<String, Map<String, List<AbstractFilter>>> filters = new HashMap<>();

    private static final GsonBuilder GSON_BUILDER = new GsonBuilder();
    /**
     * Keys here are plain strings, so complex-key serialization does not change the output; pretty
     * printing only affects the stored text.
     */
    private static final Gson GSON = GSON_BUILDER.enableComplexMapKeySerialization().setPrettyPrinting().create();

    static {
        // Runs once when the class loads. An absent or empty preference keeps the empty map, so
        // nothing is restored for that list.
        String preferenceSaved = getPreferences().getString(PREF_FILTERS_SAVED + "." + FILTERABLE_LISTS.LINEUP, "");
        if(preferenceSaved !=null && !preferenceSaved.isEmpty()){
            Type type = new TypeToken<HashMap<String, List<PersistFilter>>>() {}.getType();
            PERSISTED_FILTERS_LINEUP = GSON.fromJson(preferenceSaved, type);
        }

        preferenceSaved = getPreferences().getString(PREF_FILTERS_SAVED + "." + FILTERABLE_LISTS.RELEASE, "");
        if(preferenceSaved !=null && !preferenceSaved.isEmpty()){
            Type type = new TypeToken<HashMap<String, List<PersistFilter>>>() {}.getType();
            PERSISTED_FILTERS_RELEASE = GSON.fromJson(preferenceSaved, type);
        }

        preferenceSaved = getPreferences().getString(PREF_FILTERS_SAVED + "." + FILTERABLE_LISTS.PP, "");
        if(preferenceSaved !=null && !preferenceSaved.isEmpty()){
            Type type = new TypeToken<HashMap<String, List<PersistFilter>>>() {}.getType();
            PERSISTED_FILTERS_PROPERTY = GSON.fromJson(preferenceSaved, type);
        }
    }

    /**
     * Rebuilds the filters of all lists and restores their saved active states.
     */
    public void refreshFiltersFromFirebase(){
        // Restore runs on the freshly built groups before they replace the old map, so active
        // states come from the last saveFilters and not from the map being discarded.
        Map<String, List<AbstractFilter>> listMap = getFilters_(FILTERABLE_LISTS.LINEUP);
        restoreSavedFilters(listMap, FILTERABLE_LISTS.LINEUP);
        filters.put(FILTERABLE_LISTS.LINEUP.name(), listMap);

        listMap = getFilters_(FILTERABLE_LISTS.RELEASE);
        restoreSavedFilters(listMap, FILTERABLE_LISTS.RELEASE);
        filters.put(FILTERABLE_LISTS.RELEASE.name(), listMap);

        listMap = getFilters_(FILTERABLE_LISTS.PP);
        restoreSavedFilters(listMap, FILTERABLE_LISTS.PP);
        filters.put(FILTERABLE_LISTS.PP.name(), listMap);
    }

    /**
     * Performs the same rebuild as refreshFiltersFromFirebase once, when the singleton is created.
     * ApplicationState must already hold lots, because getLocationFilters iterates them without a
     * null check.
     */
    private FilterService(){
        Map<String, List<AbstractFilter>> listMap = getFilters_(FILTERABLE_LISTS.LINEUP);
        restoreSavedFilters(listMap, FILTERABLE_LISTS.LINEUP);
        filters.put(FILTERABLE_LISTS.LINEUP.name(), listMap);

        listMap = getFilters_(FILTERABLE_LISTS.RELEASE);
        restoreSavedFilters(listMap, FILTERABLE_LISTS.RELEASE);
        filters.put(FILTERABLE_LISTS.RELEASE.name(), listMap);

        listMap = getFilters_(FILTERABLE_LISTS.PP);
        restoreSavedFilters(listMap, FILTERABLE_LISTS.PP);
        filters.put(FILTERABLE_LISTS.PP.name(), listMap);
    }

    /**
     * Singleton, returns instance of self.
     * @return instance of FilterService
     */
    public static FilterService getInstance(){
        // Created on the first call and then reused.
        if(instance == null)
            instance = new FilterService();
        return instance;
    }

    /**
     * Applies or resets filters according to the event, then saves them.
     * @param event event dispached from the view controller to update the filters.
     */
    public void onMessageEvent(final FilterEvent event) {
        // APPLY copies only active flags onto the existing filter objects. An action that is
        // neither APPLY nor RESET leaves the filters untouched but still triggers the save below.
        if(event.getAction() == FilterEvent.ACTION.APPLY)
            copyFilters(event);
        if(event.getAction() == FilterEvent.ACTION.RESET) {
            // RESET swaps in freshly built filters without restoring them, so they keep their
            // constructor defaults, and the save below overwrites the stored states for that list.
            filters.put(event.getType().name(), getFilters_(event.getType()));
        }
        // Saves all three lists, not only the one the event targeted.
        saveFilters();
    }

    /**
     * Iterate all the filters, match the name with the incoming filters and set their active state.
     * @param event event data.
     */
    private void copyFilters(FilterEvent event) {
        // The event's list must already be in the map. Incoming must also hold a list for every
        // stored category, because each inFilters list is iterated without a null check.
        Map<String, List<AbstractFilter>> map = filters.get(event.getType().name());
        Map<String, List<AbstractFilter>> incoming = event.getFilters();
        for (Map.Entry<String, List<AbstractFilter>> groupedFilters : map.entrySet()) {

            List<AbstractFilter> inFilters = incoming.get(groupedFilters.getKey());
            List<AbstractFilter> filters = groupedFilters.getValue();
            for (AbstractFilter inFilter : inFilters) {
                // Matching uses AbstractFilter.equals through indexOf. Incoming filters with no
                // equal stored filter are ignored, and stored filters absent from the event keep
                // their state.
                if(filters.indexOf(inFilter) != -1){
                    filters.get(filters.indexOf(inFilter)).setActive(inFilter.getActive());
                }
            }
        }

    }

    /**
     * Get the filters for the list we are filtering. (lineup, release, property)
     *
     * @param filterable_lists The list that we want filters for
     * @return filters matching the requested list view
     */
    public Map<String, List<AbstractFilter>> getFilters(FILTERABLE_LISTS filterable_lists) {
        // Returns the live map, so a caller that changes active flags changes the service state
        // without saving it.
        return filters.get(filterable_lists.name());
    }

    /**
     * Save the filters in shared preference. Saves the filter names so it can be distinguished
     */
    private void saveFilters(){
        for (Map.Entry<String, Map<String, List<AbstractFilter>>> entry : filters.entrySet()) {
            String key = entry.getKey();
            Map<String, List<AbstractFilter>> filterMap = entry.getValue();

            // Through PersistFilter, only what that class keeps survives; restoring later matches
            // entries by name alone.
            HashMap<String, List<PersistFilter>> persistMap = new HashMap<>();
            for (Map.Entry<String, List<AbstractFilter>> listEntry : filterMap.entrySet()) {
                List<AbstractFilter> filterList = listEntry.getValue();
                List<PersistFilter> persistFilters = new ArrayList<>();
                for(int i = 0; i < filterList.size(); i++)
                {
                    persistFilters.add(new PersistFilter(filterList.get(i)));
                }
                persistMap.put(listEntry.getKey(), persistFilters);
            }

            Type type = new TypeToken<HashMap<String, List<PersistFilter>>>() {}.getType();
            String json = GSON.toJson(persistMap, type);
            // apply writes asynchronously. The in-memory maps assigned next are what this process
            // restores from on the next rebuild.
            PreferenceManager.getDefaultSharedPreferences(CleardataApplication.applicationContext).edit().putString(PREF_FILTERS_SAVED + "." + key, json).apply();
            // This works because every key in filters is an enum name; any other key would make
            // valueOf throw.
            switch (FILTERABLE_LISTS.valueOf(key)) {
                case LINEUP: PERSISTED_FILTERS_LINEUP = persistMap; break;
                case RELEASE: PERSISTED_FILTERS_RELEASE = persistMap; break;
                case PP: PERSISTED_FILTERS_PROPERTY = persistMap; break;
            }
        }
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CleardataApplication.applicationContext);
    }

    /**
     * Get the properties for FILTERABLE_LISTS
     *
     * @param filterableListType the list type
     * @return filters matching the requested list view
     */
    private static Map<String, List<AbstractFilter>> getFilters_(FILTERABLE_LISTS filterableListType) {
        // All three constants are handled, so the trailing null is reached only by a value outside
        // these cases.
        switch (filterableListType) {
            case LINEUP:
                return getLineupFilters();
            case RELEASE:
                return getReleaseFilters();
            case PP:
                return getPropertyFilters();
        }
        return null;
    }

    /**
     * Lineup filters for Location and Tasks
     * @return Filters for Location and Tasks
     */
    public static Map<String, List<AbstractFilter>> getLineupFilters() {
        Map<String, List<AbstractFilter>> groups = new LinkedHashMap<>();
        // LinkedHashMap keeps Locations first and Tasks second, which is also the order in which
        // checkFilters evaluates the groups.
        groups.put(LOCATIONS, getLocationFilters());

        List<AbstractFilter> filters = new ArrayList<>();
        for (Map.Entry<String, LineupDef> stringLineupDefEntry : ApplicationState.getInstance().getLineupDefinitions().entrySet()) {
            // Each task filter gets the definition's display name and its map key. The order
            // follows the iteration order of the definitions map.
            TaskFilter filter = new TaskFilter(stringLineupDefEntry.getValue().getName(), stringLineupDefEntry.getKey());
            filters.add(filter);
        }
        groups.put(TASK, filters);

        return groups;
    }

    /**
     * getReleaseFilters by location and status
     * @return Filters for location and status
     */
    public static Map<String, List<AbstractFilter>> getReleaseFilters() {
        Map<String, List<AbstractFilter>> groups = new LinkedHashMap<>();
        groups.put(LOCATIONS, getLocationFilters());

        List<AbstractFilter> filters = new ArrayList<>();
        for (String status : ReleaseStatuses) {
            filters.add(new StatusFilter(status));
        }
        groups.put(RELEASE_STATUS, filters);

        filters = new ArrayList<>();
        // A null map still yields an empty states group, so the category key always exists for
        // later lookups.
        Map<String, Long> releaseStates = ApplicationState.getInstance().getReleaseStates();
        if(releaseStates != null) {
            Set<Map.Entry<String, Long>> set = releaseStates.entrySet();
            List<Map.Entry<String, Long>> list = new ArrayList<>(set);
            // States are sorted ascending by their Long value, and only the keys become filters.
            // For example, {"a"=3, "b"=1} gives filters b then a.
            Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });

            for (Map.Entry<String, Long> stateEntry : list) {
                filters.add(new StateFilter(stateEntry.getKey()));
            }
        }
        groups.put(RELEASE_STATE, filters);

        return groups;
    }

    /**
     * get Property Filters by location and status
     * @return Filters for location and status
     */
    public static Map<String, List<AbstractFilter>> getPropertyFilters() {
        // Same layout as getReleaseFilters, using the property status set and the property states,
        // sorted the same way.
        Map<String, List<AbstractFilter>> groups = new LinkedHashMap<>();
        groups.put(LOCATIONS, getLocationFilters());

        List<AbstractFilter> filters = new ArrayList<>();
        for (String status : PropertyStatuses) {
            filters.add(new StatusFilter(status));
        }
        groups.put(PROPERTY_STATUS, filters);

        filters = new ArrayList<>();
        Map<String, Long> propertyStates = ApplicationState.getInstance().getPropertyStates();
        if(propertyStates != null) {
            Set<Map.Entry<String, Long>> set = propertyStates.entrySet();
            List<Map.Entry<String, Long>> list = new ArrayList<>(set);
            Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });

            for (Map.Entry<String, Long> stateEntry : list) {
                filters.add(new StateFilter(stateEntry.getKey()));
            }
        }
        groups.put(PROPERTY_STATE, filters);

        return groups;
    }

    private static List<AbstractFilter> getLocationFilters() {
        // ApplicationState must have lots loaded before any filter build, because the map is
        // iterated directly.
        Map<String, Location> lots = ApplicationState.getInstance().getLots();

        List<AbstractFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Location> stringLotEntry : lots.entrySet()) {
            filters.add(new LocationFilter(stringLotEntry.getValue().getName()));
        }
        // One extra filter is always appended after the lot names, so the location group is never
        // empty, even with no lots.
        filters.add(new LocationFilter("Empty Lot"));
        return filters;
    }

    /**
     * Restores the saved active states onto the given filters, category by category.
     *
     * @param filters Filterlist that will be processed
     * @param filterableListType enum type so we can select type of list - Lineup, Property etc.
     */
    private void restoreSavedFilters(Map<String, List<AbstractFilter>> filters,
                                     FILTERABLE_LISTS filterableListType) {
        // Each category is restored separately from its list's own persisted map; the default
        // branch does nothing.
        HashMap<String, List<PersistFilter>> persistFiltersMap;
        switch (filterableListType) {
            case LINEUP:
                persistFiltersMap = PERSISTED_FILTERS_LINEUP;
                restoreToSavedFilter(persistFiltersMap, filters.get(TASK), TASK);
                restoreToSavedFilter(persistFiltersMap, filters.get(LOCATIONS), LOCATIONS);
                break;
            case RELEASE:
                persistFiltersMap = PERSISTED_FILTERS_RELEASE;
                restoreToSavedFilter(persistFiltersMap, filters.get(RELEASE_LOCATIONS), RELEASE_LOCATIONS);
                restoreToSavedFilter(persistFiltersMap, filters.get(RELEASE_STATUS), RELEASE_STATUS);
                restoreToSavedFilter(persistFiltersMap, filters.get(RELEASE_STATE), RELEASE_STATE);
                break;
            case PP:
                persistFiltersMap = PERSISTED_FILTERS_PROPERTY;
                restoreToSavedFilter(persistFiltersMap, filters.get(PROPERTY_LOCATIONS), PROPERTY_LOCATIONS);
                restoreToSavedFilter(persistFiltersMap, filters.get(PROPERTY_STATUS), PROPERTY_STATUS);
                restoreToSavedFilter(persistFiltersMap, filters.get(PROPERTY_STATE), PROPERTY_STATE);
                break;
            default:

        }
    }

    private void restoreToSavedFilter(Map<String, List<PersistFilter>> persistFiltersMap, List<AbstractFilter> firebaseFilters, String category) {
        // A missing persisted map or a missing category group leaves those filters at their
        // defaults.
        if(persistFiltersMap == null || firebaseFilters == null)return;
        for (AbstractFilter firebaseFilter : firebaseFilters) {
            restoreToSavedFilter(persistFiltersMap, firebaseFilter, category);
        }
    }

    /**
     * Find the filter that matches the category being searched. Then iterate through filters names to find
     * the provided filter and update the filter accordingly.
     * @param persistFiltersMap Filters from shared preference
     * @param filter filter to update
     * @param category category of the filter
     */
    private void restoreToSavedFilter(Map<String, List<PersistFilter>> persistFiltersMap, AbstractFilter filter, String category) {
        // The first saved entry with an equal name wins. Filters with no saved entry keep their
        // current state, so newly added lots or tasks start at their defaults.
        if (persistFiltersMap.containsKey(category)) {
            List<PersistFilter> savedFilters = persistFiltersMap.get(category);
            for (PersistFilter savedFilter : savedFilters) {
                if(savedFilter.name.equals(filter.name)){
                    filter.setActive(savedFilter.getActive());
                    break;
                }
            }

        }
    }

    public boolean isAnyFilterSet(FILTERABLE_LISTS filterableListType) {
        Map<String, List<AbstractFilter>> filterMap = getFilters(filterableListType);
        return isAnyFilterSet(filterMap);
    }

    /**
     * Returns a new list holding the live filter objects. The category must exist in the list's
     * map, or iteration fails on null.
     */
    public List<AbstractFilter> getActiveFilters(FILTERABLE_LISTS filterableListType, String category){
        List<AbstractFilter> filters = new ArrayList<>();
        Map<String, List<AbstractFilter>> filterMap = getFilters(filterableListType);
        for (AbstractFilter abstractFilter : filterMap.get(category)) {
            if(abstractFilter.getActive())
                filters.add(abstractFilter);
        }
        return filters;
    }

    /**
     * Has the same category requirement as getActiveFilters, and returns true at the first active
     * filter.
     */
    public boolean isAnyFilterSetForCategory(FILTERABLE_LISTS filterableListType, String category){
        Map<String, List<AbstractFilter>> filterMap = getFilters(filterableListType);
        for (AbstractFilter abstractFilter : filterMap.get(category)) {
            if(abstractFilter.getActive() == true)
                return true;
        }
        return false;
    }

    public boolean isAnyFilterSetForCategory(List<AbstractFilter> filters){
        for (AbstractFilter abstractFilter : filters) {
            if(abstractFilter.getActive() == true)
                return true;
        }
        return false;
    }

    /**
     * True if any filter in any category is active; an empty map gives false.
     */
    public boolean isAnyFilterSet(Map<String, List<AbstractFilter>> filterMap) {
        for (Map.Entry<String, List<AbstractFilter>> groupedFilters : filterMap.entrySet()) {
            if(isAnyFilterSetForCategory(groupedFilters.getValue())){
                return true;
            }
        }
        return false;
    }

    public boolean isAnyLocationFilterSet(FILTERABLE_LISTS filterableListType, Map<String, List<AbstractFilter>> filterMap){
        // Returns true when no filter is active at all. Otherwise it reports whether a location
        // filter is active; for example, with only a status filter active it gives false.
        if(!isAnyFilterSet(filterMap))return true;
        switch (filterableListType) {
            case LINEUP:
                return isAnyFilterSetForCategory(filterMap.get(LOCATIONS));
            case RELEASE:
                return isAnyFilterSetForCategory(filterMap.get(RELEASE_LOCATIONS));
            case PP:
                return isAnyFilterSetForCategory(filterMap.get(PROPERTY_LOCATIONS));
        }
        return true;
    }

    public boolean isAnyDispositionFilterSet(FILTERABLE_LISTS filterableListType, Map<String, List<AbstractFilter>> filterMap){
        // Uses the same no-filters shortcut. LINEUP builds no disposition group, so there any
        // active filter gives true.
        if(!isAnyFilterSet(filterMap))return true;
        switch (filterableListType) {
            case LINEUP:
                return true;
            case RELEASE:
                return isAnyFilterSetForCategory(filterMap.get(RELEASE_STATUS));
            case PP:
                return isAnyFilterSetForCategory(filterMap.get(PROPERTY_STATUS));
        }
        return false;
    }

    /**
     * A category passes if none of its filters is active or one of its active filters matches.
     * If any category does not pass, it returns false.
     *
     * @param filterableListType filter type. Eg, FILTERABLE_LISTS
     * @param object the input object
     * @return true if satisies all the conditions, else false.
     */
    public boolean checkFilters(FILTERABLE_LISTS filterableListType, Object object) {
        // Groups are ANDed and the filters within a group are ORed. isNothingSet becomes false
        // only when an active filter fails to match. Example: Locations has A and B active and the
        // object matches B; A fails, B matches, so the group passes. If neither matched, false is
        // returned at once.
        Map<String, List<AbstractFilter>> filters = getFilters(filterableListType);
        for (Map.Entry<String, List<AbstractFilter>> stringListEntry : filters.entrySet()) {
            boolean isNothingSet = true;
            boolean isMatched = false;
            for (AbstractFilter abstractFilter : stringListEntry.getValue()) {
                if (abstractFilter.getActive()) {
                    if (abstractFilter.runFilter(object)) {
                        isMatched = true;
                        break;
                    }
                    isNothingSet = false;
                }
            }
            // A group with no active filters passes, so an empty map, or one whose filters are all
            // inactive, accepts every object.
            if (!isNothingSet && !isMatched) {
                return false;
            }
        }

        return true;
    }
}
