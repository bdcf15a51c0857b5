package com.client.clearplan.cleardata.objects.lineup;

import java.util.Objects;

/**
 * One form (a pdf) of a lineup. The vin is not stored with the form; the reader sets it from the
 * location it read the form from. Two forms with the same values are equal.
 */
public class FormItem {
	private String name;
	private String url;
	private String timeStamp;
	private String userId;
	private String vin;

	public FormItem() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	/**
	 * All five fields count, the vin included, so the same form read under two vins gives two
	 * unequal items.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof FormItem)) {
			return false;
		}
		FormItem f = (FormItem) other;
		return Objects.equals(name, f.name) && Objects.equals(url, f.url)
				&& Objects.equals(timeStamp, f.timeStamp) && Objects.equals(userId, f.userId)
				&& Objects.equals(vin, f.vin);
	}

	/**
	 * Hashes exactly the fields equals compares; a field added to one must be added to the other.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, url, timeStamp, userId, vin);
	}
}
