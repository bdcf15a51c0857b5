package com.client.clearplan.cleardata.activities.lineup;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.client.clearplan.cleardata.AppTestSupport.EMAIL;
import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The task sliders of a lineup row on the Lineups tab, moved as a drag moves them.
 */
@RunWith( RobolectricTestRunner.class )
public class LineupSlidersTest
{
	/**
	 * Tests that move this vin write its lineup with tesla( ) before logging in.
	 */
	private static final String TESLA = "5YJ3E1EA7KF400004";
	private static final String DATA = "data/demo/";

	private MainActivity main;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void aMoveWritesTheTaskAndItsLogAndUndoPutsTheOldStateBack( ) throws Exception
	{
		String task = DATA + "lineups/" + LineupListTest.FORD + "/tasks/clean";
		main = AppTestSupport.login( );

		// Position 2 is Done and writes state 10. Position 1 writes 5 for Personal Property and 4
		// for Keys.
		move( LineupListTest.FORD, "Cleaning", 2 );

		// Numbers come back as Long, so they are compared with 10L.
		assertEquals( 10L, read( task + "/state" ) );
		assertEquals( EMAIL, read( task + "/last_user" ) );
		List<Map<?, ?>> logs = pushed( DATA + "lineupextras/" + LineupListTest.FORD + "/logs/clean" );
		assertEquals( 10L, logs.get( 0 ).get( "state" ) );
		assertEquals( EMAIL, logs.get( 0 ).get( "userId" ) );
		// Cleaning to Done queues nothing while the other tasks are still open.
		assertNull( read( "processor" ) );
		// The snackbar names the vin by its last eight characters, here JFA00001.
		assertEquals( "Cleaning of JFA00001 is moved to Done", ( (TextView) main.findViewById( R.id.snackbar_text ) ).getText( ).toString( ) );

		main.findViewById( R.id.snackbar_action ).performClick( );
		idle( );
		assertEquals( 5L, read( task + "/state" ) );
		// Undo adds a second log entry with the old state; it does not remove the first.
		assertEquals( 5L, pushed( DATA + "lineupextras/" + LineupListTest.FORD + "/logs/clean" ).get( 1 ).get( "state" ) );
	}

	/**
	 * The Honda's other tasks are done: pp to done queues the account, and a Yes to the personal
	 * property question (there is no storage note) queues it again as type 1.
	 */
	@Test
	public void theLastTaskDoneQueuesTheAccountAndPpAsksAboutProperty( ) throws Exception
	{
		// With pics and clean already done, pp is the last open task.
		write( DATA + "lineups/" + LineupListTest.HONDA + "/tasks/pics/state", 10 );
		write( DATA + "lineups/" + LineupListTest.HONDA + "/tasks/clean/state", 10 );
		main = AppTestSupport.login( );

		move( LineupListTest.HONDA, "Personal Property", 2 );

		assertEquals( 10L, read( DATA + "lineups/" + LineupListTest.HONDA + "/tasks/pp/state" ) );
		// The account is queued once, as type 0, before the question is answered.
		assertProcessor( LineupListTest.HONDA, 0L );
		MaterialDialog question = dialog( "Personal Property" );
		assertEquals( "Did this account have personal property?", question.getContentView( ).getText( ).toString( ) );
		question.getActionButton( DialogAction.POSITIVE ).performClick( );
		idle( );
		assertProcessor( LineupListTest.HONDA, 0L, 1L );
	}

	/**
	 * Keys to Ordered asks for a key note, copied to the vin's property and release records; keys
	 * to done asks whether we have keys.
	 */
	@Test
	public void theKeysSliderAsksForAKeyNoteAndWhetherWeHaveKeys( ) throws Exception
	{
		write( DATA + "lineups/" + TESLA, tesla( 0 ) );
		main = AppTestSupport.login( );
		String keys = DATA + "lineups/" + TESLA + "/tasks/keys";

		move( TESLA, "Keys", 1 );
		// Yes keeps the note. It goes to the task and to the vin's property and release records.
		answer( "Key Note", "K-77", DialogAction.POSITIVE );
		assertEquals( 4L, read( keys + "/state" ) );
		assertEquals( "K-77", read( keys + "/code" ) );
		assertEquals( EMAIL, read( keys + "/key_user" ) );
		assertNotNull( read( keys + "/key_date" ) );
		assertEquals( "K-77", read( DATA + "property/" + TESLA + "/keys_reason" ) );
		assertEquals( "K-77", read( DATA + "releases/" + TESLA + "/keys_reason" ) );

		move( TESLA, "Keys", 2 );
		// The reason is stored trimmed, and No writes has_keys false. The code from the first step
		// stays.
		answer( "Key Reason", " Spare in office ", DialogAction.NEGATIVE );
		assertEquals( 10L, read( keys + "/state" ) );
		assertEquals( false, read( keys + "/has_keys" ) );
		assertEquals( "Spare in office", read( keys + "/keys_reason" ) );
		assertEquals( "K-77", read( keys + "/code" ) );
		assertEquals( "Keys of KF400004 is moved to Done", ( (TextView) main.findViewById( R.id.snackbar_text ) ).getText( ).toString( ) );
	}

