/*
 * Reserves a fixed leading margin on every line of the paragraph it spans, and draws the paragraph
 * number inside that margin on the paragraph's first line only.
 */
package com.jaldevio.commons.text2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.jaldevio.commons.text.ArabicText;

public class LeadingMarginLabelSpan implements LeadingMarginSpan {

	private final int margin;
	private final int number;

	public LeadingMarginLabelSpan(int margin, int number) {
		this.margin = margin;
		this.number = number;
	}

	public int getLeadingMargin(boolean first) {
		return margin;
	}

	public void drawLeadingMargin(Canvas canvas, Paint p, int x, int dir,
			int top, int baseline, int bottom,
			CharSequence text, int start, int end,
			boolean first, Layout layout) {

		// draw number only if this is the start of the paragraph
		if (((Spanned) text).getSpanStart(this) == start) {
			// The paint is switched to FILL for the number and its earlier style is put back
			// afterwards, so text drawn later with the same paint keeps its style.
			Paint.Style style = p.getStyle();
			p.setStyle(Paint.Style.FILL);

			String numberString = String.valueOf(number);
			if(dir<0) numberString = ArabicText.applyDirection(numberString, -1);
			float labelWidth = p.measureText(numberString);
			canvas.save();
			// The number sits three quarters of the margin from x toward the text: with margin 40
			// and dir 1 it is drawn at x + 30, and with dir -1 at x - 30.
			canvas.drawText(numberString, x + dir * 0.75f * margin, baseline, p);
			canvas.restore();

			p.setStyle(style);
		}
	}
}
