/*
 * Shows a live list of notes for the vehicle whose "vin" extra is on the hosting activity's
 * intent, and lets the user post new notes. onActivityCreated builds a FirebaseRecyclerAdapter
 * over the notes location for the company and vin. onStart starts that adapter listening, and
 * onDestroyView stops it. Sending a note builds a LineupNote with the text, a date from DateUtil
 * and the current user, and hands it to FirebaseUpdateHelper.addNote. Each row shows the message,
 * a formatted time, and the author's name and avatar looked up among the team members.
 */
package com.client.clearplan.cleardata.activities;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.CustomPicassoLoader;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.objects.lineup.LineupNote;
import com.client.clearplan.cleardata.objects.user.TeamMember;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.Date;

public class NotesFragment extends Fragment
{
	private RecyclerView    notesListView;
	private String          vin;
	private NotesViewAdapter adapter;

	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
	}


	@Override
	public void onDestroyView( )
	{
		super.onDestroyView( );
		// Listening stops with the view. A new view gets a new adapter from onActivityCreated,
		// which onStart starts.
		adapter.stopListening( );
	}


	@Override
	public void onStart( )
	{
		super.onStart( );
		// The adapter is built in onActivityCreated, which runs before onStart, so it exists here.
		adapter.startListening( );
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The soft keyboard starts hidden even though the screen has a text field.
		this.getActivity( ).getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
		return inflater.inflate( R.layout.fragment_notes, container, false );
	}


	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		initializeRecyclerView( savedInstanceState );
	}


	private void initializeRecyclerView( Bundle savedInstanceState )
	{
		// The vin comes from the activity's intent, not from fragment arguments.
		vin = this.getActivity( ).getIntent( ).getStringExtra( "vin" );
		notesListView = (RecyclerView) getView( ).findViewById( R.id.reyclerview_message_list );
		notesListView.setNestedScrollingEnabled( true );
		notesListView.setLayoutManager( new SmoothScrollLinearLayoutManager( this.getActivity( ) ) );
		// Needs getView, which is set because onActivityCreated runs after onCreateView.
		setupMessageSender( );
		notesListView.setItemAnimator( new DefaultItemAnimator( ) );
		// Adds an offset of 4 around views of the note item layout.
		notesListView.addItemDecoration( new FlexibleItemDecoration( getActivity( ) )
				.addItemViewType( R.layout.fragment_notes_item )
				.withOffset( 4 ) );

		String companyId = ApplicationState.getInstance( ).getCompanyId( );
		String fbURL = FBObjectUtil.getLineupNotesURL( companyId, vin );
		DatabaseReference ref = FirebaseDatabase.getInstance( ).getReferenceFromUrl( fbURL );

		FirebaseRecyclerOptions<LineupNote> options =
				new FirebaseRecyclerOptions.Builder<LineupNote>( )
				.setQuery( ref, LineupNote.class )
				.build( );

		// The adapter only queries Firebase once startListening is called in onStart.
		adapter = new NotesViewAdapter( options );

		notesListView.setAdapter( adapter );
	}


	private void setupMessageSender( )
	{
		final Button button = (Button) this.getView( ).findViewById( R.id.button_notes_send );
		final EditText text = getView( ).findViewById( R.id.edittext_chatbox );
		text.addTextChangedListener( new TextWatcher( )
		{
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ){}


			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{

			}


			@Override
			public void afterTextChanged( Editable s )
			{
				// The send button is enabled only while the field holds text.
				if ( s.length( ) > 0 )
				{
					button.setEnabled( true );
				}
				else
				{
					button.setEnabled( false );
				}
			}
		} );
		// Starts disabled because the watcher fires only when the text changes.
		button.setEnabled( false );
		button.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View view )
			{
				String input = text.getText( ).toString( );
				// Checked again so that empty text is never sent, even if the button is somehow
				// enabled.
				if ( input.length( ) > 0 )
				{
					sendUserMessage( input );
					// Reset text field and disable button
					text.setText( "" );
				}
			}
		} );
	}


	private void sendUserMessage( String input )
	{
		LineupNote note = new LineupNote( );
		note.setMessage( input );
		note.setTime( DateUtil.getDate( ) );
		note.setUserId( ApplicationState.getInstance( ).getCurrentUser( ) );
		// The note is written through FirebaseUpdateHelper. It appears in the list through the
		// adapter's listener, not by adding it locally.
		FirebaseUpdateHelper.addNote( vin, note );

	}


	private class NotesViewAdapter extends FirebaseRecyclerAdapter<LineupNote, NotesFragment.MessageHolder>
	{
		public NotesViewAdapter( FirebaseRecyclerOptions<LineupNote> options )
		{
			super( options );
		}


		@Override
		protected void onBindViewHolder( NotesFragment.MessageHolder holder, int position, LineupNote model )
		{
			// The row is bound from getItem at this position rather than from the model parameter.
			holder.bind( getItem( position ) );
		}


		@Override
		public NotesFragment.MessageHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			View view = LayoutInflater.from( parent.getContext( ) )
					.inflate( R.layout.fragment_notes_item, parent, false );
			return new NotesFragment.MessageHolder( view );
		}


	}


	private class MessageHolder extends RecyclerView.ViewHolder
	{
		TextView     messageText;
		TextView     timeText;
		TextView     nameText;
		AvatarView profileImage;


		MessageHolder( View itemView )
		{
			super( itemView );

			messageText = itemView.findViewById( R.id.note_message_body );
			timeText = itemView.findViewById( R.id.note_message_time );
			nameText = itemView.findViewById( R.id.note_message_name );
			profileImage = itemView.findViewById( R.id.image_message_profile );
		}


		void bind( LineupNote chat )
		{
			messageText.setText( chat.getMessage( ) );
			final Date dateTime = DateUtil.getDate( chat.getTime( ) );
			// The time text is set only when a date is obtained from the stored time.
			if ( dateTime != null )
			{
				timeText.setText( DateUtil.formatDateTime( dateTime.getTime( ) ) );
			}
			// Authors not found in the team get a default image and their user id as the name.
			TeamMember teamMember = ApplicationState.getInstance( ).getTeamMember( chat.getUserId( ) );
			if ( null != teamMember )
			{
				// The loader is given the member's image url and name.
				new CustomPicassoLoader( ).loadImage( profileImage, teamMember.getImageUrl( ), teamMember.getName( ) );
				nameText.setText( teamMember.getName( ) );
			}
			else
			{
				profileImage.setImageDrawable( ContextCompat.getDrawable( getContext( ), R.drawable.ic_cleardata_arrows_gray ) );
				nameText.setText( chat.getUserId( ) );
			}
		}
	}
}
