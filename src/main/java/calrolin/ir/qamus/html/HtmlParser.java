/*
 * Turns an XHTML-style string into a SpannableStringBuilder by acting as the SAX ContentHandler
 * for its own parse() call. startElement records each tag with its output offset and class on
 * tagStack, characters appends cleaned text, and endElement pops the matching record and styles
 * the range from that offset to the current end, adding list labels, term extras or line breaks.
 * ol and ul also push a ListContext so list items can be numbered and checked for text. The
 * options bit mask switches styling, numbering correction, term extras and whitespace collapsing.
 */
package calrolin.ir.qamus.html;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;

import com.jaldevio.commons.text.ArabicText;
import com.jaldevio.commons.text2.LeadingMarginLabelSpan;
import com.jaldevio.commons.text2.StyleSpanRegistry;

import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.app.ProjApp;
import calrolin.ir.qamus.span.StarSpan;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

class HtmlParser implements ContentHandler {

	private static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	static {
		// Tags are matched by local name, which Android's parser gives by default and others only
		// when namespace aware.
		parserFactory.setNamespaceAware(true);
	}
	public static final Context appContext = ProjApp.getAppContext();
	private SpannableStringBuilder output;
	private Reader input;
	private XMLReader xmlReader;
	private StyleSpanRegistry spanApplier;
	private HtmlUtils.HtmlCallback callback;
	/**
	 * Open elements with the output offset where each began; endElement pops the top, so every
	 * non-range start needs a matching end.
	 */
	private Stack<TagInfo> tagStack;
	private Stack<ListContext> listStack;
	/**
	 * Direction state passed to ArabicText.applyDirectionState; -1 means unset, and it is set back
	 * to -1 by parse() and by ensureNewLine.
	 */
	private MutableInt direction;
	private int options;
	private boolean collapseWhitespace;
	private int spanFlags;

