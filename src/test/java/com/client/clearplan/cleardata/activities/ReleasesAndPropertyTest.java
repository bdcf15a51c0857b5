/*
 * Exercises the Releases and Personal Property list pages after a login. setUp seeds the demo data
 * and keeps the login's activity controller, and tearDown drives it through to destroy. openList
 * taps a bottom tab and then page 1 of the pager. row(), vins() and the slider helpers find rows
 * by the text they show, waiting through idleUntil for the list to follow writes made with
 * write(). Assertions read the database back with read(), and sysLogs collects the msg of each
 * system log entry of a vin.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.ramotion.foldingcell.FoldingCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.move;
import static com.client.clearplan.cleardata.AppTestSupport.pager;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static com.client.clearplan.cleardata.AppTestSupport.settle;
import static com.client.clearplan.cleardata.AppTestSupport.tapStripTitle;
import static com.client.clearplan.cleardata.AppTestSupport.texts;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Releases and Personal Property tabs after logging in: their rows, state sliders, undo and
 * the RDN disposition sent to the backend replacement. A tall screen keeps every row laid out.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "h2000dp" )
public class ReleasesAndPropertyTest
{
	/**
	 * Vins of the seeded rows. The first test expects the Tesla row above the Jetta row on the
	 * Releases page.
	 */
	private static final String JETTA = "3VWDX7AJ5BM300003";
	private static final String TESLA = "5YJ3E1EA7KF400004";
	private static final String FORD = "1FTEW1E50JFA00001";
	/**
	 * Path prefixes of the demo tables. Every row key under them is a vin, except the "novin"
	 * record.
	 */
	private static final String RELEASES = "data/demo/releases/";
	private static final String PROPERTY = "data/demo/property/";
	private static final String INVOICES = "data/demo/invoices/";

	/**
	 * Kept so tearDown can run the activity's lifecycle to its end.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
		controller = AppTestSupport.loginController( );
		main = controller.get( );
	}

	/**
	 * Leaving the screen commits the pending state changes, as it does in the app: material's
	 * snackbar queue outlives the test, and a snackbar left waiting would answer the next one.
	 */
	@After
	public void tearDown( )
	{
		// The lifecycle is walked in order, pause before stop before destroy. idle then runs the
		// commits those steps post before the next test seeds.
		controller.pause( ).stop( ).destroy( );
		idle( );
	}

	@Test
	public void bothListsShowScheduledItemsFirstAndTheirRowsOpenFormsAndDetails( )
	{
		openList( "Releases" );
		// A third release with status ready and state 1. The next lines expect it after both
		// seeded releases.
		Map<String, Object> unscheduled = new HashMap<>( );
		unscheduled.put( "vin", FORD );
		unscheduled.put( "status", "ready" );
		unscheduled.put( "state", 1 );
		unscheduled.put( "recoveredDate", "2026-12-01T09:30:00+00:00" );
		write( RELEASES + FORD, unscheduled );
		// Waits for three rows before comparing, since the write reaches the list later.
		idleUntil( "the new release", ( ) -> vins( R.id.release_list_recycler_view, R.id.release_vin ).size( ) == 3 );
		assertEquals( List.of( TESLA, JETTA, FORD ), vins( R.id.release_list_recycler_view, R.id.release_vin ) );

		row( R.id.release_list_recycler_view, R.id.release_vin, JETTA ).findViewById( R.id.release_forms ).performClick( );
		// The forms button starts FormsActivity with the row's vin, lot and status as extras.
		Intent forms = shadowOf( main ).getNextStartedActivity( );
		assertEquals( FormsActivity.class.getName( ), forms.getComponent( ).getClassName( ) );
		assertEquals( JETTA, forms.getStringExtra( "vin" ) );
		assertEquals( "lot1", forms.getStringExtra( "lot" ) );
		assertEquals( "ready", forms.getStringExtra( "status" ) );

		row( R.id.release_list_recycler_view, R.id.release_vin, FORD ).findViewById( R.id.release_detailsBtn ).performClick( );
		idle( );
		// For the Ford release, the details button starts LineupDetailActivity with its vin.
		Intent details = shadowOf( main ).getNextStartedActivity( );
		assertEquals( LineupDetailActivity.class.getName( ), details.getComponent( ).getClassName( ) );
		assertEquals( FORD, details.getStringExtra( "vin" ) );
		// For the Jetta release, the details button shows the archived dialog instead, which
		// assertArchived checks and dismisses.
		row( R.id.release_list_recycler_view, R.id.release_vin, JETTA ).findViewById( R.id.release_detailsBtn ).performClick( );
		assertArchived( JETTA );

		openList( "Personal Property" );
		row( R.id.property_list_recycler_view, R.id.property_vin, TESLA ).findViewById( R.id.property_forms ).performClick( );
		// Property rows send status "property" to the forms screen, whatever the record holds.
		assertEquals( "property", shadowOf( main ).getNextStartedActivity( ).getStringExtra( "status" ) );
		row( R.id.property_list_recycler_view, R.id.property_vin, TESLA ).findViewById( R.id.property_detailsBtn ).performClick( );
		assertArchived( TESLA );
	}

	@Test
	public void aReleaseStateMoveIsWrittenAndLoggedAndUndoWritesTheOldStateBack( ) throws Exception
	{
		openList( "Releases" );
		// Tick 2 of a release slider is state 9. The move also stamps last_user and releasedDate
		// and logs the change.
		move( releaseSlider( JETTA ), 2 );

		assertEquals( 9L, read( RELEASES + JETTA + "/state" ) );
		assertEquals( AppTestSupport.EMAIL, read( RELEASES + JETTA + "/last_user" ) );
		assertNotNull( read( RELEASES + JETTA + "/releasedDate" ) );
		// No invoice existed, and the move does not create one.
		assertNull( read( INVOICES + JETTA ) );
		assertTrue( sysLogs( JETTA ).contains( "Release state changed to Released" ) );
		// The snackbar text ends in a space, so the comparison keeps it.
		assertEquals( "Release moved to off lot! ", ( (TextView) main.findViewById( com.google.android.material.R.id.snackbar_text ) ).getText( ).toString( ) );

		// The snackbar action is the undo. It writes back the old state 1, clears the stamp and
		// logs the change back to Scheduled.
		main.findViewById( com.google.android.material.R.id.snackbar_action ).performClick( );
		idle( );

		assertEquals( 1L, read( RELEASES + JETTA + "/state" ) );
		assertNull( read( RELEASES + JETTA + "/releasedDate" ) );
		assertTrue( sysLogs( JETTA ).contains( "Release state changed to Scheduled" ) );
	}

	@Test
	public void releasedDatesAreStampedAt9KeptAt10AndClearedBelow( ) throws Exception
	{
		// An invoice with a total, so the test can show the stamp is copied onto it while the
		// other fields stay.
		write( INVOICES + JETTA, Map.of( "vin", JETTA, "total", 250 ) );
		openList( "Releases" );

		move( releaseSlider( JETTA ), 2 );
		// Kept to compare against later. The release and its invoice get the same stamp.
		Object released = read( RELEASES + JETTA + "/releasedDate" );
		assertNotNull( released );
		assertEquals( released, read( INVOICES + JETTA + "/releasedDate" ) );

		// Tick 3 is state 10. The stamp from 9 must survive unchanged rather than being taken
		// again.
		move( releaseSlider( JETTA ), 3 );
		assertEquals( 10L, read( RELEASES + JETTA + "/state" ) );
		assertEquals( released, read( RELEASES + JETTA + "/releasedDate" ) );
		assertEquals( released, read( INVOICES + JETTA + "/releasedDate" ) );

		// Dropping below 9 clears the stamp on both records but leaves the invoice total at 250.
		move( releaseSlider( JETTA ), 1 );
		assertNull( read( RELEASES + JETTA + "/releasedDate" ) );
		assertNull( read( INVOICES + JETTA + "/releasedDate" ) );
		assertEquals( 250L, read( INVOICES + JETTA + "/total" ) );
	}

	@Test
	public void anRdnDispositionFromEitherMenuReachesTheServerAndIsLogged( ) throws Exception
	{
		openList( "Releases" );
		// For Tesla, tick 1 offers an RDN update through the snackbar's updaterdn action, which
		// opens the menu dialog.
		move( releaseSlider( TESLA ), 1 );
		main.findViewById( R.id.snackbar_updaterdn_action ).performClick( );
		idle( );
		rdnMenu( ).findViewById( R.id.redemption_hold ).performClick( );

		assertRdnUpdated( "Redemption Hold" );
		// After the hold disposition the release reads state 5.
		assertEquals( 5L, read( RELEASES + TESLA + "/state" ) );
		// settle lets the snackbar close, so its action view is gone from the tree.
		settle( main );
		assertNull( main.findViewById( R.id.snackbar_updaterdn_action ) );

		move( releaseSlider( TESLA ), 0 );
		main.findViewById( R.id.snackbar_updaterdn_action ).performClick( );
		idle( );
		// sold_in_auction sits behind the "more" entry. The idle lets the dialog show it before
		// the tap.
		rdnMenu( ).findViewById( R.id.more ).performClick( );
		idle( );
		rdnMenu( ).findViewById( R.id.sold_in_auction ).performClick( );

		assertRdnUpdated( "Sold In Auction" );
		// Moving to tick 0 and choosing Sold In Auction leaves the release at state 1.
		assertEquals( 1L, read( RELEASES + TESLA + "/state" ) );
	}

	@Test
	public void aRefusedRdnUpdateToastsTheFailureAndLogsNothing( ) throws Exception
	{
		openList( "Releases" );
		// Keeps the last ReleaseListFragment among the child fragments of the active page holder.
		// The private method is then called on it.
		Fragment releases = null;
		for ( Fragment fragment : main.getSupportFragmentManager( ).findFragmentByTag( "ACTIVE_FRAGMENT" ).getChildFragmentManager( ).getFragments( ) )
		{
			releases = fragment instanceof ReleaseListFragment ? fragment : releases;
		}
		// The method is private, so it is looked up by its exact parameter types and opened for
		// the call.
		Method update = ReleaseListFragment.class.getDeclaredMethod( "updateRDNDisposition", Context.class, String.class, String.class, String.class );
		update.setAccessible( true );

		// The screens offer the update only for a case id, so a record without one is sent as the
		// menus send theirs.
		update.invoke( releases, main, null, "Stored", TESLA );

		// The failure toast names the disposition and the vin, just like the success toast does.
		String failed = "RDN Disposition Failed to Update to 'Stored' for Vin " + TESLA;
		idleUntil( "the failure toast", ( ) -> failed.equals( ShadowToast.getTextOfLatestToast( ) ) );
		idle( );
		// The log path is read directly because sysLogs would fail on a vin that has no logs.
		assertNull( read( "data/demo/lineupextras/" + TESLA + "/logs/sys" ) );
	}

	@Test
	public void aRedemptionReleasedAsksAboutItsPropertyUnlessThePropertyIsDone( ) throws Exception
	{
		openList( "Releases" );
		// For Tesla, tick 2 asks whether the property was released too, before anything else
		// happens.
		move( releaseSlider( TESLA ), 2 );
		MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog( );
		assertEquals( "Did you also release property?", question.getContentView( ).getText( ).toString( ) );
		// Yes completes the property as well: state 10 with its own stamp.
		question.getActionButton( DialogAction.POSITIVE ).performClick( );
		idle( );

		assertEquals( 10L, read( PROPERTY + TESLA + "/state" ) );
		assertNotNull( read( PROPERTY + TESLA + "/releasedDate" ) );
		// The undo takes the release back to 1 but leaves the property at 10.
		main.findViewById( R.id.snackbar_undo_action ).performClick( );
		settle( main );
		assertNull( main.findViewById( R.id.snackbar_undo_action ) );
		assertEquals( 1L, read( RELEASES + TESLA + "/state" ) );
		assertEquals( 10L, read( PROPERTY + TESLA + "/state" ) );

		// With the property already at 10, tick 3 asks nothing. The latest dialog is still the
		// earlier one, and the RDN offer shows instead.
		move( releaseSlider( TESLA ), 3 );
		assertSame( question, ShadowDialog.getLatestDialog( ) );
		assertNotNull( main.findViewById( R.id.snackbar_updaterdn_action ) );
		assertEquals( 10L, read( RELEASES + TESLA + "/state" ) );

		// Reopening the property makes the question come back on the next move to 9, as a new
		// dialog.
		write( PROPERTY + TESLA + "/state", 5 );
		move( releaseSlider( TESLA ), 2 );
		MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog( );
		assertNotSame( question, again );
		// No keeps the property at 5 while the release still moves to 9.
		again.getActionButton( DialogAction.NEGATIVE ).performClick( );
		idle( );
		assertEquals( 9L, read( RELEASES + TESLA + "/state" ) );
		assertEquals( 5L, read( PROPERTY + TESLA + "/state" ) );
	}

	@Test
	public void propertyReachingDoneIsStampedAndOffersUndo( ) throws Exception
	{
		openList( "Personal Property" );
		// Tick 1 of the property slider is state 5 and shows no snackbar.
		move( propertySlider( ), 1 );
		assertEquals( 5L, read( PROPERTY + TESLA + "/state" ) );
		assertNull( main.findViewById( com.google.android.material.R.id.snackbar_text ) );

		// Tick 2 is state 10. Only this move stamps releasedDate, logs the release and offers
		// undo.
		move( propertySlider( ), 2 );
		assertEquals( 10L, read( PROPERTY + TESLA + "/state" ) );
		assertEquals( AppTestSupport.EMAIL, read( PROPERTY + TESLA + "/last_user" ) );
		assertNotNull( read( PROPERTY + TESLA + "/releasedDate" ) );
		assertTrue( sysLogs( TESLA ).contains( "Property state changed to Released" ) );
		assertEquals( "Property Completed! ", ( (TextView) main.findViewById( com.google.android.material.R.id.snackbar_text ) ).getText( ).toString( ) );

		// Undo goes back to 5 and clears the stamp.
		main.findViewById( com.google.android.material.R.id.snackbar_action ).performClick( );
		idle( );
		assertEquals( 5L, read( PROPERTY + TESLA + "/state" ) );
		assertNull( read( PROPERTY + TESLA + "/releasedDate" ) );
	}

	/**
	 * The list takes a row that scrolled off back from its cache, attached again without a rebind.
	 */
	@Test
	public void aRowBackFromTheCacheStillSavesItsSliderMoves( ) throws Exception
	{
		openList( "Personal Property" );
		RecyclerView list = list( R.id.property_list_recycler_view );
		// Removes the Tesla row and hands it to the list's private recycler, reached through
		// reflection, so that it sits in the cache.
		list.getLayoutManager( ).removeAndRecycleView( row( R.id.property_list_recycler_view, R.id.property_vin, TESLA ), ReflectionHelpers.getField( list, "mRecycler" ) );
		// The next layout pass attaches the cached view again. The row() lookup in propertySlider
		// waits for that.
		list.requestLayout( );
		move( propertySlider( ), 1 );
		assertEquals( 5L, read( PROPERTY + TESLA + "/state" ) );
	}

	@Test
	public void undatedPropertiesKeepTheirOrderWhenTheListChanges( )
	{
		// Two properties with neither a date nor other fields, so their order depends only on how
		// the list places undated items.
		write( PROPERTY + FORD, Map.of( "vin", FORD, "state", 1 ) );
		write( PROPERTY + JETTA, Map.of( "vin", JETTA, "state", 1 ) );
		openList( "Personal Property" );
		idleUntil( "both undated rows", ( ) -> vins( R.id.property_list_recycler_view, R.id.property_vin ).size( ) == 3 );
		List<String> before = vins( R.id.property_list_recycler_view, R.id.property_vin );
		// Changes another row's state; the two undated rows must keep the order they had.
		write( PROPERTY + TESLA + "/state", 5 );
		assertEquals( before, vins( R.id.property_list_recycler_view, R.id.property_vin ) );
	}

	/**
	 * A release without a vin stays unfolded when the list is refreshed, and a release listed after
	 * it can be removed.
	 */
	@Test
	public void aReleaseWithoutVinKeepsItsFoldStateAcrossARefresh( )
	{
		// Stored under the key "novin" and without a vin field, so its row is found by the make,
		// model, year and color line.
		write( RELEASES + "novin", Map.of( "make", "Ford", "model", "F-150", "year", 2018, "color", "Blue", "state", 1 ) );
		write( RELEASES + FORD, Map.of( "vin", FORD, "state", 1, "recoveredDate", "2026-12-01T09:30:00+00:00" ) );
		openList( "Releases" );
		// Tapping the folding cell unfolds it before the refresh.
		row( R.id.release_list_recycler_view, R.id.release_list_item_makeModelYearColor, "Ford F-150 2018 Blue" ).findViewById( R.id.release_folding_cell ).performClick( );
		// A write to another release refreshes the list, and the unfolded row must stay unfolded
		// through it.
		write( RELEASES + TESLA + "/state", 4 );
		settle( main );
		assertTrue( ( (FoldingCell) row( R.id.release_list_recycler_view, R.id.release_list_item_makeModelYearColor, "Ford F-150 2018 Blue" ).findViewById( R.id.release_folding_cell ) ).isUnfolded( ) );

		// Deleting the Ford, listed after the row with no vin, must take the Ford's row away.
		write( RELEASES + FORD, null );
		idleUntil( "the removed release to go", ( ) -> !vins( R.id.release_list_recycler_view, R.id.release_vin ).contains( FORD ) );
	}

	/**
	 * A row that showed a release with keys, bound again to one without, as the list does when it
	 * recycles the row.
	 */
	@Test
	public void aRecycledRowHidesTheKeysIconOfTheReleaseItShowedBefore( )
	{
		openList( "Releases" );
		RecyclerView list = list( R.id.release_list_recycler_view );
		// The Jetta release has keys, so the icon starts out visible.
		RecyclerView.ViewHolder holder = list.getChildViewHolder( row( R.id.release_list_recycler_view, R.id.release_vin, JETTA ) );
		View keys = holder.itemView.findViewById( R.id.release_list_item_keysIcon );
		assertEquals( View.VISIBLE, keys.getVisibility( ) );

		// Binds the Jetta holder to the Tesla position through the adapter, as recycling would.
		// The same holder then has to reset the icon and the keys text.
		list.getAdapter( ).bindViewHolder( holder, list.getChildViewHolder( row( R.id.release_list_recycler_view, R.id.release_vin, TESLA ) ).getAdapterPosition( ) );

		assertEquals( TESLA, ( (TextView) holder.itemView.findViewById( R.id.release_vin ) ).getText( ).toString( ) );
		assertEquals( View.GONE, keys.getVisibility( ) );
		assertEquals( "No/Not Approved", ( (TextView) holder.itemView.findViewById( R.id.keys_released ) ).getText( ).toString( ) );
	}

	private void assertArchived( String vin )
	{
		// idle lets the dialog come up before its state is checked.
		idle( );
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog( );
		assertTrue( dialog.isShowing( ) );
		assertEquals( "The details of " + vin + " have been archived. Please use the chrome app to look it up if you need to.", dialog.getContentView( ).getText( ).toString( ) );
		// Dismissed so the next getLatestDialog check does not see a stale dialog still showing.
		dialog.dismiss( );
	}

	private void assertRdnUpdated( String disposition )
	{
		// Waits for the success toast. By then the backend stub holds the disposition under case
		// RDN-7001.
		String updated = "RDN Disposition Updated to '" + disposition + "' for Vin " + TESLA;
		idleUntil( "the toast for " + disposition, ( ) -> updated.equals( ShadowToast.getTextOfLatestToast( ) ) );
		assertEquals( disposition, AppTestSupport.backend.getDisposition( "RDN-7001" ) );
		// Runs any work queued after the toast, so the log entry is written before it is read.
		idle( );
		assertTrue( sysLogs( TESLA ).contains( "Disposition in RDN changed to " + disposition ) );
	}

	private static View rdnMenu( )
	{
		// Both RDN menus are custom views of the latest dialog.
		return ( (MaterialDialog) ShadowDialog.getLatestDialog( ) ).getCustomView( );
	}

	private static List<String> sysLogs( String vin )
	{
		List<String> messages = new ArrayList<>( );
		// A vin with no logs ends in a null pointer here. The order follows the map, so callers
		// only use contains.
		Map<?, ?> logs = (Map<?, ?>) read( "data/demo/lineupextras/" + vin + "/logs/sys" );
		for ( Object log : logs.values( ) )
		{
			messages.add( String.valueOf( ( (Map<?, ?>) log ).get( "msg" ) ) );
		}
		return messages;
	}

	/**
	 * Taps the bottom tab, then the list page's title in the pager strip.
	 */
	private void openList( String tab )
	{
		AppTestSupport.tab( main, tab );
		settle( main );
		// Page 1 of the pager is the list; the title comes from the adapter, so the tap holds
		// whatever the page is called.
		tapStripTitle( main, pager( main ).getAdapter( ).getPageTitle( 1 ).toString( ) );
		assertEquals( 1, pager( main ).getCurrentItem( ) );
	}

	private RecyclerView list( int listId )
	{
		// Searched within the pager, so the id resolves to the page's list.
		return pager( main ).findViewById( listId );
	}

	private List<String> vins( int listId, int vinId )
	{
		List<String> vins = new ArrayList<>( );
		// Lists only the vins of attached rows, in the order texts() finds them. On this tall
		// screen that covers every row.
		for ( TextView vin : texts( list( listId ), vinId ) )
		{
			vins.add( vin.getText( ).toString( ) );
		}
		return vins;
	}

	/**
	 * The row showing the vin, waited for as the list follows the database.
	 */
	private View row( int listId, int vinId, String vin )
	{
		// Waits until the vin is shown, then scans the attached children. If it vanishes before
		// the scan, the test fails with "No row".
		idleUntil( "the row of " + vin, ( ) -> vins( listId, vinId ).contains( vin ) );
		RecyclerView list = list( listId );
		for ( int i = 0; i < list.getChildCount( ); i++ )
		{
			if ( vin.equals( ( (TextView) list.getChildAt( i ).findViewById( vinId ) ).getText( ).toString( ) ) )
			{
				return list.getChildAt( i );
			}
		}
		throw new AssertionError( "No row " + vin );
	}

	private DiscreteSlider releaseSlider( String vin )
	{
		return row( R.id.release_list_recycler_view, R.id.release_vin, vin ).findViewById( R.id.taskslider_discrete_slider );
	}

	private DiscreteSlider propertySlider( )
	{
		// Always the Tesla row, the one these property tests work on.
		return row( R.id.property_list_recycler_view, R.id.property_vin, TESLA ).findViewById( R.id.taskslider_discrete_slider );
	}
}
