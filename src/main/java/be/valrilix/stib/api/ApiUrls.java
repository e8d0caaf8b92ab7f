/*
 * Builds the request URLs for the transit web API, the lines JSON file and the RSS feed. Each URL
 * carries a language code that selectLanguage picks from the device locale. Every format uses
 * Locale.US so that numbers always use ASCII digits and a '.' decimal separator, whatever the
 * user's locale is.
 */
package be.valrilix.stib.api;

import android.os.SystemClock;

import be.valrilix.stib.model.Line;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

@SuppressWarnings("SpellCheckingInspection")
public class ApiUrls {

    /**
     * Base for every API call except the lines file and the RSS feed, which use their own hosts.
     */
    private static final String API_ENDPOINT = "http://m.stib.be/api";

    /**
     * The order matters: selectLanguage falls back to the first entry, so "fr" is the default for
     * any unsupported locale.
     */
    private static final String[] SUPPORTED_LANGUAGES = {"fr", "nl"};
    // Languages of the RSS feed
    private static final String[] RSS_LANGUAGES = SUPPORTED_LANGUAGES;

    public static String getLanguage() {
        return selectLanguage(SUPPORTED_LANGUAGES);
    }

    /**
     * Coordinates are written with six decimals, e.g. latitude 50.8466 becomes "50.846600".
     */
    public static String getClosestStopsUrl(double latitude, double longitude) {
        return String.format(Locale.US, "%1$s/getclosestops.php?1=1&latitude=%2$.6f&longitude=%3$.6f&lang=%4$s", API_ENDPOINT, latitude, longitude, selectLanguage(SUPPORTED_LANGUAGES));
    }

    public static String getItineraryUrl(int lineNumber, Line.VehicleKind kind, int direction) {
        // The rnd parameter is the elapsed time since boot, so calls made at different
        // milliseconds produce different URLs.
        return String.format(Locale.US, "%1$s/getitinerary.php?1=1&line=%2$d&mode=%3$s&iti=%4$d&lang=%5$s&rnd=%6$d",
                API_ENDPOINT,
                lineNumber,
                kind,
                direction,
                selectLanguage(SUPPORTED_LANGUAGES),
                SystemClock.elapsedRealtime()
        );
    }

    public static String getWaitingTimesUrl(int lineNumber, Line.VehicleKind kind, int direction, int haltId) {
        // %5$04d pads the halt id to four digits, e.g. 42 becomes "0042"; ids of five or more
        // digits are written in full.
        return String.format(Locale.US, "%1$s/getwaitingtimes.php?1=1&line=%2$d&mode=%3$s&iti=%4$d&halt=%5$04d&lang=%6$s&rnd=%7$d",
                API_ENDPOINT,
                lineNumber,
                kind,
                direction,
                haltId,
                selectLanguage(SUPPORTED_LANGUAGES),
                SystemClock.elapsedRealtime()
        );
    }

    public static String getSearchUrl(String query) throws UnsupportedEncodingException {
        // URLEncoder applies form encoding, so a query such as "Gare du Midi" is sent as
        // "Gare+du+Midi".
        return String.format(Locale.US, "%1$s/search.php?query=%2$s&lang=%3$s", API_ENDPOINT, URLEncoder.encode(query, "UTF-8"), selectLanguage(SUPPORTED_LANGUAGES));
    }

    /**
     * Selects the appropriate language to use among the supported ones, according to the current locale.
     *
     * @param supportedLanguages The list of supported languages. First in the list is default.
     * @return A supported language.
     */
    private static String selectLanguage(String[] supportedLanguages) {
        // Only the language part of the locale is compared, so "nl_BE" and "nl_NL" both match
        // "nl".
        String language = Locale.getDefault().getLanguage();
        for (String supportedLang : supportedLanguages) {
            if (supportedLang.equals(language)) {
                return language;
            }
        }
        // Reached for any unmatched locale, e.g. "en" yields "fr"; the array must not be empty or
        // this index throws.
        return supportedLanguages[0];
    }

    public static String getLinesUrl() {
        // Unlike the other URLs, this one takes its host from the literal argument instead of
        // API_ENDPOINT.
        return String.format(Locale.US, "%1$s/lines_%2$s.json", "http://lines.example/", selectLanguage(SUPPORTED_LANGUAGES));
    }

    public static String getScheduleUrl(int lineNumber, Line.VehicleKind kind, int direction, int haltId) {
        return String.format(Locale.US, "%1$s/getschedule.php?1=1&line=%2$d&mode=%3$s&iti=%4$d&halt=%5$04d&lang=%6$s",
                API_ENDPOINT,
                lineNumber,
                kind,
                direction,
                haltId,
                selectLanguage(SUPPORTED_LANGUAGES)
        );
    }

    public static String getMessageUrl() {
        return String.format(Locale.US, "%1$s/getmessage.php?lang=%2$s", API_ENDPOINT, selectLanguage(SUPPORTED_LANGUAGES));
    }

    public static String getRssUrl() {
        // Uses RSS_LANGUAGES, which currently holds the same array as the API languages, so the
        // feed language always matches the API language.
        return String.format(Locale.US, "http://www.stib.be/irj/go/km/docs/STIB-MIVB/INTERNET/RSS/travaux-werken_%1$s.xml", selectLanguage(RSS_LANGUAGES));
    }
}
