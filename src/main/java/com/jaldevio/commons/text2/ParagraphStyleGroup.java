/*
 * Holds paragraph styles keyed by class and exposes them only through an iterator, which
 * StyleSpanRegistry.applySpans uses to set each one as a separate span.
 */
package com.jaldevio.commons.text2;

import android.text.style.ParagraphStyle;

import java.util.HashMap;
import java.util.Iterator;

public class ParagraphStyleGroup implements ParagraphStyle {

	private HashMap<Class,ParagraphStyle> stylesByClass = new HashMap<Class, ParagraphStyle>();
	public Iterator<ParagraphStyle> iterator() {return stylesByClass.values().iterator();}
}
