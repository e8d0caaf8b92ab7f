/*
 * Gives a view a tooltip: from Android O the platform tooltip, and below that a short toast shown
 * on long click, placed just above or just below the view.
 */
package be.valrilix.stib.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/** Utility class that manages showing tooltips for views. */
public class TooltipUtils {
	
	public static void setTooltip(View view, final CharSequence text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			view.setTooltipText(text);
		} else {
			// Show a toast next to the view on long click
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return showTooltip(v, text);
				}
			});
		}
	}
	
	public static boolean showTooltip(View view, CharSequence text) {
		boolean result = false;
		// Empty text returns false, so the long click is not consumed.
		if (!TextUtils.isEmpty(text)) {
			int[] loc = new int[2];
			Rect r = new Rect();
			view.getLocationOnScreen(loc);
			view.getWindowVisibleDisplayFrame(r);

			Context context = view.getContext();
			int viewWidth = view.getWidth();
			int viewHeight = view.getHeight();
			int centerX = loc[0] + viewWidth / 2;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			// 48dp converted to pixels; for example, density 2.0 gives 96 px.
			int tooltipSize = (int) (48 * metrics.density);

			Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			// If the view's top is closer to the screen top than one tooltip height, the toast
			// goes below the view, otherwise one tooltip height above it. The x offset is measured
			// from the screen centre: with a 1080 px screen and the view centred at 900, the
			// offset is 900 - 540 = 360. Subtracting r.top makes y relative to the visible frame.
			if (loc[1] < tooltipSize) {
				t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, centerX - screenWidth / 2, loc[1] - r.top + viewHeight);
			} else {
				t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, centerX - screenWidth / 2, loc[1] - r.top - tooltipSize);
			}
			t.show();
			result = true;
		}
		return result;
	}

}
