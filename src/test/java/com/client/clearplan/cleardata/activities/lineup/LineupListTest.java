/*
 * Tests the Lineups list against the demo database. Each test seeds it, writes lineups with
 * write(), logs in, and checks rows in two ways: by the FlexibleAdapter items in assertRows, and
 * by the row views in texts and unfolded. lineup() builds a Mercedes record with three tasks at
 * states 10, 1 and 0. The landscape test keeps the controller from the login so it can recreate
 * the activity and measure the task labels again.
 */
package com.client.clearplan.cleardata.activities.lineup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.activities.MainActivity;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.ramotion.foldingcell.FoldingCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.row;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Lineups tab after logging in: the live list of data/demo/lineups and its folding rows.
 */
@RunWith( RobolectricTestRunner.class )
public class LineupListTest
{
	/**
	 * Package-visible along with state(), unlike BENZ.
	 */
	static final String FORD = "1FTEW1E50JFA00001";
	static final String HONDA = "2HGFC2F59KH500002";
	private static final String BENZ = "WDDGF8AB5EA900005";
	private static final String LINEUPS = "data/demo/lineups/";

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	/**
	 * The Benz is recovered before both sample lineups (its key sorts after them), written with
	 * the "+02:00" offset the app's own dates carry, some days and six hours ago.
	 */
	@Test
	public void theListShowsTheLineupsInRecoveryOrderAndUnfoldsOneRowAtATime( )
	{
		// days is one more than the whole days since a fixed instant. The Benz lies before it, and
		// the row's recovered-days count must equal days.
		long days = Duration.between( Instant.parse( "2026-11-30T00:00:00Z" ), Instant.now( ) ).toDays( ) + 1;
		OffsetDateTime recovered = OffsetDateTime.now( ZoneOffset.ofHours( 2 ) ).minusDays( days ).minusHours( 6 );
		// Seconds are dropped, and the xxx pattern writes the offset as +02:00.
		write( LINEUPS + BENZ, lineup( BENZ, recovered.truncatedTo( ChronoUnit.SECONDS ).format( DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ssxxx" ) ) ) );
		MainActivity main = AppTestSupport.login( );
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );

		assertRows( list, BENZ, FORD, HONDA );
		View row = row( list, 0 );
		// The row shows the last eight characters of the vin, and lot2 as North Lot. The counts
		// come from the three tasks that lineup() writes.
		assertEquals( Arrays.asList( "EA900005", "Mercedes C 300 2014 Black", "Star Bank", "Star Lending", "North Lot", "2/3", "1", "1", String.valueOf( days ) ),
				texts( row, R.id.lineups_list_item_vin, R.id.lineups_list_item_makeModelYearColor, R.id.lineups_list_item_client, R.id.lineups_list_item_lienHolder,
						R.id.lineups_list_item_location, R.id.lineups_list_item_totalTasksCount, R.id.lineups_list_item_inprogressTasksCount,
						R.id.lineups_list_item_completedTasksCount, R.id.lineups_list_item_recoveredDays ) );

		row.findViewById( R.id.folding_cell ).performClick( );
		idle( );
		assertTrue( unfolded( list, 0 ) );
		// Unfolding row 1 must fold row 0 again, so at most one row is open.
		row( list, 1 ).findViewById( R.id.folding_cell ).performClick( );
		idle( );
		assertTrue( unfolded( list, 1 ) );
		assertFalse( unfolded( list, 0 ) );
	}

	/**
	 * A removed lineup in the middle of the list takes its own row away, not its neighbour's.
	 */
	@Test
	public void rowsAppearChangeAndDisappearWithTheDatabase( )
	{
		MainActivity main = AppTestSupport.login( );
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// The two seeded lineups, with no Benz yet.
		assertRows( list, FORD, HONDA );

		// A Benz recovered later than the seeded lineups goes to the end.
		write( LINEUPS + BENZ, lineup( BENZ, "2026-12-09T10:00:00+00:00" ) );
		assertRows( list, FORD, HONDA, BENZ );
		write( LINEUPS + HONDA + "/clientName", "Credit Union West" );
		// A field change updates the row in place, at position 1.
		idleUntil( "the changed client", ( ) -> "Credit Union West".equals( texts( row( list, 1 ), R.id.lineups_list_item_client ).get( 0 ) ) );

		// Removing the middle lineup must leave Ford and Benz, not drop Benz's row.
		write( LINEUPS + HONDA, null );
		assertRows( list, FORD, BENZ );
		// The empty text stays hidden while any row is left.
		View empty = main.findViewById( R.id.lineups_list_empty_text );
		assertEquals( View.GONE, empty.getVisibility( ) );

		write( LINEUPS + FORD, null );
		write( LINEUPS + BENZ, null );
		assertRows( list );
		// With every lineup deleted the adapter is empty, so the text shows.
		assertEquals( View.VISIBLE, empty.getVisibility( ) );
	}

	/**
	 * After a turn to landscape an unfolded row measures its task labels again: the last one is
	 * centred (half of 80dp) under the last tick, 32dp and the 8dp tick radius in from the right.
	 */
	@Test
	public void theTaskLabelsFollowTheScreenWidthAfterATurn( )
	{
		ActivityController<MainActivity> controller = AppTestSupport.loginController( );
		// Unfolds and measures once in portrait, so the landscape pass after recreate must measure
		// again.
		lastCleaningLabel( controller.get( ) );
		RuntimeEnvironment.setQualifiers( "+land" );
		controller.recreate( );
		idle( );

		View last = lastCleaningLabel( controller.get( ) );
		// Margins are in pixels, and with Robolectric's default density 1dp is one pixel. For
		// example, a 640 wide parent expects a leftMargin of 640 - 32 - 8 - 40 = 560.
		assertEquals( ( (View) last.getParent( ) ).getWidth( ) - 32 - 8, ( (ViewGroup.MarginLayoutParams) last.getLayoutParams( ) ).leftMargin + 80 / 2 );
	}

	/**
	 * Unfolds the first row and returns the label under the last tick of its Cleaning slider.
	 */
	private static View lastCleaningLabel( MainActivity main )
	{
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// Waits for at least one item, because the list fills after login and again after
		// recreate.
		idleUntil( "the rows", ( ) -> list.getAdapter( ) != null && list.getAdapter( ).getItemCount( ) > 0 );
		row( list, 0 ).findViewById( R.id.folding_cell ).performClick( );
		idle( );
		DiscreteSlider cleaning = AppTestSupport.slider( row( list, 0 ).findViewById( R.id.lineups_tasks_layout ), "Cleaning" );
		// Labels sit in the labels layout beside the slider, one per tick, so the last one is at
		// index tickCount - 1.
		return ( (View) cleaning.getParent( ) ).<ViewGroup>findViewById( R.id.taskslider_labels_layout ).getChildAt( cleaning.getTickMarkCount( ) - 1 );
	}

	private static Map<String, Object> lineup( String vin, String recoveredDate )
	{
		Map<String, Object> lineup = new HashMap<>( );
		lineup.put( "vin", vin );
		lineup.put( "make", "Mercedes" );
		lineup.put( "model", "C 300" );
		lineup.put( "year", 2014 );
		lineup.put( "color", "Black" );
		lineup.put( "clientName", "Star Bank" );
		lineup.put( "lienholder", "Star Lending" );
		// Shown on the row as North Lot in the first test.
		lineup.put( "lot", "lot2" );
		lineup.put( "recoveredDate", recoveredDate );
		Map<String, Object> tasks = new HashMap<>( );
		tasks.put( "keys", state( 10 ) );
		tasks.put( "pics", state( 1 ) );
		tasks.put( "clean", state( 0 ) );
		lineup.put( "tasks", tasks );
		return lineup;
	}

	static Map<String, Object> state( int state )
	{
		Map<String, Object> task = new HashMap<>( );
		task.put( "state", state );
		return task;
	}

	/**
	 * Waits until the adapter holds the rows of these vins, in this order.
	 */
	private static void assertRows( RecyclerView list, String... vins )
	{
		List<String> expected = Arrays.asList( vins );
		// Cleared on each poll so that the last attempt, not an accumulation, is compared. A null
		// adapter counts as no rows.
		List<String> shown = new ArrayList<>( );
		idleUntil( "the rows " + expected, ( ) ->
		{
			shown.clear( );
			FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter( );
			for ( int i = 0; adapter != null && i < adapter.getItemCount( ); i++ )
			{
				// Items are compared by toString, which must give the vin for the expected list to
				// match.
				shown.add( adapter.getItem( i ).toString( ) );
			}
			return shown.equals( expected );
		} );
	}

	private static boolean unfolded( RecyclerView list, int position )
	{
		return ( (FoldingCell) row( list, position ).findViewById( R.id.folding_cell ) ).isUnfolded( );
	}

	private static List<String> texts( View row, int... ids )
	{
		List<String> texts = new ArrayList<>( );
		for ( int id : ids )
		{
			// The texts come back in the order of the ids given.
			texts.add( ( (TextView) row.findViewById( id ) ).getText( ).toString( ) );
		}
		return texts;
	}
}
