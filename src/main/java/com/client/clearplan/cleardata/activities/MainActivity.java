/*
 * Hosts three list screens (lineups, releases and personal property) behind a bottom navigation
 * bar, each shown as a CompositeFragment bound to one FilterService list type. When
 * ApplicationState has no instance, the user is sent to LoginActivity instead. On a fresh start it
 * opens tab 0, or the tab remembered in the static selectedItemId. On re-creation it keeps the
 * restored fragment hidden until ApplicationState reports initialization, then refreshes filters
 * and shows it again. It also holds one filtered list per list type for its fragments, and
 * re-posts activity results as sticky EventBus events.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ActivityResultEvent;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.services.FilterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity implements BaseListFragment.FilteredItemCache
{
	/**
	 * Static, so the value outlives a single activity instance within the process; -1 means no tab
	 * has been launched yet. launchFragment compares against it and skips a tab that is already
	 * current.
	 */
	private static int              selectedItemId  = -1;
	private              Fragment                                selectedFragment = null;
	/**
	 * One cached list per list type; a later SetFilteredItemCache call for the same type replaces
	 * the earlier list.
	 */
	private Map<FilterService.FILTERABLE_LISTS, List> mFilteredItemCache = new HashMap<>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.main );

		//Application State
		if ( ApplicationState.getInstance( ) == null )
		{
			// With no application state the screen cannot load, so control passes to LoginActivity
			// and this activity ends; the return skips the toolbar and navigation setup.
			Intent i = new Intent( this, LoginActivity.class );
			startActivity( i );
			finish( );
			return;
		}

		Toolbar toolbar = (Toolbar) findViewById( R.id.main_toolbar );
		setSupportActionBar( toolbar );

		//Navigation
		AHBottomNavigation bottomNavigation = (AHBottomNavigation) findViewById( R.id.bottom_navigation );
		initializeBottomView( bottomNavigation );
		if ( savedInstanceState == null )
		{
			if ( selectedItemId == -1 )
			{
				launchFragment( 0, null );
			}
			else
			{
				// The remembered id is reset to -1 before launching, because launchFragment does
				// nothing when asked for the tab already selected. For example, a remembered 2
				// would equal the requested 2 and no fragment would be added.
				final int rememberedItemId = selectedItemId;
				selectedItemId = -1;
				// The bottom bar is moved to that tab as well, without calling back.
				bottomNavigation.setCurrentItem( rememberedItemId, false );
				launchFragment( rememberedItemId, null );
			}
		}
		else
		{
			//restore state after rebirth
			// On re-creation the fragment manager has already restored the fragment tagged
			// "ACTIVE_FRAGMENT", so it is found by tag and not built again.
			selectedItemId = savedInstanceState.getInt( "selectedItemId", 0 );
			selectedFragment = getSupportFragmentManager( ).findFragmentByTag( "ACTIVE_FRAGMENT" );
			// The restored fragment stays hidden until the listener below sees application state
			// initialized.
			getSupportFragmentManager( ).beginTransaction( ).hide( selectedFragment ).commitAllowingStateLoss( );

			// Listening is started before the initialization listener is registered.
			ApplicationState.getInstance( ).startListening( );
			ApplicationState.getInstance( ).addAppInitializationListener( new ApplicationState.AppInitializionListener( )
			{
				@Override
				public void applicationInitialized( )
				{
					// Filters are refreshed before the hidden fragment is shown again.
					FilterService.getInstance( ).refreshFiltersFromFirebase( );
					getSupportFragmentManager( ).beginTransaction( ).show( selectedFragment ).commitAllowingStateLoss( );
				}
			} );
		}
	}


	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saved so that re-creation can restore the current tab.
		outState.putInt( "selectedItemId", selectedItemId );
	}


	/**
	 * Acts only when itemId differs from the current tab. It sets the toolbar title, builds a
	 * CompositeFragment with two page titles and the matching list type, and replaces the frame's
	 * content. The "ACTIVE_FRAGMENT" tag is what onCreate searches for after re-creation.
	 */
	private void launchFragment( int itemId, Bundle arg )
	{
		if ( selectedItemId != itemId )
		{
			selectedItemId = itemId;
			selectedFragment = null;

			switch ( itemId )
			{

				case 0:
				{
					getSupportActionBar( ).setTitle( "Lineups" );
					selectedFragment = CompositeFragment.newInstance( new String[]{"Filters", "Lineups"}, FilterService.FILTERABLE_LISTS.LINEUP );
					break;
				}
				case 1:
				{
					getSupportActionBar( ).setTitle( "Releases" );
					selectedFragment = CompositeFragment.newInstance( new String[]{"Filters", "Releases"}, FilterService.FILTERABLE_LISTS.RELEASE );
					break;
				}
				case 2:
				{
					getSupportActionBar( ).setTitle( "Property" );
					selectedFragment = CompositeFragment.newInstance( new String[]{"Filters", "Property"}, FilterService.FILTERABLE_LISTS.PP );
					break;
				}

			}
			FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
			transaction.replace( R.id.frame_layout, selectedFragment, "ACTIVE_FRAGMENT" );
			// commitAllowingStateLoss lets the replace run even after state has been saved, in
			// which case the transaction may not survive restoration.
			transaction.commitAllowingStateLoss( );
		}
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Posted as sticky, so a subscriber that registers after this call still receives the most
		// recent result.
		EventBus.getDefault( ).postSticky( new ActivityResultEvent( requestCode, resultCode, data ) );
	}

	@Override
	public void SetFilteredItemCache( FilterService.FILTERABLE_LISTS filterType, List list )
	{
		mFilteredItemCache.put( filterType, list );
	}

	@Override
	public List GetFilteredItemCache( FilterService.FILTERABLE_LISTS filterType )
	{
		if ( mFilteredItemCache.containsKey( filterType ) )
		{
			return mFilteredItemCache.get( filterType );
		}
		else
		{
			// A type with no cached list gets a new empty list, which is not stored in the map.
			return new ArrayList( );
		}
	}

	private void initializeBottomView( AHBottomNavigation bottomNavigation )
	{
		AHBottomNavigationItem lineups = new AHBottomNavigationItem( "LineUps", R.drawable.sliders );
		AHBottomNavigationItem releases = new AHBottomNavigationItem( "Releases", R.drawable.car );
		AHBottomNavigationItem property = new AHBottomNavigationItem( "Personal Property", R.drawable.toolbox );

		// The order of addItem sets positions 0, 1 and 2, which are the cases handled in
		// launchFragment.
		bottomNavigation.addItem( lineups );
		bottomNavigation.addItem( releases );
		bottomNavigation.addItem( property );
		bottomNavigation.setDefaultBackgroundColor( getResources( ).getColor( R.color.white ) );

		bottomNavigation.setAccentColor( Color.parseColor( "#f16821" ) );
		bottomNavigation.setInactiveColor( Color.parseColor( "#000000" ) );

		bottomNavigation.setTitleState( AHBottomNavigation.TitleState.ALWAYS_SHOW );

		bottomNavigation.setOnTabSelectedListener( new AHBottomNavigation.OnTabSelectedListener( )
		{
			@Override
			public boolean onTabSelected( int position, boolean wasSelected )
			{
				// Selecting the tab that is already current does nothing, since launchFragment
				// skips an unchanged id.
				MainActivity.this.launchFragment( position, null );
				return true;
			}
		} );
	}

}
