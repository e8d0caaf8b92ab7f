/*
 * Reads news items from an RSS feed one at a time through XmlListParser's iteration.
 * advanceToStart puts the parser on the first <channel> inside <rss>. Each parseRssItem call then
 * reads forward to the next <item> that has a start date and returns it as a News, or returns null
 * at the end of the channel. Descriptions lose their img tags, and their line breaks become HTML
 * breaks.
 */
package be.valrilix.stib.parser;

import be.valrilix.stib.model.News;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * RSS alerts parser.
 */
public class RssParser extends XmlListParser<News> {
	/**
	 * Cutoff for end dates: an item's end date later than this is treated as absent.
	 */
	private static final Date FAR_FUTURE_DATE = new GregorianCalendar(2500, 1, 1).getTime();
	private static final Pattern IMG_TAG_PATTERN = Pattern.compile("<\\s*/?\\s*img[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches horizontal whitespace before a newline and all whitespace after it, so "a  \n\n  b"
	 * becomes "a<br /><br />b": a run of blank lines collapses into a single break pair.
	 */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("[ \\t\\x0B\\f\\r]*\n\\s*");
	/**
	 * The pattern uses kk, the 1 to 24 hour field, and English day and month names through
	 * Locale.US.
	 */
	private final DateFormat dateFormat;

	/**
	 * Creates a new RSS alerts parser.
	 */
	public RssParser() {
		// Date format used in the RSS feed
		dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z", Locale.US);
	}

	private Date parseDate(String date) throws ParseException {
		// Replace time zone names by numeric offsets
		if (date.endsWith("CET")) {
			date = date.replace("CET", "+0100");
		} else if (date.endsWith("CEST")) {
			date = date.replace("CEST", "+0200");
		}
		// Other zone names are left to the z pattern; a string that does not fit the pattern
		// throws ParseException.
		return dateFormat.parse(date);
	}

	@Override
	protected boolean advanceToStart(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Returns true with the parser on the <channel> start tag, or false if the document ends
		// without one.
		while (!isEndDocument()) {
			if (isStartTag("rss")) {
				while (!isEndTag("rss")) {
					if (isStartTag("channel")) {
						return true;
					}
				}
			}
			parser.next();
		}
		return false;
	}

	@Override
	protected News parseItem(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		return parseRssItem(parser);
	}

	protected News parseRssItem(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		// Items without a start date are skipped and the search goes on; reaching </channel>
		// returns null, which the iterator takes as the end of the list.
		while (!isEndTag("channel")) {
			if (isStartTag("item") && !parser.isEmptyElementTag()) {
				// Valid item
				News item = new News();
				while (!isEndTag("item")) {
					if (isAtStartTag() && !parser.isEmptyElementTag()) {
						switch (parser.getName()) {
							case "title":
								item.setTitle(parser.nextText());
								break;
							case "link":
								// The link text is stored as the item summary.
								item.setSummary(parser.nextText());
								break;
							case "description":
								String details = parser.nextText();
								// Remove img tags
								details = IMG_TAG_PATTERN.matcher(details).replaceAll("");
								// Turn line breaks into HTML breaks
								item.setDetails(LINE_BREAK_PATTERN.matcher(details).replaceAll("<br /><br />"));
								break;
							case "guid":
								item.setId(parser.nextText());
								break;
							case "ev:startdate":
								item.setStartDate(parseDate(parser.nextText()));
								break;
							case "ev:enddate":
								item.setEndDate(parseDate(parser.nextText()));
								break;
							default:
								skipElement();
						}
					}
				}
				if (item.getStartDate() != null) {
					// Return only items with a start date
					Date d = item.getEndDate();
					// An end date before the start, or past the cutoff, is treated as absent; an
					// end date equal to the start is kept.
					if (d != null && (d.before(item.getStartDate()) || d.after(FAR_FUTURE_DATE))) {
						// Ignore end date
						item.setEndDate(null);
					}
					return item;
				}
			}
		}
		return null;
	}
}
