package com.client.clearplan.cleardata;

import android.app.Application;
import android.content.Context;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * Keeps the application context for the code that reads it in static code (ApplicationState,
 * FilterService, Utils, ReleaseListFragment), and registers the icon font once.
 */
public class CleardataApplication extends Application
{
	/**
	 * Null until onCreate runs; static readers of it must not run earlier in the process.
	 */
	public static Context applicationContext;


	@Override
	public void onCreate( )
	{
		// Set before anything else, since static code of the services reads it.
		applicationContext = getApplicationContext( );
		super.onCreate( );
		Iconify.with( new FontAwesomeModule( ) );
	}
}
