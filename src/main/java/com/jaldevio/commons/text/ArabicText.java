package com.jaldevio.commons.text;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;

import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Helpers for searching, normalizing and highlighting Arabic-script text.
 */
public class ArabicText {

	public static class HighlightSpan extends BackgroundColorSpan {
		public HighlightSpan(int color) {
			super(color);
		}
	}

	public static String stripDiacritics(String text) {
		// NFD splits composed characters into base plus combining marks (\p{Mn}), which are then
		// removed; "é" becomes "e".
		text = Normalizer.normalize(text, Normalizer.Form.NFD);
		text = text.replaceAll("\\p{Mn}", "");
		return text;
	}

	public static String toZwnj(String text) {
		return text != null ? text.replace('\u200F', '\u200C') : text;
	}

	public static String replaceMarksWithSpace(String text) {
		return text != null ? text.replaceAll("\u200C\u200E\u200F", " ") : text;
	}

	public static String normalizeArabicLetters(String text) {
		if (text != null) {
			char[] chars = text.toCharArray();
			for (int i = 0, len = chars.length; i < len; ++i) {
				// A char found in the first table becomes the char at the same index in the
				// second, so both tables must stay the same length and order.
				int index = "\u0622\u0623\u0625\u0626\u0649\u064A\u0624\u0643\u0629".indexOf(chars[i]);
				if (index >= 0) {
					chars[i] = "\u0627\u0627\u0627\u06CC\u06CC\u06CC\u0648\u06A9\u0647".charAt(index);
				}
			}
			return String.valueOf(chars);
		}
		return text;
	}

	public static String normalizeForSearch(String string, boolean lowerCase) {
		// Letters are folded only when lowerCase is true; mark replacement always runs. Null is
		// returned as is.
		return string != null ? replaceMarksWithSpace((lowerCase ? normalizeArabicLetters(string.toLowerCase()) : string)) : string;
	}

	public static char normalizeChar(char c) {
		// Same table as normalizeArabicLetters plus three trailing entries that map to spaces.
		// Keep both tables aligned.
		int index = "\u0622\u0623\u0625\u0626\u0649\u064A\u0624\u0643\u0629\u200C\u200E\u200F".indexOf(c);
		return index >= 0 ? "\u0627\u0627\u0627\u06CC\u06CC\u06CC\u0648\u06A9\u0647   ".charAt(index) : c;
	}

	/**
	 * Count of word boundaries kept on each side of a highlight in excerpts.
	 */
	private static int contextWords = 5;

	private static int defaultMaxLength = 200;

	/**
	 * Returns 1 for left-to-right characters, -1 for right-to-left ones and 0
	 * for all others
	 */
	public static int getDirection(final char c) {
		switch (Character.getDirectionality(c)) {
		case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
		case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
		case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
			return 1;
		case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
		case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
		case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
		case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
			return -1;
		}

		return 0;
	}

	public static String toAsciiDigits(String input) {
		char[] chars = input.toCharArray();
		char c;
		StringBuffer sb = new StringBuffer();
		for (int i = 0, n = chars.length; i < n; ++i) {
			c = chars[i];

			// Shifts both digit ranges by offset: 0x6F3 and 0x663 both become '3'.
			if (c >= 0x6F0 && c <= 0x6F9) {
				c = (char) (c - 0x6F0 + '0');
			} else if (c >= 0x660 && c <= 0x669) {
				c = (char) (c - 0x660 + '0');
			}

			sb.append(c);
		}
		return sb.toString();
	}

	public static char toPersianDigit(final char input) {
		// '7' becomes 0x6F7. Any other char is returned unchanged.
		return input >= '0' && input <= '9' ? (char) (input - '0' + 0x6F0)
				: input;
	}

