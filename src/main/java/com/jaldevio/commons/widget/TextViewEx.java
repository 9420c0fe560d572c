/*
 * A TextView that loads a font named by its textFont attribute, opens ClickableSpans touched
 * within a few pixels of the finger, and can justify its text. Justification runs from a pre-draw
 * listener: justifyText reads the current layout, adds spans that widen spaces or shrink the text,
 * and calls setText. The justified flag stops it from running again until the next outside setText
 * clears it. setJustify and the attach and detach callbacks keep the listener registered only
 * while a mode other than NONE is set.
 */
package com.jaldevio.commons.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.text.TypefaceCache;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import calrolin.ir.app.R;

public class TextViewEx extends AppCompatTextView {

    /**
     * NONE turns justification off. NORMAL stretches the spaces of every line except the last and
     * those that end a paragraph. FIT_LINE shrinks the whole text when its widest paragraph does
     * not fit, and otherwise stretches every line including the last. FIT_IF_LARGE only shrinks
     * and never stretches.
     */
    public enum Justify {
        NONE,
        NORMAL,
        FIT_LINE,
        FIT_IF_LARGE
    }

    /**
     * Stands in for one space as an empty gap whose width is whatever setWidth last gave it, so
     * justifyText can size each gap after all spaces on a line are counted.
     */
    private class SpaceStretchSpan extends ReplacementSpan {
        int width;

