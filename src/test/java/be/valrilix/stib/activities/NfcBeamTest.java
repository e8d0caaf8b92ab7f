/*
 * Checks that the waiting-times screen offers an NFC push message holding its stop link, and that
 * this link, when received, resolves to WaitingTimesActivity through the manifest. The NFC feature
 * is switched on before the activity is built, since the push callback is read from the default
 * adapter for that activity.
 */
package be.valrilix.stib.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import be.valrilix.stib.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NfcBeamTest extends AppTestCase {

	@Test
	public void waitingTimesBeamTheStopLink() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		WaitingTimesActivity activity = Robolectric.buildActivity(WaitingTimesActivity.class, WaitingTimesActivity.createIntent(app, 71, 1, 1003)).setup().get();
		// Passing null as the NFC event is enough for the callback to build its message.
		NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback().createNdefMessage(null);
		Uri uri = message.getRecords()[0].toUri();
		assertEquals(Uri.parse("http://m.stib.be/stop.php?line=71&stop=1003&iti=1"), uri);
		// The receiving phone opens it in the app
		Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, uri).addCategory(Intent.CATEGORY_DEFAULT);
		assertEquals(WaitingTimesActivity.class.getName(), app.getPackageManager().resolveActivity(received, 0).activityInfo.name);
	}
}
