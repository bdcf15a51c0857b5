/*
 * Tests FilterService.checkFilters on release and lineup records read from the demo data that
 * AppTestSupport seeds. Each test switches on filters by category and name in the FilterService
 * singleton, then asserts which records still pass. Filters switched on earlier in a test stay on,
 * so later steps add to them rather than replace them. setUp must seed the data and log in before
 * any record is read.
 */
package com.client.clearplan.cleardata.services;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.objects.Release;
import com.client.clearplan.cleardata.objects.filter.AbstractFilter;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.services.FilterService.FILTERABLE_LISTS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.client.clearplan.cleardata.AppTestSupport.read;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * checkFilters, which keeps a list item only when every category with an active filter has one
 * that matches it.
 */
@RunWith( RobolectricTestRunner.class )
public class FilterServiceTest
{
	private static final String RELEASES = "data/demo/releases/";
	private static final String LINEUPS = "data/demo/lineups/";

	/**
	 * Runs before each test, so every test starts from freshly seeded demo data and a logged-in
	 * session; the seeding comes first so the login happens against that data.
	 */
	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
		AppTestSupport.login( );
	}

	@Test
	public void everyCategoryWithAnActiveFilterMustMatch( )
	{
		Release jetta = read( RELEASES + "3VWDX7AJ5BM300003", Release.class );
		Release tesla = read( RELEASES + "5YJ3E1EA7KF400004", Release.class );
		// No filter has been switched on yet, so both releases are expected to pass; this is the
		// baseline the later failures are measured against.
		assertTrue( passes( jetta ) && passes( tesla ) );

		activate( FilterService.RELEASE_LOCATIONS, "Main Lot" );
		activate( FilterService.RELEASE_STATUS, "redemption" );
		assertFalse( "right lot, other disposition", passes( jetta ) );
		assertFalse( "other lot", passes( tesla ) );

		// Main Lot is still active, so this adds a second lot to the same category. The second
		// release now passing shows that one matching filter in a category is enough.
		activate( FilterService.RELEASE_LOCATIONS, "North Lot" );
		assertTrue( "any one lot of the chosen ones", passes( tesla ) );

		// With only Closed chosen for state, the state category rejects the release even though
		// its lot and status match. Adding Scheduled then makes that category pass again.
		activate( FilterService.RELEASE_STATE, "Closed" );
		assertFalse( "state Scheduled not chosen", passes( tesla ) );
		activate( FilterService.RELEASE_STATE, "Scheduled" );
		assertTrue( passes( tesla ) );
	}

	@Test
	public void aReleasedRedemptionShowsOnlyWhenAStateIsChosen( )
	{
		// The state is written before the read on the next line, so the Release object picks up
		// the changed value.
		AppTestSupport.write( RELEASES + "5YJ3E1EA7KF400004/state", 9 );
		Release tesla = read( RELEASES + "5YJ3E1EA7KF400004", Release.class );
		activate( FilterService.RELEASE_LOCATIONS, "North Lot" );
		activate( FilterService.RELEASE_STATUS, "redemption" );
		assertFalse( passes( tesla ) );

		activate( FilterService.RELEASE_STATE, "Released" );
		assertTrue( passes( tesla ) );
	}

	@Test
	public void lineupsMatchTheEmptyLotAndTheirOpenTasks( )
	{
		// The lot is overwritten before the lineup is read, so the fetched record carries the new
		// value.
		AppTestSupport.write( LINEUPS + "1FTEW1E50JFA00001/lot", "" );
		Lineup ford = read( LINEUPS + "1FTEW1E50JFA00001", Lineup.class );
		Lineup honda = read( LINEUPS + "2HGFC2F59KH500002", Lineup.class );
		FILTERABLE_LISTS lineups = FILTERABLE_LISTS.LINEUP;

		activate( lineups, FilterService.LOCATIONS, "Empty Lot" );
		assertTrue( FilterService.getInstance( ).checkFilters( lineups, ford ) );
		assertFalse( FilterService.getInstance( ).checkFilters( lineups, honda ) );

		// Empty Lot stays active, so the lot category now accepts either lot. The Keys task filter
		// then separates the two lineups by whether that task is done.
		activate( lineups, FilterService.LOCATIONS, "North Lot" );
		activate( lineups, FilterService.TASK, "Keys" );
		assertTrue( "keys not done yet", FilterService.getInstance( ).checkFilters( lineups, ford ) );
		assertFalse( "keys done", FilterService.getInstance( ).checkFilters( lineups, honda ) );
	}

	private static boolean passes( Release release )
	{
		return FilterService.getInstance( ).checkFilters( FILTERABLE_LISTS.RELEASE, release );
	}

	private static void activate( String category, String name )
	{
		activate( FILTERABLE_LISTS.RELEASE, category, name );
	}

	/**
	 * Switches on the first filter in the category whose name matches exactly, then stops. If no
	 * filter matches, it throws AssertionError, so a misspelt name fails the test instead of
	 * quietly leaving the filters unchanged.
	 */
	private static void activate( FILTERABLE_LISTS list, String category, String name )
	{
		for ( AbstractFilter filter : FilterService.getInstance( ).getFilters( list ).get( category ) )
		{
			if ( filter.name.equals( name ) )
			{
				filter.setActive( true );
				return;
			}
		}
		throw new AssertionError( "No filter " + name + " in " + category );
	}
}
