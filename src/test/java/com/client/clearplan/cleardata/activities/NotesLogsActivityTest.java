/*
 * Robolectric tests of the notes and logs screen, reached by tapping Notes & Logs on the lineup
 * details opened as in LineupDetailActivityTest. Sent notes are checked both in the database under
 * the lineup's extras and in the list. Log entries written under logs are checked to show oldest
 * first with their category, message and user, and to follow a later write. One test rebuilds the
 * screen from a saved state after clearing the ApplicationState singleton, and checks that the
 * restored page stays hidden until that state is back.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.CustomAvatarPlaceholder;

import agency.tango.android.avatarview.views.AvatarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static com.client.clearplan.cleardata.AppTestSupport.row;
import static com.client.clearplan.cleardata.AppTestSupport.text;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static com.client.clearplan.cleardata.activities.LineupDetailActivityTest.VIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class NotesLogsActivityTest
{
	/**
	 * Same extras path as the details tests, keyed by the shared VIN.
	 */
	private static final String EXTRAS = "data/demo/lineupextras/" + VIN;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void sentNotesAreStoredAndListedWithTheirAuthorInOrder( )
	{
		NotesLogsActivity notes = openNotesLogs( );
		// The first note goes through AppTestSupport.type, and the second through the input
		// connection below.
		AppTestSupport.type( notes, R.id.edittext_chatbox, "Tow truck at 3" );
		notes.findViewById( R.id.button_notes_send ).performClick( );
		idle( );

		// The second note is typed as the soft keyboard does, through the box's input connection.
		EditText box = notes.findViewById( R.id.edittext_chatbox );
		// A null connection would mean the box stopped taking input after the first send, which
		// the assertion's message names.
		InputConnection keyboard = box.onCreateInputConnection( new EditorInfo( ) );
		assertNotNull( "the box takes no typing after a send", keyboard );
		keyboard.commitText( "Keys in the office", 1 );
		notes.findViewById( R.id.button_notes_send ).performClick( );
		idle( );

		// Push keys sort in the order the notes were sent.
		Iterator<?> stored = new TreeMap<>( (Map<?, ?>) read( EXTRAS + "/notes" ) ).values( ).iterator( );
		Map<?, ?> note = (Map<?, ?>) stored.next( );
		assertEquals( "Tow truck at 3", note.get( "message" ) );
		// userId holds the email, while the row shows the matching display name and a placeholder
		// avatar.
		assertEquals( AppTestSupport.EMAIL, note.get( "userId" ) );
		assertEquals( "Keys in the office", ( (Map<?, ?>) stored.next( ) ).get( "message" ) );
		RecyclerView list = notes.findViewById( R.id.reyclerview_message_list );
		assertEquals( 2, list.getAdapter( ).getItemCount( ) );
		View row = row( list, 0 );
		assertEquals( "Tow truck at 3", text( row, R.id.note_message_body ) );
		assertEquals( "Jane Doe", text( row, R.id.note_message_name ) );
		assertTrue( ( (AvatarView) row.findViewById( R.id.image_message_profile ) ).getDrawable( ) instanceof CustomAvatarPlaceholder );
		assertEquals( "Keys in the office", text( row( list, 1 ), R.id.note_message_body ) );
	}

	@Test
	public void theLogsListEveryTaskAndSysEntryOldestFirst( )
	{
		// The keys entry is written first but carries the later timestamp, so it lists second,
		// behind the sys entry.
		write( EXTRAS + "/logs/keys/-k1", log( 4L, null, "2026-12-02T10:00:00+00:00", AppTestSupport.EMAIL ) );
		write( EXTRAS + "/logs/sys/-s1", log( null, "Release state changed to Ready", "2026-12-01T08:00:00+00:00", "bob@demo.com" ) );
		NotesLogsActivity logs = openNotesLogs( );
		( (ViewPager) logs.findViewById( R.id.notes_logs_pager ) ).setCurrentItem( 1 );
		idle( );
		RecyclerView list = logs.findViewById( R.id.logs_list );
		assertEquals( 2, list.getAdapter( ).getItemCount( ) );

		View sys = row( list, 0 );
		assertEquals( "System", text( sys, R.id.logs_item_category ) );
		assertEquals( "Release state changed to Ready", text( sys, R.id.logs_item_message ) );
		assertEquals( "bob@demo.com", text( sys, R.id.logs_item_user ) );
		View keys = row( list, 1 );
		assertEquals( "Keys", text( keys, R.id.logs_item_category ) );
		// A task entry shows its state as text: state 4 of Keys reads Ordered.
		assertEquals( "State changed to Ordered", text( keys, R.id.logs_item_message ) );
		assertEquals( "Jane Doe", text( keys, R.id.logs_item_user ) );

		// The newest entry goes to the end, and the count changes with no idle after the write.
		write( EXTRAS + "/logs/clean/-c1", log( 10L, null, "2026-12-03T09:00:00+00:00", AppTestSupport.EMAIL ) );
		assertEquals( 3, list.getAdapter( ).getItemCount( ) );
		assertEquals( "State changed to Done", text( row( list, 2 ), R.id.logs_item_message ) );
	}

	@Test
	public void afterAProcessRestoreTheRestoredPageWaitsForTheAppState( ) throws Exception
	{
		ActivityController<NotesLogsActivity> first = Robolectric.buildActivity( NotesLogsActivity.class, notesLogsIntent( ) ).setup( );
		Bundle saved = new Bundle( );
		// The first screen saves its state and is torn down, as before the end of a process.
		first.saveInstanceState( saved ).pause( ).stop( ).destroy( );
		// A new process builds the app state again from the database; till then the page is hidden.
		AppTestSupport.setStatic( ApplicationState.class, "instance", null );
		// Only create and start run, so the check happens before the app state has been rebuilt.
		NotesLogsActivity notes = Robolectric.buildActivity( NotesLogsActivity.class, first.getIntent( ) ).create( saved ).start( ).get( );

		// The fragment manager restores the page from the saved bundle, so its first fragment is
		// the notes page.
		Fragment page = notes.getSupportFragmentManager( ).getFragments( ).get( 0 );
		assertTrue( page instanceof NotesFragment && page.isHidden( ) );
		// idle lets the app state load, after which the page is shown.
		idle( );
		assertFalse( page.isHidden( ) );
	}

	/**
	 * Opens the lineup's details from the list and taps Notes & Logs there.
	 */
	private static NotesLogsActivity openNotesLogs( )
	{
		NotesLogsActivity activity = Robolectric.buildActivity( NotesLogsActivity.class, notesLogsIntent( ) ).setup( ).get( );
		// idle lets the notes and logs load before a test reads them.
		idle( );
		return activity;
	}

	private static Intent notesLogsIntent( )
	{
		LineupDetailActivity detail = LineupDetailActivityTest.openDetails( );
		detail.findViewById( R.id.lineup_detail_notes_logs_button ).performClick( );
		return shadowOf( detail ).getNextStartedActivity( );
	}

	/**
	 * A task entry passes a state and no msg, and a sys entry passes a msg and no state; the null
	 * value is still put under its key.
	 */
	private static Map<String, Object> log( Long state, String msg, String timeStamp, String userId )
	{
		Map<String, Object> log = new HashMap<>( );
		log.put( "state", state );
		log.put( "msg", msg );
		log.put( "timeStamp", timeStamp );
		log.put( "userId", userId );
		return log;
	}
}
