/*
 * Shows one list type as a two-page ViewPager, with page 0 a FiltersFragment for editing filters
 * and page 1 the matching list fragment. newInstance packs the page titles and the type's enum
 * name into the arguments. onCreateView reads them back to build the adapter and choose the
 * starting page. The adapter hands this fragment's filterActionListener to the filter page
 * whenever that page is instantiated, which is how an Apply on the filter page turns the pager to
 * the list. onCreate sends the user to LoginActivity and finishes the host activity when there is
 * no ApplicationState.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.activities.lineup.LineupListFragment;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.filters.FilterActionListener;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.services.FilterService.FILTERABLE_LISTS;

public class CompositeFragment extends Fragment {

    /**
     * Argument keys. The type is stored by enum name, so FILTERABLE_LISTS.valueOf exactly reverses
     * name(); for example, LINEUP travels as "LINEUP".
     */
    private static final String TITLES = "TITLES";
    private static final String TYPE = "TYPE";

    private ViewPager mPager;
    private FILTERABLE_LISTS    type;

    public static CompositeFragment newInstance(String[] titles, FilterService.FILTERABLE_LISTS type) {
        CompositeFragment fragment = new CompositeFragment();
        Bundle args = new Bundle(2);
        args.putStringArray(TITLES, titles);
        args.putString(TYPE, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationState appState = ApplicationState.getInstance();
        // Without application state, the login screen is started and the host activity is
        // finished.
        if (appState == null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        String listTypeName = getArguments().getString(TYPE);
        String[] titles = getArguments().getStringArray(TITLES);
        type = FilterService.FILTERABLE_LISTS.valueOf(listTypeName);
        View rootView = layoutInflater.inflate(R.layout.fragment_composite, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.todo_viewpager);
        PagerTabStrip pagerHeader = (PagerTabStrip) rootView.findViewById(R.id.todo_viewpager_header);
        pagerHeader.setDrawFullUnderline(false);

        // The title array sets the page count, while getItem only yields fragments for positions 0
        // and 1, so titles are expected to hold two entries.
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), titles, FILTERABLE_LISTS.valueOf(listTypeName));
        mPager.setAdapter(pagerAdapter);

        // Starts on the list page (1) when FilterService reports a filter set for this type,
        // otherwise on the filter page (0).
        boolean isDirtyFilter = FilterService.getInstance().isAnyFilterSet(type);
        mPager.setCurrentItem(isDirtyFilter ? 1:0, true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Public so the adapter can attach it; it uses mPager, which exists only once onCreateView has
     * run.
     */
    public FilterActionListener filterActionListener = new FilterActionListener() {
        @Override
        public void onFilterAction(int action) {
            // FILTER_ACTION_APPLY is sent after filters are applied and moves to the list page; any
            // other action, such as FILTER_ACTION_RESET, leaves the pager where it is.
            if (action == FILTER_ACTION_APPLY) {
                mPager.setCurrentItem(1, true);
            }
        }
    };

    public class TabsPagerAdapter extends FragmentStatePagerAdapter {
        private String[] titles;
        private final Fragment      listFragment;
        private final Fragment      filterFragment;
        private FILTERABLE_LISTS    type;

        TabsPagerAdapter(FragmentManager fm, String[] titles, FILTERABLE_LISTS type) {
            super(fm);
            this.type = type;
            this.titles = titles;
            filterFragment = FiltersFragment.newInstance(type);

            // The list page depends on the type, and any type other than PP, LINEUP and RELEASE
            // falls back to a LineupListFragment.
            switch (type) {
                case PP:
                    listFragment = new PropertyListFragment();
                    break;
                case LINEUP:
                    listFragment = new LineupListFragment();
                    break;
                case RELEASE:
                    listFragment = new ReleaseListFragment();
                    break;
                default:
                    listFragment = new LineupListFragment();
                    break;
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return filterFragment;
                case 1:
                    return listFragment;
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The listener is set here rather than when the filter fragment is built. The state
            // adapter can hand back a fragment restored from saved state without calling getItem,
            // and that fragment would otherwise have no listener.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof FiltersFragment) {
                ((FiltersFragment) fragment).setFilterActionListener(filterActionListener);
            }
            return fragment;
        }

        /**
         * Indexed directly, so a position outside the titles array throws.
         */
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
