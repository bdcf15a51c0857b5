/*
 * Drives the photo flow end to end under Robolectric. Each test logs in, starts a picker launch
 * from a lineup slider, the property dialog or a row's camera icon, and then pick() answers that
 * launch with PNG files written to the cache directory, as though ImagePicker had returned them.
 * After the upload toast, the tests read the demo database through read() to check the media
 * entries, task states and processor entries written. answerPrompt() follows the snackbar prompt
 * to the Form Name dialog. Storage is pointed at a fresh temporary folder before each seed.
 */
package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ActivityResultEvent;
import com.client.clearplan.cleardata.common.Constants;
import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.move;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static com.client.clearplan.cleardata.AppTestSupport.tab;
import static com.client.clearplan.cleardata.AppTestSupport.texts;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos picked for a lineup from its list row, and for a release or property from its camera
 * icon, with the ID form prompt that follows the latter. The picker's answer reaches MainActivity,
 * which passes it on to the list fragments.
 */
@RunWith( RobolectricTestRunner.class )
public class PhotosTest
{
	/**
	 * Vin of the lineup in row 0 of the Lineups list, where slider() looks.
	 */
	private static final String FORD = "1FTEW1E50JFA00001";
	/**
	 * Vin expected at row 0 of both the Releases and the Personal Property lists, as firstRow()
	 * checks.
	 */
	private static final String TESLA = "5YJ3E1EA7KF400004";
	/**
	 * Prefix of the per-vin extras; the tests append a vin and then media/<kind> or processor.
	 */
	private static final String EXTRAS = "data/demo/lineupextras/";

