/*
 * Drives the main screen through AppTestSupport's helpers. Each test starts from resetAndSeed,
 * logs in, then taps bottom tabs, pills on the Filters page and toolbar items, and checks what the
 * pager shows. Page 0 is the Filters page and page 1 is the list. Each tap is followed by settle,
 * so the pager's smooth scroll has ended before a check reads its current item. List checks poll
 * with idleUntil, because rows arrive from database listeners only after the main looper runs.
 */
package com.client.clearplan.cleardata.activities;

import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.services.FilterService.FILTERABLE_LISTS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.client.clearplan.cleardata.AppTestSupport.composite;
import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.pager;
import static com.client.clearplan.cleardata.AppTestSupport.settle;
import static com.client.clearplan.cleardata.AppTestSupport.tapStripTitle;
import static com.client.clearplan.cleardata.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bottom tabs, the Filters page of each list and the toolbar search, driven as a user drives
 * them after logging in.
 */
@RunWith( RobolectricTestRunner.class )
public class FiltersAndSearchTest
{
	/**
	 * These are matched against the text of the rows' vin views. The searches below use pieces of
	 * them in other letter case, for example kh500 inside HONDA's KH500002.
	 */
	private static final String FORD = "1FTEW1E50JFA00001";
	private static final String HONDA = "2HGFC2F59KH500002";
	private static final String JETTA = "3VWDX7AJ5BM300003";
	private static final String TESLA = "5YJ3E1EA7KF400004";

	/**
	 * The reset before each test clears FilterService's static maps, so no applied filter carries
	 * over from an earlier test.
	 */
	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void eachTabShowsItsListOnItsFiltersPage( )
	{
		MainActivity main = AppTestSupport.login( );
		// Each tab sets the action bar title and opens on page 0. Its groups must match in both
		// content and order.
		assertTab( main, "Lineups", Arrays.asList( "Locations", "Tasks" ) );

		tab( main, "Releases" );
		assertTab( main, "Releases", Arrays.asList( "Locations", "Release Disposition", "Release States" ) );

		tab( main, "Personal Property" );
		assertTab( main, "Property", Arrays.asList( "Locations", "Property Disposition", "Property States" ) );
	}

	@Test
	public void applyingALotShowsOnlyItsLineupsAndTheirCount( )
	{
		MainActivity main = AppTestSupport.login( );
		// Main Lot is tapped twice, which toggles it back off, so only North Lot is applied. The
		// list then shows HONDA alone, the pager has moved to page 1, and the filter item's badge
		// reads 1.
		tapPill( main, "Locations", "Main Lot" );
		tapPill( main, "Locations", "North Lot" );
		tapPill( main, "Locations", "Main Lot" );
		tapMenu( main, R.id.action_apply );

		assertShown( main, R.id.lineups_vin, HONDA );
		assertEquals( 1, pager( main ).getCurrentItem( ) );
		MenuItem filter = menu( main, R.id.lineups_list_action_filter );
		assertTrue( filter.isVisible( ) );
		assertEquals( "1", badge( filter ) );
	}

	@Test
	public void searchNarrowsEachListToItemsContainingTheText( )
	{
		MainActivity main = AppTestSupport.login( );
		// Each term matches one vin only in a different case, so the search ignores case.
		search( main, "kh500" );
		assertShown( main, R.id.lineups_vin, HONDA );

		tab( main, "Releases" );
		search( main, "BM3000" );
		assertShown( main, R.id.release_vin, JETTA );

		tab( main, "Personal Property" );
		search( main, "kf4" );
		assertShown( main, R.id.property_vin, TESLA );
		// jfa is part of FORD's vin, which is not among the property rows, so the list must end up
		// empty.
		search( main, "jfa" );
		assertShown( main, R.id.property_vin );
	}

