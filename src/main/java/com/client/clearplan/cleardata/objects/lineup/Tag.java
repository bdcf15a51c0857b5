package com.client.clearplan.cleardata.objects.lineup;

/**
 * One tag of the company, read from "data/<company>/tags".
 */
public class Tag {
	/**
	 * The tag's only data; two tags may share a name.
	 */
	private String name;

	public Tag() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
