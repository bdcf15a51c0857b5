package com.client.clearplan.cleardata;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.client.clearplan.cleardata.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric stands in for the device. Loads the sample company into
 * the database replacement, launches the launcher activity and saves what it shows as a PNG.
 * Not part of the default test run.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp
{
	@Test
	public void start( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
		// visible() attaches the window, so the decor view has content to draw.
		LoginActivity login = Robolectric.buildActivity( LoginActivity.class ).setup( ).visible( ).get( );
		AppTestSupport.idle( );
		View root = login.getWindow( ).getDecorView( );
		// Measured and laid out by hand at 1080 by 1920 pixels; nothing here does it, so the views
		// would otherwise have no size.
		root.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
		root.layout( 0, 0, 1080, 1920 );
		Bitmap bitmap = Bitmap.createBitmap( 1080, 1920, Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		// The target directory must already exist; FileOutputStream does not create it.
		try ( FileOutputStream out = new FileOutputStream( "target/start-login.png" ) )
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
	}
}
