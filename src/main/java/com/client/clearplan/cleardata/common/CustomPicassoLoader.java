/*
 * A Picasso-backed avatar loader that swaps in CustomAvatarPlaceholder, built from the name, an
 * empty string and optionally a background color, then delegates to the parent's placeholder-based
 * loadImage.
 */
package com.client.clearplan.cleardata.common;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

public class CustomPicassoLoader extends PicassoLoader {
    @Override
    public void loadImage(AvatarView avatarView, String url, String name) {
        loadImage(avatarView, new CustomAvatarPlaceholder(name, ""), url);
    }

    @Override
    public void loadImage(AvatarView avatarView, String url, String name, int backgroundColor) {
        loadImage(avatarView, new CustomAvatarPlaceholder(name, backgroundColor, ""), url);
    }
}
