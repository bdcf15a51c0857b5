package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.CustomAvatarPlaceholder;

import agency.tango.android.avatarview.views.AvatarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static com.client.clearplan.cleardata.AppTestSupport.row;
import static com.client.clearplan.cleardata.AppTestSupport.text;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static com.client.clearplan.cleardata.activities.LineupDetailActivityTest.VIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class NotesLogsActivityTest
{
	private static final String EXTRAS = "data/demo/lineupextras/" + VIN;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void aSentNoteIsStoredAndListedWithItsAuthor( )
	{
		NotesLogsActivity notes = openNotesLogs( );
		AppTestSupport.type( notes, R.id.edittext_chatbox, "Tow truck at 3" );
		notes.findViewById( R.id.button_notes_send ).performClick( );
		idle( );

		Map<?, ?> note = (Map<?, ?>) ( (Map<?, ?>) read( EXTRAS + "/notes" ) ).values( ).iterator( ).next( );
		assertEquals( "Tow truck at 3", note.get( "message" ) );
		assertEquals( AppTestSupport.EMAIL, note.get( "userId" ) );
		View row = row( notes.findViewById( R.id.reyclerview_message_list ), 0 );
		assertEquals( "Tow truck at 3", text( row, R.id.note_message_body ) );
		assertEquals( "Jane Doe", text( row, R.id.note_message_name ) );
		assertTrue( ( (AvatarView) row.findViewById( R.id.image_message_profile ) ).getDrawable( ) instanceof CustomAvatarPlaceholder );
	}

	@Test
	public void theLogsListEveryTaskAndSysEntryOldestFirst( )
	{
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
		assertEquals( "State changed to Ordered", text( keys, R.id.logs_item_message ) );
		assertEquals( "Jane Doe", text( keys, R.id.logs_item_user ) );

		write( EXTRAS + "/logs/clean/-c1", log( 10L, null, "2026-12-03T09:00:00+00:00", AppTestSupport.EMAIL ) );
		assertEquals( 3, list.getAdapter( ).getItemCount( ) );
		assertEquals( "State changed to Done", text( row( list, 2 ), R.id.logs_item_message ) );
	}

	/**
	 * Opens the lineup's details from the list and taps Notes & Logs there.
	 */
	private static NotesLogsActivity openNotesLogs( )
	{
		LineupDetailActivity detail = LineupDetailActivityTest.openDetails( );
		detail.findViewById( R.id.lineup_detail_notes_logs_button ).performClick( );
		Intent intent = shadowOf( detail ).getNextStartedActivity( );
		NotesLogsActivity activity = Robolectric.buildActivity( NotesLogsActivity.class, intent ).setup( ).get( );
		idle( );
		return activity;
	}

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
