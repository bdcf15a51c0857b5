package com.client.clearplan.cleardata.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class DateUtilTest
{
	/**
	 * The 12-hour clock runs 12, 01 .. 11: noon and midnight both show as 12. The "Z" form is read
	 * as local time, so the hours below do not depend on the machine's time zone (the "+00:00" form
	 * the app writes is read in its own offset).
	 */
	@Test
	public void theTwelveHourClockShowsNoonAndMidnightAsTwelve( )
	{
		assertEquals( "Dec 1, 2026 at 12:30:00 PM", DateUtil.getDateAndTimeDescription( "2026-12-01T12:30:00Z" ) );
		assertEquals( "Dec 1, 2026 at 12:05:09 AM", DateUtil.getDateAndTimeDescription( "2026-12-01T00:05:09Z" ) );
		assertEquals( "Dec 1, 2026 at 01:00:00 PM", DateUtil.getDateAndTimeDescription( "2026-12-01T13:00:00Z" ) );
		assertEquals( "", DateUtil.getDateAndTimeDescription( "soon" ) );
	}
}
