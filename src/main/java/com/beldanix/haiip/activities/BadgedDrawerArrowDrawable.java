/*
 * Draws the normal drawer arrow and, when the badge is enabled and its text is non-empty, a red
 * circle with white, centered, bold text over the top-right corner. Each setter that changes what
 * is drawn calls invalidateSelf so the view repaints.
 */
package com.beldanix.haiip.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/** The drawer toggle's arrow with a red count badge at its top right. */
public class BadgedDrawerArrowDrawable extends DrawerArrowDrawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled = false;
    private String badge_string = "";

    public BadgedDrawerArrowDrawable(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A disabled badge, null text or empty text draws only the arrow.
        if (!enabled || badge_string == null || badge_string.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // For bounds 48 px wide starting at 0: radius is 12, the circle center is at (36, top+12),
        // the text size is 16.8, and the baseline is y+6, which places the text about halfway down
        // the circle.
        float radius = bounds.width() / 4f;
        float x = bounds.right - radius;
        float y = bounds.top + radius;
        canvas.drawCircle(x, y, radius, backgroundPaint);
        textPaint.setTextSize(radius * 1.4f);
        canvas.drawText(badge_string, x, y + radius / 2f, textPaint);
    }

    public void setEnabled(boolean enabled) {
        // Only a real change of state triggers a repaint.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidateSelf();
        }
    }

    public void setBadge_string(String badge_string) {
        this.badge_string = badge_string;
        invalidateSelf();
    }

    public String getBadge_string() {
        return badge_string;
    }
}