	/**
	 * Converts ASCII digits to Persian ones while the current direction,
	 * taken from the last strong character, is right-to-left
	 */
	public static String applyDirection(final String input, int direction) {
		try {
			char[] chars = input.toCharArray();
			char c;
			StringBuffer sb = new StringBuffer();
			for (int i = 0, n = chars.length; i < n; ++i) {
				c = chars[i];

				// A char is written using the direction in force before it, then only strong chars
				// update it. applyDirection("ab 12", -1) keeps "12" because 'a' switched to
				// left-to-right.
				sb.append(direction == -1 ? toPersianDigit(c) : c);

				int d = getDirection(c);

				if (d != 0)
					direction = d;
			}
			return sb.toString();
		} catch (Exception e) {
		}

		return input;
	}

	public static String applyDirectionState(final String input,
			final MutableInt direction) {
		char[] chars = input.toCharArray();
		StringBuffer sb = new StringBuffer();

		for (char c : chars) {
			// Same rule as applyDirection, with the direction read from and written to the passed
			// object.
			sb.append(direction.intValue() == -1 ? toPersianDigit(c) : c);

			int d = getDirection(c);

			if (d != 0)
				direction.setValue(d);
		}

		return sb.toString();
	}

	/**
	 * Removes diacritics and normalizes Arabic or Persian letters
	 * 
	 * @param text
	 *            input text
	 * @return cleaned up text
	 */
	public static String simplify(String text) {
		return normalizeForSearch(stripDiacritics(text), true);
	}

	/**
	 * Removes spans of a specified kind from a Spannable object
	 * 
	 * @param object
	 *            spannable object
	 * @param spanClass
	 *            span class to remove
	 * @param <T>
	 *            span type
	 * @return The cleaned up spannable object reference
	 */
	public static <T> Spannable removeSpans(Spannable object,
			Class<T> spanClass) {
		Object[] spans = object.getSpans(0, object.length(), spanClass);

		for (Object span : spans) {
			object.removeSpan(span);
		}
		return object;
	}

	/**
	 * Returns [start, end) of the first match at or after startFrom. Source nonspacing marks are
	 * skipped, and chars are compared via normalizeChar. (0,0) means no match.
	 */
	public static Pair<Integer, Integer> findNormalizedMatch(
			CharSequence source, String substring, int startFrom) {
		int matched = 0;

		if (!StringUtils.isEmpty(source) && !StringUtils.isEmpty(substring)) {
			int count = source.length();
			int targetCount = substring.length();
			int start = startFrom;
			int end = startFrom;

			while (end <= count) {
				if (matched >= targetCount) {

					// Trailing marks right after the match are included so the highlight covers
					// them.
					while(end < count && Character.getDirectionality(source.charAt(end)) == Character.DIRECTIONALITY_NONSPACING_MARK)
						end++;
					
					return new Pair<Integer, Integer>(start, end);
				}

				if (end >= count)
					break;

				Character ch = source.charAt(end);

				if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_NONSPACING_MARK) {
					end++;
					continue;
				}

				Character targetChar = substring.charAt(matched);

				if (normalizeChar(ch) == normalizeChar(targetChar)) {
					if (matched == 0)
						start = end;

					++end;
					++matched;
				} else {
					// retry from the character after the start of a partial match
					if (matched > 0)
						end = start + 1;
					else
						++end;
					matched = 0;
				}
			}
		}

