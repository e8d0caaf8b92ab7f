/*
 * Formats model values into display text: line and stop titles with a bold line label, distances,
 * and a coordinate string with an optional name, plus accent stripping used for search keys.
 */
package be.valrilix.stib.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import be.valrilix.stib.R;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;

import java.util.Locale;

public class FormatUtils {

	/**
	 * Only the leading line label is bolded; its length marks the span end because the format puts
	 * it first.
	 */
	public static CharSequence buildLineTitle(Resources res, Line line) {
		String lineTrackerNumber = line.toString();
		String title = String.format(Locale.getDefault(), "%s - %s", lineTrackerNumber, res.getString(R.string.line_info));
		SpannableString spannableTitle = new SpannableString(title);
		spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, lineTrackerNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableTitle;
	}
	
	/**
	 * Same bolding as buildLineTitle, with the label and stop name separated by two spaces.
	 */
	public static CharSequence buildStopTitle(LineRoute lineStop) {
		String lineTrackerNumber = lineStop.getLine().toString();
		String title = String.format(Locale.getDefault(), "%s  %s", lineTrackerNumber, lineStop.getName());
		SpannableString spannableTitle = new SpannableString(title);
		spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, lineTrackerNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableTitle;
	}
	
	/**
	 * From 1000 m up, one decimal in km using the default locale's decimal mark: 1530 gives 1.5km.
	 * Below that, meters are rounded, so 999.6 prints 1000m rather than km.
	 */
	public static String formatDistance(float distance) {
		if (distance >= 1000f) {
			return String.format(Locale.getDefault(), "%1$.1fkm", distance / 1000);
		} else {
			return String.format(Locale.getDefault(), "%1$dm", Math.round(distance));
		}
	}
	
	/**
	 * Locale.US forces a dot as decimal mark so the comma stays the only separator between
	 * latitude and longitude; a null halt gives an empty string.
	 */
	public static String formatLocation(Halt halt) {
		if (halt == null) {
			return "";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// From API 15 on, the URL-encoded halt name is appended in parentheses.
			return String.format(Locale.US, "%1$f,%2$f(%3$s)", halt.getLatitude(), halt.getLongitude(), Uri.encode(halt.getName()));
		} else {
			return String.format(Locale.US, "%1$f,%2$f", halt.getLatitude(), halt.getLongitude());
		}
	}

	// Maps Latin-1 and Latin Extended-A characters to their unaccented form
	public static String removeAccents(String text) {
		int length = text.length();
		char[] clean = new char[length];
	    for (int i = 0; i < length; i++) {
	    	int c = text.charAt(i);
	        // Only chars from U+00C0 to U+017F are looked up, at index c - 0xC0 in the table; all
	        // others pass through unchanged, and the output keeps the input length.
	        if ((c >= '\u00c0') && (c <= '\u017f')) {
	        	c = "AAAAAAACEEEEIIIIDNOOOOO\u00d7\u00d8UUUUYI\u00dfaaaaaaaceeeeiiii\u00f0nooooo\u00f7\u00f8uuuuy\u00feyAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF".charAt(c - '\u00c0');
	        }
	        clean[i] = (char) c; 
	    }
	    return new String(clean);
	}
	
}
