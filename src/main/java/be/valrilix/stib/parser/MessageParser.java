/*
 * Reads one notice from XML: the id comes from the id attribute of <message>, and the title and
 * content come from its children with those names. With no <message> an empty Notice is returned;
 * with several, later values overwrite earlier ones.
 */
package be.valrilix.stib.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import be.valrilix.stib.model.Notice;

/**
 * Notice parser
 */
public class MessageParser extends XmlParser<Notice> {

	/**
	 * Creates a new message parser.
	 */
	public MessageParser() {
	}

	@Override
	protected Notice parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseMessage(parser);
	}

	protected Notice parseMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Single instance
		Notice mess = new Notice();
		while (!isEndDocument()) {
			if (isStartTag("message")) {
				// A missing or non-numeric id attribute makes Long.parseLong throw
				// NumberFormatException, which ends the parse.
				mess.setId(Long.parseLong(parser.getAttributeValue(null, "id")));
				while (!isEndTag("message")) {
					if (isAtStartTag() && !parser.isEmptyElementTag()) {
						String name = parser.getName();
						if ("title".equals(name)) {
							mess.setTitle(parser.nextText());
						} else if ("content".equals(name)) {
							mess.setContent(parser.nextText());
						}
					}
				}
			}
			parser.next();
		}
		return mess;
	}
}