		return new Pair<Integer, Integer>(0, 0);
	}

	/**
	 * Finds all matches of the substring in Arabic or Persian text and applies
	 * highlight span to them in a SpannableStringBuilder object
	 * 
	 * @param text
	 *            input text
	 * @param substring
	 *            query text to find all matches of it
	 * @return SpannableStringBuilder object which provides highlight span for
	 *         all matches
	 */
	public static CharSequence highlightMatches(CharSequence text,
			String substring, int color) {

		SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(text);

		int start = 0;
		Pair<Integer, Integer> result;

		// Stops on (0,0), whose second is not greater than first. Each search resumes at the
		// previous end, so matches never overlap.
		while ((result = findNormalizedMatch(text, substring, start)).second > result.first) {
			ssb.setSpan(new HighlightSpan(color), result.first, result.second,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			start = result.second;
		}

		return ssb;
	}

	/**
	 * Creates an excerpt around highlight matches in Arabic or Persian text
	 * 
	 * This method begins by creating a SpannableStringBuilder from a CharSequence text.
	 * Then it loops through highlight matches and marks their surrounding words
	 * within the "contextWords" value of this class.
	 * After that it finds word boundaries around them and combines them together
	 * returning an excerpt.
	 * 
	 * @param text
	 *            original text (CharSequence or String)
	 * @param substring
	 *            query string for highlight matches
	 * @param maxLength
	 *            maximum length for the excerpt, must be greated than zero (it
	 *            is not enforced)
	 * @return CharSequence of excerpted text of maximum specified length
	 * 
	 *         This is done using normalized equality checks, so the highlight
	 *         spans might not be precise, depending on the context.
	 */
	public static CharSequence excerptAroundMatches(CharSequence text,
			String substring, int maxLength, int color) {
		SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(text);
		int start = 0;
		Pair<Integer, Integer> result;
		boolean hl = false;

		while ((result = findNormalizedMatch(text, substring, start)).second > result.first) {
			hl = true;
			ssb.setSpan(new HighlightSpan(color), result.first, result.second,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			start = result.second;
		}
		CharSequence sb;

		// Without any match the result is empty, even for non-empty text.
		if (hl == false) {
			sb = "";
		} else if (ssb.length() > maxLength) {
			sb = new SpannableStringBuilder();
			int rebuilt = 0;

			Locale arabic = new Locale("ar-AE");
			BreakIterator words = java.text.BreakIterator.getWordInstance(arabic);

			String s = ssb.toString();
			words.setText(s);
			int previous;
			HighlightSpan[] spans = ssb.getSpans(0, ssb.length(),
					HighlightSpan.class);

			for (HighlightSpan span : spans) {
				int end = ssb.getSpanStart(span);
				// Walks back up to contextWords boundaries, never before the already emitted part.
				// A highlight inside that part continues from rebuilt so no text repeats.
				if (end > rebuilt) {
					previous = end;
					// only boundaries more than one character apart count as words
					int k = 0;
					while (k < contextWords) {
						int nextTo = words.preceding(previous);
						if (nextTo == BreakIterator.DONE || nextTo < rebuilt)
							break;
						if(Math.abs(previous - nextTo) > 1)
							k++;
						previous = nextTo;
					}
				} else
					previous = rebuilt;

				end = ssb.getSpanEnd(span);
				int k = 0;
				// Walks forward up to contextWords boundaries past the highlight end.
				while (k < contextWords) {
					int nextTo = words.following(end);
					if (nextTo == BreakIterator.DONE)
						break;
					if(Math.abs(nextTo - end) > 1)
						k++;
					end = nextTo;
				}

				if (end > previous) {
					if (sb.length() >= 0 && previous > rebuilt)
						((SpannableStringBuilder) sb).append(" ... ");

					int p = sb.length();
					((SpannableStringBuilder) sb).append(ssb, previous, end);

					TextUtils.copySpansFrom(ssb, previous, end,
							HighlightSpan.class, (SpannableStringBuilder) sb, p);
				}
				rebuilt = end;
			}

			// With maxLength 200, 150 chars emitted and a 1000-char text, remaining is 50, so the
			// tail starts at the first word boundary after index 950.
			int remaining = maxLength - sb.length();

			if (ssb.length() - rebuilt > remaining) {
				((SpannableStringBuilder) sb).append(" ... ");
			} else {
				remaining = ssb.length() - rebuilt;
			}

			if (remaining > 0) {
				// A tail that fits starts right at the emitted end.
				int nextTo = remaining == ssb.length() - rebuilt ? rebuilt : words.following(ssb.length() - remaining);
				if (nextTo != BreakIterator.DONE)
					((SpannableStringBuilder) sb).append(ssb, nextTo,
							ssb.length());
				else
					((SpannableStringBuilder) sb).append(ssb, rebuilt,
							ssb.length());
			}
		} else {
			// Text within maxLength is returned whole, with its highlights.
			sb = ssb;
		}

		return sb;
	}

}
