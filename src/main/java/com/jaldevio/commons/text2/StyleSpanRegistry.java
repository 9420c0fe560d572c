/*
 * Maps style names to character and paragraph styles and applies both to a range of a Spannable.
 * Lookups fall back from a dotted name to its parts. applySpans sets the single style found or,
 * for a CompositeCharacterStyle or ParagraphStyleGroup, each member as its own span.
 */
package com.jaldevio.commons.text2;

import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;

import java.util.HashMap;
import java.util.Iterator;

public class StyleSpanRegistry {
	HashMap<String, CharacterStyle> characterStyles = new HashMap<String, CharacterStyle>();
	HashMap<String, ParagraphStyle> paragraphStyles = new HashMap<String, ParagraphStyle>();
	public CharacterStyle putCharacterStyle(String name, CharacterStyle style) {return characterStyles.put(name, style);}
	/**
	 * Tries the full name, then the second and then the first dot-separated part: "title.bold"
	 * tries "title.bold", "bold", then "title". Parts after the second are never tried. Plain
	 * styles come back wrapped, so each call yields a new object and applying one style to several
	 * ranges does not move an earlier span.
	 */
	public CharacterStyle getCharacterStyle(String name) {
		CharacterStyle s = characterStyles.get(name);
		if(s==null){
			String[] names = name.split("\\.");
			if(names.length>1){
				s=characterStyles.get(names[1]);
				if(s==null)
					s = characterStyles.get(names[0]);
			}
		}
		if(s!=null && !(s instanceof CompositeCharacterStyle))
			s = CharacterStyle.wrap(s);
		return s;
	}
	/**
	 * Same fallback as getCharacterStyle but with no wrapping, so the registered object itself
	 * becomes the span.
	 */
	public ParagraphStyle getParagraphStyle(String name) {
		ParagraphStyle s = paragraphStyles.get(name);
		if(s==null){
			String[] names = name.split("\\.");
			if(names.length>1){
				s=paragraphStyles.get(names[1]);
				if(s==null)
					s = paragraphStyles.get(names[0]);
			}
		}
		return s;
	}
	public void applySpans(Spannable ssb, String name, int start, int end, int flag) {
		CharacterStyle cs = getCharacterStyle(name);
		if(cs!=null) {
			if(cs instanceof CompositeCharacterStyle) {
				// Members are wrapped one by one for the same reason getCharacterStyle wraps plain
				// styles.
				for(CharacterStyle style : ((CompositeCharacterStyle)cs).getStyles())
					ssb.setSpan(CharacterStyle.wrap(style), start, end, flag);
			} else
				ssb.setSpan(cs, start, end, flag);
		}
		ParagraphStyle ps = getParagraphStyle(name);
		if(ps!=null) {
			if(ps instanceof ParagraphStyleGroup) {
				for(Iterator<ParagraphStyle> si = ((ParagraphStyleGroup)ps).iterator(); si.hasNext();)
					ssb.setSpan(si.next() , start, end, flag);
			} else
				ssb.setSpan(ps, start, end, flag);
		}
	}
}
