/*
 * Two-page pager showing a NotesFragment and a LogsFragment under the titles "Notes" and "Logs".
 * On a fresh start it opens the Notes page. After re-creation it hides the current page until
 * ApplicationState reports initialization, then shows it again.
 */
package com.client.clearplan.cleardata.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;

public class NotesLogsActivity extends AppCompatActivity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.fragment_notes_logs_viewpager_layout );
		mViewPager = findViewById( R.id.notes_logs_pager );
		PagerAdapter adapter = new PagerAdapter( getSupportFragmentManager( ) );
		mViewPager.setAdapter( adapter );

		if ( savedInstanceState != null )
		{
			//restore state after rebirth
			Fragment current;
			// After re-creation, the current page is hidden until application state has
			// initialized and is then shown again. instantiateItem gives the page the fragment
			// manager restored; getItem would build a new, unattached one.
			current = (Fragment) adapter.instantiateItem( mViewPager, mViewPager.getCurrentItem( ) );
			getSupportFragmentManager( ).beginTransaction( ).hide( current ).commitAllowingStateLoss( );

			// Listening is started before the initialization listener is added.
			ApplicationState.getInstance( ).startListening( );
			ApplicationState.getInstance( ).addAppInitializationListener( new ApplicationState.AppInitializionListener( )
			{
				@Override
				public void applicationInitialized( )
				{
					getSupportFragmentManager( ).beginTransaction( ).show( current ).commitAllowingStateLoss( );
				}
			} );
		}
		else
		{
			// A fresh start opens page 0, the Notes page.
			mViewPager.setCurrentItem( 0 );
		}


	}


	ViewPager mViewPager;

	class PagerAdapter extends FragmentPagerAdapter
	{
		
		/**
		 * The titles array sets the page count: two pages, 0 and 1.
		 */
		private String[]  titles          = { "Notes", "Logs" };
		/**
		 * Both fragments are created with the adapter. FragmentPagerAdapter calls getItem only
		 * when the fragment manager holds no fragment for a position, so restored fragments are
		 * reused after re-creation.
		 */
		private Fragment  notesFragment   = new NotesFragment( );
		private Fragment  logsFragment    = new LogsFragment( );


		PagerAdapter( FragmentManager fm )
		{
			super( fm );
		}


		@Override
		public Fragment getItem( int position )
		{
			if ( position == 0 )
			{
				return notesFragment;
			}
			// Any position other than 0 gives the logs page.
			return logsFragment;
		}


		@Override
		public CharSequence getPageTitle( final int position )
		{
			return titles[position];
		}


		@Override
		public int getCount( )
		{
			return titles.length;
		}

	}
}
