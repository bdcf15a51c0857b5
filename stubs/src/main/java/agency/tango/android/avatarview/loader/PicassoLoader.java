// Stands in for AvatarView's agency.tango.android.avatarview.loader.PicassoLoader (library not
// served by any reachable registry): loads an avatar url with Picasso behind an initials placeholder.
package agency.tango.android.avatarview.loader;

import agency.tango.android.avatarview.AvatarPlaceholder;
import agency.tango.android.avatarview.views.AvatarView;
import com.squareup.picasso.Picasso;

public class PicassoLoader {
    public void loadImage(AvatarView avatarView, String url, String name) {
        loadImage(avatarView, new AvatarPlaceholder(name, ""), url);
    }

    public void loadImage(AvatarView avatarView, String url, String name, int backgroundColor) {
        loadImage(avatarView, new AvatarPlaceholder(name, backgroundColor, ""), url);
    }

    /** The placeholder shows while the url loads, when it fails, or alone when there is no url. */
    public void loadImage(AvatarView avatarView, AvatarPlaceholder placeholder, String url) {
        Picasso picasso = Picasso.with(avatarView.getContext());
        if (url == null || url.isEmpty()) {
            picasso.cancelRequest(avatarView); // a recycled row must not get the previous url's image
            avatarView.setImageDrawable(placeholder);
        } else {
            picasso.load(url).placeholder(placeholder).error(placeholder).into(avatarView);
        }
    }
}
