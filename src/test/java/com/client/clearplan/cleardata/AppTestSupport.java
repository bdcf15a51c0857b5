package com.client.clearplan.cleardata;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.activities.LoginActivity;
import com.client.clearplan.cleardata.activities.MainActivity;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.services.FilterService;
import com.client.clearplan.cleardata.stubs.BackendServer;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a clean process state, the sample company from stubs/seed.json, and the
 * login a user goes through before every other job.
 */
public final class AppTestSupport
{
	/**
	 * The company key in stubs/seed.json; tests also write under "data/demo" directly, so change
	 * both together.
	 */
	public static final String COMPANY = "demo";
	public static final String EMAIL = "jane@demo.com";

	/**
	 * One backend replacement for the whole run: the app reads its base URLs once, in static code.
	 */
	public static BackendServer backend;

	private AppTestSupport( )
	{
	}

	/**
	 * Robolectric keeps static fields between tests: the singletons, the remembered tab, the
	 * database tree and the event bus (with the earlier tests' subscribers and sticky events) are
	 * cleared, and the sample data is loaded again.
	 */
	public static void resetAndSeed( ) throws Exception
	{
		// Built on the first reset only; later tests reuse this server and the url already in the
		// properties.
		if ( backend == null )
		{
			backend = new BackendServer( AppTestSupport::readDataFromServerThread );
			String url = backend.start( );
			// Both base urls point at the one server, which answers every backend call.
			System.setProperty( "cleardata.backend.url", url );
			System.setProperty( "cleardata.rdnsync.url", url );
		}
		// Empties the in-memory tree before seeding, so no write from an earlier test survives.
		FirebaseDatabase.getInstance( ).reset( );
		// Nulled, so the next getInstance builds a fresh singleton instead of returning an earlier
		// test's.
		setStatic( ApplicationState.class, "instance", null );
		setStatic( FilterService.class, "instance", null );
		// The saved filter states live on in FilterService's static maps, as they do in a running app.
		for ( String name : new String[]{"PERSISTED_FILTERS_LINEUP", "PERSISTED_FILTERS_RELEASE", "PERSISTED_FILTERS_PROPERTY"} )
		{
			// A fresh map for each list; clearing the preferences alone would leave an earlier
			// test's filters applied.
			setStatic( FilterService.class, name, new HashMap<>( ) );
		}
		// Forgets the tab an earlier test left selected, so login opens on the default tab.
		setStatic( MainActivity.class, "selectedItemId", -1 );
		// The next EventBus.getDefault then builds a new bus with no subscribers and no sticky
		// events.
		setStatic( EventBus.class, "defaultInstance", null );
		// The material library's one SnackbarManager outlives the test: an earlier test's list,
		// never paused, would still answer its dismissals with snackbars of its own.
		setStatic( Class.forName( "com.google.android.material.snackbar.SnackbarManager" ), "snackbarManager", null );
		// commit rather than apply: the preferences are empty before the seed is written, not at
		// some later point.
		PreferenceManager.getDefaultSharedPreferences( CleardataApplication.applicationContext ).edit( ).clear( ).commit( );
		try ( FileReader reader = new FileReader( "stubs/seed.json" ) )
		{
			// Gson reads the file as nested maps, numbers as doubles, and the whole tree is
			// replaced in one write.
			FirebaseDatabase.getInstance( ).getReference( ).setValue( new Gson( ).fromJson( reader, Map.class ) );
		}
		// Lets the write reach any listener before the test goes on.
		idle( );
	}

	public static void setStatic( Class<?> type, String name, Object value )
	{
		ReflectionHelpers.setStaticField( type, name, value );
	}

	/**
	 * Runs the main looper a few rounds, giving AsyncTask work on its background threads time to
	 * post back.
	 */
	public static void idle( )
	{
		// Ten rounds of about 10 ms each: roughly 100 ms of wall time for background threads to
		// post results.
		for ( int i = 0; i < 10; i++ )
		{
			shadowOf( Looper.getMainLooper( ) ).idle( );
			sleep( 10 );
		}
	}

