package com.client.clearplan.cleardata.common;

import agency.tango.android.avatarview.AvatarPlaceholder;

/**
 * The avatar placeholder with the default string given by the caller (CustomPicassoLoader passes
 * "", so a nameless avatar shows no text).
 */
public class CustomAvatarPlaceholder extends AvatarPlaceholder {

    public CustomAvatarPlaceholder(String name, String defaultString) {
        super(name, defaultString);
    }

    /**
     * Same as the two-argument form, except the caller chooses the background color instead of
     * leaving it to AvatarPlaceholder.
     */
    public CustomAvatarPlaceholder(String name, int backgroundColor, String defaultString) {
        super(name, backgroundColor, defaultString);
    }
}