	public HtmlParser(Reader input, HtmlUtils.HtmlCallback callback, int options) {
		this.input = input;
		this.callback = callback;
		this.options = options;
		this.output = new SpannableStringBuilder();
		AppSettings appSettings = AppSettings.getInstance();
		this.spanApplier = appSettings.getSpanStyles();
		this.listStack = new Stack<ListContext>();
		this.tagStack = new Stack<TagInfo>();
		// option bit 0x10: collapse whitespace
		this.collapseWhitespace = (options & 0x10) > 0;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c = ch[i + start];
			if (c == ' ' || c == '\n') {
				int l = str.length();
				char last = l == 0 ? (output.length() == 0 ? '\n' : output.charAt(output.length() - 1))
						: str.charAt(l - 1);
				if (collapseWhitespace) {
					if (last != ' ' && last != '\n') {
						str.append(' ');
					}
				} else {
					if (c != last || last != ' ' && last != '\n') {
						str.append(c);
					}
				}
			} else {
				str.append(c);
			}
		}
		String text = normalize(str.toString());
		// Text is also copied into the innermost list so endElement can tell whether the current
		// li had any text.
		if (!listStack.isEmpty()) {
			listStack.peek().appendText(text);
		}
		output.append(text);
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// range elements are skipped here and in startElement, so they push nothing and tagStack
		// stays balanced.
		if (localName.equalsIgnoreCase("range")) {
			return;
		}
		int len = output.length();
		TagInfo tagInfo = tagStack.pop();
		String tag = tagInfo.tag;
		int where = tagInfo.start;
		// option bit 1: ignore styles
		if ((options & 1) == 0 && where != len) {
			// The registry gets keys such as "b" or "span.ClassLogat" from TagInfo.toString; empty
			// ranges get no style.
			spanApplier.applySpans(output, tagInfo.toString(), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
					| nextSpanFlags());
		}
		if (tag.equals("li")) {
			// An li outside ul/ol throws EmptyStackException. If the item text is empty, the
			// item gets a plain 20px indent. Otherwise it gets a numbered label for ol or a bullet
			// for ul.
			ListContext list = listStack.peek();
			Object liBullet;
			if (StringUtils.isEmpty(list.getText())) {
				liBullet = new LeadingMarginSpan.Standard(20);
			} else {
				if (list.ordered) {
					// The label is the counter before nextItem: an ol with start="3" labels its
					// items 3, 4, 5.
					liBullet = new LeadingMarginLabelSpan(40, list.counter);
				} else {
					liBullet = new BulletSpan(20);
				}
			}
			output.setSpan(liBullet, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | nextSpanFlags());
			list.nextItem();
		}
		// Popped only after any li inside has used the context.
		if (tag.equals("ul") || tag.equals("ol")) {
			listStack.pop();
		}
		if (tag.equals("span")) {
			if ((options & 1) == 0) {
				output.setSpan(new HtmlUtils.CssClassSpan(tagInfo.className), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if ((tagInfo != null) && (tagInfo.className != null) && (tagInfo.className.equals("ClassLogat") || tagInfo.className.equals("ClassMoshtag"))) {
				// option bit 4: copyable terms with a bookmark star
				if ((options & 4) > 0) {
					// CopyableText holds the term's own text; then three no-break spaces and "id"
					// are appended, StarSpan covers the two letters, BookmarkSpan covers all five
					// characters, and a newline at 1.5 times size ends the line.
					output.setSpan(new HtmlUtils.CopyableText(output.subSequence(where, len)
								.toString()), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					int suffixStart = output.length();
					output.append("\u00a0\u00a0\u00a0");
					output.append("id");
					// option bit 0x20: term is bookmarked
					output.setSpan(new StarSpan((options & 0x20) > 0), output.length() - 2, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					output.setSpan(new HtmlUtils.BookmarkSpan(), suffixStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					int newlineStart = output.length();
					output.append("\n");
					output.setSpan(new RelativeSizeSpan(1.5f), newlineStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if ((options & 8) > 0) {
					// Clears everything parsed so far, so the output keeps only what follows this
					// term.
					output.clear();
				}
			}
		}
		// br has no content, so this newline comes after the styling above and lies outside the
		// tag's range.
		if (tag.equals("br")) {
			output.append("\n");
		}
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
		characters(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) {
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equalsIgnoreCase("range")) {
			return;
		}
		if (HtmlTags.BLOCK_TAGS.indexOf(localName) >= 0) {
			// Runs before len is read, so a block tag's range starts after the inserted newline.
			ensureNewLine();
		}
		int len = output.length();
		// The span key falls back from class to style to type; with none set it stays null and the
		// key is the bare tag name.
		String className = attributes.getValue("class");
		if (className == null) {
			className = attributes.getValue("style");
		}
		if (className == null) {
			className = attributes.getValue("type");
		}
		tagStack.push(new TagInfo(localName, className, len));
		if (localName.equals("ul")) {
			listStack.push(new ListContext(false));
		} else {
			if (localName.equals("ol")) {
				ListContext listContext = new ListContext(true);
				String startAttr = attributes.getValue("start");
				if (!StringUtils.isEmpty(startAttr)) {
					// A non-numeric start makes Integer.valueOf throw, and parse() rethrows that
					// wrapped in a RuntimeException.
					listContext.setStart(Integer.valueOf(startAttr));
				}
				listStack.push(listContext);
			}
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	/**
	 * Resets output, direction and span priority before parsing and returns the builder itself;
	 * any failure, including malformed markup, comes out as a RuntimeException wrapping the cause.
	 */
	public Spanned parse() {
		try {
			xmlReader = parserFactory.newSAXParser().getXMLReader();
			xmlReader.setContentHandler(this);
			// never load external entities
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty text.
					return new InputSource(new StringReader(""));
				}
			});
			output.clear();
			direction = new MutableInt(-1);
			spanFlags = 0;
			xmlReader.parse(new InputSource(input));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return output;
	}

	private String normalize(String text) {
		// The direction pass also needs direction.intValue() to return -1. ensureNewLine calls
		// direction.setValue(-1) at each block start.
		String str = ArabicText.toZwnj(text);
		// option bit 2: correct numbering
		return direction.intValue() == -1 && (options & 2) > 0? ArabicText.applyDirectionState(str, direction) : str;
	}

	/**
	 * Appends a newline only when output is non-empty and does not already end in one; direction
	 * is reset in every case except when output already ends in a newline, so an empty output
	 * still resets it.
	 */
	private void ensureNewLine() {
		int len = output.length();
		if (len < 1 || output.charAt(len - 1) != '\n') {
			if (len != 0) {
				output.append("\n");
			}
			direction.setValue(-1);
		}
	}

	/**
	 * Each call adds one step to the priority bits, so spans set later in the parse get larger
	 * priority values: the first call returns 1 << SPAN_PRIORITY_SHIFT, the second 2 <<
	 * SPAN_PRIORITY_SHIFT.
	 */
	public int nextSpanFlags() {
		spanFlags += (1 << Spanned.SPAN_PRIORITY_SHIFT);
		return spanFlags;
	}

	private class TagInfo {
		String tag;
		String className;
		int start;

		public TagInfo(String tag, String className, int start) {
			this.tag = tag;
			this.className = className;
			this.start = start;
		}

		@Override
		public String toString() {
			if (StringUtils.isEmpty(className)) {
				return this.tag;
			} else {
				return this.tag + "." + this.className;
			}
		}
	}

	/**
	 * One per open list: counter is the next label number, starting at 1 or the ol start
	 * attribute, and content is the text seen since the last item ended, cleared by nextItem.
	 */
	private static class ListContext {
		private StringBuilder content;
		private int counter;
		private boolean ordered;

		public ListContext(boolean ordered) {
			this.ordered = ordered;
			this.counter = 1;
			this.content = new StringBuilder();
		}

		public void setStart(int start) {
			counter = start;
		}

		public void nextItem() {
			counter++;
			content.setLength(0);
		}

		public void appendText(String text) {
			content.append(text);
		}

		public String getText() {
			return content.toString();
		}
	}
}
