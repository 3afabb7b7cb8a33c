/*
 * Draws a loading ring as a Drawable. The constructor fixes its colour and stroke, draw fits the
 * arc to the current bounds on every call, and alpha and colour filter changes go to the same
 * Paint and trigger a redraw. Nothing here animates.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The loading spinner: a three-quarter ring stroked in one colour, sized to its bounds. The panel
 * turns it.
 */
public class LoadingDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public LoadingDrawable(int color, int strokeWidthPx) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidthPx);
    }

    @Override
    public void draw(Canvas canvas) {
        // A stroke is centred on its path, so without this inset the outer half of the ring would
        // be clipped by the bounds. Example: a 48 px box with a 4 px stroke gives an arc rect from
        // 2 to 46.
        float inset = paint.getStrokeWidth() / 2;
        arcRect.set(getBounds());
        arcRect.inset(inset, inset);
        // Starts at 0 degrees, the 3 o'clock point, and sweeps 270 degrees clockwise, leaving one
        // quarter open; false draws no lines to the centre.
        canvas.drawArc(arcRect, 0, 270, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the ring leaves most of its bounds undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