	/**
	 * Keys to done asks whether we have keys: closed with back, it writes and queues nothing,
	 * though every other task is done; an answer after a new move does both.
	 */
	@Test
	public void keysToDoneQueuesTheAccountOnlyWithTheAnswer( ) throws Exception
	{
		write( DATA + "lineups/" + TESLA, tesla( 0 ) );
		write( DATA + "lineups/" + TESLA + "/tasks/pp/state", 10 );
		main = AppTestSupport.login( );
		String keys = DATA + "lineups/" + TESLA + "/tasks/keys";

		move( TESLA, "Keys", 2 );
		// Cancel acts as going back.
		dialog( "Key Reason" ).cancel( );
		idle( );
		assertEquals( 0L, read( keys + "/state" ) );
		assertNull( read( "processor" ) );

		// The slider goes back to 0 first, so the next move to 2 is a new move and asks again.
		move( TESLA, "Keys", 0 );
		move( TESLA, "Keys", 2 );
		// An empty answer with Yes still finishes the task and queues the account once, as type 0.
		answer( "Key Reason", "", DialogAction.POSITIVE );
		assertEquals( 10L, read( keys + "/state" ) );
		assertProcessor( TESLA, 0L );
	}

	/**
	 * A task saved without a state (keys with only a code) is not done: the Honda's last other
	 * task to done is written and queues nothing.
	 */
	@Test
	public void aTaskWithoutAStateIsNotDone( ) throws Exception
	{
		String honda = DATA + "lineups/" + LineupListTest.HONDA + "/tasks/";
		// The keys record holds only a code, so it counts as not done.
		write( honda + "keys", Collections.singletonMap( "code", "K-1" ) );
		write( honda + "pics/state", 10 );
		write( honda + "pp/state", 10 );
		main = AppTestSupport.login( );

		move( LineupListTest.HONDA, "Cleaning", 2 );

		assertEquals( 10L, read( honda + "clean/state" ) );
		assertNull( read( "processor" ) );
	}

	/**
	 * The Personal Property panel: without a storage note no letter can be made; the storage note
	 * goes to the task and the property record; the letter then carries the lineup's details; Done
	 * with Property finishes the task (undo goes back to 5) and queues the account twice, as every
	 * other task is done and there is property.
	 */
	@Test
	public void thePropertyPanelKeepsTheStorageNoteMakesTheLetterAndFinishes( ) throws Exception
	{
		// Every task but pp is done here.
		write( DATA + "lineups/" + TESLA, tesla( 10 ) );
		main = AppTestSupport.login( );
		String pp = DATA + "lineups/" + TESLA + "/tasks/pp";

		move( TESLA, "Personal Property", 1 );
		assertEquals( 5L, read( pp + "/state" ) );
		// Moving pp to 1 without a storage note still writes 5 and shows this toast.
		assertEquals( "Storage note should not be empty for property notice letter generation", ShadowToast.getTextOfLatestToast( ) );
		panel( ).findViewById( R.id.update_storage_note ).performClick( );
		// The note is trimmed before it is stored.
		answer( "Storage Note", " Bin 9 ", DialogAction.POSITIVE );
		assertEquals( "Bin 9", read( pp + "/bin" ) );
		assertEquals( EMAIL, read( pp + "/bin_user" ) );
		assertNotNull( read( pp + "/bin_date" ) );
		assertEquals( "Bin 9", read( DATA + "property/" + TESLA + "/bin" ) );

		// A second move to 1 opens the panel again, now with a storage note.
		move( TESLA, "Personal Property", 1 );
		View panel = panel( );
		panel.findViewById( R.id.create_property_notice_letter ).performClick( );
		idle( );
		dialog( "Cleardata Property Notice" ).getCustomView( ).findViewById( R.id.cmd_ok ).performClick( );
		idle( );
		Map<?, ?> notice = pushed( DATA + "lineupextras/" + TESLA + "/pdfmake/property" ).get( 0 );
		assertEquals( "Tesla", notice.get( "make" ) );
		assertEquals( "Model 3", notice.get( "model" ) );
		// The year is stored as the number 2019, but the notice carries the text "2019".
		assertEquals( "2019", notice.get( "year" ) );
		assertEquals( "Bin 9", notice.get( "storageNote" ) );
		assertEquals( "Lou Chen", notice.get( "debtor" ) );

		panel.findViewById( R.id.done_with_property ).performClick( );
		idle( );
		assertEquals( 10L, read( pp + "/state" ) );
		// Type 0 for the account and type 1 for the property, in that order.
		assertProcessor( TESLA, 0L, 1L );
		main.findViewById( R.id.snackbar_action ).performClick( );
		idle( );
		assertEquals( 5L, read( pp + "/state" ) );
	}