	/**
	 * A new empty directory for each test. aCancelledPickerChangesNothing counts its entries to
	 * show that a cancel stores nothing.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder( );

	@Before
	public void setUp( ) throws Exception
	{
		// Set before the seed and the login, so it is already in place when they run.
		System.setProperty( "cleardata.storage.dir", storage.getRoot( ).getPath( ) );
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void picturesPickedFromALineupRowAreStoredAndListed( ) throws Exception
	{
		MainActivity main = AppTestSupport.login( );
		// Moving the Pictures slider to its second tick starts the picker launch that pick()
		// answers. The next line shows it also stores state 1 for the task.
		move( slider( main, "Pictures" ), 1 );
		assertEquals( 1L, read( "data/demo/lineups/" + FORD + "/tasks/pics/state" ) );

		// One image named car, so exactly one media entry is expected under media/pics.
		pick( main, Constants.REQUEST_PICS_IMAGES, FORD, "car" );

		Map<?, ?> media = onlyChild( EXTRAS + FORD + "/media/pics" );
		// The thumb must be the url with "thumb_" put before the vin prefix. For example, a url
		// ending in 1FTEW1E50JFA00001_a.png expects a thumb ending in
		// thumb_1FTEW1E50JFA00001_a.png.
		assertEquals( media.get( "url" ).toString( ).replace( FORD + "_", "thumb_" + FORD + "_" ), media.get( "thumb" ) );
		assertEquals( AppTestSupport.EMAIL, media.get( "user" ) );
		assertTrue( media.get( "timeStamp" ) instanceof String );

		( (MaterialDialog) ShadowDialog.getLatestDialog( ) ).getCustomView( ).findViewById( R.id.pic_sel_completion_btn1 ).performClick( );
		// The first button of the dialog shown after the upload is what moves the pics task to 8;
		// idle lets that write land before it is read.
		idle( );
		assertEquals( 8L, read( "data/demo/lineups/" + FORD + "/tasks/pics/state" ) );
	}

	@Test
	public void propertyPhotosFromThePanelGoToPpAndTaskCompletedFinishesTheLineup( ) throws Exception
	{
		// With keys, pics and clean all at 10, pp is the only task left open. The processor entry
		// checked at the end depends on that.
		for ( String task : new String[]{"keys", "pics", "clean"} )
		{
			write( "data/demo/lineups/" + FORD + "/tasks/" + task + "/state", 10 );
		}
		MainActivity main = AppTestSupport.login( );
		// On this slider the second tick opens a dialog rather than the picker, and its
		// add_property_photos view starts the picker.
		move( slider( main, "Personal Property" ), 1 );
		( (MaterialDialog) ShadowDialog.getLatestDialog( ) ).getCustomView( ).findViewById( R.id.add_property_photos ).performClick( );
		idle( );

		// Property photos use their own request code, and their entries go under media/pp instead
		// of media/pics.
		pick( main, Constants.REQUEST_PP_IMAGES, FORD, "box" );

		assertEquals( AppTestSupport.EMAIL, onlyChild( EXTRAS + FORD + "/media/pp" ).get( "user" ) );
		( (MaterialDialog) ShadowDialog.getLatestDialog( ) ).getActionButton( DialogAction.POSITIVE ).performClick( );
		// The positive action of the dialog shown after the upload completes pp. That puts one
		// top-level processor entry for the vin, with type 0.
		idle( );
		assertEquals( 10L, read( "data/demo/lineups/" + FORD + "/tasks/pp/state" ) );
		Map<?, ?> processor = onlyChild( "processor" );
		assertEquals( FORD, processor.get( "vin" ) );
		assertEquals( AppTestSupport.COMPANY, processor.get( "ccode" ) );
		assertEquals( 0L, processor.get( "type" ) );
	}

	/**
	 * The picker asks the system for images; the system's cancel comes back to the row's fragment,
	 * which leaves the lineup, its media and the storage as they were.
	 */
	@Test
	public void aCancelledPickerChangesNothing( ) throws Exception
	{
		MainActivity main = AppTestSupport.login( );
		move( slider( main, "Pictures" ), 1 );
		// The launch is taken off main's queue so that ImagePicker can be built with the very same
		// intent.
		ShadowActivity.IntentForResult pick = shadowOf( main ).getNextStartedActivityForResult( );
		// setup() runs create, start and resume, which is where ImagePicker issues its own request
		// to the system.
		ImagePicker picker = Robolectric.buildActivity( ImagePicker.class, pick.intent ).setup( ).get( );
		Intent system = shadowOf( picker ).getNextStartedActivityForResult( ).intent;
		assertEquals( Intent.ACTION_GET_CONTENT, system.getAction( ) );
		assertEquals( "image/*", system.getType( ) );
		// The system request must be a multi-select GET_CONTENT for any image type.
		assertTrue( system.getBooleanExtra( Intent.EXTRA_ALLOW_MULTIPLE, false ) );
		// Kept so the end can show that the cancel opened no new dialog.
		Dialog before = ShadowDialog.getLatestDialog( );

		// A cancel with null data, as the system sends when the user backs out; the picker must
		// finish at once.
		shadowOf( picker ).receiveResult( system, Activity.RESULT_CANCELED, null );
		assertTrue( picker.isFinishing( ) );
		// Relays the picker's code and data to main under the original intent, as the framework
		// would on return.
		shadowOf( main ).receiveResult( pick.intent, shadowOf( picker ).getResultCode( ), shadowOf( picker ).getResultIntent( ) );
		idle( );

		assertEquals( Activity.RESULT_CANCELED, shadowOf( picker ).getResultCode( ) );
		assertEquals( 1L, read( "data/demo/lineups/" + FORD + "/tasks/pics/state" ) );
		assertNull( read( EXTRAS + FORD + "/media" ) );
		// The storage folder stays empty, so nothing was cached or queued for upload.
		assertEquals( 0, storage.getRoot( ).list( ).length );
		assertEquals( before, ShadowDialog.getLatestDialog( ) );
		// No sticky ActivityResultEvent is left on the default bus for a fragment to pick up
		// later.
		assertNull( EventBus.getDefault( ).getStickyEvent( ActivityResultEvent.class ) );
	}

