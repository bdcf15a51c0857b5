package com.client.clearplan.cleardata.common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class DateUtilTest
{
	/**
	 * The default zone is JVM-wide, so it is saved here and restored after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault( );

	@After
	public void restoreZone( )
	{
		TimeZone.setDefault( zone );
	}

	/**
	 * The 12-hour clock runs 12, 01 .. 11: noon and midnight both show as 12. The device here is
	 * on UTC, so the "Z" times show with their own hours.
	 */
	@Test
	public void theTwelveHourClockShowsNoonAndMidnightAsTwelve( )
	{
		TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
		assertEquals( "Dec 1, 2026 at 12:30:00 PM", DateUtil.getDateAndTimeDescription( "2026-12-01T12:30:00Z" ) );
		assertEquals( "Dec 1, 2026 at 12:05:09 AM", DateUtil.getDateAndTimeDescription( "2026-12-01T00:05:09Z" ) );
		assertEquals( "Dec 1, 2026 at 01:00:00 PM", DateUtil.getDateAndTimeDescription( "2026-12-01T13:00:00Z" ) );
		// Text that is not a date gives an empty string.
		assertEquals( "", DateUtil.getDateAndTimeDescription( "soon" ) );
	}

	/**
	 * A "Z" time is UTC on a device in any zone, the same instant as its "+00:00" form.
	 */
	@Test
	public void aUtcTimeShowsInTheDevicesZone( )
	{
		TimeZone.setDefault( TimeZone.getTimeZone( "America/New_York" ) );
		// New York is five hours behind UTC here, so 12:30Z shows as 07:30 AM.
		assertEquals( "Dec 1, 2026 at 07:30:00 AM", DateUtil.getDateAndTimeDescription( "2026-12-01T12:30:00Z" ) );
		assertEquals( DateUtil.getDate( "2026-12-01T12:30:00+00:00" ), DateUtil.getDate( "2026-12-01T12:30:00Z" ) );
	}
}
