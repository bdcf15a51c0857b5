/*
 * Robolectric tests of the login screen: a login through AppTestSupport.login reaches the main
 * screen with its lineup list, and an empty email field blocks the login.
 */
package com.client.clearplan.cleardata.activities;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class LoginActivityTest
{
	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void loginOpensMainActivityWithTheSampleLineups( )
	{
		MainActivity main = AppTestSupport.login( );

		RecyclerView list = main.findViewById( R.id.lineups_list_recycler_view );
		// The adapter fills asynchronously, and the seeded data gives two lineups.
		idleUntil( "the sample lineups", ( ) -> list.getAdapter( ) != null && list.getAdapter( ).getItemCount( ) == 2 );
		assertEquals( "Lineups", main.getSupportActionBar( ).getTitle( ) );
	}

	@Test
	public void anEmptyFieldShowsItsErrorAndStaysOnLogin( )
	{
		LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup( ).get( );
		AppTestSupport.type( login, R.id.login_company, AppTestSupport.COMPANY );
		// Only email is left empty while company and password hold values, so the error should
		// land on email alone.
		AppTestSupport.type( login, R.id.login_email, "" );
		AppTestSupport.type( login, R.id.login_password, "secret" );
		login.findViewById( R.id.login_button ).performClick( );
		idle( );

		assertNotNull( ( (EditText) login.findViewById( R.id.login_email ) ).getError( ) );
		assertNull( ( (EditText) login.findViewById( R.id.login_company ) ).getError( ) );
		// No started activity and a screen that is not finishing show that the login stayed put.
		assertNull( shadowOf( login ).getNextStartedActivity( ) );
		assertFalse( login.isFinishing( ) );
	}
}
