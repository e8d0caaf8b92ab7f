/*
 * Base for XML pull parsers: parse creates a parser for the source, stores it in a field read by
 * the helper methods, and calls parseDocument. isEndTag advances one event before testing, while
 * the other helpers only test the current event. Loops of the form while (!isEndTag(name))
 * therefore step through an element event by event. The helpers work only after parse has set the
 * field.
 */
package be.valrilix.stib.parser;

import okio.BufferedSource;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlParser<T> implements Parser<T> {
	/**
	 * Created on first use and then shared by every XmlParser.
	 */
	private static XmlPullParserFactory factory;
	private XmlPullParser parser;
	private final NumberFormat numberFormat;

	/**
	 * Creates a new XML parser.
	 */
	public XmlParser() {
		numberFormat = NumberFormat.getIntegerInstance(Locale.US);
	}

	private static XmlPullParserFactory getFactory() throws XmlPullParserException {
		if (factory == null) {
			factory = XmlPullParserFactory.newInstance();
		}
		return factory;
	}

	@Override
	public T parse(BufferedSource source) throws IOException, XmlPullParserException {
		parser = getFactory().newPullParser();
		// A null encoding lets the pull parser detect it from the document.
		parser.setInput(source.inputStream(), null);
		return parseDocument(parser);
	}

	protected abstract T parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException;

	protected boolean isEndDocument() throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.END_DOCUMENT;
	}

	protected boolean isStartTag(String localName) throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.START_TAG && localName.equals(parser.getName());
	}

	protected boolean isAtStartTag() throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.START_TAG;
	}

	protected boolean isEndTag(String localName) throws IOException, XmlPullParserException {
		return parser.next() == XmlPullParser.END_TAG && localName.equals(parser.getName());
	}

	protected int parseNumber(String s) throws ParseException {
		// The integer instance stops at a decimal point and accepts grouping commas, so "1,234"
		// gives 1234 and "12.5" gives 12; text with no leading digits throws ParseException.
		return numberFormat.parse(s).intValue();
	}

	/**
	 * Called on a start tag, it consumes events up to the matching end tag, recursing into nested
	 * elements, and leaves the parser on that end tag.
	 */
	protected void skipElement() throws IOException, XmlPullParserException {
		int type;
		do {
			type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				skipElement();
			}
		} while (type != XmlPullParser.END_TAG);
	}
}
