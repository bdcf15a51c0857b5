/*
 * Reseeds, logs in and drives two dialogs. The first test writes a key code, a storage note and
 * two notes for the Ford, waits until both lineup rows are bound and taps each row's notes icon,
 * reading the dialog's items for the first and the latest toast for the second. The second
 * launches Utils' redemption release dialog for the Tesla vin and cancels the question it shows,
 * expecting the completion callback anyway.
 */
package com.client.clearplan.cleardata.common;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class LaunchNotesDialogTest
{
	private static final String VIN = "1FTEW1E50JFA00001";

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	/**
	 * The first row has a key code, a storage note and two notes (one blank); the second has
	 * nothing to show.
	 */
	@Test
	public void aRowsNotesIconShowsItsKeyPropertyAndNotesOrTheEmptyToast( )
	{
		write( "data/demo/lineups/" + VIN + "/tasks/keys/code", "K-42" );
		write( "data/demo/lineups/" + VIN + "/tasks/pp/bin", "Bin 7" );
		// Note keys start with a dash, like pushed keys; the message has spaces around it, to show
		// it is trimmed.
		write( "data/demo/lineupextras/" + VIN + "/notes/-n1", note( " Call the bank " ) );
		// A message of only spaces, which must not become an item.
		write( "data/demo/lineupextras/" + VIN + "/notes/-n2", note( "  " ) );
		MainActivity main = AppTestSupport.login( );
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// A holder at position 1 means both rows are bound, so both icons below can be clicked.
		idleUntil( "both lineup rows", ( ) -> list.findViewHolderForAdapterPosition( 1 ) != null );

		list.findViewHolderForAdapterPosition( 0 ).itemView.findViewById( R.id.lineups_list_item_notesIcon_layout ).performClick( );
		idle( );
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog( );
		List<String> items = new ArrayList<>( );
		for ( CharSequence item : dialog.getItems( ) )
		{
			items.add( item.toString( ) );
		}
		// Key and property come first, then an "Other Notes" header, then each note trimmed; the
		// blank note adds nothing.
		assertEquals( Arrays.asList( "Key : K-42", "Property : Bin 7", "Other Notes : ", "Call the bank" ), items );
		// No toast at all, so the row with notes opened the list dialog rather than the empty
		// message.
		assertNull( ShadowToast.getTextOfLatestToast( ) );

		list.findViewHolderForAdapterPosition( 1 ).itemView.findViewById( R.id.lineups_list_item_notesIcon_layout ).performClick( );
		idle( );
		// The second row has no key code, storage note or notes, so it shows the toast instead of
		// a dialog.
		assertEquals( "No notes available for this Vin!", ShadowToast.getTextOfLatestToast( ) );
	}

	/**
	 * The redemption release of a vin whose property is still stored asks about the property;
	 * going back from that question still completes the release.
	 */
	@Test
	public void dismissingThePropertyQuestionCompletesTheRelease( )
	{
		MainActivity main = AppTestSupport.login( );
		boolean[] completed = {false};
		Utils.launchRedemptionReleaseDoneDialog( main, "5YJ3E1EA7KF400004", ( ) -> completed[0] = true );
		idle( );
		// Cancelling acts as the back button, so no answer button is pressed.
		ShadowDialog.getLatestDialog( ).cancel( );
		idle( );
		assertTrue( completed[0] );
	}

	/**
	 * Builds a note record with a message, a fixed time and the test user's email as userId.
	 */
	private static Map<String, Object> note( String message )
	{
		Map<String, Object> note = new HashMap<>( );
		note.put( "message", message );
		note.put( "time", "2026-12-01T09:30:00+00:00" );
		note.put( "userId", AppTestSupport.EMAIL );
		return note;
	}
}
