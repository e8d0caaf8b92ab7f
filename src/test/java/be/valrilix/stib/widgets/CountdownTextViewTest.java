/*
 * Checks how CountdownTextView shows a number of minutes: the text and content description, a
 * colour that changes between bands (5, 6 and 16 each give a different one), the marker shown for
 * zero, and a blank for Integer.MAX_VALUE. Passing true to setMinutes animates the change, so the
 * test idles the main looper before reading the result.
 */
package be.valrilix.stib.widgets;

import android.os.Looper;
import android.view.ContextThemeWrapper;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;

import java.time.Duration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CountdownTextViewTest extends AppTestCase {

	@Test
	public void minutesInColourBandsArrowsForNowBlankWhenUnknown() {
		// Themed with the app's style so that the view's theme attributes resolve.
		CountdownTextView view = new CountdownTextView(new ContextThemeWrapper(app, R.style.Theme_Stib));
		view.setMinutes(5, false);
		assertEquals("5", view.getText().toString());
		assertEquals("5 minutes", view.getContentDescription().toString());
		assertEquals(0xffd32f2f, view.getCurrentTextColor());
		view.setMinutes(16, false);
		assertEquals(0x8a000000, view.getCurrentTextColor());
		view.setMinutes(6, true);
		// The animated change only lands once the main looper has run for long enough; one second
		// covers it here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("6", view.getText().toString());
		assertEquals(0xffef6c00, view.getCurrentTextColor());
		view.setMinutes(0, false);
		assertEquals("\u2193\u2193", view.getText().toString());
		view.setMinutes(Integer.MAX_VALUE, false);
		assertEquals("", view.getText().toString());
		// An unknown value clears the content description as well as the text.
		assertNull(view.getContentDescription());
		// The first value after none shows at once, without counting down from none
		view.setMinutes(7, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("7", view.getText().toString());
	}
}
