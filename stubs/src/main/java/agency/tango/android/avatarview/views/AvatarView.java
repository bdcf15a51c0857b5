// Stands in for AvatarView's agency.tango.android.avatarview.views.AvatarView (library not served
// by any reachable registry): the ImageView that shows a user's picture or placeholder.
package agency.tango.android.avatarview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarView extends ImageView {
    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