	@Test
	public void aReleasePhotoPromptsForAnIdFormThatIsGeneratedUnderTheGivenName( ) throws Exception
	{
		MainActivity main = AppTestSupport.login( );
		tab( main, "Releases" );
		// The camera icon of the first release row starts the picker launch that the next call
		// answers.
		firstRow( main, R.id.release_list_recycler_view, R.id.release_vin, TESLA ).findViewById( R.id.release_takePhoto ).performClick( );
		idle( );

		pick( main, Constants.REQUEST_RELEASES_IMAGES, TESLA, "license" );

		// This toast comes before the completion toast that pick() waits for.
		assertTrue( ShadowToast.showedToast( "Selected pictures are uploading in the background." ) );
		Map<?, ?> media = onlyChild( EXTRAS + TESLA + "/media/releases" );
		// The uploaded name is the last path segment of the url. The processor entry must carry
		// that same name.
		String filename = Uri.parse( media.get( "url" ).toString( ) ).getLastPathSegment( );
		// The prompt names the image without its extension: license.png is prompted as "license"
		// and fills the form field with it.
		MaterialDialog form = answerPrompt( main, "license" );
		form.getInputEditText( ).setText( "Driver License" );
		form.getActionButton( DialogAction.POSITIVE ).performClick( );
		idle( );

		Map<?, ?> entry = onlyChild( EXTRAS + TESLA + "/processor" );
		assertEquals( AppTestSupport.COMPANY, entry.get( "ccode" ) );
		assertEquals( AppTestSupport.EMAIL, entry.get( "email" ) );
		// The form is linked to the picture by the uploaded file name, not the local one.
		assertEquals( filename, entry.get( "filename" ) );
		assertEquals( "Driver License", entry.get( "formname" ) );
		assertEquals( TESLA, entry.get( "vin" ) );
	}

	/**
	 * Two property photos queue two prompts, the later one first; a blank form name keeps the
	 * image's name, and the next prompt follows the dialog.
	 */
	@Test
	public void eachPropertyPhotoQueuesAPromptAndABlankFormNameKeepsTheImageName( ) throws Exception
	{
		MainActivity main = AppTestSupport.login( );
		tab( main, "Personal Property" );
		// The property row's camera icon shares the releases request code, so its photos also land
		// under media/releases.
		firstRow( main, R.id.property_list_recycler_view, R.id.property_vin, TESLA ).findViewById( R.id.property_takePhoto ).performClick( );
		idle( );

		// Two images in one answer give two media entries and two prompts.
		pick( main, Constants.REQUEST_RELEASES_IMAGES, TESLA, "registration", "insurance" );

		assertEquals( 2, ( (Map<?, ?>) read( EXTRAS + TESLA + "/media/releases" ) ).size( ) );
		// insurance was picked second, yet its prompt comes first.
		MaterialDialog form = answerPrompt( main, "insurance" );
		// A name of only a space counts as blank, so the entry keeps "insurance", as the next
		// assertion checks.
		form.getInputEditText( ).setText( " " );
		form.getActionButton( DialogAction.POSITIVE ).performClick( );
		idle( );
		assertEquals( "insurance", onlyChild( EXTRAS + TESLA + "/processor" ).get( "formname" ) );

		// The negative action declines the form, so the processor count stays at the one entry
		// from insurance.
		answerPrompt( main, "registration" ).getActionButton( DialogAction.NEGATIVE ).performClick( );
		idle( );
		assertEquals( 1, ( (Map<?, ?>) read( EXTRAS + TESLA + "/processor" ) ).size( ) );
	}

	/**
	 * A photo picked while the prompt of another shows queues its own prompt, which follows when
	 * the first one's form dialog is closed with back.
	 */
	@Test
	public void aPromptQueuedWhileAnotherShowsFollowsTheFormDialogClosedWithBack( ) throws Exception
	{
		MainActivity main = AppTestSupport.login( );
		tab( main, "Personal Property" );
		// Each photo has its own tap and pick, so the second prompt is queued while the first is
		// still up.
		for ( String name : new String[]{"registration", "insurance"} )
		{
			firstRow( main, R.id.property_list_recycler_view, R.id.property_vin, TESLA ).findViewById( R.id.property_takePhoto ).performClick( );
			idle( );
			pick( main, Constants.REQUEST_RELEASES_IMAGES, TESLA, name );
		}

		// cancel() closes the form dialog as the back key does; the insurance prompt must still
		// follow.
		answerPrompt( main, "registration" ).cancel( );
		idle( );
		answerPrompt( main, "insurance" );
	}

