/*
 * onCreate reads the vin, binds the views and buttons, and puts a value listener on the lineup's
 * Firebase path; onDestroy removes it. Each snapshot replaces the lineup field, refreshes the text
 * views, and is then passed to the last tasks dialog and to the registered change listener, in
 * that order. The media buttons open a slideshow dialog for one media type. Picked images come
 * back through onActivityResult, which uploads them and asks whether the task is complete. For
 * personal property it may also add a processor entry.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.common.DateUtil;
import com.client.clearplan.cleardata.common.FirebaseImagesUploader;
import com.client.clearplan.cleardata.common.FirebaseUpdateHelper;
import com.client.clearplan.cleardata.objects.lineup.Lineup;
import com.client.clearplan.cleardata.util.FBObjectUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Map;

/**
 * Shows one lineup, read live by the "vin" extra, and opens its tasks, its pictures (task,
 * personal property and release pictures) and its notes and logs. Pictures picked from the tasks
 * dialog come back here and are uploaded.
 */
public class LineupDetailActivity extends AppCompatActivity
{
	/**
	 * Told after every change of the shown lineup.
	 */
	public interface LineupDateChangeListener
	{
		/**
		 * Called from the lineup listener only for a snapshot that holds data, after the tasks
		 * dialog already has the new lineup.
		 */
		void onLineupDataChange( );
	}


	/**
	 * Taken from the "vin" extra; keys the lineup path, the uploads, the task updates and the
	 * extras passed to the other screens.
	 */
	private String                    vin;
	/**
	 * Null until the first snapshot arrives, and null again when the path holds no data; showTasks
	 * and the personal property check test for that.
	 */
	private Lineup                    lineup;
	private DatabaseReference         lineupRef;
	/**
	 * Only one listener is held: a later call to the setter replaces the earlier one, and null
	 * stops the notices.
	 */
	private LineupDateChangeListener  lineupDateChangeListener;
	/**
	 * The last tasks dialog opened; it is handed each new lineup before its listener is told.
	 */
	private LineupTasksDialogFragment tasksDialog;

	private TextView vinText;
	private TextView descriptionText;
	private TextView plateText;
	private TextView lotText;
	private TextView clientText;
	private TextView lienholderText;
	private TextView debtorText;
	private TextView recoveredText;
	private TextView daysText;
	private TextView orderDateText;
	private TextView tagsText;
	private TextView keysText;
	private TextView storageText;
	private TextView blockerText;
	private TextView tasksSummaryText;


	/**
	 * Kept in a field so onDestroy can remove the same instance that onCreate registered.
	 */
	private ValueEventListener lineupListener = new ValueEventListener( )
	{
		@Override
		public void onDataChange( DataSnapshot dataSnapshot )
		{
			// A path with no data maps to null here.
			lineup = dataSnapshot.getValue( Lineup.class );
			// showLineup returns early on null, so the views keep the values they last showed.
			showLineup( );
			// An archived lineup (no data) leaves an open tasks dialog as it was.
			if ( lineup == null )
			{
				return;
			}
			if ( tasksDialog != null )
			{
				tasksDialog.lineup = lineup;
			}
			if ( lineupDateChangeListener != null )
			{
				lineupDateChangeListener.onLineupDataChange( );
			}
		}


		// Errors are ignored; the screen keeps the last lineup it showed.
		@Override
		public void onCancelled( DatabaseError databaseError ){}
	};


