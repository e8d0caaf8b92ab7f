package be.valrilix.stib;

/**
 * Attribute arrays read from the current theme with obtainStyledAttributes; the callers read them
 * by index, so the order of each array must not change.
 */
public final class Styleables {

	private Styleables() {
	}

	public static final class TextColorAttrs {

		/**
		 * 0: secondary text color (halt name line), 1: tertiary text color (distance in the
		 * nearby list).
		 */
		public static final int[] TextColors = {
				android.R.attr.textColorSecondary,
				android.R.attr.textColorTertiary
		};

		/**
		 * 0: color of the selected or nearby stop, 1: color of the other stops, 2: whether the
		 * selected stop is shown.
		 */
		public static final int[] ItineraryAdapter = {
				R.attr.colorAccent,
				android.R.attr.textColorPrimary,
				R.attr.showSelection
		};

		private TextColorAttrs() {
		}
	}
}
