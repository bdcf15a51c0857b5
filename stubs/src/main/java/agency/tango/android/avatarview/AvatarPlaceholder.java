// Stands in for AvatarView's agency.tango.android.avatarview.AvatarPlaceholder (library not served
// by any reachable registry): a Drawable showing the name's initials on a coloured circle.
package agency.tango.android.avatarview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AvatarPlaceholder extends Drawable {
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFF16821, 0xFF8E24AA, 0xFFE53935, 0xFF00897B};

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String initials;

    /** Colour picked from the name; {@code defaultString} is shown when the name has no letters. */
    public AvatarPlaceholder(String name, String defaultString) {
        this(name, COLORS[Math.floorMod(name == null ? 0 : name.hashCode(), COLORS.length)], defaultString);
    }

    public AvatarPlaceholder(String name, int backgroundColor, String defaultString) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && sb.length() < 2) sb.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        initials = sb.length() > 0 ? sb.toString() : defaultString;
        background.setColor(backgroundColor);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, background);
        text.setTextSize(radius * 0.8f);
        // Baseline placed so the glyphs' vertical middle sits on the centre.
        canvas.drawText(initials, b.exactCenterX(), b.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
    }

    @Override
    public void setAlpha(int alpha) {
        background.setAlpha(alpha);
        text.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        background.setColorFilter(colorFilter);
        text.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