	@Test
	public void applyWithoutALotOrADispositionSaysSoAndFiltersNothing( )
	{
		MainActivity main = AppTestSupport.login( );
		// On Lineups a task without a lot is refused. On Releases and Property a lot without a
		// disposition is refused. Each refusal leaves that list with no filter set.
		tapPill( main, "Tasks", "Keys" );
		tapMenu( main, R.id.action_apply );
		assertRefused( main, FILTERABLE_LISTS.LINEUP, "Please select at least one Lot" );

		tab( main, "Releases" );
		tapPill( main, "Locations", "Main Lot" );
		tapMenu( main, R.id.action_apply );
		assertRefused( main, FILTERABLE_LISTS.RELEASE, "Please select at least one Disposition" );

		tab( main, "Personal Property" );
		tapPill( main, "Locations", "North Lot" );
		tapMenu( main, R.id.action_apply );
		assertRefused( main, FILTERABLE_LISTS.PP, "Please select at least one Disposition" );
	}

	@Test
	public void resetClearsTheAppliedFilters( )
	{
		MainActivity main = AppTestSupport.login( );
		tapPill( main, "Locations", "North Lot" );
		tapMenu( main, R.id.action_apply );
		assertShown( main, R.id.lineups_vin, HONDA );

		// Apply moved the pager to the list, so the strip title brings the Filters page back
		// before reset is tapped.
		tapStripTitle( main, "Filters" );
		tapMenu( main, R.id.action_reset );

		assertEquals( "Clearing all Filters", ShadowToast.getTextOfLatestToast( ) );
		assertFalse( FilterService.getInstance( ).isAnyFilterSet( FILTERABLE_LISTS.LINEUP ) );
		// The pills are cleared too: applying them now filters nothing.
		tapMenu( main, R.id.action_apply );
		// With nothing applied, both seeded lineups show, in this order.
		assertShown( main, R.id.lineups_vin, FORD, HONDA );
	}

	@Test
	public void resetAlsoClearsPillsScrolledOutOfView( )
	{
		MainActivity main = AppTestSupport.login( );
		tab( main, "Releases" );
		// Each group fills the page, so the states row is recycled by the time reset is tapped.
		tapPill( main, "Release States", "Ready" );
		tapPill( main, "Locations", "Main Lot" );
		tapPill( main, "Release Disposition", "Ready" );
		tapMenu( main, R.id.action_reset );

		// Only the lot and disposition are chosen again after reset. JETTA's showing therefore
		// depends on reset having also cleared the states pill whose row had been recycled.
		tapPill( main, "Locations", "Main Lot" );
		tapPill( main, "Release Disposition", "Ready" );
		tapMenu( main, R.id.action_apply );
		assertShown( main, R.id.release_vin, JETTA );
	}

	@Test
	public void appliedFiltersComeBackAfterARecreatedActivityAndANewLogin( )
	{
		// The controller is kept so the same activity can be re-created in place and later torn
		// down.
		ActivityController<MainActivity> controller = AppTestSupport.loginController( );
		tapPill( controller.get( ), "Locations", "North Lot" );
		tapMenu( controller.get( ), R.id.action_apply );
		assertShown( controller.get( ), R.id.lineups_vin, HONDA );

		// After the re-create, the pager returns to page 1 with the filter still applied.
		controller.recreate( );
		idle( );
		assertEquals( 1, pager( controller.get( ) ).getCurrentItem( ) );
		assertShown( controller.get( ), R.id.lineups_vin, HONDA );

		// The first activity is destroyed before a second login, with no resetAndSeed in between.
		// The filter comes back from FilterService's static maps.
		controller.pause( ).stop( ).destroy( );
		MainActivity main = AppTestSupport.login( );
		assertEquals( 1, pager( main ).getCurrentItem( ) );
		assertShown( main, R.id.lineups_vin, HONDA );
	}

	/**
	 * Group titles are read from the adapter rather than the views, so groups scrolled out of
	 * sight are still counted.
	 */
	private static void assertTab( MainActivity main, String title, List<String> groups )
	{
		assertEquals( title, main.getSupportActionBar( ).getTitle( ) );
		assertEquals( 0, pager( main ).getCurrentItem( ) );
		ListView sections = composite( main ).findViewById( R.id.filters_recycler_view );
		List<String> shown = new ArrayList<>( );
		for ( int i = 0; i < sections.getAdapter( ).getCount( ); i++ )
		{
			shown.add( (String) sections.getAdapter( ).getItem( i ) );
		}
		assertEquals( groups, shown );
	}

