package com.client.clearplan.cleardata.objects.lineup;

import java.io.Serializable;

/**
 * One element of a lineup's "systems" list. Nothing in the app reads its content.
 */
public class ExtSystem implements Serializable {
	/**
	 * Kept fixed, so instances serialized before a compatible change to the class can still be
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	public ExtSystem() {

	}
}
