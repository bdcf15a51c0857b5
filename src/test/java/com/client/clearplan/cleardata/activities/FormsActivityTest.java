/*
 * Reaches FormsActivity the way a user does: it logs in, opens Releases and taps the forms button
 * of a release row. It then drives the activity's two pages: page 0 lists unsigned forms with
 * selection and the Sign and Cancel buttons, and page 1 lists signed forms. Forms are written
 * under data/demo/lineupextras/<vin>/media, in either forms or signed, before or while the screen
 * is open. Signing goes through AppTestSupport.backend, and sent reads back the request stored
 * under the token in the signing url. Activities the app starts are only recorded, so each test
 * builds the next one from the recorded intent.
 */
package com.client.clearplan.cleardata.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.client.clearplan.cleardata.AppTestSupport;
import com.client.clearplan.cleardata.R;
import com.client.clearplan.cleardata.common.ApplicationState;
import com.client.clearplan.cleardata.common.CustomAvatarPlaceholder;
import com.client.clearplan.cleardata.objects.cleardata.MultiSignatureRequest;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import agency.tango.android.avatarview.views.AvatarView;
import im.delight.android.webview.AdvancedWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.client.clearplan.cleardata.AppTestSupport.idle;
import static com.client.clearplan.cleardata.AppTestSupport.idleUntil;
import static com.client.clearplan.cleardata.AppTestSupport.row;
import static com.client.clearplan.cleardata.AppTestSupport.text;
import static com.client.clearplan.cleardata.AppTestSupport.texts;
import static com.client.clearplan.cleardata.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The forms of a release, reached from its row: the forms of every related vin, the PDF viewer,
 * signing through the backend replacement and the web view, and the signed forms.
 */
@RunWith( RobolectricTestRunner.class )
public class FormsActivityTest
{
	/**
	 * TESLA is unrelated to JETTA, so forms written under its vin never reach JETTA's list.
	 */
	private static final String JETTA = "3VWDX7AJ5BM300003";
	private static final String TESLA = "5YJ3E1EA7KF400004";
	/** A release on the Jetta's lot at the Jetta's time, so its appointment is related. */
	private static final String CIVIC = "19XFC2F59GE200005";

	@Before
	public void setUp( ) throws Exception
	{
		AppTestSupport.resetAndSeed( );
	}

	@Test
	public void theFormsOfEveryRelatedVinAreListedNewestFirst( )
	{
		// Rows come newest timeStamp first: Bill of Sale, then Title, then Lease. Draft, whose
		// timeStamp is not a date, is left out, and so is the form on the unrelated vin.
		seedRelatedForms( );
		write( media( JETTA ) + "/forms/-f4", form( "Draft", "soon" ) );
		write( media( TESLA ) + "/forms/-f5", form( "Other Lot", "2026-12-04T09:00:00Z" ) );
		RecyclerView list = list( openForms( JETTA ), 0 );

		assertNames( list, "Bill of Sale", "Title", "Lease" );
		View row = row( list, 2 );
		// The oldest form's row shows its timeStamp as a formatted local date and time, its author
		// by team name rather than userId, and a CustomAvatarPlaceholder as the icon.
		assertEquals( "Dec 1, 2026 at 09:00:00 AM", text( row, R.id.fragment_formlist_item_date ) );
		assertEquals( "Jane Doe", text( row, R.id.fragment_formlist_item_userName ) );
		assertTrue( ( (AvatarView) row.findViewById( R.id.fragment_formlist_item_UserIcon ) ).getDrawable( ) instanceof CustomAvatarPlaceholder );

		// A form by someone outside the team takes the top row, which showed Jane's form.
		Map<String, Object> receipt = form( "Receipt", "2026-12-05T09:00:00Z" );
		receipt.put( "userId", "bob@demo.com" );
		write( media( JETTA ) + "/forms/-f6", receipt );
		// The new form arrives through the database listener on the main looper, so the test waits
		// for the adapter to hold four items.
		idleUntil( "the receipt", ( ) -> list.getAdapter( ).getItemCount( ) == 4 );
		assertEquals( "Receipt", text( row( list, 0 ), R.id.fragment_formlist_item_name ) );
		// An author who is not in the team is shown by the raw userId.
		assertEquals( "bob@demo.com", text( row( list, 0 ), R.id.fragment_formlist_item_userName ) );
	}

