package android.support.v7.widget;

/**
 * App class kept in this package, where it can reach the menu popup of a {@link PopupMenu}.
 */
public class PopupMenuUtils {

	/**
	 * Makes the popup menu show its items' icons, which it hides by default.
	 */
	public static void setForceShowIcon(PopupMenu popupMenu, boolean forceShowIcon) {
		popupMenu.mPopup.setForceShowIcon(forceShowIcon);
	}
}
