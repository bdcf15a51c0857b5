package com.client.clearplan.cleardata.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Asks the system for images and returns them as an ArrayList of Uris in the "select_result"
 * extra. Extra "picker" = "multi" allows several images. Each returned Uri's last segment holds a
 * '.', as the uploader takes the form name from before it.
 */
public class ImagePicker extends Activity
{
	/**
	 * Only results carrying this code are handled; any other result returns without finishing.
	 */
	private static final int REQUEST_IMAGES = 1;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// After a re-creation the system picker is already open and answers this instance.
		if ( savedInstanceState == null )
		{
			Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
			intent.setType( "image/*" );
			intent.addCategory( Intent.CATEGORY_OPENABLE );
			if ( "multi".equals( getIntent( ).getStringExtra( "picker" ) ) )
			{
				intent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true );
			}
			startActivityForResult( intent, REQUEST_IMAGES );
		}
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		if ( requestCode != REQUEST_IMAGES )
		{
			return;
		}

		ArrayList<Uri> selected = new ArrayList<>( );
		if ( resultCode == RESULT_OK && data != null )
		{
			ClipData clipData = data.getClipData( );
			if ( clipData != null )
			{
				// A multiple selection arrives as clip data; items without a Uri are skipped.
				for ( int i = 0; i < clipData.getItemCount( ); i++ )
				{
					Uri uri = clipData.getItemAt( i ).getUri( );
					if ( uri != null )
					{
						selected.add( withExtension( uri ) );
					}
				}
			}
			else if ( data.getData( ) != null )
			{
				// A single pick arrives only in getData, and only when there is no clip data.
				selected.add( withExtension( data.getData( ) ) );
			}
		}

		// Nothing picked, cancelled or failed: the caller gets RESULT_CANCELED with no data.
		if ( selected.isEmpty( ) )
		{
			setResult( RESULT_CANCELED );
		}
		else
		{
			Intent result = new Intent( );
			result.putParcelableArrayListExtra( "select_result", selected );
			setResult( RESULT_OK, result );
		}
		finish( );
	}


	/**
	 * Returns the Uri itself when its last segment holds a '.', else a copy of its content in the
	 * cache folder named after that segment with an extension for its type (jpg when unknown).
	 */
	private Uri withExtension( Uri uri )
	{
		String segment = uri.getLastPathSegment( );
		if ( segment != null && segment.indexOf( '.' ) >= 0 )
		{
			return uri;
		}

		ContentResolver resolver = getContentResolver( );
		String extension = null;
		String mimeType = resolver.getType( uri );
		if ( mimeType != null )
		{
			extension = MimeTypeMap.getSingleton( ).getExtensionFromMimeType( mimeType );
		}
		if ( extension == null )
		{
			extension = "jpg";
		}
		// Characters other than letters, digits, '_' and '-' become '_', e.g. segment "image:42"
		// of type image/png gives "image_42.png". A copy with the same name overwrites the earlier
		// one.
		String base = segment == null || segment.isEmpty( ) ? "image" : segment.replaceAll( "[^A-Za-z0-9_-]", "_" );
		File copy = new File( getCacheDir( ), base + "." + extension );

		// On any read or write failure the given Uri is returned, so the result may then lack a
		// '.'.
		try ( InputStream in = resolver.openInputStream( uri ); OutputStream out = new FileOutputStream( copy ) )
		{
			byte[] buffer = new byte[8192];
			int read;
			while ( ( read = in.read( buffer ) ) != -1 )
			{
				out.write( buffer, 0, read );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
			return uri;
		}
		return Uri.fromFile( copy );
	}
}
