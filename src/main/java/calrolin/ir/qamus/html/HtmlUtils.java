/*
 * Cleans an HTML string and hands it to HtmlParser, and defines the span types that the parser
 * attaches to its output.
 */
package calrolin.ir.qamus.html;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.io.StringReader;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.span.StarSpan;
import calrolin.ir.qamus.service.ServiceManager;

public class HtmlUtils {
    public static Spanned fromHtml(String html, int options) {
        return fromHtmlWithCallback(html, null, options);
    }

    public static Spanned fromHtmlWithCallback(String html, HtmlCallback callback, int options) {
        // Removes every code point outside the XML 1.0 Char set (tab, CR, LF, U+0020 to U+D7FF,
        // U+E000 to U+FFFD, and surrogate pairs for U+10000 and up), which the SAX parser would
        // reject.
        html = html.replaceAll("[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00-\udbff\udfff]", "");
        return new HtmlParser(new StringReader(html), callback, options).parse();
    }
    
    /**
     * Marks a range with its element's class name, which may be null.
     */
    public static class CssClassSpan {
        private String className;

        public CssClassSpan(String className) {
            this.className = className;
        }
    }
    
    public static class BookmarkSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
        }
        
        @Override
        public void onClick(View v) {
            int dictionaryId = (Integer)v.getTag(R.id.dictionary_id);
            int termId = (Integer)v.getTag(R.id.term_id);
            TextView tv = (TextView)v;
            Spannable s = (Spannable)tv.getText();
            StarSpan[] stars = s.getSpans(0, tv.length(), StarSpan.class);
            
            if(stars[0].isStarred()){
                ServiceManager.getInstance().removeFavorite(dictionaryId, termId);
                stars[0].setStarred(false);
            }
            else {
                ServiceManager.getInstance().addFavorite(dictionaryId, termId);
                stars[0].setStarred(true);
            }
            tv.setText(s, TextView.BufferType.SPANNABLE);
        }
    }
    

    public interface HtmlCallback {
    }
    
    /**
     * Span holding the plain text of a term
     */
    public static class CopyableText {
        String text;
        
        @Override
        public Object clone() {
            return copy();
        }
        
        public CopyableText(String text) {
            this.text = text;
        }
        
        public CopyableText copy() {
            return new CopyableText(text);
        }
    }

}
