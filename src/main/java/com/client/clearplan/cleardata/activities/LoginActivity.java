package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.Constants;
import com.client.clearplan.cleardata.services.FilterService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;

/**
 * The launcher screen: signs the user in to the company and sets up the application state
 * (company, user, id token, started listeners) before MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity
{
	private EditText companyText;
	private EditText emailText;
	private EditText passwordText;
	private Button   loginButton;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_login );

		companyText = findViewById( R.id.login_company );
		emailText = findViewById( R.id.login_email );
		passwordText = findViewById( R.id.login_password );
		loginButton = findViewById( R.id.login_button );

		// The listeners are wired on a successful sign-in, once the company is known.
		companyText.setText( ApplicationState.getInstance( false ).getCompanyId( ) );
		// The fields are filled from the last successful sign-in, and left empty on first run.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		emailText.setText( preferences.getString( Constants.PREF_LAST_SUCCESSFUL_EMAIL, "" ) );
		passwordText.setText( preferences.getString( Constants.PREF_LAST_SUCCESSFUL_PWD, "" ) );

		loginButton.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View view )
			{
				attemptLogin( );
			}
		} );
	}


	private void attemptLogin( )
	{
		// Company and email are trimmed; the password is used exactly as typed.
		final String company = companyText.getText( ).toString( ).trim( );
		final String email = emailText.getText( ).toString( ).trim( );
		final String password = passwordText.getText( ).toString( );

		// Every empty field is marked at once, not just the first one.
		boolean missing = false;
		if ( company.isEmpty( ) )
		{
			companyText.setError( "Company code is required" );
			missing = true;
		}
		if ( email.isEmpty( ) )
		{
			emailText.setError( "Email is required" );
			missing = true;
		}
		if ( password.isEmpty( ) )
		{
			passwordText.setError( "Password is required" );
			missing = true;
		}
		if ( missing )
		{
			return;
		}

		// No second attempt while this one is running.
		loginButton.setEnabled( false );
		FirebaseAuth.getInstance( ).signInWithEmailAndPassword( email, password )
				.addOnCompleteListener( new OnCompleteListener<AuthResult>( )
				{
					@Override
					public void onComplete( Task<AuthResult> task )
					{
						if ( task.isSuccessful( ) )
						{
							onSignedIn( company, email, password );
						}
						else
						{
							// Re-enabled only on failure; on success this screen finishes once the
							// application state has loaded.
							loginButton.setEnabled( true );
							String message = task.getException( ) != null ? task.getException( ).getMessage( ) : "Login failed";
							Toast.makeText( LoginActivity.this, message, Toast.LENGTH_LONG ).show( );
						}
					}
				} );
	}


	/**
	 * The credentials are saved only after a successful sign-in, so a failed attempt keeps the
	 * earlier ones.
	 */
	private void onSignedIn( final String company, final String email, String password )
	{
		PreferenceManager.getDefaultSharedPreferences( this ).edit( )
				.putString( Constants.PREF_LAST_SUCCESSFUL_EMAIL, email )
				.putString( Constants.PREF_LAST_SUCCESSFUL_PWD, password )
				.apply( );

		final ApplicationState state = ApplicationState.getInstance( false );
		state.setCompanyId( company );
		state.setCurrentUser( email );

		// The listeners start once the token is stored, so the screens after this one find it.
		FirebaseAuth.getInstance( ).getCurrentUser( ).getIdToken( true )
				.addOnCompleteListener( new OnCompleteListener<GetTokenResult>( )
				{
					@Override
					public void onComplete( Task<GetTokenResult> task )
					{
						// On failure the stored token is left as it was, and the sign-in still
						// goes on.
						if ( task.isSuccessful( ) )
						{
							state.setIdToken( task.getResult( ).getToken( ) );
						}

						// The lots, team and tags paths depend on the company, so the listeners are
						// wired only now, and wired before they start.
						state.wireFBListeners( );
						state.startListening( );
						// MainActivity opens only after the application state reports it has
						// loaded.
						state.addAppInitializationListener( new ApplicationState.AppInitializionListener( )
						{
							@Override
							public void applicationInitialized( )
							{
								// Filters are built from the loaded lots, definitions and states.
								FilterService.getInstance( ).refreshFiltersFromFirebase( );
								startActivity( new Intent( LoginActivity.this, MainActivity.class ) );
								// Finished so that going back from MainActivity does not return to
								// this screen.
								finish( );
							}
						} );
					}
				} );
	}
}
