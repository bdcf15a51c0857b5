/*
 * Holds the name and address of one lot as plain text, filled through the setters after
 * construction. Neither value is checked.
 */
package com.client.clearplan.cleardata.objects.lineup;

/**
 * One lot of the company, read from "data/<company>/lots".
 */
public class Location {
	private String name;
	private String address;

	public Location() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