	@Test
	public void aTappedFormOpensInThePdfViewerWithItsPageCount( ) throws Exception
	{
		byte[] pdf = pdf( 3 );
		// A loopback server on a free port serves a real three-page PDF for the viewer to
		// download. The finally block stops it even when an assertion fails.
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress( ), 0 ), 0 );
		server.createContext( "/files/lease.pdf", exchange ->
		{
			exchange.sendResponseHeaders( 200, pdf.length );
			try ( OutputStream out = exchange.getResponseBody( ) )
			{
				out.write( pdf );
			}
		} );
		server.start( );
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress( ).getPort( ) + "/files/lease.pdf";
			Map<String, Object> lease = form( "Lease", "2026-12-01T09:00:00Z" );
			lease.put( "url", url );
			write( media( JETTA ) + "/forms/-f1", lease );
			FormsActivity forms = openForms( JETTA );

			row( list( forms, 0 ), 0 ).findViewById( R.id.fragment_formlist_item_selectable_layout ).performClick( );
			// Opening a form records an intent carrying the form's url, and the viewer is built
			// from that intent.
			Intent intent = shadowOf( forms ).getNextStartedActivity( );
			assertEquals( url, intent.getStringExtra( "url" ) );
			PdfViewActivity viewer = Robolectric.buildActivity( PdfViewActivity.class, intent ).setup( ).get( );
			ViewPager pages = viewer.findViewById( R.id.pdfViewPager );
			// The pager has no adapter until the PDF has been loaded, so the test polls.
			idleUntil( "the PDF", ( ) -> pages.getAdapter( ) != null );

			assertEquals( "Lease", ( (TextView) viewer.findViewById( R.id.pdfview_title ) ).getText( ).toString( ) );
			TextView pageNo = viewer.findViewById( R.id.pdfview_pageno );
			idleUntil( "the page number", ( ) -> "1/3".equals( pageNo.getText( ).toString( ) ) );
			pages.setCurrentItem( 2, false );
			// The counter shows the page index plus one over the page count, so index 2 of 3 reads
			// 3/3.
			assertEquals( "3/3", pageNo.getText( ).toString( ) );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	@Test
	public void signSendsTheSelectedFormsByVinAndTheWebViewWalksBackBeforeClosing( )
	{
		FormsActivity forms = openSeededForms( );
		RecyclerView list = list( forms, 0 );
		// Positions 2, 0 and 1 are Lease, Bill of Sale and Title. The sent request groups them by
		// vin: JETTA with Lease and Title, then CIVIC with Bill of Sale.
		select( list, 2, 0, 1 );
		Intent intent = sign( forms );
		assertEquals( "[[{\"vin\":\"" + JETTA + "\",\"forms\":[\"Lease\",\"Title\"]},{\"vin\":\"" + CIVIC + "\",\"forms\":[\"Bill of Sale\"]}]]", sent( intent ) );

		String url = intent.getStringExtra( "url" );
		WebViewActivity web = Robolectric.buildActivity( WebViewActivity.class, intent ).setup( ).get( );
		AdvancedWebView view = web.findViewById( R.id.webView );
		assertEquals( url, shadowOf( view ).getLastLoadedUrl( ) );
		// The shadow WebView's history is filled by hand after each load, so the first back press
		// has an earlier entry to return to.
		shadowOf( view ).pushEntryToHistory( url );
		// The client is called as the web view would call it for a link, and the activity's client
		// loads the new url itself.
		shadowOf( view ).getWebViewClient( ).shouldOverrideUrlLoading( view, "https://signatures.example/next" );
		assertEquals( "https://signatures.example/next", shadowOf( view ).getLastLoadedUrl( ) );
		shadowOf( view ).pushEntryToHistory( "https://signatures.example/next" );

		web.onBackPressed( );
		assertEquals( url, view.getUrl( ) );
		assertFalse( web.isFinishing( ) );
		web.onBackPressed( );
		// With only one entry left, the second back press finishes the activity instead of
		// navigating back.
		assertTrue( web.isFinishing( ) );
	}

	@Test
	public void theSignedPageListsTheSignedFormsReadOnly( )
	{
		write( media( JETTA ) + "/signed/-s1", form( "Signed Lease", "2026-12-06T09:00:00Z" ) );
		FormsActivity forms = openForms( JETTA );
		( (ViewPager) forms.findViewById( R.id.forms_pager ) ).setCurrentItem( 1 );
		idle( );

		RecyclerView list = list( forms, 1 );
		assertNames( list, "Signed Lease" );
		// Signed rows have no select icon, and the signed page has no Sign or Cancel bar.
		assertEquals( View.GONE, row( list, 0 ).findViewById( R.id.fragment_formlist_item_selectIcon ).getVisibility( ) );
		assertEquals( View.GONE, ( (View) list.getParent( ) ).findViewById( R.id.formlist_actionbtns_layout ).getVisibility( ) );
	}

	@Test
	public void withoutFormsEachPageSaysSo( )
	{
		// With no forms under TESLA, each page shows its own empty toast; page 1's toast appears
		// only once that page is opened.
		FormsActivity forms = openForms( TESLA );
		idleUntil( "the toast", ( ) -> "No Forms Available".equals( ShadowToast.getTextOfLatestToast( ) ) );

		( (ViewPager) forms.findViewById( R.id.forms_pager ) ).setCurrentItem( 1 );
		idle( );
		assertEquals( "No Signed Forms Available", ShadowToast.getTextOfLatestToast( ) );
	}

	@Test
	public void anEarlyAnswerOpensTheSigningPageAndTheWaitDialogClosesAfterItsSecond( )
	{
		FormsActivity forms = openSeededForms( );
		select( list( forms, 0 ), 2 );
		sign( forms );

		// The backend answers well within the second, and the screen does not wait for it.
		android.app.Dialog wait = ShadowDialog.getLatestDialog( );
		// Right after Sign, the wait dialog is the latest dialog. It must open, then close by
		// itself while the looper idles.
		assertEquals( "Please Wait!", title( wait ) );
		assertTrue( wait.isShowing( ) );
		idleUntil( "the wait dialog to close", ( ) -> !wait.isShowing( ) );
	}

	@Test
	public void aRefusedSignatureRequestShowsFailure( )
	{
		FormsActivity forms = openSeededForms( );
		select( list( forms, 0 ), 0 );
		// A token the backend refuses.
		ApplicationState.getInstance( ).setIdToken( "" );
		forms.findViewById( R.id.formlist_sign ).performClick( );

		idleUntil( "the failure", ( ) -> "Failure".equals( title( ShadowDialog.getLatestDialog( ) ) ) );
		assertTrue( ShadowDialog.getLatestDialog( ).isShowing( ) );
		// A failed request shows the Failure dialog and starts no signing page.
		assertNull( shadowOf( forms ).peekNextStartedActivity( ) );
	}

	@Test
	public void cancelClearsTheSelectionAndSignThenSendsNothing( )
	{
		FormsActivity forms = openSeededForms( );
		RecyclerView list = list( forms, 0 );
		View cancel = forms.findViewById( R.id.formlist_cancel );
		// Before any selection Cancel is INVISIBLE rather than GONE, so it keeps its place in the
		// layout.
		assertEquals( View.VISIBLE, forms.findViewById( R.id.formlist_sign ).getVisibility( ) );
		assertEquals( View.INVISIBLE, cancel.getVisibility( ) );
		select( list, 0, 2 );
		assertEquals( View.VISIBLE, cancel.getVisibility( ) );

		cancel.performClick( );
		assertEquals( View.INVISIBLE, cancel.getVisibility( ) );
		forms.findViewById( R.id.formlist_sign ).performClick( );
		idle( );
		// Sign with nothing selected opens no dialog at all, not even the wait dialog.
		assertNull( ShadowDialog.getLatestDialog( ) );
		// A row tapped again after Cancel is selected afresh, alone.
		select( list, 2 );
		assertEquals( "[[{\"vin\":\"" + JETTA + "\",\"forms\":[\"Lease\"]}]]", sent( sign( forms ) ) );
	}

	@Test
	public void aSelectedFormStaysSelectedWhenANewFormArrives( )
	{
		FormsActivity forms = openSeededForms( );
		RecyclerView list = list( forms, 0 );
		select( list, 2 );
		// The new form is the newest, so it takes row 0 and pushes Lease down to row 3.
		write( media( JETTA ) + "/forms/-f4", form( "Registration", "2026-12-04T09:00:00Z" ) );
		idleUntil( "the new form", ( ) -> list.getAdapter( ).getItemCount( ) == 4 );
		// A tap on the rebound Lease row, now last, takes it out of the selection, as its icon shows.
		select( list, 3, 0 );
		// Registration is selected at row 0 and Lease is unselected at row 3. The request
		// therefore holds Registration alone, which shows the selection followed Lease as it moved
		// rather than staying on its row.
		assertEquals( "[[{\"vin\":\"" + JETTA + "\",\"forms\":[\"Registration\"]}]]", sent( sign( forms ) ) );
	}

	/**
	 * Two forms of the Jetta and one of the Civic, whose release is on the Jetta's lot at its time.
	 */
	private static void seedRelatedForms( )
	{
		Map<String, Object> civic = new HashMap<>( );
		civic.put( "vin", CIVIC );
		civic.put( "lot", "lot1" );
		civic.put( "status", "ready" );
		civic.put( "state", 1 );
		civic.put( "scheduled", "2026-12-14T10:00:00+00:00" );
		// Written as a release record next to the seeded ones, so the app lists CIVIC like any
		// other release.
		write( "data/demo/releases/" + CIVIC, civic );
		write( media( JETTA ) + "/forms/-f1", form( "Lease", "2026-12-01T09:00:00Z" ) );
		write( media( JETTA ) + "/forms/-f2", form( "Title", "2026-12-02T09:00:00Z" ) );
		write( media( CIVIC ) + "/forms/-f3", form( "Bill of Sale", "2026-12-03T09:00:00Z" ) );
	}

	/**
	 * Seeds the related forms and opens the Jetta's, waiting for all three.
	 */
	private static FormsActivity openSeededForms( )
	{
		seedRelatedForms( );
		FormsActivity forms = openForms( JETTA );
		assertNames( list( forms, 0 ), "Bill of Sale", "Title", "Lease" );
		return forms;
	}

	/**
	 * Logs in, opens the Releases tab and taps the forms button of the release's row.
	 */
	private static FormsActivity openForms( String vin )
	{
		MainActivity main = AppTestSupport.login( );
		FiltersAndSearchTest.tab( main, "Releases" );
		RecyclerView releases = main.findViewById( R.id.release_list_recycler_view );
		int[] next = {0};
		idleUntil( "the row of " + vin, ( ) ->
		{
			// next advances one position per poll and wraps around the item count, until the vin's
			// row is bound somewhere in the window. Math.max keeps the divisor at 1 while the list
			// is still empty.
			releases.scrollToPosition( next[0]++ % Math.max( 1, releases.getAdapter( ).getItemCount( ) ) );
			return vinText( main, vin ) != null;
		} );
		View row = vinText( main, vin );
		// Climbs the vin text's parents until one of them contains the forms button, which reaches
		// the row however deep the text sits.
		while ( row.findViewById( R.id.release_forms ) == null )
		{
			row = (View) row.getParent( );
		}
		row.findViewById( R.id.release_forms ).performClick( );
		Intent intent = shadowOf( main ).getNextStartedActivity( );
		// Clearing the recorded starts keeps this intent from being seen again by later peeks on
		// the main activity.
		shadowOf( main ).clearNextStartedActivities( );
		FormsActivity forms = Robolectric.buildActivity( FormsActivity.class, intent ).setup( ).get( );
		idle( );
		return forms;
	}

	private static View vinText( MainActivity main, String vin )
	{
		for ( TextView shown : texts( main.getWindow( ).getDecorView( ), R.id.release_vin ) )
		{
			if ( shown.getText( ).toString( ).equals( vin ) )
			{
				return shown;
			}
		}
		return null;
	}

	private static RecyclerView list( FormsActivity forms, int page )
	{
		ViewPager pager = forms.findViewById( R.id.forms_pager );
		// The page's list is looked up inside the view of the fragment that the pager adapter
		// returns for that page.
		return ( (FragmentPagerAdapter) pager.getAdapter( ) ).getItem( page ).getView( ).findViewById( R.id.fragment_formlist );
	}

	/**
	 * Waits until the list shows exactly these forms, top to bottom.
	 */
	private static void assertNames( RecyclerView list, String... names )
	{
		List<String> shown = new ArrayList<>( );
		idleUntil( "the forms " + List.of( names ), ( ) ->
		{
			shown.clear( );
			for ( int i = 0; i < list.getAdapter( ).getItemCount( ); i++ )
			{
				RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition( i );
				// Rows that are not bound yet count as null, so the poll continues until every row
				// is on screen with the expected name.
				shown.add( holder == null ? null : text( holder.itemView, R.id.fragment_formlist_item_name ) );
			}
			return shown.equals( List.of( names ) );
		} );
	}

	private static void select( RecyclerView list, int... positions )
	{
		for ( int position : positions )
		{
			// Each row is scrolled into view and bound before its select icon is tapped, so the
			// positions may lie anywhere in the list.
			row( list, position ).findViewById( R.id.fragment_formlist_item_selectIcon ).performClick( );
		}
	}

	/**
	 * Taps Sign and returns the signing page the app opens.
	 */
	private static Intent sign( FormsActivity forms )
	{
		forms.findViewById( R.id.formlist_sign ).performClick( );
		// The signing page starts only after the backend answers, so the test waits for it and
		// then checks it is WebViewActivity.
		idleUntil( "the signing page", ( ) -> shadowOf( forms ).peekNextStartedActivity( ) != null );
		Intent intent = shadowOf( forms ).getNextStartedActivity( );
		assertEquals( WebViewActivity.class.getName( ), intent.getComponent( ).getClassName( ) );
		return intent;
	}

	/**
	 * The request the backend keeps under the token of the signing page's url.
	 */
	private static String sent( Intent signingPage )
	{
		// The token is the a parameter of the signing url. A url of any other shape is left
		// unchanged, and the lookup then uses it as it is.
		String token = signingPage.getStringExtra( "url" ).replaceAll( "^https://signatures\\.example/#!/taps\\?a=(.+)&b=1$", "$1" );
		// The stored request's vins are turned into JSON, so checks compare the vin groups and
		// form names as text.
		return new Gson( ).toJson( ( (MultiSignatureRequest) AppTestSupport.backend.getSignatureRequest( token ) ).vins );
	}

	private static String media( String vin )
	{
		return "data/demo/lineupextras/" + vin + "/media";
	}

	private static Map<String, Object> form( String name, String timeStamp )
	{
		Map<String, Object> form = new HashMap<>( );
		form.put( "name", name );
		// Each form gets a url on port 9 named after the form, with spaces turned into
		// underscores; Bill of Sale becomes Bill_of_Sale.pdf.
		form.put( "url", "http://127.0.0.1:9/" + name.replace( ' ', '_' ) + ".pdf" );
		form.put( "timeStamp", timeStamp );
		// Every form's author is the logged-in EMAIL unless a test overwrites userId.
		form.put( "userId", AppTestSupport.EMAIL );
		return form;
	}

	private static byte[] pdf( int pages ) throws Exception
	{
		// PdfBox writes the given number of blank pages into memory; that count is what the viewer
		// must report.
		try ( PDDocument document = new PDDocument( ); ByteArrayOutputStream out = new ByteArrayOutputStream( ) )
		{
			for ( int i = 0; i < pages; i++ )
			{
				document.addPage( new PDPage( ) );
			}
			document.save( out );
			return out.toByteArray( );
		}
	}

	private static String title( android.app.Dialog dialog )
	{
		// The title is read only from a MaterialDialog; any other dialog, or no dialog at all,
		// gives null.
		return dialog instanceof MaterialDialog ? ( (MaterialDialog) dialog ).getTitleView( ).getText( ).toString( ) : null;
	}
}
