/*
 * Extends an AppCompat text view with word selection, draggable handles, colored highlight ranges
 * and link taps. onTouchEvent handles handle drags and ClickableSpan taps itself and passes other
 * touches to a GestureDetector. The detector's long press selects a word, and its single tap
 * reports or clears the selection or reports a highlight. The selection is kept as a Selection
 * offset pair and mirrored as a SelectionHighlightSpan in the text. HighlightSpans change no text
 * style; onDraw paints them as rectangles before the text. Conversions between touch points and
 * offsets subtract padding and add scroll.
 */
package calrolin.ir.qamus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Comparator;

import com.jaldevio.commons.text.ArabicText;
import org.apache.commons.lang3.ArrayUtils;
import calrolin.ir.almonjed.R;

public class TextViewEx extends AppCompatTextView {

    private SelectionListener selectionListener;
    private LinkClickListener linkClickListener;
    private HighlightClickListener highlightClickListener;
    private GestureDetector gestureDetector;
    private MotionEvent lastTouchEvent;
    private Selection selection;

    private Drawable leftHandle;
    private Drawable rightHandle;
    private int highlightColor;

    /**
     * Set on ACTION_DOWN over a handle and reset on ACTION_UP or clearSelection; while nonzero,
     * moves resize the selection instead of reaching the gesture detector.
     */
    private int draggedHandle;
    /**
     * True only while a non-empty word selection is shown: set by a successful long press, cleared
     * by clearSelection.
     */
    private boolean selecting;

    private BreakIterator wordIterator;

    /**
     * Last type passed to setText, reused when applySelectionSpan has to swap plain text for a
     * spannable copy.
     */
    private BufferType bufferType;

