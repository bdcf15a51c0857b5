/*
 * Full-screen dialog that pages through lineup media images read from a Firebase location built
 * from the company id and the "vinNumber" and "type" arguments. Each onResume makes a one-time
 * read. Its result, ordered by key, fills the list, installs a new adapter, jumps to the
 * "position" argument, and only then attaches a child listener that appends later items. onPause
 * removes the listeners, drops the adapter and clears the list, so every resume rebuilds
 * everything. The active flag, set between onStart and onStop, makes Firebase callbacks that
 * arrive while stopped return without effect.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.objects.lineup.LineupMedia;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaSlideShowDialogFragment extends DialogFragment
{
	private ViewPager          viewPager;
	private MyViewPagerAdapter myViewPagerAdapter;
	private TextView           lblCount;

	private List<LineupMedia> lineupMediaList         = new ArrayList<>( );
	private DatabaseReference ref;
	/**
	 * True only between onStart and onStop; both Firebase callbacks check it first.
	 */
	private boolean           active;

	static MediaSlideShowDialogFragment newInstance( )
	{
		return new MediaSlideShowDialogFragment( );
	}


	@Override
	public void onStart( )
	{
		super.onStart( );
		active = true;
	}


	@Override
	public void onStop( )
	{
		super.onStop( );
		active = false;
	}


	/**
	 * Handles the one-time read started in retrieveLineupMediaList.
	 */
	private ValueEventListener valueEventListener = new ValueEventListener( )
	{
		@Override
		public void onDataChange( DataSnapshot dataSnapshot )
		{
			if ( !active )
			{
				return;
			}
			populateLineupMediaList( (Map<String, Object>) dataSnapshot.getValue( ) );
			// The child listener is attached only after the first list is built. Firebase reports
			// every existing child through onChildAdded when such a listener is added, so those
			// repeats must pass the contains check below.
			ref.addChildEventListener( childEventListener );

		}


		@Override
		public void onCancelled( DatabaseError databaseError ){}
	};


	private ChildEventListener childEventListener = new ChildEventListener( )
	{
		@Override
		public void onChildAdded( DataSnapshot dataSnapshot, String s )
		{
			if ( !active )
			{
				return;
			}
			Map<String, Object> lineupMediaMap = (Map<String, Object>) dataSnapshot.getValue( );
			LineupMedia lineupMedia = getLineupMedia( lineupMediaMap );
			// Media already in the list (by LineupMedia's equals) and maps missing thumb or url
			// are skipped.
			if ( lineupMedia != null && !lineupMediaList.contains( lineupMedia ) )
			{
				lineupMediaList.add( lineupMedia );
				myViewPagerAdapter.notifyDataSetChanged( );
				// The current page is unchanged, but the total shown in the label grows, so the
				// label is rewritten.
				displayMetaInfo( viewPager.getCurrentItem( ) );
			}
		}


		@Override
		public void onChildChanged( DataSnapshot dataSnapshot, String s ){}


		@Override
		public void onChildRemoved( DataSnapshot dataSnapshot ){}


		@Override
		public void onChildMoved( DataSnapshot dataSnapshot, String s ){}


		@Override
		public void onCancelled( DatabaseError databaseError ){}
	};


	private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener( )
	{
		@Override
		public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ){}


		@Override
		public void onPageSelected( int position )
		{
			displayMetaInfo( position );
		}


		@Override
		public void onPageScrollStateChanged( int state ){}
	};


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Full-screen, no-title theme, so the dialog covers the whole screen.
		setStyle( DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.mediaslideshow_dialog, container, false );
		viewPager = v.findViewById( R.id.fragment_account_detail_mediaslideshow_viewpager );
		lblCount = v.findViewById( R.id.fragment_account_detail_mediaslideshow_count );
		ImageView imgClose = v.findViewById( R.id.fragment_account_detail_mediaslideshow_close );
		imgClose.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{

				MediaSlideShowDialogFragment.this.dismiss( );
			}
		} );
		return v;
	}


	@Override
	public void onResume( )
	{
		super.onResume( );
		// The data is reloaded on every resume, because onPause discards it.
		retrieveLineupMediaList( );
	}


	@Override
	public void onPause( )
	{
		super.onPause( );
		// Both listeners and the page listener are removed and the list cleared here, because
		// onResume loads everything again from scratch.
		ref.removeEventListener( valueEventListener );
		ref.removeEventListener( childEventListener );
		myViewPagerAdapter = null;
		viewPager.removeOnPageChangeListener( viewPagerPageChangeListener );
		viewPager.setAdapter( null );
		lineupMediaList.clear( );
	}


	private void retrieveLineupMediaList( )
	{
		String companyId = ApplicationState.getInstance( ).getCompanyId( );
		// The fragment's arguments must carry these keys; getArguments is used without a null
		// check.
		String vin = getArguments( ).getString( "vinNumber" );
		String parentType = getArguments( ).getString( "type" );

		String fbURL = FBObjectUtil.getLineupExtrasPicsURL( companyId, vin, parentType );
		ref = FirebaseDatabase.getInstance( ).getReferenceFromUrl( fbURL );
		// A single read; continuing updates come from the child listener that onDataChange adds.
		ref.addListenerForSingleValueEvent( valueEventListener );
	}


	private void populateLineupMediaList( Map<String, Object> lineupMediaMap )
	{
		// Replaces the list object. The adapter reads the field on each call, so it sees the new
		// list.
		lineupMediaList = getLineupMediaList( lineupMediaMap );
		myViewPagerAdapter = new MyViewPagerAdapter( );
		viewPager.setAdapter( myViewPagerAdapter );
		viewPager.addOnPageChangeListener( viewPagerPageChangeListener );
		// Bundle.getInt returns 0 when "position" is absent, so the slideshow then opens on the
		// first image.
		setSelectedPosition( getArguments( ).getInt( "position" ) );
	}


	private List<LineupMedia> getLineupMediaList( Map<String, Object> lineupMediaMap )
	{
		List<LineupMedia> list = new ArrayList<>( );
		if ( null == lineupMediaMap )
		{
			return list;
		}

		// sorted by key
		TreeMap<String, Object> treeMap = new TreeMap<>( );
		// TreeMap orders by String comparison. For example, key "10" sorts before "9".
		treeMap.putAll( lineupMediaMap );

		for ( Map.Entry<String, Object> mediaEntry : treeMap.entrySet( ) )
		{
			LineupMedia lineupMedia = getLineupMedia( (Map<String, Object>) mediaEntry.getValue( ) );
			if ( lineupMedia != null && !lineupMediaList.contains( lineupMedia ) )
			{
				list.add( lineupMedia );
			}
		}
		return list;
	}


	private LineupMedia getLineupMedia( Map<String, Object> lineupMediaMap )
	{
		LineupMedia lineupMedia = null;
		if ( null == lineupMediaMap )
		{
			return null;
		}

		// Each field is taken through toString when present. user and timeStamp may stay null, but
		// a missing thumb or url yields null media.
		String thumb = lineupMediaMap.get( "thumb" ) == null ? null : lineupMediaMap.get( "thumb" ).toString( );
		String url = lineupMediaMap.get( "url" ) == null ? null : lineupMediaMap.get( "url" ).toString( );
		String user = lineupMediaMap.get( "user" ) == null ? null : lineupMediaMap.get( "user" ).toString( );
		String timeStamp = lineupMediaMap.get( "timeStamp" ) == null ? null : lineupMediaMap.get( "timeStamp" ).toString( );

		if ( thumb != null && url != null )
		{
			lineupMedia = new LineupMedia( thumb, url, user, timeStamp );
		}

		return lineupMedia;
	}


	private void setSelectedPosition( int currentItem )
	{
		viewPager.setCurrentItem( currentItem, true );
		displayMetaInfo( currentItem );
	}


	private void displayMetaInfo( int position )
	{
		// Positions are shown 1-based. Position 0 in a list of 3 gives "1 of 3". Position 0 in an
		// empty list gives pos 1 > 0, so a blank label is shown.
		int pos = position + 1;
		if ( pos <= lineupMediaList.size( ) )
		{
			lblCount.setText( pos + " of " + lineupMediaList.size( ) );
		}
		else
		{
			lblCount.setText( " " );
		}
	}


	private class MyViewPagerAdapter extends PagerAdapter
	{
		private LayoutInflater layoutInflater;


		public MyViewPagerAdapter( )
		{
		}


		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			// The inflater comes from the hosting activity, so this needs the fragment to be
			// attached.
			layoutInflater = (LayoutInflater) getActivity( ).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View view = layoutInflater.inflate( R.layout.mediaslideshow_preview, container, false );
			ImageView imageViewPreview = view.findViewById( R.id.fragment_account_detail_mediaslideshow_preview_image );
			LineupMedia lineupMedia = lineupMediaList.get( position );
			// The full url is loaded, not the thumb.
			Picasso.with( getContext( ) ).load( lineupMedia.getUrl( ) ).into( imageViewPreview );
			container.addView( view );
			return view;
		}


		@Override
		public int getCount( )
		{
			return lineupMediaList.size( );
		}


		@Override
		public boolean isViewFromObject( View view, Object obj )
		{
			return view == obj;
		}


		@Override
		public void destroyItem( ViewGroup container, int position, Object object )
		{
			container.removeView( ( View ) object );
		}


		@Override
		public int getItemPosition( Object object )
		{
			// POSITION_NONE makes the ViewPager treat every page as changed on
			// notifyDataSetChanged, so pages are rebuilt after items are appended.
			return PagerAdapter.POSITION_NONE;
		}
	}
}
