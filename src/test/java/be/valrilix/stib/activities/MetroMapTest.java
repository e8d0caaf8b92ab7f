/*
 * Opens the metro map from the drawer and checks that its WebView loaded a page from the app's
 * assets, and that this asset exists and holds at least one byte.
 */
package be.valrilix.stib.activities;

import android.webkit.WebView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MetroMapTest extends AppTestCase {

	@Test
	public void metroMapPageFromTheAssets() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		chooseInDrawer(activity, "Metro map");
		assertEquals("Metro map", activity.getTitle());
		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals("file:///android_asset/metro_map.html", url);
		// The asset path is the URL without its android_asset prefix; read returns -1 at once on
		// an empty stream, so one byte proves the page is not empty.
		try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(page.read() != -1);
		}
	}
}
