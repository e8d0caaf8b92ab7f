/*
 * Checks how the network's info message reaches the main screen. With the message from
 * ApiStubServer, it shows in a snackbar and behind a toolbar item that opens it in a dialog. An
 * answer that is an empty message element shows neither. The second test answers every request
 * from its own HttpServer reached through proxyTo, and stops that server in finally so its port is
 * released even when an assertion fails.
 */
package be.valrilix.stib.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import be.valrilix.stib.AppTestCase;
import be.valrilix.stib.R;
import be.valrilix.stib.loader.RefreshingLoader;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoMessageTest extends AppTestCase {

	@Test
	public void messageInSnackbarAndDialog() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The snackbar text view exists only once the message is shown, so waiting for it orders
		// the asserts after the load.
		waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
		assertEquals("Travaux à Schuman", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
		assertTrue(menu(activity).findItem(R.id.info_message).isVisible());
		choose(activity, R.id.info_message);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Travaux à Schuman", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
		assertEquals("Les stations PARC et SCHUMAN restent desservies pendant les travaux.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void emptyMessageShowsNothing() throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			// Every path gets this same body: a message element with an id and no content.
			byte[] body = "<message id=\"0\"/>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		empty.start();
		try {
			proxyTo(empty.getAddress().getPort());
			// The metro map section loads nothing else from the server
			Intent intent = new Intent("be.valrilix.stib.intent.action.SHORTCUT_METRO_MAP").setClass(app, MainActivity.class);
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			// Until the answer is delivered and its refresh planned
			waitFor(() -> ((RefreshingLoader<?>) activity.getSupportLoaderManager().getLoader(1)).isRefreshPending());
			// These absences are checked only after the loader has delivered its answer; checked
			// earlier, they would pass before any answer had arrived.
			assertNull(activity.findViewById(R.id.snackbar_text));
			assertFalse(menu(activity).findItem(R.id.info_message).isVisible());
		} finally {
			empty.stop(0);
		}
	}
}
