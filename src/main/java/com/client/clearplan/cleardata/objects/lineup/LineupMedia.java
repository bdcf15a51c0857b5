/*
 * Holds one lineup picture as four text values, set either one at a time through the no-argument
 * constructor and the setters, or all at once through the four-argument constructor. equals and
 * hashCode both use all four values, so media that are equal also hash alike and behave as one
 * entry in a hash set or map.
 */
package com.client.clearplan.cleardata.objects.lineup;

import java.util.Objects;

/**
 * One uploaded picture of a lineup: its thumbnail and full-size url, the uploader and the upload
 * time. Two media with the same values are equal.
 */
public class LineupMedia {
	private String thumb;
	private String url;
	private String user;
	private String timeStamp;

	public LineupMedia() {

	}

	/**
	 * Takes the values in field order: thumbnail, full-size url, uploader, time. None is checked,
	 * so a null argument stays null.
	 */
	public LineupMedia(String thumb, String url, String user, String timeStamp) {
		this.thumb = thumb;
		this.url = url;
		this.user = user;
		this.timeStamp = timeStamp;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LineupMedia)) {
			return false;
		}
		LineupMedia m = (LineupMedia) other;
		// Objects.equals lets two null fields match, so two media left entirely unset are equal.
		return Objects.equals(thumb, m.thumb) && Objects.equals(url, m.url)
				&& Objects.equals(user, m.user) && Objects.equals(timeStamp, m.timeStamp);
	}

	@Override
	public int hashCode() {
		return Objects.hash(thumb, url, user, timeStamp);
	}
}
