package com.client.clearplan.cleardata.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The count badge of the filter menu icon: a filled circle in the top right corner of its bounds
 * with the count in it. Nothing is drawn for an empty count or "0".
 */
public class CountDrawable extends Drawable {

    private final Paint badgePaint;
    private final Paint textPaint;
    private final Rect textRect = new Rect();
    private String count = "";
    private boolean willDraw;

    public CountDrawable() {
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.WHITE);
        badgePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#f16821"));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(String count) {
        // Null is treated as empty and hides the badge.
        this.count = count == null ? "" : count;
        // Only a real, non-zero count shows the badge.
        willDraw = !this.count.isEmpty() && !this.count.equals("0");
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!willDraw) {
            return;
        }

        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // The circle takes the top right quarter of the icon, a little larger for long counts.
        float radius = Math.max(width, height) / 4f;
        // Three or more characters, e.g. "100", enlarge the radius of a 48 px icon from 12 to 15.
        if (count.length() > 2) {
            radius *= 1.25f;
        }
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        // Text size is 1.2 of the radius for one or two characters and 0.9 for longer; with radius
        // 12 it is 14.4.
        textPaint.setTextSize(radius * (count.length() > 2 ? 0.9f : 1.2f));
        textPaint.getTextBounds(count, 0, count.length(), textRect);
        // Adding half the text height to the centre puts the baseline so the digits sit vertically
        // centred.
        float textY = centerY + textRect.height() / 2f;
        canvas.drawText(count, centerX, textY, textPaint);
    }

    /**
     * Alpha and color filters are ignored; the badge always draws in its fixed colors.
     */
    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