	/**
	 * Lineup for TESLA whose keys task has the given state. Pics and clean are done and pp is at
	 * 0.
	 */
	private static Map<String, Object> tesla( int keys )
	{
		Map<String, Object> lineup = new HashMap<>( );
		lineup.put( "vin", TESLA );
		lineup.put( "make", "Tesla" );
		lineup.put( "model", "Model 3" );
		lineup.put( "year", 2019 );
		lineup.put( "color", "White" );
		lineup.put( "debtor", "Lou Chen" );
		lineup.put( "lot", "lot2" );
		lineup.put( "recoveredDate", "2026-11-25T16:00:00+00:00" );
		Map<String, Object> tasks = new HashMap<>( );
		tasks.put( "keys", LineupListTest.state( keys ) );
		tasks.put( "pics", LineupListTest.state( 10 ) );
		tasks.put( "pp", LineupListTest.state( 0 ) );
		tasks.put( "clean", LineupListTest.state( 10 ) );
		lineup.put( "tasks", tasks );
		return lineup;
	}

	/**
	 * Moves the task's slider in the lineup's row as a drag does: the slider's own listener is
	 * told the new position. The row is looked up afresh, as every write binds it again.
	 */
	private void move( String vin, String taskName, int position ) throws Exception
	{
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// Waits for at least one row, because the search below reads rows by position.
		AppTestSupport.idleUntil( "the row of " + vin, ( ) -> list.getAdapter( ) != null && list.getAdapter( ).getItemCount( ) > 0 );
		View row = null;
		// Walks positions from 0 with no upper bound, so the vin must be in the list.
		for ( int i = 0; row == null; i++ )
		{
			View candidate = AppTestSupport.row( list, i );
			if ( vin.equals( ( (TextView) candidate.findViewById( R.id.lineups_vin ) ).getText( ).toString( ) ) )
			{
				row = candidate;
			}
		}
		AppTestSupport.move( AppTestSupport.slider( row.findViewById( R.id.lineups_tasks_layout ), taskName ), position );
	}

	/**
	 * Only the latest dialog is checked, so the dialog under test must be the last one opened.
	 */
	private static MaterialDialog dialog( String title )
	{
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog( );
		assertEquals( title, dialog.getTitleView( ).getText( ).toString( ) );
		return dialog;
	}

	private static View panel( )
	{
		return dialog( "Personal Property" ).getCustomView( );
	}

	private static void answer( String title, String input, DialogAction button )
	{
		MaterialDialog dialog = dialog( title );
		dialog.getInputEditText( ).setText( input );
		dialog.getActionButton( button ).performClick( );
		// Idles so the writes made by the click finish before the caller reads.
		idle( );
	}

	/**
	 * The entries pushed under the path, oldest first.
	 */
	private static List<Map<?, ?>> pushed( String path )
	{
		List<Map<?, ?>> entries = new ArrayList<>( );
		// A TreeMap orders entries by key, and database push keys sort in creation order. The path
		// must hold a map; a null read fails here.
		for ( Object entry : new TreeMap<>( (Map<?, ?>) read( path ) ).values( ) )
		{
			entries.add( (Map<?, ?>) entry );
		}
		return entries;
	}

	/**
	 * The queued entries must match the given types exactly and in order. With nothing queued,
	 * "processor" reads null and pushed( ) fails, so tests assert null instead.
	 */
	private static void assertProcessor( String vin, Long... types )
	{
		List<Long> shown = new ArrayList<>( );
		for ( Map<?, ?> entry : pushed( "processor" ) )
		{
			assertEquals( vin, entry.get( "vin" ) );
			assertEquals( AppTestSupport.COMPANY, entry.get( "ccode" ) );
			assertNotNull( entry.get( "uid" ) );
			shown.add( (Long) entry.get( "type" ) );
		}
		assertEquals( Arrays.asList( types ), shown );
	}
}
