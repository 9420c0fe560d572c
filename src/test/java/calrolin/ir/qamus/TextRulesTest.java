/*
 * Tests the app's markup-to-span conversion and several text helpers under Robolectric:
 * HtmlUtils.fromHtml on one fixed page with different flag values, and ArabicText normalizing,
 * highlighting, digit direction and excerpts. It also covers TimeUtils day counting, UriStreams
 * opening a file URI, and TextViewEx justification. The styles and count helpers read the
 * resulting spans back so each assertion can check one piece of the conversion. The tests share
 * only the PAGE constant. The calendar test changes the default time zone and restores it in a
 * finally block, so the other tests never see New York time.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaldevio.commons.io.UriStreams;
import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.text2.LeadingMarginLabelSpan;
import com.jaldevio.commons.util.TimeUtils;
import com.jaldevio.commons.widget.TextViewEx;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import calrolin.ir.qamus.html.HtmlUtils;
import calrolin.ir.qamus.span.StarSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The page and description markup parser, and the Arabic-script search helpers. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    /**
     * The one page every markup test parses: a heading, a term with a css class, a bold part of
     * speech, a note reference, a two-item bullet list, an ordered list starting at 3, a paragraph
     * with a line break and runs of blanks, and a footnote paragraph.
     */
    static final String PAGE = "<content_root><h2>حرف الف</h2><p><span class=\"ClassLogat\">أَب</span> <strong>(اسم)</strong>"
            + " پدر<span class=\"noteref\">۱</span></p><ul><li>x</li><li>y</li></ul><ol start=\"3\"><li>z</li></ol>"
            + "<p>a<br/>b  \n\n c</p><p class=\"footnote\">۱. صفحه 12 page 12</p></content_root>";

    /** The types of the styles set over exactly the given text. */
    static String styles(Spanned s, String text) {
        // Only the first occurrence is checked, so styles(page, "۱") looks at the note reference
        // after پدر and never at the footnote's own ۱.
        int start = s.toString().indexOf(text);
        StringBuilder types = new StringBuilder();
        // getSpans with an empty range still returns spans that cover that position; the test
        // below keeps only those whose bounds match the text exactly, so a style over a wider run
        // is ignored.
        for (CharacterStyle span : s.getSpans(start, start, CharacterStyle.class))
            if (s.getSpanStart(span) == start && s.getSpanEnd(span) == start + text.length())
                types.append(span.getUnderlying().getClass().getSimpleName()).append(' ');
        // Each name is followed by a space, which is why the expected values read "StyleSpan "
        // with a trailing blank.
        return types.toString();
    }

    static int count(Spanned s, Class<?> type) {
        // Counts every span of the type or a subtype over the whole text, wherever it lies.
        return s.getSpans(0, s.length(), type).length;
    }

    @Test
    public void htmlBlocksListsSpansAndFootnotes() {
        Spanned page = HtmlUtils.fromHtml(PAGE, 0);
        // Blocks start on new lines, <br/> breaks the line, and only repeats of one blank are dropped.
        assertEquals("حرف الف\nأَب (اسم) پدر۱\nx\ny\nz\na\nb \n c\n۱. صفحه 12 page 12", page.toString());
        // Only the bold part of speech carries StyleSpan, and nothing else covers exactly that
        // range.
        assertEquals("StyleSpan ", styles(page, "(اسم)"));
        // contains rather than equals, because the term may carry more than one style over the
        // same range.
        assertTrue(styles(page, "أَب").contains(RelativeSizeSpan.class.getSimpleName()));
        assertEquals("SubscriptSpan ", styles(page, "۱"));
        // One bullet per item of the unordered list; the item of the ordered list is labelled by
        // LeadingMarginLabelSpan instead.
        assertEquals(2, count(page, BulletSpan.class));
        assertEquals(1, count(page, LeadingMarginLabelSpan.class));
        assertEquals(2, count(page, HtmlUtils.CssClassSpan.class));

        // 1: no styles; 2: digits after right-to-left text in Persian; 0x10: blanks collapsed.
        Spanned plain = HtmlUtils.fromHtml(PAGE, 1);
        // With flag 1 neither character styles nor css class marks are attached at all.
        assertEquals(0, count(plain, CharacterStyle.class) + count(plain, HtmlUtils.CssClassSpan.class));
        // Only the 12 that follows Persian text becomes ۱۲; the 12 after the Latin word page keeps
        // its digits.
        assertTrue(HtmlUtils.fromHtml(PAGE, 2).toString().endsWith("۱. صفحه ۱۲ page 12"));
        // Without 0x10 the same paragraph gives "b \n c"; with it the blanks and newlines after b
        // shrink to one space.
        assertTrue(HtmlUtils.fromHtml(PAGE, 0x10).toString().contains("\nb c\n"));

        // 4: a bookmark star after the term; 8: everything up to the term is dropped.
        Spanned term = HtmlUtils.fromHtml(PAGE, 4);
        // With flag 4 the term is followed by three no-break spaces and the text id, and the part
        // of speech moves to the next line.
        assertTrue(term.toString().startsWith("حرف الف\nأَب\u00a0\u00a0\u00a0id\n (اسم)"));
        // The star span begins at that id text; indexOf finds it because id occurs nowhere else in
        // the page.
        assertEquals(term.toString().indexOf("id"), term.getSpanStart(term.getSpans(0, term.length(), StarSpan.class)[0]));
        assertEquals(1, count(term, HtmlUtils.BookmarkSpan.class));
        // With flag 8 the heading and the term itself are gone, so the text begins at the space
        // before the part of speech.
        assertTrue(HtmlUtils.fromHtml(PAGE, 8).toString().startsWith(" (اسم) پدر۱\n"));
    }

    @Test
    public void arabicSearchHelpers() {
        // Diacritics and shadda are dropped, hamza forms become bare letters, ة becomes ه, and the
        // Arabic ك and ي become the Persian ک and ی, as in عَلِيّ giving علی.
        assertEquals("اب انسان اخر مدرسه کبیر علی مومن", ArabicText.simplify("أَب إِنسان آخِر مَدرَسة كَبير عَلِيّ مُؤمِن"));

        // Matches ignore diacritics and letter forms; a trailing mark joins the highlight.
        Spanned marked = (Spanned) ArabicText.highlightMatches("الإِنسانُ يَتَعَلَّمُ والانسان", "انسان", 7);
        // Two spans: one inside الإِنسانُ and one inside والانسان, although the query has no hamza
        // or vowel marks.
        ArabicText.HighlightSpan[] spans = marked.getSpans(0, marked.length(), ArabicText.HighlightSpan.class);
        assertEquals(2, spans.length);
        // The first span starts after the article ال and keeps the trailing damma.
        assertEquals("إِنسانُ", marked.subSequence(marked.getSpanStart(spans[0]), marked.getSpanEnd(spans[0])).toString());

        // With -1 Latin digits that follow Persian text become Persian digits.
        assertEquals("صفحه ۱۲", ArabicText.applyDirection("صفحه 12", -1));
        // After Latin text the digits stay Latin, even with -1.
        assertEquals("ab 12", ArabicText.applyDirection("ab 12", -1));
        // With 1 this text comes back unchanged, although the digits stand beside Arabic-script
        // letters.
        assertEquals("12 ص", ArabicText.applyDirection("12 ص", 1));

        // Excerpts: empty without a match, whole when short, else the match in five words each side.
        assertEquals("", ArabicText.excerptAroundMatches("هذا أَبي", "امم", 256, 7).toString());
        // امم has no match, while ابي matches أَبي regardless of hamza and fatha; the text is far
        // under 256 chars, so it is returned whole.
        assertEquals("هذا أَبي", ArabicText.excerptAroundMatches("هذا أَبي", "ابي", 256, 7).toString());
        // Builds 120 words, کلمه0 through کلمه119, with پدر inserted just before کلمه60, so the
        // match sits far from both ends.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 120; i++)
            text.append(i == 60 ? "پدر " : "").append("کلمه").append(i).append(' ');
        String excerpt = ArabicText.excerptAroundMatches(text, "پدر", 100, 7).toString();
        // Five words of context on each side of the match, each run set off by " ... ".
        assertTrue(excerpt, excerpt.startsWith(" ... کلمه55 کلمه56 کلمه57 کلمه58 کلمه59 پدر کلمه60 کلمه61 کلمه62 کلمه63 کلمه64 ... "));
        // Even so, the excerpt still ends with the last word of the text.
        assertTrue(excerpt.endsWith("کلمه119 "));
        // A tail that fits follows the context unshortened.
        text.setLength(0);
        // Only seven words, کلمه30 to کلمه36, follow the match here, few enough to fit.
        for (int i = 0; i < 37; i++)
            text.append(i == 30 ? "پدر " : "").append("کلمه").append(i).append(' ');
        excerpt = ArabicText.excerptAroundMatches(text, "پدر", 100, 7).toString();
        // The tail follows the match directly, with no " ... " between them.
        assertTrue(excerpt, excerpt.endsWith(" پدر کلمه30 کلمه31 کلمه32 کلمه33 کلمه34 کلمه35 کلمه36 "));
    }

    @Test
    public void epochAndCalendarDays() {
        // epoch() is the Date at 0 ms, the start of the Unix epoch.
        assertEquals(0, TimeUtils.epoch().getTime());
        // Kept so the finally block can restore the default zone for the other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone with a clock change between the two dates: the interval is 31 days minus one
            // hour, 2674800000 ms, which divided by 86400000 gives 30.96 and would truncate to 30,
            // so daysBetween must count calendar days to return 31.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields, so both instants fall at midnight and not at the
            // current time of day.
            calendar.clear();
            calendar.set(2021, Calendar.MARCH, 1);
            long march = calendar.getTimeInMillis();
            calendar.set(2021, Calendar.APRIL, 1);
            // the clocks went forward on March 14
            assertEquals(31, TimeUtils.daysBetween(new java.util.Date(march), calendar.getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fileUrisOpenTheirFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        FileUtils.writeStringToFile(file, "<p>متن</p>", "UTF-8");
        assertEquals("<p>متن</p>", IOUtils.toString(UriStreams.open(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file).toString()), "UTF-8"));
    }

    /** Stretched spaces in a view's text. */
    private static int stretched(TextView view) {
        CharSequence text = view.getText();
        // Justification shows up as ReplacementSpans in the text; text with no spans counts as
        // zero.
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ReplacementSpan.class).length : 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void justifiedTextReachesTheEdgeAndIsUndone() {
        // setup() brings the activity to resumed, so it has a window and a view tree observer.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        TextViewEx view = new TextViewEx(activity);
        // A fixed 100 px width makes the eight words wrap over several lines.
        frame.addView(view, new FrameLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText("aaa bbb ccc ddd eee fff ggg hhh");
        view.setJustify(TextViewEx.Justify.NORMAL);
        // Runs the pending layout and pre-draw work that applies the justification.
        ShadowLooper.idleMainLooper();
        // a line broken at a space ends at the right edge
        assertTrue(stretched(view) > 0);
        // The right edge of the first line must equal the layout width, within 1 pixel.
        assertEquals(view.getLayout().getWidth(), view.getLayout().getLineRight(0), 1);

        view.setJustify(TextViewEx.Justify.NONE);
        // Turning justification off removes the stretched spaces at once, with no looper idling.
        assertEquals(0, stretched(view));

        // a removed view is no longer justified by the window it left
        view.setJustify(TextViewEx.Justify.FIT_LINE);
        // After removal, a pre-draw from the window it left must not justify the new text.
        frame.removeView(view);
        view.setText("a b c");
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0, stretched(view));
    }
}