	/**
	 * Answers the picker that the screen started with the given request code with images made
	 * here, named as given, and waits for their upload for the vin.
	 */
	private static void pick( MainActivity main, int requestCode, String vin, String... names ) throws Exception
	{
		ShadowActivity.IntentForResult pick = shadowOf( main ).getNextStartedActivityForResult( );
		// Fails fast if the screen launched a different request or a target other than
		// ImagePicker.
		assertEquals( requestCode, pick.requestCode );
		assertEquals( ImagePicker.class.getName( ), pick.intent.getComponent( ).getClassName( ) );
		ArrayList<Uri> photos = new ArrayList<>( );
		for ( String name : names )
		{
			// Files go in main's cache directory under the given name, so the prompts later show
			// that name without ".png".
			File file = new File( main.getCacheDir( ), name + ".png" );
			try ( FileOutputStream out = new FileOutputStream( file ) )
			{
				// A small 40 by 30 bitmap gives a real PNG body for the upload to read.
				Bitmap.createBitmap( 40, 30, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
			}
			photos.add( Uri.fromFile( file ) );
		}
		Intent result = new Intent( );
		// The result is delivered to main directly under the select_result key, skipping
		// ImagePicker. The same key is what ImagePicker itself must return.
		result.putParcelableArrayListExtra( "select_result", photos );
		shadowOf( main ).receiveResult( pick.intent, Activity.RESULT_OK, result );
		// Returns only once the completion toast names this vin, so callers may read media entries
		// right away.
		idleUntil( "the upload", ( ) -> ShadowToast.showedToast( "Photo(s) upload completed for " + vin ) );
	}

	/**
	 * Waits for the ID form prompt of the image, taps "Yes!" and returns the Form Name dialog.
	 */
	private static MaterialDialog answerPrompt( MainActivity main, String formname )
	{
		String message = "Do you need a form created for the this ID - " + formname + "?";
		// The snackbar can appear anywhere under the decor view, so the whole tree is searched for
		// a text with the exact message on each poll.
		idleUntil( "the prompt " + message, ( ) -> find( main.getWindow( ).getDecorView( ), R.id.snackbar_text, message ) != null );
		// The message's parent also holds the action button, so it stays paired with this prompt
		// when several snackbars exist.
		View prompt = (View) find( main.getWindow( ).getDecorView( ), R.id.snackbar_text, message ).getParent( );
		TextView yes = prompt.findViewById( R.id.snackbar_action );
		assertEquals( "Yes!", yes.getText( ).toString( ) );
		yes.performClick( );
		// Advances the main looper clock by 500 ms so that work the tap posted with a delay up to
		// that has run before the dialog is looked up.
		shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofMillis( 500 ) );
		MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog( );
		// The form field starts out with the image name, which is why a blank entry can fall back
		// to it.
		assertEquals( formname, form.getInputEditText( ).getText( ).toString( ) );
		return form;
	}

	private static Map<?, ?> onlyChild( String path )
	{
		// Fails if the path holds anything but exactly one child. A missing path ends in a null
		// pointer here.
		Map<?, ?> children = (Map<?, ?>) read( path );
		assertEquals( 1, children.size( ) );
		return (Map<?, ?>) children.values( ).iterator( ).next( );
	}

	/**
	 * The task slider of the first lineup row (the Ford, recovered first).
	 */
	private static DiscreteSlider slider( MainActivity main, String taskName )
	{
		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// Polls until position 0 has a laid-out holder, because the list fills after login.
		idleUntil( "the first lineup row", ( ) -> list.findViewHolderForAdapterPosition( 0 ) != null );
		return AppTestSupport.slider( list.findViewHolderForAdapterPosition( 0 ).itemView.findViewById( R.id.lineups_tasks_layout ), taskName );
	}

	/**
	 * The first row of the list, showing this vin.
	 */
	private static View firstRow( MainActivity main, int listId, int vinId, String vin )
	{
		RecyclerView list = main.findViewById( listId );
		idleUntil( "the first row", ( ) -> list.findViewHolderForAdapterPosition( 0 ) != null );
		// The holder comes from adapter position 0, which is not necessarily the view at child
		// index 0.
		View row = list.findViewHolderForAdapterPosition( 0 ).itemView;
		assertEquals( vin, ( (TextView) row.findViewById( vinId ) ).getText( ).toString( ) );
		return row;
	}

	/**
	 * The TextView with this id and text below root, or null.
	 */
	private static TextView find( View root, int id, String text )
	{
		// Returns the first match in the order texts() yields, so duplicate messages resolve to
		// the first one found.
		for ( TextView view : texts( root, id ) )
		{
			if ( text.equals( view.getText( ).toString( ) ) )
			{
				return view;
			}
		}
		return null;
	}
}
