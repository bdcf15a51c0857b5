package com.client.clearplan.cleardata.objects.user;

/**
 * One member of the company's team, read from "companies/<company>/team".
 */
public class TeamMember {
	/**
	 * The name form rows show for this member; authors outside the team are shown by their user id
	 * instead.
	 */
	private String name;
	private String imageUrl;

	public TeamMember() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