	private static void tapMenu( MainActivity main, int id )
	{
		// Clicks the toolbar item's view by id. The settle that follows matters because apply and
		// reset can both move the pager.
		main.findViewById( id ).performClick( );
		settle( main );
	}

	/**
	 * Package-private so FormsActivityTest can reach the Releases tab in the same way. The extra
	 * settle lets the new tab's pager come to rest.
	 */
	static void tab( MainActivity main, String title )
	{
		AppTestSupport.tab( main, title );
		settle( main );
	}

	/**
	 * Scrolls the Filters page to the group and taps the pill with that label.
	 */
	private static void tapPill( MainActivity main, String group, String label )
	{
		ListView sections = composite( main ).findViewById( R.id.filters_recycler_view );
		for ( int i = 0; i < sections.getAdapter( ).getCount( ); i++ )
		{
			if ( group.equals( sections.getAdapter( ).getItem( i ) ) )
			{
				// Scrolls so that the group's row is created; a group below the fold would
				// otherwise have no views for texts to find.
				sections.setSelection( i );
			}
		}
		settle( main );
		// Pills are looked up inside the grid of the title's own row, so a label that appears in
		// two groups, such as Ready on Releases, is matched to the right group.
		for ( TextView title : texts( sections, R.id.filter_section_title ) )
		{
			if ( title.getText( ).toString( ).equals( group ) )
			{
				GridView grid = ( (View) title.getParent( ) ).findViewById( R.id.filter_section_grid );
				for ( TextView pill : texts( grid, R.id.fragment_todo_new_filters_gv_textview ) )
				{
					if ( pill.getText( ).toString( ).equals( label ) )
					{
						int position = grid.getPositionForView( pill );
						// performItemClick passes the pill's adapter position and id through the
						// grid's item click listener, as a touch does.
						grid.performItemClick( pill, position, grid.getItemIdAtPosition( position ) );
						return;
					}
				}
			}
		}
		// Reached when, even after scrolling, the group or the label is not on screen.
		throw new AssertionError( "No pill " + label + " in " + group );
	}

	private static void search( MainActivity main, String text )
	{
		// The search item belongs to the list page, so a search started from page 0 first moves to
		// page 1 by tapping that page's strip title.
		if ( pager( main ).getCurrentItem( ) == 0 )
		{
			tapStripTitle( main, pager( main ).getAdapter( ).getPageTitle( 1 ).toString( ) );
		}
		MenuItem item = menu( main, R.id.lineups_list_action_search );
		item.expandActionView( );
		( (SearchView) item.getActionView( ) ).setQuery( text, false );
		settle( main );
	}

	private static MenuItem menu( MainActivity main, int id )
	{
		return ( (Toolbar) main.findViewById( R.id.main_toolbar ) ).getMenu( ).findItem( id );
	}

	private static String badge( MenuItem item )
	{
		// The count is a private field of the icon's badge layer, so it is read by reflection.
		return ReflectionHelpers.getField( ( (LayerDrawable) item.getIcon( ) ).findDrawableByLayerId( R.id.ic_group_count ), "count" );
	}

	/**
	 * Waits until the list page shows exactly these vins.
	 */
	private static void assertShown( MainActivity main, int vinId, String... vins )
	{
		// Each poll rebuilds the list of vin texts in the pager and compares it, in order, with
		// the expected vins. With no vins given, it waits for an empty list.
		List<String> expected = Arrays.asList( vins );
		List<String> shown = new ArrayList<>( );
		idleUntil( "the list to show " + expected, ( ) ->
		{
			shown.clear( );
			for ( TextView vin : texts( pager( main ), vinId ) )
			{
				shown.add( vin.getText( ).toString( ) );
			}
			return shown.equals( expected );
		} );
	}

	private static void assertRefused( MainActivity main, FILTERABLE_LISTS type, String message )
	{
		// A refusal shows as a toast. The pager staying on page 0 and no filter being set show
		// that apply stopped before filtering anything.
		idle( );
		assertEquals( message, ShadowToast.getTextOfLatestToast( ) );
		assertEquals( 0, pager( main ).getCurrentItem( ) );
		assertFalse( FilterService.getInstance( ).isAnyFilterSet( type ) );
	}
}
