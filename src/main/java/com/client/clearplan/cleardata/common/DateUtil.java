package com.client.clearplan.cleardata.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Converts between Date and ISO 8601 strings with a colon in the offset, e.g.
 * "2016-01-17T09:56:53+01:00", and formats dates for display.
 */
public class DateUtil
{
	private static final String ISO_8601_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String FALL_BACK_PATTERN = "yyyy-MM-dd'T'HH:mm:sss";
	/**
	 * Split point inside the offset. In "2016-01-17T09:56:53+0100" the "+01" sits at 19-21, so a
	 * colon at 22 gives "+01:00". This holds only for a four-digit year.
	 */
	private static final int COLON_INDEX = 22;

	/**
	 * Returns current date & time in iso8601 format
	 * 
	 * @return current date & time in iso8601 format
	 */
	public static String getDate() {
		return formatIso8601DateTime(new Date());
	}

	/**
	 * Formats date & time object in iso8601 format string
	 * 
	 * @param date
	 *            as Date object to format
	 * @return formatted string
	 */
	public static String formatIso8601DateTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_PATTERN_1,
				Locale.US);
		String returnString = sdf.format(date);
		// The 'Z' letter writes "+0100" with no colon, so the colon is added here. The default
		// time zone is used.
		if (returnString != null && returnString.length() > COLON_INDEX) {
			returnString = returnString.substring(0, COLON_INDEX) + ":"
					+ returnString.substring(COLON_INDEX);
		}

		return returnString;
	}

	/**
	 * Formats date string (iso8601) to Date object
	 * 
	 * @param dateString
	 *            as string to parse
	 * @return formatted Date object
	 */
	public static Date getDate(String dateString) {
		String modified = dateString;
		if (dateString == null)
			return null;
		else if (dateString.endsWith("Z")){
			modified = dateString.substring(0, dateString.length()-1);
			SimpleDateFormat sdf = new SimpleDateFormat(FALL_BACK_PATTERN, Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return sdf.parse(modified);
			} catch (ParseException e) {
			}
		}else{
			// Removes the colon that formatting adds, so 'Z' can read "+0100".
			if (modified.length() > COLON_INDEX && modified.charAt(COLON_INDEX) == ':')
				modified = modified.substring(0, COLON_INDEX) + modified.substring(COLON_INDEX + 1);
			SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_PATTERN_1, Locale.getDefault());
			try {
				return sdf.parse(modified);
			} catch (ParseException e) {
			}
		}

		// Null input and unparseable strings both return null.
		return null;
	}

	/**
	 * Returns number of days elapsed after the given date
	 * 
	 * 
	 * @param dateString
	 *            as String to parse and calculate elapsed
	 * @return number of days elapsed
	 */
	public static String getDaysElapsed(String dateString) {
		return getDaysElapsed(getDate(dateString));
	}

	/**
	 * Returns number of days elapsed after the given date
	 * 
	 * 
	 * @param date
	 *            as Date to calculate elapsed
	 * @return number of days elapsed
	 */
	public static String getDaysElapsed(Date date) {
		if (date != null) {
			Date now = new Date();
			// Truncates toward zero: 36 hours gives "1", and a future date gives "0" or a negative
			// count.
			long delta = now.getTime() - date.getTime();
			long deltaInDays = TimeUnit.DAYS.convert(delta,
					TimeUnit.MILLISECONDS);
			return String.valueOf(deltaInDays);
		}

		return String.valueOf(0);
	}
	
	/**
	 * Parses the given date and returns readable format
	 * 
	 * Format sample: January 17, 2016 at 09:56:53 AM
	 * 
	 * @param dateString
	 *            as iso8601 string to parse
	 * @return readable description, or an empty string if parsing fails
	 */
	public static String getDateAndTimeDescription(String dateString){
		Date date = getDate(dateString);
		if (date != null){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			String description = Utils.months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
			description += " at ";
			// HOUR runs 0-11, so midnight and noon show as 12.
			description += getPaddedHMS(calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + getPaddedHMS(calendar.get(Calendar.MINUTE)) + ":" + getPaddedHMS(calendar.get(Calendar.SECOND)) + " " + Utils.am_pm[calendar.get(Calendar.AM_PM)];
			return description;
		}
		
		return "";
	}
	
	private static String getPaddedHMS(int value){
		if (value <= 9){
			return "0" + value;
		}
		return "" + value;
	}
	
	/**
	 * Formats milliseconds to readable date
	 * @param ts (long)
	 * @return String
	 */
	public static String formatDateTime(long ts){
		if (isToday(ts)){
			return formatTime(ts);
		}else{
			return formatDate(ts);
		}
	}
	
	/**
	 * Compares calendar days in the default time zone, not a 24-hour window.
	 */
	public static boolean isToday(long ts){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		return sdf.format(ts).equals(sdf.format(System.currentTimeMillis()));
	}
	
	public static String formatTime(long ts){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return sdf.format(ts);
	}
	
	public static String formatDate(long ts){
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", Locale.getDefault());
		return sdf.format(ts);
	}
}
