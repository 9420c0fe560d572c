/*
 * Bundles character styles, at most one per concrete class, into one object that changes no paint
 * itself; StyleSpanRegistry.applySpans sets each held style as its own span.
 */
package com.jaldevio.commons.text2;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import java.util.Collection;
import java.util.HashMap;

public class CompositeCharacterStyle extends CharacterStyle {
	HashMap<Class,CharacterStyle> stylesByClass = new HashMap<Class, CharacterStyle>();
	@Override
	public void updateDrawState(TextPaint tp) {
	}
	/**
	 * A style whose class is already held replaces the old one, and the old one is returned;
	 * otherwise null comes back.
	 */
	public CharacterStyle put(CharacterStyle style) {return stylesByClass.put(style.getClass() , style);}
	public Collection<CharacterStyle> getStyles() {return stylesByClass.values();}
}
