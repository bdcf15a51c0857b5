/*
 * Reseeds the data, then points the shared ApplicationState at the sample company and test user,
 * and calls each helper directly. The start test wires the state's change listeners, reads them
 * from private fields by reflection and fires them by hand, five loads and one refusal. The token
 * test signs in and waits for the token callback. The last two call
 * FirebaseUpdateHelper.updateTask for a task the Ford has no record of, and FirebaseImagesUploader
 * for one extension-less photo, waiting until the batch reports a single key.
 */
package com.client.clearplan.cleardata.common;

import android.net.Uri;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.CleardataApplication;
import com.client.clearplan.cleardata.objects.lineup.LineupMedia;
import com.firebase.ui.database.ChangeEventListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ApplicationState's start and token, and the helpers that write tasks and upload photos, for
 * the sample company.
 */
@RunWith( RobolectricTestRunner.class )
public class FirebaseHelpersTest
{
	private static final String FORD = "1FTEW1E50JFA00001";
	private ApplicationState state;

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
		state = ApplicationState.getInstance( false );
		state.setCompanyId( AppTestSupport.COMPANY );
		state.setCurrentUser( AppTestSupport.EMAIL );
	}

	/**
	 * Five lists load and the sixth is refused: the app still starts, with that list empty.
	 */
	@Test
	public void theAppStartsWhenOneListFailsToLoad( ) throws Exception
	{
		// Creates the listener fields that listener() reads below, so it has to run first.
		state.wireFBListeners( );
		boolean[] initialized = {false};
		// Registered before any list reports, so the start is seen whenever it fires.
		state.addAppInitializationListener( ( ) -> initialized[0] = true );
		// Each onDataChanged stands for one list finishing its load.
		for ( String name : new String[]{"lineupDefListener", "locationListener", "teamListener", "tagsListener", "releaseStatesListener"} )
		{
			listener( name ).onDataChanged( );
		}
		// fromStatus builds the refusal by hand, so no real rule in the database is needed.
		listener( "propertyStatesListener" ).onError( DatabaseError.fromStatus( "PERMISSION_DENIED", "Permission denied", null ) );
		assertTrue( initialized[0] );
	}

	/**
	 * Signed in, but no token stored yet (first launch or cleared preferences).
	 */
	@Test
	public void aMissingTokenIsFetched( )
	{
		FirebaseAuth.getInstance( ).signInWithEmailAndPassword( AppTestSupport.EMAIL, "secret" );
		idle( );
		AtomicReference<String> token = new AtomicReference<>( );
		state.retrieveFirebaseIdToken( token::set );
		// The token comes back through the callback, not as a return value, so the test waits for
		// it.
		idleUntil( "the token", ( ) -> token.get( ) != null );
		assertFalse( token.get( ).isEmpty( ) );
	}

	@Test
	public void aTaskWithoutARecordIsWrittenNew( )
	{
		FirebaseUpdateHelper.updateTask( FORD, "wash", 8 );
		idle( );
		// Read as a Number, since the stored value comes back as whatever numeric type the
		// database hands out.
		assertEquals( 8, ( (Number) read( "data/demo/lineups/" + FORD + "/tasks/wash/state" ) ).intValue( ) );
	}

	/**
	 * A picked photo whose name has no extension.
	 */
	@Test
	public void aPhotoNamedWithoutExtensionIsUploaded( )
	{
		boolean[] completed = {false};
		List<Uri> photos = Collections.singletonList( Uri.fromFile( new File( CleardataApplication.applicationContext.getCacheDir( ), "IMG_0001" ) ) );
		new FirebaseImagesUploader( FORD, photos, "pics", new FirebaseImagesUploader.FirebaseImagesUploaderListener( )
		{
			@Override
			public void onImageUploadCompletion( String vin, String fileName, String formName )
			{
			}

			@Override
			public void onAllImageUploadCompletion( String vin, List<String> uploadedKeys, List<LineupMedia> uploadedMedias, String mediaSubType )
			{
				// Set only when exactly one key comes back, so a batch that skipped the photo
				// never ends the wait.
				completed[0] = uploadedKeys.size( ) == 1;
			}
		} ).uploadImages( );
		idleUntil( "the batch's completion", ( ) -> completed[0] );
	}

	private ChangeEventListener listener( String name )
	{
		// Looked up by field name, so renaming a listener field breaks the test at run time, not
		// at compile time.
		return ReflectionHelpers.getField( state, name );
	}
}