	public void setLineupDateChangeListener( LineupDateChangeListener listener )
	{
		this.lineupDateChangeListener = listener;
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// No fragment is restored: a tasks dialog is tied to this screen only by
		// LineupTasksDialogFragment.newInstance, and one re-created without it has no lineup.
		super.onCreate( null );
		setContentView( R.layout.activity_lineup_detail );
		// After the process was ended the lots, definitions and team load again, as in
		// NotesLogsActivity.
		if ( savedInstanceState != null )
		{
			ApplicationState.getInstance( ).startListening( );
		}

		vin = getIntent( ).getStringExtra( "vin" );

		vinText = findViewById( R.id.lineup_detail_vin );
		descriptionText = findViewById( R.id.lineup_detail_description );
		plateText = findViewById( R.id.lineup_detail_plate );
		lotText = findViewById( R.id.lineup_detail_lot );
		clientText = findViewById( R.id.lineup_detail_client );
		lienholderText = findViewById( R.id.lineup_detail_lienholder );
		debtorText = findViewById( R.id.lineup_detail_debtor );
		recoveredText = findViewById( R.id.lineup_detail_recovered );
		daysText = findViewById( R.id.lineup_detail_days );
		orderDateText = findViewById( R.id.lineup_detail_order_date );
		tagsText = findViewById( R.id.lineup_detail_tags );
		keysText = findViewById( R.id.lineup_detail_keys );
		storageText = findViewById( R.id.lineup_detail_storage );
		blockerText = findViewById( R.id.lineup_detail_blocker );
		tasksSummaryText = findViewById( R.id.lineup_detail_tasks_summary );
		// Shown before the lineup loads; showLineup later overwrites it with the lineup's own vin,
		// or NA.
		vinText.setText( vin );

		Button tasksButton = findViewById( R.id.lineup_detail_tasks_button );
		tasksButton.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View view )
			{
				showTasks( );
			}
		} );
		// Each media button gets its own listener that carries its type; the releases button uses
		// a literal type string.
		findViewById( R.id.lineup_detail_pics_button ).setOnClickListener( new MediaClickListener( Constants.PICS ) );
		findViewById( R.id.lineup_detail_pp_button ).setOnClickListener( new MediaClickListener( Constants.PP ) );
		findViewById( R.id.lineup_detail_releases_button ).setOnClickListener( new MediaClickListener( "releases" ) );
		findViewById( R.id.lineup_detail_notes_logs_button ).setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View view )
			{
				Intent intent = new Intent( LineupDetailActivity.this, NotesLogsActivity.class );
				// The vin goes on under the same "vin" extra key this activity reads.
				intent.putExtra( "vin", vin );
				startActivity( intent );
			}
		} );

		String companyId = ApplicationState.getInstance( ).getCompanyId( );
		// The Firebase client reports the current value to a new value listener, so the screen
		// fills once the data has loaded.
		lineupRef = FirebaseDatabase.getInstance( ).getReferenceFromUrl( FBObjectUtil.getLineupInstanceURL( companyId, vin ) );
		lineupRef.addValueEventListener( lineupListener );
	}


	@Override
	protected void onDestroy( )
	{
		super.onDestroy( );
		// Stops snapshots from reaching views and dialogs of a destroyed screen.
		lineupRef.removeEventListener( lineupListener );
	}


	/**
	 * Each call makes a new dialog and replaces tasksDialog, so an earlier dialog no longer gets
	 * lineup updates.
	 */
	private void showTasks( )
	{
		// Nothing to show until the lineup has loaded.
		if ( lineup == null )
		{
			return;
		}
		tasksDialog = LineupTasksDialogFragment.newInstance( this, lineup );
		// Shown at once, so its views exist before the next lineup change reaches it.
		tasksDialog.showNow( getSupportFragmentManager( ), "lineup_tasks" );
	}


	/**
	 * One instance per media button.
	 */
	private class MediaClickListener implements View.OnClickListener
	{
		private final String type;


		MediaClickListener( String type )
		{
			this.type = type;
		}


		@Override
		public void onClick( View view )
		{
			MediaSlideShowDialogFragment dialog = MediaSlideShowDialogFragment.newInstance( );
			Bundle arguments = new Bundle( );
			// The slideshow reads the vin under "vinNumber", not "vin", and starts at the first
			// item because position is 0.
			arguments.putString( "vinNumber", vin );
			arguments.putString( "type", type );
			arguments.putInt( "position", 0 );
			dialog.setArguments( arguments );
			dialog.show( getSupportFragmentManager( ), "media_slideshow" );
		}
	}


	/**
	 * Blank texts show as "NA" through orNA; the days field is counted from the recovered date.
	 */
	private void showLineup( )
	{
		if ( lineup == null )
		{
			return;
		}
		vinText.setText( orNA( lineup.getVin( ) ) );
		descriptionText.setText( lineup.getMakeModelYearColor( ) );
		plateText.setText( orNA( lineup.getPlate( ) ) );
		lotText.setText( orNA( lineup.getLotName( ) ) );
		clientText.setText( orNA( lineup.getClientName( ) ) );
		lienholderText.setText( orNA( lineup.getLienholder( ) ) );
		debtorText.setText( orNA( lineup.getDebtor( ) ) );
		recoveredText.setText( describeDate( lineup.getRecoveredDate( ) ) );
		daysText.setText( DateUtil.getDaysElapsed( lineup.getRecoveredDate( ) ) );
		orderDateText.setText( describeDate( lineup.getOrderDate( ) ) );
		tagsText.setText( lineup.getTagsName( ) );
		keysText.setText( orNA( lineup.getKeyNote( ) ) );
		storageText.setText( orNA( lineup.getStorageNote( ) ) );
		blockerText.setText( lineup.isBlocker( ) ? "Yes" : "No" );
		// For example, 3 done, 5 total, 1 in progress and 1 ready reads "3 of 5 done, 1 in
		// progress, 1 ready".
		tasksSummaryText.setText( lineup.getNumberOfDoneTasks( ) + " of " + lineup.getNumberOfTotalTasks( ) + " done, "
				+ lineup.getNumberOfInProgressTasks( ) + " in progress, "
				+ lineup.getNumberOfReadyTasks( ) + " ready" );
	}


	private static String orNA( String value )
	{
		// Null, empty or all-whitespace text gives "NA", so "  " shows NA; any other text is
		// returned untrimmed.
		return value == null || value.trim( ).isEmpty( ) ? "NA" : value;
	}


	/**
	 * A readable date, or the stored text when it is not an iso8601 date.
	 */
	private static String describeDate( String value )
	{
		// An empty description makes the raw value go through orNA, so a blank date reads NA.
		String description = DateUtil.getDateAndTimeDescription( value );
		return description.isEmpty( ) ? orNA( value ) : description;
	}


	/**
	 * Pictures picked from the tasks dialog: REQUEST_PICS_IMAGES for the pictures task,
	 * REQUEST_PP_IMAGES for personal property. They are uploaded, then the user says whether the
	 * task is done.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Any result other than RESULT_OK is dropped, including a picker that returns nothing.
		if ( resultCode != RESULT_OK )
		{
			return;
		}

		if ( requestCode == Constants.REQUEST_PP_IMAGES )
		{
			// The Uris picked, under the same "select_result" key that ImagePicker fills.
			final List photos = data.getParcelableArrayListExtra( "select_result" );
			// An empty selection uploads nothing and opens no dialog.
			if ( !photos.isEmpty( ) )
			{
				// The upload starts before the question is asked and runs whatever the answer is.
				new FirebaseImagesUploader( vin, photos, Constants.PP ).uploadImages( );

				// "Not Done" has no callback: it only closes the dialog and leaves the task state
				// as it was.
				new MaterialDialog.Builder( this )
						.title( "Personal Property" )
						.content( "Selected pictures are uploading in the background." )
						.icon( ContextCompat.getDrawable( this, R.drawable.ic_cleardata_arrows_gray ) )
						.negativeText( "Not Done" )
						.positiveText( "Task Completed" )
						.onPositive( new MaterialDialog.SingleButtonCallback( )
						{
							@Override
							public void onClick( MaterialDialog dialog, DialogAction which )
							{
								// The update is sent to Firebase, but the local lineup may not
								// reflect it yet.
								FirebaseUpdateHelper.updateTask( vin, Constants.PP, Constants.DONE_STATE );
								// this new task is the last uncompleted task for this lineup
								if ( lineup != null && lineup.getTasks( ) != null && areAllTasksDone( lineup, Constants.PP ) )
								{
									// areAllTasksDone skips the personal property task itself, so
									// the old snapshot is enough to know the others are done.
									FirebaseUpdateHelper.addProcessorEntry( vin );
								}
							}
						} )
						.show( );
			}
		}
		else if ( requestCode == Constants.REQUEST_PICS_IMAGES )
		{
			final List photos = data.getParcelableArrayListExtra( "select_result" );
			if ( !photos.isEmpty( ) )
			{
				new FirebaseImagesUploader( vin, photos, Constants.PICS ).uploadImages( );

				// A custom layout with two buttons is used here instead of the positive and
				// negative actions.
				final MaterialDialog dialog = new MaterialDialog.Builder( this )
						.title( "Pictures" )
						.icon( ContextCompat.getDrawable( this, R.drawable.ic_cleardata_arrows_gray ) )
						.customView( R.layout.pic_sel_completion_dialog, true )
						.build( );

				View btn1 = dialog.getCustomView( ).findViewById( R.id.pic_sel_completion_btn1 );
				View btn2 = dialog.getCustomView( ).findViewById( R.id.pic_sel_completion_btn2 );
				// A layout without one of the buttons just leaves that button unwired.
				if ( btn1 != null )
				{
					btn1.setOnClickListener( new View.OnClickListener( )
					{
						@Override
						public void onClick( View v )
						{
							// The first button moves the pictures task to PICS_UPLOAD_STATE, not
							// to DONE_STATE.
							FirebaseUpdateHelper.updateTask( vin, Constants.PICS, Constants.PICS_UPLOAD_STATE );
							dialog.dismiss( );
						}
					} );
				}
				if ( btn2 != null )
				{
					btn2.setOnClickListener( new View.OnClickListener( )
					{
						@Override
						public void onClick( View v )
						{
							// The second button only closes the dialog; the task state is
							// unchanged.
							dialog.dismiss( );
						}
					} );
				}
				dialog.show( );
			}
		}
	}


	/**
	 * True when every task other than the one being completed is in state 10.
	 */
	private boolean areAllTasksDone( Lineup lineup, String taskId )
	{
		// For example, if pp is in progress and every other task is at DONE_STATE, a call for pp
		// returns true; one other task in any other state returns false there. An empty task map
		// also returns true.
		for ( Map.Entry<String, Map<String, Object>> entry : lineup.getTasks( ).entrySet( ) )
		{
			if ( !taskId.equals( entry.getKey( ) ) )
			{
				// Firebase hands back whole numbers as Long, hence the cast before comparing.
				if ( ( (Long) entry.getValue( ).get( "state" ) ).intValue( ) != Constants.DONE_STATE )
				{
					return false;
				}
			}
		}
		return true;
	}
}
