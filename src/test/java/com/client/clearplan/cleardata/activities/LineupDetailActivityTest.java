/*
 * Robolectric tests that drive the lineup details screen from a logged-in lineup list. They check
 * that the screen, its tasks dialog and its media slideshow write task changes to the demo
 * database paths and follow later writes to them. Each test starts from
 * AppTestSupport.resetAndSeed, reaches the screen through details(), which logs in and taps the
 * first row's Details button, and opens the tasks dialog through openTasks. Writes made with
 * write() after a screen is open stand in for changes made elsewhere. Several assertions follow
 * such a write with no idle(), so they expect the view to change at once.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.move;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static com.client.clearplan.cleardata.AppTestSupport.slider;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class LineupDetailActivityTest
{
	/**
	 * VIN of the first row's lineup. details() checks that the Details button passes it, and the
	 * tasks, extras and media paths are keyed by it; NotesLogsActivityTest reuses it.
	 */
	static final String VIN = "1FTEW1E50JFA00001";
	private static final String LINEUP = "data/demo/lineups/" + VIN;
	private static final String EXTRAS = "data/demo/lineupextras/" + VIN;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void theDetailsFollowAChangeOfTheLineup( )
	{
		LineupDetailActivity detail = openDetails( );
		assertEquals( "Sam Lee", text( detail, R.id.lineup_detail_debtor ) );
		assertEquals( "Main Lot", text( detail, R.id.lineup_detail_lot ) );

		// The label is asserted right after this write with no idle(), so it must update on the
		// change itself.
		write( LINEUP + "/debtor", "Max Moe" );

		assertEquals( "Max Moe", text( detail, R.id.lineup_detail_debtor ) );
	}

	@Test
	public void aSliderMoveInTheTasksDialogWritesTheTaskAndTheDialogFollowsTheLineup( ) throws Exception
	{
		LineupDetailActivity detail = openDetails( );
		ViewGroup sliders = openTasks( detail );
		// The seeded lineup has four tasks, one slider each.
		assertEquals( 4, sliders.getChildCount( ) );

		// Position 2 is stored as state 10, along with the user's email and a log entry under the
		// extras.
		move( slider( sliders, "Cleaning" ), 2 );

		assertEquals( 10L, read( LINEUP + "/tasks/clean/state" ) );
		assertEquals( AppTestSupport.EMAIL, read( LINEUP + "/tasks/clean/last_user" ) );
		// The clean log holds its entries under generated keys, so the first value is taken
		// instead of being looked up by key.
		Map<?, ?> log = (Map<?, ?>) ( (Map<?, ?>) read( EXTRAS + "/logs/clean" ) ).values( ).iterator( ).next( );
		assertEquals( 10L, log.get( "state" ) );

		// Going the other way, state 4 written to the database puts the Keys slider at position 1.
		write( LINEUP + "/tasks/keys/state", 4 );

		assertEquals( 1, slider( sliders, "Keys" ).getPosition( ) );
	}

	@Test
	public void picturesPickedFromTheTasksDialogAreUploadedByTheDetails( ) throws Exception
	{
		LineupDetailActivity detail = openDetails( );
		// Position 1 of Pictures stores state 1 and opens the image picker for a result instead of
		// finishing the task.
		move( slider( openTasks( detail ), "Pictures" ), 1 );
		assertEquals( 1L, read( LINEUP + "/tasks/pics/state" ) );
		ShadowActivity.IntentForResult pick = shadowOf( detail ).getNextStartedActivityForResult( );
		assertEquals( Constants.REQUEST_PICS_IMAGES, pick.requestCode );
		assertEquals( ImagePicker.class.getName( ), pick.intent.getComponent( ).getClassName( ) );

		// The picker's reply lists the chosen files as Uris under the select_result extra.
		Intent result = new Intent( );
		ArrayList<Uri> photos = new ArrayList<>( );
		photos.add( Uri.fromFile( photo( detail ) ) );
		result.putParcelableArrayListExtra( "select_result", photos );
		shadowOf( detail ).receiveResult( pick.intent, Activity.RESULT_OK, result );

		// The upload is not finished when receiveResult returns, so the test idles until a media
		// entry appears.
		idleUntil( "the upload", ( ) -> read( EXTRAS + "/media/pics" ) != null );
		Map<?, ?> media = (Map<?, ?>) ( (Map<?, ?>) read( EXTRAS + "/media/pics" ) ).values( ).iterator( ).next( );
		assertTrue( String.valueOf( media.get( "url" ) ).contains( VIN + "_" ) );
		assertEquals( AppTestSupport.EMAIL, media.get( "user" ) );

		// After the upload, the newest dialog is the completion prompt, and its first button sets
		// the Pictures state to 8.
		MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog( );
		done.getCustomView( ).findViewById( R.id.pic_sel_completion_btn1 ).performClick( );
		idle( );
		assertEquals( 8L, read( LINEUP + "/tasks/pics/state" ) );
	}

	@Test
	public void theSlideshowCountsTheFolderAndShowsANewUpload( )
	{
		// Two images are in the pp folder before the screen opens, so the slideshow starts at 1 of
		// 2.
		Map<String, Object> media = new HashMap<>( );
		media.put( "m2", image( "b" ) );
		media.put( "m1", image( "a" ) );
		write( EXTRAS + "/media/pp", media );
		LineupDetailActivity detail = openDetails( );

		detail.findViewById( R.id.lineup_detail_pp_button ).performClick( );
		idle( );
		DialogFragment slideshow = (DialogFragment) detail.getSupportFragmentManager( ).findFragmentByTag( "media_slideshow" );
		TextView count = slideshow.getView( ).findViewById( R.id.fragment_account_detail_mediaslideshow_count );
		assertEquals( "1 of 2", count.getText( ).toString( ) );

		// A third image written while the slideshow is open raises the total without moving the
		// current index.
		write( EXTRAS + "/media/pp/m3", image( "c" ) );
		assertEquals( "1 of 3", count.getText( ).toString( ) );

		slideshow.getView( ).findViewById( R.id.fragment_account_detail_mediaslideshow_close ).performClick( );
		idle( );
		// Closing removes the fragment, so its tag no longer resolves.
		assertNull( detail.getSupportFragmentManager( ).findFragmentByTag( "media_slideshow" ) );
	}

	/**
	 * Re-created with the tasks dialog open after the process was ended: the dialog, which only
	 * newInstance can tie to its lineup, is not brought back, and the lots and definitions load
	 * again.
	 */
	@Test
	public void aReCreatedDetailsScreenShowsTheLineupAndItsTasksAgain( ) throws Exception
	{
		ActivityController<LineupDetailActivity> controller = details( );
		openTasks( controller.get( ) );
		// Clearing the ApplicationState singleton makes recreate() start without the in-memory
		// state, as after the process ended.
		AppTestSupport.setStatic( ApplicationState.class, "instance", null );

		controller.recreate( );
		idle( );

		assertEquals( "Main Lot", text( controller.get( ), R.id.lineup_detail_lot ) );
		// The tasks button opens a fresh dialog after recreate, and it again has four sliders once
		// the definitions reload.
		assertEquals( 4, openTasks( controller.get( ) ).getChildCount( ) );
	}

	/**
	 * Keys to done asks whether we have keys: closed with back, it writes and queues nothing,
	 * though every other task is done; an answer after a new move does both.
	 */
	@Test
	public void keysToDoneQueuesTheAccountOnlyWithTheAnswer( ) throws Exception
	{
		// With the other three tasks at state 10, Keys is the only task not done, so a write under
		// processor can only follow the Keys answer.
		for ( String task : new String[]{"clean", "pics", "pp"} )
		{
			write( LINEUP + "/tasks/" + task + "/state", 10 );
		}
		ViewGroup sliders = openTasks( openDetails( ) );

		move( slider( sliders, "Keys" ), 2 );
		// Cancelling stands in for the back button; the Keys state stays 0 and nothing appears
		// under processor.
		ShadowDialog.getLatestDialog( ).cancel( );
		idle( );
		assertEquals( 0L, read( LINEUP + "/tasks/keys/state" ) );
		assertNull( read( "processor" ) );

		// Moving back to 0 first makes the next move to 2 a new change that shows the question
		// again.
		move( slider( sliders, "Keys" ), 0 );
		move( slider( sliders, "Keys" ), 2 );
		( (MaterialDialog) ShadowDialog.getLatestDialog( ) ).getActionButton( DialogAction.POSITIVE ).performClick( );
		idle( );
		// A positive answer writes state 10 and adds exactly one entry under processor.
		assertEquals( 10L, read( LINEUP + "/tasks/keys/state" ) );
		assertEquals( 1, ( (Map<?, ?>) read( "processor" ) ).size( ) );
	}

	/**
	 * A task saved without a state (keys with only a code) gets no slider.
	 */
	@Test
	public void aTaskWithoutAStateGetsNoSlider( )
	{
		// Replaces the whole keys task with a map that holds only a code, so the task has no
		// state.
		write( LINEUP + "/tasks/keys", Collections.singletonMap( "code", "K-1" ) );

		// Three of the four tasks still get sliders.
		assertEquals( 3, openTasks( openDetails( ) ).getChildCount( ) );
	}

	/**
	 * Reopened after a turn to landscape, the dialog measures its labels again: the last one is
	 * centred (half of 80dp) under the last tick, 32dp and the 8dp tick radius in from the right.
	 */
	@Test
	public void theTaskLabelsFollowTheScreenWidthWhenTheDialogIsReopened( )
	{
		LineupDetailActivity detail = openDetails( );
		// The dialog is closed first so that the next open builds it anew under the landscape
		// qualifier.
		openTasks( detail ).getRootView( ).findViewById( R.id.tasks_sliders_closeBtn ).performClick( );
		idle( );
		RuntimeEnvironment.setQualifiers( "+land" );

		DiscreteSlider cleaning = slider( openTasks( detail ), "Cleaning" );
		// The labels layout sits in the slider's parent and holds one label per tick, so index
		// count - 1 is the last label.
		View last = ( (View) cleaning.getParent( ) ).<ViewGroup>findViewById( R.id.taskslider_labels_layout ).getChildAt( cleaning.getTickMarkCount( ) - 1 );
		int width = ( (View) last.getParent( ) ).getWidth( );
		// For a labels layout 500 wide, the last label's centre must sit at 500 - 32 - 8 = 460,
		// that is a left margin of 420 plus 40.
		assertEquals( width - 32 - 8, ( (ViewGroup.MarginLayoutParams) last.getLayoutParams( ) ).leftMargin + 80 / 2 );
	}

	static LineupDetailActivity openDetails( )
	{
		return details( ).get( );
	}

	/**
	 * Logs in and taps the Details button of the first lineup row (the one with the earliest
	 * recovered date).
	 */
	private static ActivityController<LineupDetailActivity> details( )
	{
		MainActivity main = AppTestSupport.login( );
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// The list fills asynchronously, so the test waits for the row's holder before the click.
		idleUntil( "the first lineup row", ( ) -> list.findViewHolderForAdapterPosition( 0 ) != null );
		list.findViewHolderForAdapterPosition( 0 ).itemView.findViewById( R.id.lineups_detailsBtn ).performClick( );
		// Robolectric only records the started activity, so the test builds the details screen
		// itself from that intent.
		Intent intent = shadowOf( main ).getNextStartedActivity( );
		assertEquals( VIN, intent.getStringExtra( "vin" ) );
		ActivityController<LineupDetailActivity> details = Robolectric.buildActivity( LineupDetailActivity.class, intent ).setup( );
		// idle lets the lineup and lots load before the test reads the screen.
		idle( );
		return details;
	}

	private static ViewGroup openTasks( LineupDetailActivity detail )
	{
		detail.findViewById( R.id.lineup_detail_tasks_button ).performClick( );
		idle( );
		// The dialog is a fragment found by the tag lineup_tasks, and its sliders layout holds one
		// child per task that has a state.
		DialogFragment tasks = (DialogFragment) detail.getSupportFragmentManager( ).findFragmentByTag( "lineup_tasks" );
		return tasks.getView( ).findViewById( R.id.fragment_lineup_tasks_sliders_layout );
	}

	private static File photo( Activity activity ) throws Exception
	{
		// Writes a real 40 by 30 PNG to the cache dir, so the picker result points at a file that
		// exists for the upload.
		File file = new File( activity.getCacheDir( ), "car.png" );
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			Bitmap.createBitmap( 40, 30, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		return file;
	}

	/**
	 * Builds a media entry with thumb and url keys, both file URIs built from name.
	 */
	private static Map<String, Object> image( String name )
	{
		Map<String, Object> image = new HashMap<>( );
		image.put( "thumb", "file:///media/thumb_" + name + ".jpg" );
		image.put( "url", "file:///media/" + name + ".jpg" );
		return image;
	}

	private static String text( Activity activity, int id )
	{
		return ( (TextView) activity.findViewById( id ) ).getText( ).toString( );
	}
}
