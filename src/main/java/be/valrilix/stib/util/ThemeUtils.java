/*
 * Tints drawables and menu icons and builds AppCompat alert dialogs whose icon is tinted on light
 * themes, as read from the current theme by isLightTheme.
 */
package be.valrilix.stib.util;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import be.valrilix.stib.R;

public class ThemeUtils {

	/**
	 * mutate() detaches a drawable from shared constant state so the color filter does not spread
	 * to other users of the same resource; SRC_IN recolors while keeping the icon's alpha. Returns
	 * the possibly new instance.
	 */
	public static Drawable tint(Drawable drawable, int color) {
		if (drawable.getConstantState() != null) {
			drawable = drawable.mutate();
		}
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}
	
	public static android.support.v7.app.AlertDialog.Builder createDialogBuilder(Context context, int iconResourceId) {
		// An id of 0 means no icon; AppCompatResources loads the drawable, vector drawables
		// included.
		Drawable icon = iconResourceId == 0 ? null : android.support.v7.content.res.AppCompatResources.getDrawable(context, iconResourceId);
		return createDialogBuilderWithIcon(context, icon);
	}

	public static android.support.v7.app.AlertDialog.Builder createDialogBuilderWithIcon(Context context, Drawable icon) {
		boolean isLightTheme = isLightTheme(context);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		if (icon != null) {
			// Icons are tinted only on light themes, with a fixed color.
			if (isLightTheme) {
				icon = tint(icon, -9079435);
			}
			builder.setIcon(icon);
		}
		return builder;
	}
	
	public static void tintMenuIcons(Menu menu, int tint) {
		int count = menu.size();
		for (int i = 0; i < count; i++) {
			MenuItem menuItem = menu.getItem(i);
			Drawable menuIcon = menuItem.getIcon();
			if (menuIcon != null) {
				Drawable tintedIcon = tint(menuIcon, tint);
				// setIcon is needed only when tint returned a mutated instance; otherwise the
				// filter was already applied to the item's own drawable.
				if (menuIcon != tintedIcon) {
					menuItem.setIcon(tintedIcon);
				}
			}
		}
	}

	private static final int[] themeAttrs = { R.attr.isLightTheme };

	public static boolean isLightTheme(Context context) {
		Theme theme = context.getTheme();
		// A theme without R.attr.isLightTheme reads as light; the TypedArray is recycled in
		// finally even if reading throws.
		TypedArray a = theme.obtainStyledAttributes(themeAttrs);
		try {
			return a.getBoolean(0, true);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Same builder without an icon, since an id of 0 skips icon loading.
	 */
	public static android.support.v7.app.AlertDialog.Builder createDefaultDialogBuilder(Context context) {
		return createDialogBuilder(context, 0);
	}

}
