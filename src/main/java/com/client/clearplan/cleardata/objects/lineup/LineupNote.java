package com.client.clearplan.cleardata.objects.lineup;

import java.util.Map;

/**
 * One note of a lineup: the text, the time it was written (iso8601) and its author.
 */
public class LineupNote {
	private String message;
	private String time;
	private String userId;

	public LineupNote() {

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Builds a note from the raw map of a database child. Missing keys stay null; other values are
	 * taken as text.
	 */
	public static class Parser {
		/**
		 * The map itself must not be null; a missing key leaves only that field null.
		 */
		public static LineupNote parse(Map<String, Object> map) {
			LineupNote note = new LineupNote();
			note.setMessage(asString(map.get("message")));
			note.setTime(asString(map.get("time")));
			note.setUserId(asString(map.get("userId")));
			return note;
		}

		/**
		 * A non-text value is kept as its text, so a number 5 becomes "5".
		 */
		private static String asString(Object value) {
			return value == null ? null : value.toString();
		}
	}
}
