/*
 * Scrollable reading page that shows one page of a PageSource in an inflated layout holding a main
 * text view, a footnote view and a separator between them. Pages appear only after setAdapter has
 * been called; showPage clamps the index, loads the page text, scrolls to the top and notifies the
 * page-change listener. Touches feed a gesture detector and a scale detector, whose callbacks pass
 * on to optional listeners set from outside. The line helpers convert between text-layout and
 * on-screen positions, and pageScroll and arrowScroll use them to move by whole lines.
 */
package calrolin.ir.qamus.app.book;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldevio.commons.text.ArabicText;
import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.service.dictionary.DescriptionType;
import calrolin.ir.qamus.widget.TextViewEx;

public class DocumentPageView extends ScrollView {
    public interface PageChangeListener {
        void onPageChanged(int page);
    }

    /**
     * Forwards fling and single tap to gestureListener, and falls back to the default false result
     * when none is set or it declines the event.
     */
    private GestureDetector.OnGestureListener gestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event makes onTouchEvent return true for it, so this view goes on
            // receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener == null || !gestureListener.onFling(e1, e2, velocityX, velocityY))
                return super.onFling(e1, e2, velocityX, velocityY);
            else return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (gestureListener == null || !gestureListener.onSingleTapUp(e))
                return super.onSingleTapUp(e);
            else return true;
        }
    };
    private GestureDetector.OnGestureListener gestureListener;
    private PageChangeListener pageChangeListener;
    /**
     * Forwards scale events to scaleListener; with none set, onScaleBegin returns false and no
     * scale gesture starts.
     */
    private ScaleGestureDetector.OnScaleGestureListener scaleDetectorListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return scaleListener != null && scaleListener.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return scaleListener != null && scaleListener.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (scaleListener != null)
                scaleListener.onScaleEnd(detector);
        }
    };
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;

    public DocumentPageView(Context context) {
        this(context, null);
    }

    public DocumentPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocumentPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation has to come first because the three child views are looked up in the inflated
        // layout.
        View.inflate(context, R.layout.document_page, this);
        mainTextView = (TextViewEx) findViewById(R.id.main_text_view);
        footnoteView = (TextViewEx) findViewById(R.id.footnote_view);
        footnoteSeparator = findViewById(R.id.footnote_separator);
        // Both detectors wrap the internal listeners, so the outside listeners can be replaced at
        // any time without rebuilding the detectors.
        gestureDetector = new GestureDetector(getContext(), gestureDetectorListener);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleDetectorListener);
    }

    private TextViewEx mainTextView;
    private TextViewEx footnoteView;
    private View footnoteSeparator;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private PageSource adapter;
    private int currentPage;
    private TextViewEx.LinkClickListener linkClickListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; if the gesture detector handles the event,
        // ScrollView's own scrolling is skipped.
        scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first. On ACTION_DOWN the detectors are always fed, so they see
        // every gesture start; later events reach them only when nothing in the normal dispatch
        // consumed them.
        boolean touched = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onTouchEvent(ev);
        } else if (!touched) {
            onTouchEvent(ev);
        }
        return touched;
    }

    /**
     * Returns null for any description type other than TEXT and FOOTNOTE.
     */
    public TextViewEx getTextView(DescriptionType type) {
        switch (type) {
            case TEXT:
                return mainTextView;
            case FOOTNOTE:
                return footnoteView;
            default:
                return null;
        }
    }

    public void setAdapter(PageSource adapter) {
        this.adapter = adapter;
        // Resetting to -1 makes showPage treat whatever page is requested as new, so the first
        // page is always loaded and reported to the listener.
        this.currentPage = -1;
        if (this.adapter != null)
            showPage(this.adapter.getFirstEntryCount());
    }

    public void setOnLinkClickListener(TextViewEx.LinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
        mainTextView.setOnLinkClickListener(linkClickListener);
        footnoteView.setOnLinkClickListener(linkClickListener);
    }

    public void setOnSelectionListener(TextViewEx.SelectionListener listener) {
        mainTextView.setOnSelectionListener(listener);
        footnoteView.setOnSelectionListener(listener);
    }

    public void setOnHighlightClickListener(TextViewEx.HighlightClickListener listener) {
        mainTextView.setOnHighlightClickListener(listener);
        footnoteView.setOnHighlightClickListener(listener);
    }

    public CharSequence getText() {
        CharSequence text = footnoteView.getText();
        if (text.length() > 0) {
            // Joining with + yields a plain String, so the combined result keeps none of the spans
            // in either view.
            text = mainTextView.getText() + "\n" + text;
        } else
            text = mainTextView.getText();
        return text;
    }

    public void setTextColor(int color) {
        mainTextView.setTextColor(color);
    }

    public void setTextColor(ColorStateList color) {
        mainTextView.setTextColor(color);
    }

    public void setTextSizeWithUnit(int unit, float size) {
        // Footnotes are drawn at four fifths of the main size; for example, 20 becomes 16.
        footnoteView.setTextSize(unit, size * 4 / 5);
        mainTextView.setTextSize(unit, size);
    }

    public void setTextSize(float size) {
        setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setTypeface(Typeface tf) {
        mainTextView.setTypeface(tf);
        footnoteView.setTypeface(tf);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Fetches the current page's text again, but unlike showPage it neither scrolls nor notifies
     * the listener; on failure the old text stays.
     */
    public void reloadPage() {
        if (adapter != null)
            try {
                mainTextView.setText(adapter.getPageText(currentPage), TextView.BufferType.SPANNABLE);
                this.invalidate();
            } catch (Exception e) {
            }
    }

    public boolean showPage(int page) {
        if (adapter != null) {
            // Clamps into 0..count-1. With 50 pages, 70 shows page 49 and -3 shows page 0; with
            // zero pages the result is still 0.
            page = Math.max(0, Math.min(page, adapter.getCount() - 1));
            if (getCurrentPage() != page) {
                currentPage = page;
                // Only the main text is replaced; the footnote section is shown or hidden
                // according to whatever footnoteView holds at this point.
                mainTextView.setText(adapter.getPageText(currentPage), TextView.BufferType.SPANNABLE);
                fullScroll(View.FOCUS_UP);
                if (footnoteView.length() > 0) {
                    footnoteSeparator.setVisibility(View.VISIBLE);
                    footnoteView.setVisibility(View.VISIBLE);
                } else {
                    footnoteSeparator.setVisibility(View.GONE);
                    footnoteView.setVisibility(View.GONE);
                }
                this.invalidate();
                if (pageChangeListener != null)
                    pageChangeListener.onPageChanged(currentPage);
            }
            // True whenever an adapter is set, even when the page did not change.
            return true;
        } else return false;
    }

    public boolean showPageAtLine(int page, final int line) {
        if (showPage(page)) {
            // The scroll is posted, so it runs later on the UI thread, after showPage has set the
            // new text; the value named line is passed on as a character offset.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollToTextOffset(line);
                }
            });
            return true;
        }
        return false;
    }

    public void scrollToHighlight() {
        TextViewEx tv = getTextView(DescriptionType.TEXT);
        CharSequence text = tv.getText();
        if (text instanceof Spanned) {
            // Scrolls to the start of the first span in the array getSpans returns; nothing
            // happens if the text is not Spanned or has no highlight.
            ArabicText.HighlightSpan[] spans = ((Spanned) text).getSpans(0, ((Spanned) text).length(), ArabicText.HighlightSpan.class);
            if (spans.length > 0) {
                scrollToTextOffset(((Spanned) text).getSpanStart(spans[0]));
            }
        }
    }

    private void scrollToTextOffset(int offset) {
        TextViewEx tv = getTextView(DescriptionType.TEXT);
        // The offset's vertical coordinate inside the text view is shifted by that view's top
        // within the scroll content and by its top padding to get a scroll position.
        int y = tv.getTop() + tv.getOffsetCoordinates(offset, TextViewEx.VerticalAnchor.TOP).second
                + tv.getTotalPaddingTop();
        smoothScrollTo(0, y);
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    /**
     * Height of the content area, which pageScroll uses as the distance of one screen.
     */
    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public boolean pageScroll(int direction) {
        // Returns false when there is no laid-out text or when the content already fits on that
        // side, so callers know nothing moved.
        int totalLines = getLineCount();
        if (totalLines > 0) {
            boolean scroll = false;
            if (direction == View.FOCUS_UP) {
                scroll = getLineTopOnScreen(0) < getPaddingTop();
            } else {
                scroll = getLineBottomOnScreen(totalLines - 1) > getHeight() - getPaddingBottom();
            }
            if (scroll) {
                if (direction == View.FOCUS_UP) {
                    int index = getFirstVisibleLine();
                    int baseline = getLineBaselineOnScreen(index) - getViewHeight();
                    index = getLineAtVertical(baseline);
                    index = Math.max(0, index);
                    smoothScrollBy(0, getLineTopOnScreen(index) - getPaddingTop());
                } else if (direction == View.FOCUS_DOWN) {
                    // Going down puts the last visible line, which may be cut off, at the top, so
                    // after the scroll it can be read in full.
                    smoothScrollBy(0, getLineTopOnScreen(getLastVisibleLine()) - getPaddingTop());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean arrowScroll(int direction) {
        int totalLines = getLineCount();
        if (totalLines > 0) {
            boolean scroll = false;
            if (totalLines > 0) {
                if (direction == View.FOCUS_UP) {
                    scroll = getLineTopOnScreen(0) < getPaddingTop();
                } else {
                    scroll = getLineBottomOnScreen(totalLines - 1) > getHeight() - getPaddingBottom();
                }
            }
            if (scroll) {
                // Moves one line from the first visible line and lines up that neighbour's top
                // with the top padding; an index outside the text gives an on-screen top of 0.
                int index = getFirstVisibleLine();
                index += direction == View.FOCUS_UP ? -1 : 1;
                smoothScrollBy(0, getLineTopOnScreen(index) - getPaddingTop());
                return true;
            }
        }
        return false;
    }

    public int getLineCount() {
        // Zero until the main text view has a layout, and in that case every line helper returns
        // its empty result.
        Layout layout = mainTextView.getLayout();
        return layout != null ? layout.getLineCount() : 0;
    }

    public int getLineAtVertical(float y) {
        int line;
        // Turns a view-relative y into a line index by adding the scroll and removing the top
        // padding; the result is -1 when there are no lines, and the layout picks the end line for
        // positions past either end.
        if (getLineCount() > 0) {
            y += getScrollY();
            y -= getPaddingTop();
            line = mainTextView.getLayout().getLineForVertical((int) y);
        } else {
            line = -1;
        }
        return line;
    }

    public int getFirstVisibleLine() {
        return getLineAtVertical(getPaddingTop());
    }

    public int getLastVisibleLine() {
        return getLineAtVertical(getHeight() - getPaddingBottom());
    }

    public int getLineBaselineOnScreen(int index) {
        // These three helpers map layout positions to the screen by adding the top padding and
        // subtracting the scroll, the inverse of getLineAtVertical; an index out of range gives 0.
        return (index >= 0 && index < getLineCount()) ? (mainTextView.getLayout().getLineBaseline(index) + getPaddingTop() - getScrollY()) : 0;
    }

    public int getLineBottomOnScreen(int index) {
        return (index >= 0 && index < getLineCount()) ? (mainTextView.getLayout().getLineBottom(index) + getPaddingTop() - getScrollY()) : 0;
    }

    public int getLineTopOnScreen(int index) {
        return (index >= 0 && index < getLineCount()) ? (mainTextView.getLayout().getLineTop(index) + getPaddingTop() - getScrollY()) : 0;
    }

    public int getOffsetAtPoint(float x, float y) {
        // Maps a touch point to a character offset in the main text and returns 0 while no layout
        // exists.
        x += getScrollX() - getPaddingLeft();
        y += getScrollY() - getPaddingTop();
        Layout layout = mainTextView.getLayout();
        if (layout != null) {
            int line = layout.getLineForVertical((int) y);
            return layout.getOffsetForHorizontal(line, x);
        }
        return 0;
    }

    public void clearSelection() {
        // Selection can exist in both text views, so both are cleared here and both are checked by
        // hasSelection.
        mainTextView.clearSelection();
        footnoteView.clearSelection();
    }

    public boolean hasSelection() {
        return mainTextView.isSelecting() || footnoteView.isSelecting();
    }
}
