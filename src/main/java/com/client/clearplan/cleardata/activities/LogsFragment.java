/*
 * onViewCreated reads the vin from the host activity's intent and listens on that lineup's logs
 * path until onDestroyView. Each snapshot is flattened by parseLogs into LogItems, sorted by
 * parsed time stamp, and handed to the adapter, which replaces its list and redraws. Each row
 * shows its category as the task definition's name, "System" or the raw key. It shows the message,
 * or a state change named from the definition. The user is shown by team member name and the time
 * in readable form, and each falls back to the raw value.
 */
package com.client.clearplan.cleardata.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.Utils;
import com.client.clearplan.cleardata.objects.lineup.LineupDef;
import com.client.clearplan.cleardata.objects.lineup.LogItem;
import com.client.clearplan.cleardata.objects.user.TeamMember;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Shows the log of the vehicle whose "vin" is in the host intent, updated live: every entry of
 * every task (and of "sys"), oldest first.
 */
public class LogsFragment extends Fragment
{
	/**
	 * From the host activity's intent, not from fragment arguments, so the host must be started
	 * with a "vin" extra.
	 */
	private String            vin;
	private DatabaseReference logsRef;
	private LogsAdapter       adapter;


	/**
	 * Every change parses the whole logs snapshot again and replaces the whole list.
	 */
	private ValueEventListener logsListener = new ValueEventListener( )
	{
		@Override
		public void onDataChange( DataSnapshot dataSnapshot )
		{
			// getValue turns an object node into nested Maps, which parseLogs walks.
			adapter.setItems( parseLogs( dataSnapshot.getValue( ) ) );
		}


		@Override
		public void onCancelled( DatabaseError databaseError ){}
	};


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_logs, container, false );
	}


	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		vin = this.getActivity( ).getIntent( ).getStringExtra( "vin" );

		RecyclerView logsListView = view.findViewById( R.id.logs_list );
		logsListView.setLayoutManager( new LinearLayoutManager( getActivity( ) ) );
		adapter = new LogsAdapter( );
		logsListView.setAdapter( adapter );

		String companyId = ApplicationState.getInstance( ).getCompanyId( );
		logsRef = FirebaseDatabase.getInstance( ).getReferenceFromUrl( FBObjectUtil.getLineupLogsURL( companyId, vin ) );
		// Registered after the adapter exists, because the first callback hands its items to the
		// adapter.
		logsRef.addValueEventListener( logsListener );
	}


	@Override
	public void onDestroyView( )
	{
		super.onDestroyView( );
		// Paired with the registration in onViewCreated, so no snapshot reaches the adapter of a
		// destroyed view.
		logsRef.removeEventListener( logsListener );
	}


	/**
	 * The logs hold one child per task id (or "sys"), each a list of entries under push ids.
	 */
	private List<LogItem> parseLogs( Object value )
	{
		List<LogItem> items = new ArrayList<>( );
		// An absent or scalar logs node yields an empty list, which clears the screen.
		if ( !( value instanceof Map ) )
		{
			return items;
		}
		for ( Map.Entry<String, Object> category : ( (Map<String, Object>) value ).entrySet( ) )
		{
			// A category that is not a Map is skipped, and so is each entry below that is not a
			// Map.
			if ( !( category.getValue( ) instanceof Map ) )
			{
				continue;
			}
			for ( Object entry : ( (Map<String, Object>) category.getValue( ) ).values( ) )
			{
				if ( !( entry instanceof Map ) )
				{
					continue;
				}
				Map<String, Object> log = (Map<String, Object>) entry;
				// Fields go through asString, so a numeric state stored as Long 3 becomes "3", the
				// form stateName compares against. The category key is kept as the item's
				// category.
				items.add( new LogItem( asString( log.get( Constants.STATE ) ), asString( log.get( Constants.TIMESTAMP ) ),
						asString( log.get( Constants.USERID ) ), category.getKey( ), asString( log.get( Constants.MSG ) ) ) );
			}
		}

		// Items are ordered by parsed time; ties, including stamps that do not parse, fall back to
		// the raw text, where a null stamp compares as "null".
		Collections.sort( items, new Comparator<LogItem>( )
		{
			@Override
			public int compare( LogItem l1, LogItem l2 )
			{
				int result = Long.compare( time( l1 ), time( l2 ) );
				if ( result == 0 )
				{
					result = String.valueOf( l1.getTimeStamp( ) ).compareTo( String.valueOf( l2.getTimeStamp( ) ) );
				}
				return result;
			}
		} );
		return items;
	}


	/**
	 * Entries whose time stamp does not parse come first.
	 */
	private static long time( LogItem item )
	{
		Date date = DateUtil.getDate( item.getTimeStamp( ) );
		// Long.MIN_VALUE puts every unparsable or missing stamp before all real dates.
		return date == null ? Long.MIN_VALUE : date.getTime( );
	}


	private static String asString( Object value )
	{
		// Keeps null as null instead of turning it into "null".
		return value == null ? null : value.toString( );
	}


	private class LogsAdapter extends RecyclerView.Adapter<LogHolder>
	{
		private List<LogItem> items = new ArrayList<>( );


		void setItems( List<LogItem> items )
		{
			// The list reference is replaced, not copied, and notifyDataSetChanged redraws every
			// row.
			this.items = items;
			notifyDataSetChanged( );
		}


		@Override
		public LogHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			View view = LayoutInflater.from( parent.getContext( ) )
					.inflate( R.layout.fragment_logs_item, parent, false );
			return new LogHolder( view );
		}


		@Override
		public void onBindViewHolder( LogHolder holder, int position )
		{
			holder.bind( items.get( position ) );
		}


		@Override
		public int getItemCount( )
		{
			return items.size( );
		}
	}


	private class LogHolder extends RecyclerView.ViewHolder
	{
		TextView categoryText;
		TextView messageText;
		TextView userText;
		TextView timeText;


		LogHolder( View itemView )
		{
			super( itemView );
			categoryText = itemView.findViewById( R.id.logs_item_category );
			messageText = itemView.findViewById( R.id.logs_item_message );
			userText = itemView.findViewById( R.id.logs_item_user );
			timeText = itemView.findViewById( R.id.logs_item_time );
		}


		void bind( LogItem item )
		{
			// The category key is looked up among the lineup definitions; "sys" and unknown keys
			// find none.
			LineupDef def = ApplicationState.getInstance( ).getLineupDefinitions( ).get( item.getCategory( ) );
			if ( def != null && def.getName( ) != null )
			{
				categoryText.setText( def.getName( ) );
			}
			else if ( Constants.SYS.equals( item.getCategory( ) ) )
			{
				categoryText.setText( "System" );
			}
			else
			{
				categoryText.setText( item.getCategory( ) );
			}

			// A message says it all; a bare state change is shown by the task's name for it.
			if ( item.getMsg( ) != null )
			{
				messageText.setText( item.getMsg( ) );
			}
			else
			{
				messageText.setText( "State changed to " + stateName( def, item.getState( ) ) );
			}

			TeamMember teamMember = ApplicationState.getInstance( ).getTeamMember( item.getUserId( ) );
			// An id with no matching team member is shown as is.
			userText.setText( teamMember != null ? teamMember.getName( ) : item.getUserId( ) );

			String time = DateUtil.getDateAndTimeDescription( item.getTimeStamp( ) );
			// A stamp that DateUtil cannot describe is shown raw.
			timeText.setText( time.isEmpty( ) ? item.getTimeStamp( ) : time );
		}


		/**
		 * Finds the state's name by value. For example, definition states {"inProgress": 5} and
		 * state "5" give Utils.convertCamelCase("inProgress"). With no match, the raw state is
		 * returned, or "null" when it is null.
		 */
		private String stateName( LineupDef def, String state )
		{
			if ( def != null && def.getStates( ) != null && state != null )
			{
				for ( Map.Entry<String, Integer> entry : def.getStates( ).entrySet( ) )
				{
					if ( String.valueOf( entry.getValue( ) ).equals( state ) )
					{
						return Utils.convertCamelCase( entry.getKey( ) );
					}
				}
			}
			return String.valueOf( state );
		}
	}
}
