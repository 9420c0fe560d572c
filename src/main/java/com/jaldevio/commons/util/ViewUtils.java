/*
 * Walks a view tree depth-first and changes each TextView it reaches: it scales or sets the text
 * size in pixels, sets a typeface, or swaps the font-name prefix of views that report their font
 * through a getCustomFont method. Only ViewGroups are descended into and only TextView leaves are
 * changed; other views are passed over.
 */
package com.jaldevio.commons.util;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldevio.commons.text.TypefaceCache;

import java.io.File;
import java.lang.reflect.Method;

import calrolin.ir.app.R;

public class ViewUtils {

	/**
	 * The first call on a view stores its pixel size under the R.id.text_size tag, and later calls
	 * scale from that stored size, so factors do not compound: 20px with factor 1.5 gives 30px,
	 * and a later factor 2 gives 40px, not 60px.
	 */
	public static void scaleTextSize(View root, float factor) {
			if (root instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) root;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					scaleTextSize(viewGroup.getChildAt(i), factor);
				}
			} else if (root instanceof TextView) {
				TextView textView = (TextView) root;
				float baseSize;
				if (textView.getTag(R.id.text_size) != null)
					baseSize = (Float) textView.getTag(R.id.text_size);
				else
					baseSize = textView.getTextSize();
				textView.setTag(R.id.text_size, baseSize);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * factor);
			}
	}

	/**
	 * Finds getCustomFont by reflection, so it acts on ButtonEx, EditTextEx, TextViewEx or any
	 * TextView with that method; for others the lookup throws and the error is only printed. The
	 * part before the first underscore is replaced, as a regular expression, with codeName:
	 * "fonts/a_bold.ttf" with codeName "b" gives dir "fonts", fileName "/a_bold.ttf" and prefix
	 * "/a", and yields "fonts/b_bold.ttf". Names without ".ttf" are left alone. The view's stored
	 * name is not changed, so each call starts from the layout's font.
	 */
	public static void applyCustomFont(View root, String codeName) {
		if (root instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) root;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				applyCustomFont(viewGroup.getChildAt(i), codeName);
			}
		} else if (root instanceof TextView) {
			TextView tv = (TextView)root;
	        try {
	        	Method m = tv.getClass().getMethod("getCustomFont");
	        	if(m != null) {
	        		String customFont = (String)(m.invoke(tv));
	        		int separatorIndex=customFont.lastIndexOf("/");
	        		String dir = customFont.substring(0, separatorIndex);
	        		String fileName = customFont.substring(separatorIndex);
	        		int extensionIndex = fileName.indexOf(".ttf");
	        		if(extensionIndex>0) {
		        		String[] fontNameParts = fileName.substring(0,extensionIndex).split("_");
		        		String prefix = fontNameParts[0];
	        			customFont = dir + File.separator + fileName.replaceAll(prefix, codeName);
	        	        tv.setTypeface(TypefaceCache.getInstance().getTypeface(tv.getContext(), customFont));
	        		}
	        	}
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
		}
	}

	public static void setViewTypeface(View root, Typeface tf) {
		if (root instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) root;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				setViewTypeface(viewGroup.getChildAt(i), tf);
			}
		} else if (root instanceof TextView) {
			TextView textView = (TextView) root;
			textView.setTypeface(tf);
		}
	}
	
	/**
	 * Sets an absolute pixel size and leaves the R.id.text_size tag alone, so a later
	 * scaleTextSize still scales from the size stored before.
	 */
	public static void setTextSize(View root, float size) {
		if (root instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) root;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++)
				setTextSize(viewGroup.getChildAt(i), size);
		} else if (root instanceof TextView) {
			TextView textView = (TextView) root;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
