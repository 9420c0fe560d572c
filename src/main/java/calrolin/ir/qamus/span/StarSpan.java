/*
 * Inline star icon whose filled or outlined drawable follows the starred flag. The icon is square
 * and as tall as the font's line box. getSize stores that size in a field and draw reads it, so
 * measuring must happen before drawing.
 */
package calrolin.ir.qamus.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.ProjApp;

public class StarSpan extends DynamicDrawableSpan {
    private boolean starred;
    private int iconRes;
    private Drawable icon;
    private int size;

    public StarSpan(boolean starred) {
        setStarred(starred);
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        // The cached drawable is dropped so the next getDrawable loads the icon that matches the
        // new flag.
        icon = null;
        this.starred = starred;
        iconRes = starred ? R.drawable.ic_star_yellow : R.drawable.ic_star_border_yellow;
    }


    @Override
    public Drawable getDrawable() {
        if (icon == null) {
            // The drawable is loaded lazily from application resources and reused until the flag
            // changes.
            icon = ProjApp.getAppContext().getResources().getDrawable(iconRes);
        }
        return icon;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        //noinspection ResourceType
        size = Math.abs(paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top);
        return size;
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable image = getDrawable();
        int padding = (int) (paint.getFontSpacing() * 0.2);
        // This centres the icon in the line box, then lifts it by a fifth of the font spacing. For
        // example, top 0, bottom 60, size 50 and spacing 50 give padding 10 and transY =
        // (60-0-50)/2+0-10 = -5.
        int transY = (int) ((bottom - top - size) / 2 + top) - padding;
        // The bounds form a size-by-size square starting at the span's x position.
        image.setBounds((int) x, transY, (int) (x + size), size + transY);
        image.draw(canvas);
    }
}