    public TextViewEx(Context context) {
        super(context);
        initDefaults();
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    /**
     * Runs after the super constructor, so a setText call made during that constructor finds these
     * fields null; clearSelection copes because selecting is still false then.
     */
    private void initDefaults() {
        selection = new Selection();
        highlightColor = ContextCompat.getColor(getContext(), R.color.grey_translucent);
        leftHandle = ContextCompat.getDrawable(getContext(), R.drawable.text_select_handle_left);
        rightHandle = ContextCompat.getDrawable(getContext(), R.drawable.text_select_handle_right);
        wordIterator = BreakIterator.getWordInstance();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the detector tracking the gesture; without it the later single
            // tap and long press would not be reported.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            int x = (int)e.getX(),
                    y = (int)e.getY();
            // A tap inside the selection, ends included, goes to the listener; a tap anywhere else
            // ends the selection. Either way the tap is consumed.
            if (selecting) {
                int tap_offset = getOffsetAt(x, y);
                if (selection.contains(tap_offset)) {
                    if (selectionListener != null)
                        selectionListener.onSelectionTap(TextViewEx.this, x, y);
                } else {
                    clearSelection();
                }
                return true;
            } else if (highlightClickListener != null) {
                int hlOffset = getOffsetAt(x, y);
                // With equal bounds getSpans returns the spans touching the tapped offset; after
                // sorting by start key, the last one reported is the one with the largest key.
                HighlightSpan[] spans = getHighlightSpansBetween(hlOffset, hlOffset);
                if (!ArrayUtils.isEmpty(spans)) {

                    return highlightClickListener.onHighlightClick(TextViewEx.this, x, y,
                            spans[spans.length - 1]);
                }
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // A long press during an active selection does nothing, and selecting turns true only
            // if a non-empty word was found.
            if (!selecting) {
                selecting = selectWordAt((int) e.getX(), (int) e.getY());
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int handle;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchEvent = event;

                // A press on a handle claims the gesture and stops a parent, such as a scroll
                // container, from intercepting the following moves.
                if (selecting && draggedHandle == 0) {
                    draggedHandle = getHandleAt(x, y);
                    if (draggedHandle != 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                // Returning true over a link keeps ACTION_UP coming here so the link can fire.
                // These early returns skip the gesture detector, so a long press cannot start on a
                // link or a handle.
                ClickableSpan[] links = getClickableSpansAt(x, y);
                if (links != null && links.length > 0) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (draggedHandle != 0) {
                    handle = draggedHandle;
                    draggedHandle = 0;
                    if (selectionListener != null)
                        selectionListener.onHandleRelease(this, handle == 1);
                    return true;
                } else {
                    // Only the first span under the lift point is passed, and only to the
                    // LinkClickListener; the span's own onClick is not called here.
                    ClickableSpan[] spans = getClickableSpansAt(x, y);
                    if (spans != null && spans.length > 0) {
                        dispatchLinkClick(spans[0]);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedHandle != 0) {
                    updateDraggedHandle(x, y);
                    return true;
                }
                break;
        }

        return gestureDetector.onTouchEvent(event);
    }

    private Drawable getHandleDrawable(boolean startHandle) {
        // The start handle uses the rightHandle drawable and the end handle uses leftHandle;
        // getHandleBounds and onDraw follow the same pairing.
        return startHandle ? rightHandle : leftHandle;
    }

    /**
     * The finger rests on the handle, which hangs below the line, so y is moved up by the handle
     * height. The start search is then capped at the end offset's baseline, and the end search is
     * kept at or below the start's, so neither handle is sought past the other's line. For
     * example, with a 30-pixel handle, a touch at y 230 becomes 200, and an end baseline of 180
     * caps it at 180. A new offset is applied only if start stays before end, and the old handle
     * area is invalidated first. The listener is notified of every move, even when the selection
     * did not change.
     */
    private void updateDraggedHandle(int x, int y) {
        if (draggedHandle == 1) {
            int offsetY = Math.min(y - getHandleDrawable(true).getIntrinsicHeight(),
                    getOffsetCoordinates(selection.end, VerticalAnchor.BASE_LINE).second);
            int newOffset = findWordBoundary(x, offsetY, true);
            if (newOffset < selection.end) {
                invalidate(getHandleBounds(true));
                selection.start = newOffset;
                applySelectionSpan();
            }
            if (selectionListener != null)
                selectionListener.onHandleDrag(this, true);
        } else if (draggedHandle == 2) {
            int offsetY = Math.max(y - getHandleDrawable(false).getIntrinsicHeight(),
                    getOffsetCoordinates(selection.start, VerticalAnchor.BASE_LINE).second);
            int newOffset = findWordBoundary(x, offsetY, false);
            if (newOffset > selection.start) {
                invalidate(getHandleBounds(false));
                selection.end = newOffset;
                applySelectionSpan();
            }
            if (selectionListener != null)
                selectionListener.onHandleDrag(this, false);
        }
    }

    protected int getHandleAt(int x, int y) {
        if (selecting) {
            // 1 is the start handle, 2 is the end handle and 0 means no handle
            Rect bounds = getHandleBounds(true);

            // Each handle's bounds are widened by 15 pixels on every side, e.g. a handle spanning
            // x 100 to 140 accepts x from 85 to 155. The start handle is tested first, so it wins
            // where the two zones overlap.
            if (x >= bounds.left - 15 && x <= bounds.right + 15 && y >= bounds.top - 15 && y <= bounds.bottom + 15)
                return 1;

            bounds = getHandleBounds(false);
            if (x >= bounds.left - 15 && x <= bounds.right + 15 && y >= bounds.top - 15 && y <= bounds.bottom + 15)
                return 2;
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        Layout layout = getLayout();
        // Only highlight spans on lines inside the clip rectangle are fetched. Each span is
        // painted line by line: the first line begins at the span start, the last line ends at the
        // span end, and lines between run from line start to visible end. This happens before
        // super.onDraw, so the text is drawn over the rectangles.
        if (text instanceof Spanned && layout != null) {
            Rect clipBounds = new Rect();
            canvas.getClipBounds(clipBounds);

            Spanned spanned = (Spanned) text;
            int startLine = layout.getLineForVertical(Math.max(0, clipBounds.top));
            int endLine = layout.getLineForVertical(Math.min(getHeight(), clipBounds.bottom));
            int startOffset = layout.getLineStart(startLine);
            int endOffset = layout.getLineVisibleEnd(endLine);
            HighlightSpan[] spans = getHighlightSpansBetween(startOffset, endOffset);

            Paint paint = new Paint();
            paint.setStrokeWidth(0.0f);
            for (HighlightSpan span : spans) {
                int spanStart = spanned.getSpanStart(span);
                int spanEnd = spanned.getSpanEnd(span);
                int startSpanLine = layout.getLineForOffset(spanStart);
                int endSpanLine = layout.getLineForOffset(spanEnd);

                for (int i = startSpanLine; i <= endSpanLine; i++) {
                    int spanLineTop = layout.getLineTop(i);
                    int spanLineBottom = layout.getLineBottom(i);
                    float left = i == startSpanLine ?
                            layout.getPrimaryHorizontal(spanStart) : layout.getPrimaryHorizontal(layout.getLineStart(i));
                    float right = i == endSpanLine ?
                            layout.getPrimaryHorizontal(spanEnd) : layout.getPrimaryHorizontal(layout.getLineVisibleEnd(i));
                    paint.setColor(span.getColor());
                    // In right-to-left text the end position can lie left of the start, so the
                    // edges are swapped to keep a positive width.
                    if (right > left)
                        canvas.drawRect(left, spanLineTop, right, spanLineBottom, paint);
                    else
                        canvas.drawRect(right, spanLineTop, left, spanLineBottom, paint);

                }
            }
        }

        super.onDraw(canvas);

        // Drawn after the text so the handles cover it; their bounds are recomputed every frame
        // from the current selection.
        if (selecting) {
            // draw the selection handles
            Rect leftHandleBounds = getHandleBounds(true);
            getHandleDrawable(true).setBounds(leftHandleBounds);
            rightHandle.draw(canvas);

            Rect rightHandleBounds = getHandleBounds(false);
            leftHandle.setBounds(rightHandleBounds);
            leftHandle.draw(canvas);
        }
    }

    /**
     * Does nothing unless a selection is active. Resetting the offsets to 0 and 0 empties the
     * Selection, so applySelectionSpan only strips the selection span.
     */
    public void clearSelection() {
        if (selecting) {
            draggedHandle = 0;
            selecting = false;
            selection.clear();
            applySelectionSpan();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        bufferType = type;
        super.setText(text, type);
        clearSelection();
    }

    private void dispatchLinkClick(ClickableSpan span) {
        if (linkClickListener != null)
            linkClickListener.onLinkClick(span);
    }

    public void setOnLinkClickListener(LinkClickListener listener) {
        linkClickListener = listener;
    }

    public CharSequence getSelectedText() {
        return selection.isEmpty() ? "" : getText().subSequence(selection.start, selection.end);
    }

    @Override
    public int getSelectionStart() {
        return selection.start;
    }

    @Override
    public int getSelectionEnd() {
        return selection.end;
    }

    /**
     * Both handles hang from the bottom of their line: the start handle's left edge sits at the
     * start offset's x, and the end handle's right edge at the end offset's x. For example, an end
     * at x 200 with a 40-wide drawable spans 160 to 200. The results are in view coordinates, as
     * returned by getOffsetCoordinates.
     */
    private Rect getHandleBounds(boolean start) {
        Rect bounds = null;
        if (start) {
            Pair<Integer, Integer> leftPoint = getOffsetCoordinates(selection.start, VerticalAnchor.BOTTOM);
            int dw = rightHandle.getIntrinsicWidth();
            int dh = rightHandle.getIntrinsicHeight();
            bounds = new Rect(leftPoint.first, leftPoint.second, leftPoint.first + dw, leftPoint.second + dh);
        } else {
            Pair<Integer, Integer> rightPoint = getOffsetCoordinates(selection.end, VerticalAnchor.BOTTOM);
            int dw = leftHandle.getIntrinsicWidth();
            int dh = leftHandle.getIntrinsicHeight();
            bounds = new Rect(rightPoint.first - dw, rightPoint.second, rightPoint.first, rightPoint.second + dh);
        }
        return bounds;
    }

    /**
     * Turns a view point into layout coordinates by removing padding and adding scroll, then takes
     * the nearest offset on the line at that height; -1 when no layout exists yet.
     */
    public int getOffsetAt(int x, int y) {
        int position = -1;
        Layout layout = getLayout();
        if (layout != null) {
            y -= getTotalPaddingTop();
            x -= getTotalPaddingLeft();
            x += getScrollX();

            y += getScrollY();

            int line = layout.getLineForVertical(y);
            position = layout.getOffsetForHorizontal(line, x);
        }
        return position;
    }

    /**
     *
     * @param start if true the word start offset is returned, if false the end offset is returned
     * @return -1 if not found, else word offset
     */
    public int findWordBoundary(final int x, final int y, final boolean start) {
        // The point maps to an offset as in getOffsetAt. preceding returns the last word boundary
        // strictly before that offset, and following the first strictly after it. In "hello
        // world", with boundaries 0, 5, 6 and 11, offset 8 gives 6 for the start and 11 for the
        // end. At a line's start the start offset stays put, and at its visible end the end offset
        // stays put. The iterator is reloaded with the full text on each call, so it matches the
        // current text.
        int position = -1;
        Layout layout = getLayout();
        if (layout != null) {
            int totalPadding = getTotalPaddingTop();
            int noTopY = y - totalPadding;
            int newX = x - getTotalPaddingLeft();
            int newY = noTopY + getScrollY();
            newX += getScrollX();

            int line = layout.getLineForVertical(newY);
            position = layout.getOffsetForHorizontal(line, newX);
            if (start && position > layout.getLineStart(line)) {
                wordIterator.setText(getText().toString());
                position = wordIterator.preceding(position);

            } else if (!start && position < layout.getLineVisibleEnd(line)) {
                wordIterator.setText(getText().toString());
                position = wordIterator.following(position);
            }
        }
        return position;
    }

    /**
     * The inverse of getOffsetAt: the caret x and the chosen line edge, plus padding and minus
     * scroll, give view coordinates. No layout, or an offset outside 0 to length, yields (-1, -1).
     */
    public Pair<Integer, Integer> getOffsetCoordinates(int offset, VerticalAnchor verticalAnchor) {
        Pair<Integer, Integer> point;
        Layout layout = getLayout();
        if (layout == null || offset < 0 || offset > getText().length()) {
            point = new Pair<>(-1, -1);
        } else {
            int line = layout.getLineForOffset(offset);
            int x = (int)layout.getPrimaryHorizontal(offset) + getTotalPaddingLeft();
            int y = getTotalPaddingTop();
            switch (verticalAnchor) {
                case TOP:
                    y += layout.getLineTop(line);
                    break;
                case BASE_LINE:
                    y += layout.getLineBaseline(line);
                    break;
                case BOTTOM:
                    y += layout.getLineBottom(line);
            }
            x -= getScrollX();
            y -= getScrollY();

            point = new Pair<>(x, y);
        }
        return point;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Both boundaries come from the same point. A 50 ms vibration confirms a hit, and the span is
     * applied only for a non-empty range; after a miss the offsets stay as found, but the false
     * result keeps selecting off.
     */
    private boolean selectWordAt(int x, int y) {
        selection.start = findWordBoundary(x, y, true);
        selection.end = findWordBoundary(x, y, false);
        if (!selection.isEmpty()) {
            Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            applySelectionSpan();
        }
        return !selection.isEmpty();
    }

    /**
     * Any earlier selection span is removed first, so at most one exists. Spannable text is edited
     * in place. Other text is copied into a SpannableStringBuilder and set through super.setText,
     * which bypasses this class's setText and so does not clear the selection just applied.
     */
    private void applySelectionSpan() {
        CharSequence text = getText();
        boolean spannable = text instanceof Spannable;
        if (!spannable)
            text = new SpannableStringBuilder(text);
        ArabicText.removeSpans((Spannable)text, SelectionHighlightSpan.class);
        if (!selection.isEmpty()) {
            ((Spannable)text).setSpan(new SelectionHighlightSpan(), selection.start, selection.end,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (!spannable)
            super.setText(text, bufferType);
    }

    /**
     * A point counts only within 15 pixels beyond either end of the line's text, so taps in the
     * blank part of a short line miss its last link. Returns null for non-Spanned text, no layout
     * or an out-of-range point; callers check for null.
     */
    private ClickableSpan[] getClickableSpansAt(int x, int y) {
        ClickableSpan[] res = null;
        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            Layout layout = getLayout();
            if (layout != null) {
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                int line = layout.getLineForVertical(y);

                float currentLineLeft = layout.getLineLeft(line);
                float currentLineRight = layout.getLineRight(line);

                if (x >= currentLineLeft - 15f && x <= currentLineRight + 15f) {

                    int currentLineCurrentPointPosition = layout.getOffsetForHorizontal(line, x + 0);

                    res = spanned.getSpans(currentLineCurrentPointPosition, currentLineCurrentPointPosition, ClickableSpan.class);
                    if (res.length == 0) {
                        currentLineCurrentPointPosition = layout.getOffsetForHorizontal(line, x - 0);
                        res = spanned.getSpans(currentLineCurrentPointPosition, currentLineCurrentPointPosition, ClickableSpan.class);
                    }
                }

            }

        }
        return res;
    }

    /**
     * The result includes the selection span, since it is a HighlightSpan, and is sorted by each
     * span's start key, not by its place in the text. Non-Spanned text gives null, which
     * ArrayUtils.isEmpty in the tap handler treats as empty.
     */
    public HighlightSpan[] getHighlightSpansBetween(int start, int end) {
        CharSequence text = getText();
        HighlightSpan[] spans = null;
        if (text instanceof Spanned) {
            spans = ((Spanned)text).getSpans(start, end, HighlightSpan.class);
            Arrays.sort(spans, spanComparator);
        }
        return  spans;
    }

    public void setOnSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setOnHighlightClickListener(HighlightClickListener listener) {
        highlightClickListener = listener;
    }

    public enum VerticalAnchor {
        TOP, BASE_LINE, BOTTOM
    }

    public class Selection {
        public int start;
        public int end;
        public void clear() {
            start = 0;
            end = 0;
        }
        public boolean isEmpty() {
            // A start below 0 covers a failed boundary lookup (-1). For example, 4 to 9 is a
            // selection, while 0 to 0 after clear, or 9 to 4, is empty.
            return start < 0 || start >= end;
        }
        public boolean contains(int offset) {
            return offset >= start && offset <= end;
        }
    }

    public static class HighlightSpan extends CharacterStyle {

        private int color;
        /**
         * Serves only as the sort key for spanComparator and need not match where the span sits in
         * the text.
         */
        private int start;

        public HighlightSpan(int color, int start) {
            super();
            this.color = color;
            this.start = start;
        }

        public int getColor() {
            return color;
        }

        // highlights are painted in onDraw
        @Override
        public void updateDrawState(TextPaint tp) {
        }
    }

    private Comparator<HighlightSpan> spanComparator = new Comparator<HighlightSpan>() {
        @Override
        public int compare(HighlightSpan o1, HighlightSpan o2) {
            return compareSpans(o1, o2);
        }

        public int compareSpans(HighlightSpan o1, HighlightSpan o2) {
            // Keys are compared by subtraction, so the selection span's Integer.MAX_VALUE key
            // sorts after highlights with non-negative keys.
            return o1.start - o2.start;
        }
    };

    /**
     * Inner rather than static, so it can read highlightColor from the view that creates it.
     */
    private class SelectionHighlightSpan extends HighlightSpan {
        public SelectionHighlightSpan() {
            super(highlightColor, Integer.MAX_VALUE);
        }
    }

    /**
     * onHandleDrag fires on every move of a handle and onHandleRelease once when the handle is let
     * go; start is true for the start handle. The result of onSelectionTap is ignored.
     */
    public interface SelectionListener {
        void onHandleDrag(TextViewEx view, boolean start);
        void onHandleRelease(TextViewEx view, boolean start);
        boolean onSelectionTap(TextViewEx view, int x, int y);
    }

    public interface LinkClickListener {
        boolean onLinkClick(ClickableSpan span);
    }

    /**
     * Unlike onLinkClick, whose result is ignored, the result of onHighlightClick becomes the
     * return value of the detector's single-tap callback.
     */
    public interface HighlightClickListener {
        boolean onHighlightClick(TextViewEx view, int x, int y, HighlightSpan span);
    }
}
