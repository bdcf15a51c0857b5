/*
 * Immutable log entry holding a state, timestamp, user, category and message. Equality and hashing
 * use only state, timestamp and user, so two entries that differ only in message or category are
 * equal and collapse together in a set.
 */
package com.client.clearplan.cleardata.objects.lineup;

import java.util.Objects;

public class LogItem {

	private final String state;
	private final String timeStamp;
	private final String userId;
	private final String msg;
	private final String category;

	public LogItem(String state, String timeStamp, String userId, String category, String msg) {
		this.category = category;
		this.state = state;
		this.timeStamp = timeStamp;
		this.userId = userId;
		this.msg = msg;
	}

	public String getCategory() {
		return category;
	}

	public String getState() {
		return state;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getUserId() {
		return userId;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof LogItem) {
			LogItem l = (LogItem) other;
			// A null state, timestamp or user on this side throws NullPointerException. A null on
			// the other side only gives false.
			return (state.equals(l.state) && timeStamp.equals(l.timeStamp) && userId.equals(l.userId));
		}
		// For any object that is not a LogItem, this identity check gives false.
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return Objects.hash(state, timeStamp, userId);
	}

	@Override
	public String toString() {
		return "State --> " + state + ", TimeStamp --> " + timeStamp + ", userId --> " + userId + ", category --> "
				+ category + ", msg --> " + msg;
	}
}
