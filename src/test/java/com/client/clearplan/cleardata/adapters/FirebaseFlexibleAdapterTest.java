/*
 * Runs FirebaseFlexibleAdapter against the seeded demo lineups and forces two timing cases around
 * its background AsyncTask work. setUp builds the adapter with a vin comparator and a converter
 * that makes no rows, then waits for the two seeded values. The first test starves a change's task
 * of an executor, stops and restarts listening, and expects the third lineup to arrive anyway. The
 * second captures the change and filter tasks and runs them by hand, using two latches to pause
 * the filter pass mid-conversion while the main looper finishes the change.
 */
package com.client.clearplan.cleardata.adapters;

import android.os.Looper;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.common.ObjectConverter;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import eu.davidea.flexibleadapter.items.IFlexible;

import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The adapter over data/demo/lineups, its values sorted by vin; the converted rows are left empty.
 */
@RunWith( RobolectricTestRunner.class )
public class FirebaseFlexibleAdapterTest
{
	private static final String BENZ = "WDDGF8AB5EA900005";
	/**
	 * Counted down by the filter thread once it is inside the converter's loop; the test waits on
	 * it before draining the main looper.
	 */
	private final CountDownLatch converting = new CountDownLatch( 1 );
	/**
	 * Released by the test only after the main looper is idle, so the filter pass stays paused for
	 * the whole time the change is finishing.
	 */
	private final CountDownLatch sorted = new CountDownLatch( 1 );
	private FirebaseFlexibleAdapter<IFlexible, Lineup> adapter;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
		FirebaseRecyclerOptions<Lineup> options = new FirebaseRecyclerOptions.Builder<Lineup>( )
				.setQuery( FirebaseDatabase.getInstance( ).getReference( ).child( "data/demo/lineups" ), Lineup.class ).build( );
		// The single-item form returns null and the list form returns an empty list, so the tests
		// check only getValues, never converted rows; the last argument sorts values by vin.
		adapter = new FirebaseFlexibleAdapter<>( new ArrayList<>( ), options, null, new ObjectConverter<Lineup, IFlexible>( )
		{
			@Override
			public IFlexible convert( Lineup input )
			{
				return null;
			}

			@Override
			public List<IFlexible> convert( List<Lineup> items )
			{
				// The pause fires at most once, because converting is at zero after its first
				// countDown; calls on any other thread pass straight through.
				for ( Lineup item : items )
				{
					// The filter pass on the "filter" thread waits here, inside its walk of the list.
					if ( Thread.currentThread( ).getName( ).equals( "filter" ) && converting.getCount( ) > 0 )
					{
						converting.countDown( );
						await( sorted );
					}
				}
				return Collections.emptyList( );
			}
		}, null, ( a, b ) -> a.getVin( ).compareTo( b.getVin( ) ) );
		// Waiting for both seeded lineups keeps the initial load from running into the tasks each
		// test captures or blocks.
		idleUntil( "the first load", ( ) -> adapter.getValues( ).size( ) == 2 );
	}

	@Test
	public void aChangeAfterAStopWhileAnotherWasRunningIsApplied( )
	{
		// The change's task never runs: it is still running when the list stops.
		ShadowPausedAsyncTask.overrideExecutor( task -> { } );
		// Writing a vin under a new key adds a third lineup.
		write( "data/demo/lineups/" + BENZ + "/vin", BENZ );
		adapter.stopListening( );
		// Null restores the normal executor, so the tasks queued after the restart can run.
		ShadowPausedAsyncTask.overrideExecutor( null );

		adapter.startListening( );
		idleUntil( "the added lineup", ( ) -> adapter.getValues( ).size( ) == 3 );
	}

	/**
	 * A filter event comes while a change is on its way: the change finishes on the main thread
	 * while the filter pass converts the list on its worker.
	 */
	@Test
	public void aFilterPassIsNotBrokenByAChangeFinishingMeanwhile( ) throws Exception
	{
		List<Runnable> tasks = new ArrayList<>( );
		// Tasks are queued in order: index 0 is the change from the write, index 1 the pass from
		// onFilterEvent.
		ShadowPausedAsyncTask.overrideExecutor( tasks::add );
		write( "data/demo/lineups/" + BENZ + "/vin", BENZ );
		adapter.onFilterEvent( null );
		ShadowPausedAsyncTask.overrideExecutor( null );

		// Runs the change's task on the test thread; whatever it posts to the main thread waits in
		// the paused looper until it is idled below.
		tasks.get( 0 ).run( );
		AtomicReference<Throwable> error = new AtomicReference<>( );
		Thread filter = new Thread( tasks.get( 1 ), "filter" );
		// An exception on the worker would otherwise be lost; the handler keeps it for the final
		// assertion.
		filter.setUncaughtExceptionHandler( ( thread, e ) -> error.set( e ) );
		filter.start( );
		await( converting );
		// Finishes the change on the main thread while the filter thread is held inside its walk
		// of the list.
		shadowOf( Looper.getMainLooper( ) ).idle( );
		sorted.countDown( );
		// Joining before the assertion makes sure an exception thrown late in the pass has already
		// been recorded.
		filter.join( );
		assertNull( error.get( ) );
	}

	/**
	 * Waits at most five seconds and returns silently on timeout; an interrupt restores the
	 * thread's flag instead of throwing, so a stuck latch cannot hang the test.
	 */
	private static void await( CountDownLatch latch )
	{
		try
		{
			latch.await( 5, TimeUnit.SECONDS );
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread( ).interrupt( );
		}
	}
}
