package be.valrilix.stib.util;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

/**
 * Utility methods to help working with NFC interactions.
 */
public class NfcUtils {

    /**
     * Enables Android Beam for the given activity with the given {@link UriProvider}.
     */
    public static boolean enableBeam(Activity activity, final UriProvider provider) {
        boolean result = false;
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Returns false without NFC hardware. The provider is called at beam time, and a null URI
        // sends no message.
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
                @Override
                public NdefMessage createNdefMessage(NfcEvent event) {
                    NdefMessage result = null;
                    Uri uri = provider.getUri();
                    if (uri != null) {
                        NdefRecord[] records = new NdefRecord[]{
                                NdefRecord.createUri(uri)
                        };
                        result = new NdefMessage(records);
                    }
                    return result;
                }
            }, activity);
            result = true;
        }
        return result;
    }

    public interface UriProvider {

        /**
         * Returns the URI that will be transmitted on Android Beam.
         */
        Uri getUri();
    }
}