	/**
	 * Idles until the condition holds, failing after five seconds.
	 */
	public static void idleUntil( String what, BooleanSupplier condition )
	{
		long end = System.currentTimeMillis( ) + 5000;
		while ( true )
		{
			shadowOf( Looper.getMainLooper( ) ).idle( );
			// Checked after each idle and before the clock, so a condition already true returns
			// without sleeping.
			if ( condition.getAsBoolean( ) )
			{
				return;
			}
			// The condition still gets one last check after the deadline, in the round that
			// throws.
			if ( System.currentTimeMillis( ) > end )
			{
				throw new AssertionError( "Timed out waiting for " + what );
			}
			sleep( 10 );
		}
	}

	private static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch ( InterruptedException e )
		{
			// Restores the interrupt flag for the caller; the wait itself goes on.
			Thread.currentThread( ).interrupt( );
		}
	}

	/**
	 * Reads a value from the database replacement, as the app's own listeners would.
	 */
	public static Object read( String path )
	{
		return read( path, DataSnapshot::getValue );
	}

	/**
	 * Reads a record as the app's lists do, by its model class.
	 */
	public static <T> T read( String path, Class<T> type )
	{
		return read( path, snapshot -> snapshot.getValue( type ) );
	}

	private static <T> T read( String path, Function<DataSnapshot, T> convert )
	{
		final AtomicReference<T> value = new AtomicReference<>( );
		// A one-element array, since the listener cannot assign to a local.
		final boolean[] done = {false};
		FirebaseDatabase.getInstance( ).getReference( ).child( path ).addListenerForSingleValueEvent( new ValueEventListener( )
		{
			@Override
			public void onDataChange( DataSnapshot snapshot )
			{
				value.set( convert.apply( snapshot ) );
				done[0] = true;
			}

			@Override
			public void onCancelled( DatabaseError error )
			{
				// A cancelled read ends the wait too, and the result is then null.
				done[0] = true;
			}
		} );
		idleUntil( "a read of " + path, ( ) -> done[0] );
		return value.get( );
	}

	/**
	 * The backend reads the database on its own thread; the answer comes through the main looper,
	 * which the test idles while it waits for the app's request.
	 */
	@SuppressWarnings( "unchecked" )
	private static Map<String, Object> readDataFromServerThread( )
	{
		final AtomicReference<Object> value = new AtomicReference<>( );
		// This runs on the server's thread, not the main looper, so it blocks on a latch while the
		// test idles the looper that delivers the answer.
		final CountDownLatch latch = new CountDownLatch( 1 );
		FirebaseDatabase.getInstance( ).getReference( ).child( "data" ).addListenerForSingleValueEvent( new ValueEventListener( )
		{
			@Override
			public void onDataChange( DataSnapshot snapshot )
			{
				value.set( snapshot.getValue( ) );
				latch.countDown( );
			}

			@Override
			public void onCancelled( DatabaseError error )
			{
				latch.countDown( );
			}
		} );
		try
		{
			// After five seconds the wait gives up and null is returned, as on a cancelled read.
			latch.await( 5, TimeUnit.SECONDS );
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread( ).interrupt( );
		}
		// The "data" subtree as nested maps; null when it is absent, cancelled or timed out.
		return (Map<String, Object>) value.get( );
	}

	public static void write( String path, Object value )
	{
		FirebaseDatabase.getInstance( ).getReference( ).child( path ).setValue( value );
		// Idles so the app's listeners see the write before the test checks anything.
		idle( );
	}

	/**
	 * Logs in through LoginActivity as a user does and returns the MainActivity it opens.
	 */
	public static MainActivity login( )
	{
		return loginController( ).get( );
	}

	/**
	 * The login, keeping the controller of MainActivity so a test can re-create it.
	 */
	public static ActivityController<MainActivity> loginController( )
	{
		LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup( ).get( );
		type( login, R.id.login_company, COMPANY );
		type( login, R.id.login_email, EMAIL );
		type( login, R.id.login_password, "secret" );
		login.findViewById( R.id.login_button ).performClick( );
		// Peeked, not taken: the intent stays queued on the login activity.
		idleUntil( "MainActivity to start", ( ) -> shadowOf( login ).peekNextStartedActivity( ) != null );
		Intent next = shadowOf( login ).peekNextStartedActivity( );
		// MainActivity is built from the intent LoginActivity started, so it gets the extras the
		// login put there.
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class, next ).setup( );
		idle( );
		return controller;
	}

	public static void type( Activity activity, int id, String text )
	{
		( (EditText) activity.findViewById( id ) ).setText( text );
	}

	public static <T extends View> T find( Activity activity, int id )
	{
		return activity.findViewById( id );
	}

	/**
	 * Moves a slider as a drag does: the slider's own listener is told the new position.
	 */
	public static void move( DiscreteSlider slider, int position )
	{
		// The slider's private listener is called directly, since setPosition alone is not a drag;
		// the field name has to match the library's.
		ReflectionHelpers.<DiscreteSlider.OnDiscreteSliderChangeListener>getField( slider, "onDiscreteSliderChangeListener" ).onPositionChanged( position );
		slider.setPosition( position );
		idle( );
	}

	/**
	 * The slider of the task with this name among a layout's task slider rows.
	 */
	public static DiscreteSlider slider( ViewGroup sliders, String taskName )
	{
		for ( int i = 0; i < sliders.getChildCount( ); i++ )
		{
			View row = sliders.getChildAt( i );
			// Rows are matched by the task name they show, not by their index.
			if ( taskName.equals( text( row, R.id.taskslider_task_name ) ) )
			{
				return row.findViewById( R.id.taskslider_discrete_slider );
			}
		}
		throw new AssertionError( "No slider for " + taskName );
	}

	/**
	 * The view of the tab's fragment.
	 */
	public static View composite( MainActivity main )
	{
		// Throws a NullPointerException when no fragment carries the tag.
		return main.getSupportFragmentManager( ).findFragmentByTag( "ACTIVE_FRAGMENT" ).getView( );
	}

	/**
	 * The pager of the tab's fragment.
	 */
	public static ViewPager pager( MainActivity main )
	{
		return composite( main ).findViewById( R.id.todo_viewpager );
	}

	/**
	 * Taps the page title in the pager strip and lets the pager settle.
	 */
	public static void tapStripTitle( MainActivity main, String title )
	{
		// Searches every text view in the strip, since the titles carry no id; every label with
		// the title is clicked.
		for ( TextView label : texts( composite( main ).findViewById( R.id.todo_viewpager_header ), View.NO_ID ) )
		{
			if ( label.getText( ).toString( ).equals( title ) )
			{
				label.performClick( );
			}
		}
		settle( main );
	}

	/**
	 * Lets the pager finish its smooth scroll: the scroll moves when a frame is drawn, which
	 * nothing does here, so the frame's computeScroll is called once the time is up.
	 */
	public static void settle( MainActivity main )
	{
		// Advances the looper clock a second so the scroll's delayed steps run, then computeScroll
		// moves the pager to the end.
		shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofSeconds( 1 ) );
		pager( main ).computeScroll( );
		idle( );
	}

	/**
	 * The row at a position, scrolled into view and bound.
	 */
	public static View row( RecyclerView list, int position )
	{
		list.scrollToPosition( position );
		// The holder stays null until layout binds the row, so it is awaited instead of read at
		// once.
		idleUntil( "row " + position, ( ) -> list.findViewHolderForAdapterPosition( position ) != null );
		return list.findViewHolderForAdapterPosition( position ).itemView;
	}

	/**
	 * Taps the bottom bar's item with this title.
	 */
	public static void tab( MainActivity main, String title )
	{
		for ( TextView label : texts( main.findViewById( R.id.bottom_navigation ), R.id.bottom_navigation_item_title ) )
		{
			// The click goes to the title's parent, the item view.
			if ( label.getText( ).toString( ).equals( title ) )
			{
				( (View) label.getParent( ) ).performClick( );
			}
		}
		idle( );
	}

	public static String text( View root, int id )
	{
		return ( (TextView) root.findViewById( id ) ).getText( ).toString( );
	}

	/**
	 * The text views below root with the id, or all of them for View.NO_ID.
	 */
	public static List<TextView> texts( View root, int id )
	{
		List<TextView> found = new ArrayList<>( );
		// Root itself counts, so a TextView root with the id is returned too.
		if ( root instanceof TextView && ( id == View.NO_ID || root.getId( ) == id ) )
		{
			found.add( (TextView) root );
		}
		if ( root instanceof ViewGroup )
		{
			for ( int i = 0; i < ( (ViewGroup) root ).getChildCount( ); i++ )
			{
				// Depth first, children in order, so the list follows the order on screen.
				found.addAll( texts( ( (ViewGroup) root ).getChildAt( i ), id ) );
			}
		}
		return found;
	}
}
