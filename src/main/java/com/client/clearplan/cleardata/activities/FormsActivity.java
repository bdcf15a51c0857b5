package com.client.clearplan.cleardata.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.R;

/**
 * The forms of a vehicle: the forms to sign and the signed ones. Its pages read the "vin", "lot",
 * "scheduled" and "status" extras of this activity's intent.
 */
public class FormsActivity extends AppCompatActivity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_forms );
		mViewPager = findViewById( R.id.forms_pager );
		// The pager shows two pages: Forms at position 0 and Signed at position 1.
		mViewPager.setAdapter( new PagerAdapter( getSupportFragmentManager( ) ) );
	}


	ViewPager mViewPager;

	class PagerAdapter extends FragmentPagerAdapter
	{

		private String[]  titles               = { "Forms", "Signed" };
		/**
		 * Both pages are made once with the adapter and handed out by getItem on every call.
		 */
		private Fragment  formListFragment     = new FormListFragment( );
		private Fragment  signedFormListFragment = new SignedFormListFragment( );


		PagerAdapter( FragmentManager fm )
		{
			super( fm );
		}


		@Override
		public Fragment getItem( int position )
		{
			if ( position == 0 )
			{
				return formListFragment;
			}
			return signedFormListFragment;
		}


		@Override
		public CharSequence getPageTitle( final int position )
		{
			// Only 0 or 1 can arrive here, since getCount bounds the positions.
			return titles[position];
		}


		@Override
		public int getCount( )
		{
			// The page count follows the titles; a third title also needs its own branch in
			// getItem, or it would show the Signed list.
			return titles.length;
		}

	}
}
