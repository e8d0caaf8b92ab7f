/*
 * Reads the ordered stops of one line direction from XML into an Itinerary of StopLinks, each
 * linking a halt to the halt of the preceding <stop> element. Links are kept only for halts with a
 * non-zero id, and the coordinates index fills in missing locations. After the document, a final
 * link to the line's destination is appended when that destination is known and the last stop is
 * not it.
 */
package be.valrilix.stib.parser;

import android.text.TextUtils;

import be.valrilix.stib.model.CoordinatesIndex;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Itinerary;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.StopLink;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Itinerary parser.
 */
public class StopsParser extends XmlParser<Itinerary> {
	/**
	 * Used to fill coordinates missing from the XML, for parsed stops and for the appended
	 * destination.
	 */
	private final CoordinatesIndex locations;
	private final Direction direction;
	private final LineDetails line;

	/**
	 * Creates a new stops parser.
	 * 
	 * @param locations
	 * @param dir
	 * @param details
	 */
	public StopsParser(CoordinatesIndex locations, Direction dir, LineDetails details) {
		this.locations = locations;
		direction = dir;
		line = details;
	}

	@Override
	protected Itinerary parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseStops(parser);
	}

	protected Itinerary parseStops(XmlPullParser parser) throws IOException, XmlPullParserException {
		Itinerary itinerary = new Itinerary();
		// State
		Halt last = null;
		while (!isEndDocument()) {
			if (isStartTag("stops")) {
				while (!isEndTag("stops")) {
					if (isAtStartTag() && !parser.isEmptyElementTag()) {
						String name = parser.getName();
						if ("unavailabilityMessage".equals(name)) {
							itinerary.setMessage(parser.nextText());
						} else if ("stop".equals(name)) {
							StopLink link = new StopLink();
							link.setPrevious(last);
							// Create intermediate object
							last = new Halt();
							link.setStop(last);
							while (!isEndTag("stop")) {
								// An empty presence marker, <present/>, still marks the link present
								if (isAtStartTag() && (!parser.isEmptyElementTag() || "present".equals(parser.getName()))) {
									switch (parser.getName()) {
										case "id":
											try {
												// An unparseable id leaves the id unset, so the stop
												// is not added below.
												last.setId(parseNumber(parser.nextText()));
											} catch (Exception e) {
												// Ignored
											}
											break;
										case "name":
											last.setName(parser.nextText());
											break;
										case "present":
											link.setPresent(true);
											// Consumes events up to the element's end tag, for
											// both the empty and the non-empty form.
											skipElement();
											break;
										case "latitude":
											String value = parser.nextText();
											// Empty text leaves the coordinate unset so the index
											// can fill it below; non-numeric text throws
											// NumberFormatException.
											if (!TextUtils.isEmpty(value)) {
												last.setLatitude(Double.parseDouble(value));
											}
											break;
										case "longitude":
											value = parser.nextText();
											if (!TextUtils.isEmpty(value)) {
												last.setLongitude(Double.parseDouble(value));
											}
											break;
										default:
											skipElement();
									}
								}
							}
							if (last.getId() != 0) {
								// Fill geographic information
								if (!last.hasLocation()) {
									locations.fillCoordinates(last);
								}
								itinerary.getItems().add(link);
							}
						} else {
							skipElement();
						}
					}
				}
			}
			parser.next();
		}
		// Append the destination stop if the last parsed stop is not it
		int dest = line != null ? line.getDestinationId(direction) : 0;
		// No extra link when nothing was parsed, no destination is known, or the last stop
		// already is it.
		if (last != null && dest != 0 && last.getId() != dest) {
			StopLink link = new StopLink();
			link.setPrevious(last);
			last = new Halt();
			link.setStop(last);
			// Example: if the stops end at id 1200 and the destination id for this direction is
			// 1250, a link from 1200 to 1250 is added, named after the route.
			last.setId(dest);
			last.setName(line.getRoute(direction).getName());
			locations.fillCoordinates(last);
			itinerary.getItems().add(link);
		}
		return itinerary;
	}
}
