/*
 * A Button that reads a font path from its textFont layout attribute and loads it through
 * TypefaceCache. It keeps the path for getCustomFont, which ViewUtils.applyCustomFont reads. Only
 * the constructors with an AttributeSet read attributes; the Context-only one leaves the font
 * null.
 */
package com.jaldevio.commons.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.jaldevio.commons.text.TypefaceCache;

import org.apache.commons.lang3.StringUtils;

import calrolin.ir.app.R;

public class ButtonEx extends AppCompatButton {
	private String customFont;
	public ButtonEx(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    readAttributes(context, attrs);
	}
	public ButtonEx(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    readAttributes(context, attrs);
	}
	public ButtonEx(Context context) {
	    super(context);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonEx);
		customFont =a.getString(R.styleable.ButtonEx_textFont);
		// A font that fails to load is only logged, and the button keeps its default typeface, but
		// the path is still kept for getCustomFont.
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
}