        public SpaceStretchSpan(int width) {
            this.width = width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            return width;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        }
    }
	private String customFont;
    /**
     * Set once justifyText has changed the text and cleared by every setText, so each new text is
     * justified once.
     */
    private boolean justified;
    private Justify justify;
    /**
     * Kept so setJustify can take the shrink span off when the mode changes.
     */
    private RelativeSizeSpan fitSpan;
    /**
     * Returning true lets the draw go ahead. The setText inside justifyText causes a new layout
     * and draw, which then passes over the already justified text.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            justifyText();
            return true;
        }
    };
    public TextViewEx(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    readAttributes(context, attrs);
	}
	public TextViewEx(Context context) {
	    super(context);
	}
	public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    readAttributes(context, attrs);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewEx);
		customFont =a.getString(R.styleable.TextViewEx_textFont);
		if(!StringUtils.isEmpty(customFont))
			try {
				setTypeface(TypefaceCache.getInstance().getTypeface(getContext(), customFont));
			} catch (Exception e) {
				e.printStackTrace();
			}
		a.recycle();
	}

	public String getCustomFont() {
		return customFont;
	}
	
    /**
     * Moves the touch point into layout coordinates by removing padding and adding scroll, then
     * looks for a ClickableSpan there and up to 9 pixels to either side. A hit on ACTION_DOWN is
     * consumed without clicking, so the view keeps getting the gesture, and the click fires on
     * ACTION_UP. Anything else goes to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence textContent = getText();
        if (textContent instanceof Spanned) {
            Spanned text = (Spanned) textContent;
            int action = event.getAction();
 
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
 
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
 
                x += getScrollX();
                y += getScrollY();
 
                Layout layout = getLayout();
                if (layout != null) {
	                int line = layout.getLineForVertical(y);
	                // Below the last line or beside a line's text the offset would clamp to a line end.
	                boolean onText = y < layout.getHeight() && x + 9 >= layout.getLineLeft(line) && x - 9 <= layout.getLineRight(line);
	                // Each round probes one pixel further right and then left; the first offset
	                // covered by a span ends the search, and link[0] is clicked when several spans
	                // cover it.
	                for(int i=0;onText && i<10;i++) {
		                int offset = layout.getOffsetForHorizontal(line, x+i);
		                ClickableSpan[] link = text.getSpans(offset, offset,
		                        ClickableSpan.class);
		                if (link.length != 0) {
		                    if (action == MotionEvent.ACTION_UP)
		                        link[0].onClick(this);
		                    return true;
		                }
		                offset = layout.getOffsetForHorizontal(line, x-i);
		                link = text.getSpans(offset, offset,
		                        ClickableSpan.class);
		                if (link.length != 0) {
		                    if (action == MotionEvent.ACTION_UP)
		                        link[0].onClick(this);
		                    return true;
		                }
	                }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setJustify(Justify justify) {
        if (this.justify != justify) {
            this.justify = justify;
            if (justify != Justify.NONE)
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            else
                getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            // Setting the text again, without the old stretch and fit spans, clears justified, so
            // the new mode takes effect on the next draw.
            if (!TextUtils.isEmpty(getText())) {
                Spannable text = ArabicText.removeSpans(Spannable.Factory.getInstance().newSpannable(getText()), SpaceStretchSpan.class);
                text.removeSpan(fitSpan);
                setText(text);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A listener added before attaching came along with the view; it is taken off first so it
        // is not there twice.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        if (justify != null && justify != Justify.NONE)
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is taken off the observer of the window being left; onAttachedToWindow adds
        // it back if needed.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Cleared before the text changes so the next pre-draw justifies the new text.
        // justifyText's own setText calls clear it as well, which is why justifyText sets it again
        // afterwards.
        justified = false;
        super.setText(text, type);
    }

    /**
     * Works on a SpannableString copy of the current text and on the current layout's line breaks,
     * and each path that changes anything ends with setText and justified set. It does nothing
     * before a layout exists, in NONE mode, or when the text is already done.
     */
    private void justifyText() {
        Layout layout = getLayout();
        if (layout == null || justify == Justify.NONE || justified)
            return;

        Spannable spannable = Spannable.Factory.getInstance().newSpannable(getText());

        int lineCount = layout.getLineCount();
        int maxWidth = getWidth() - (getTotalPaddingLeft() + getTotalPaddingRight());
        int spaceWidth = (int) Layout.getDesiredWidth(" ", getPaint());

        if (justify == Justify.FIT_LINE || justify == Justify.FIT_IF_LARGE) {
            // getDesiredWidth measures each paragraph unwrapped and returns the widest, so the
            // factor makes that paragraph fit one line: maxWidth 300 and a widest paragraph of 400
            // give a RelativeSizeSpan of 0.75 over all the text.
            float length = Layout.getDesiredWidth(spannable, getPaint());
            if (length > maxWidth) {
                spannable.setSpan(fitSpan = new RelativeSizeSpan(maxWidth / length), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(spannable);
                justified = true;
                return;
            }
            // FIT_IF_LARGE stops here when the text already fits, while FIT_LINE goes on to
            // stretch every line.
            if (justify == Justify.FIT_IF_LARGE) {
                justified = true;
                return;
            }
        }

        for (int line = 0; line < lineCount; line++) {
            // getLineEnd includes trailing spaces and the newline, while getLineVisibleEnd stops
            // before trailing whitespace. The first finds where a paragraph ends; the second
            // bounds the spaces to stretch.
            int end = layout.getLineEnd(line);
            int lineEnd = layout.getLineVisibleEnd(line);
            // The line's last character is a newline when the line closes a paragraph.
            if (justify == Justify.NORMAL && (line == lineCount - 1 || spannable.charAt(end - 1) == '\n'))
                continue;

            int lineStart = layout.getLineStart(line);
                // Spans go on this copy of the line first and are copied into the full text once
                // all gap widths are known.
                Spannable subSpannable = (Spannable) spannable.subSequence(lineStart, end);

            List<SpaceStretchSpan> spans = new ArrayList<SpaceStretchSpan>();
            int spaceCount = 0;
            // Spaces after the visible end are left out, as getLineMax leaves them out.
            for (int i = 0; i < lineEnd - lineStart; i++) {
                if (subSpannable.charAt(i) == ' ') {
                    SpaceStretchSpan span = new SpaceStretchSpan(0);
                    subSpannable.setSpan(span, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spans.add(span);
                    spaceCount++;
                }
            }
            if (spaceCount > 0) {
                // Example: maxWidth 300, getLineMax 262.4 and 4 spaces of 5px give lineWidth
                // ceil(242.4) = 243 for the non-space content, leaving 57 to share. width is 14
                // with remain 1, so the first space gets 15 and the other three get 14, which adds
                // up to 57.
                int lineWidth = (int) Math.ceil(layout.getLineMax(line) - (spaceCount * spaceWidth));
                int width = (maxWidth - lineWidth) / spaceCount;
                int remain = (maxWidth - lineWidth) % spaceCount;
                for (SpaceStretchSpan span : spans) {
                    span.setWidth(width + (remain > 0 ? 1 : 0));
                    remain--;
                }
                // The spans are placed at lineStart in the full text, over the same spaces they
                // covered in the line copy.
                TextUtils.copySpansFrom(subSpannable, 0, subSpannable.length(), SpaceStretchSpan.class, spannable, lineStart);
            }
        }

        setText(spannable);
        justified = true;
    }
}
