package calrolin.ir.qamus.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * LineSpan draws a horizontal line across the canvas at the bottom of the span's line.
 */
public class LineSpan extends ReplacementSpan {
    /**
     * color for Line to be drawn
     */
    private int color;

    /**
     * draw width of line
     */
    private int strokeWidth;

    /**
     * horizontal inset of the line from both edges of the canvas.
     */
    private int margin;

    public LineSpan(Context context, int color, int strokeWidth, int margin) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.margin = margin;
    }

    /**
     * Width 0, so the span takes no horizontal space in its line.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Save and restore undo the translate to the line bottom for later drawing.
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.translate(0, bottom);
        // Spans the whole canvas minus margin on each side; e.g. width 1080, margin 16 draws from
        // 16 to 1064.
        canvas.drawLine(margin, 0, canvas.getWidth() - margin, 0, paint);
        canvas.restore();
    }

}
