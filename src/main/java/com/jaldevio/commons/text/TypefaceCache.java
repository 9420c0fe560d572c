/*
 * Caches Typeface objects created from application assets, keyed by asset path, in one lazily
 * built shared instance; getTypeface creates a font on the first request for a path and reuses it
 * afterwards.
 */
package com.jaldevio.commons.text;

import android.content.Context;
import android.graphics.Typeface;

import java.util.LinkedHashMap;

public final class TypefaceCache {

	private static TypefaceCache instance;

	public synchronized static TypefaceCache getInstance() {
		if(instance == null) {
			instance = new TypefaceCache();
		}
		return instance;
	}
	
	private LinkedHashMap<String, Typeface> typefaces;
	
	private TypefaceCache() {
		typefaces = new LinkedHashMap<String, Typeface>();
	}
	
	public Typeface getTypeface(Context context, String name) {
		Typeface tf = typefaces.get(name);
		// With a null context an uncached name returns null and nothing is stored, so a later call
		// with a context still loads it.
		if (tf == null && context != null) {
			tf = Typeface.createFromAsset(context.getAssets(), name);
			typefaces.put(name, tf);
		}
		return tf;
	}
	
}
