/*
 * Reads a halts XML document into a list of HaltLines, each pairing a Halt with the line routes
 * that serve it. For each destination, the line number is looked up in the line map given to the
 * constructor, and that line's route for the destination's direction is added to the halt.
 * Destinations whose line or route is unknown are dropped. Kept halts have their routes sorted
 * with DESTINATION_ORDER.
 */
package be.valrilix.stib.parser;

import android.util.SparseArray;

import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.HaltLines;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Halts information parser.
 */
public class HaltsParser extends XmlParser<List<HaltLines>> {
	/**
	 * Line details keyed by line number; a number with no entry makes get return null, which drops
	 * that destination.
	 */
	private final SparseArray<LineDetails> lines;
	/**
	 * Orders the destinations of a halt by hash code.
	 */
	private static final Comparator<LineRoute> DESTINATION_ORDER = new Comparator<LineRoute>() {
		// The order is only by hash, not meaningful to users.
		private int compareRoutes(LineRoute d1, LineRoute d2) {
			// Integer.compare avoids the overflow that subtracting two large hash codes could
			// cause. Routes with equal hashes compare as equal and, because Collections.sort is
			// stable, keep the order they were read in.
			return Integer.compare(d1.hashCode(), d2.hashCode());
		}

		@Override
		public int compare(LineRoute o1, LineRoute o2) {
			return compareRoutes(o1, o2);
		}
	};

	public HaltsParser(SparseArray<LineDetails> lines) {
		this.lines = lines;
	}

	@Override
	protected List<HaltLines> parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseHalts(parser);
	}

	protected List<HaltLines> parseHalts(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<HaltLines> halts = new ArrayList<HaltLines>();
		// Each isEndTag call advances the parser one event, so these nested loops walk the
		// document event by event; this outer loop advances by itself only when the parser is not
		// at <halts>.
		while (!isEndDocument()) {
			if (isStartTag("halts")) {
				while (!isEndTag("halts")) {
					if (isStartTag("halt") && !parser.isEmptyElementTag()) {
						HaltLines item = new HaltLines();
						Halt info = new Halt();
						item.setHalt(info);
						while (!isEndTag("halt")) {
							if (isAtStartTag() && !parser.isEmptyElementTag()) {
								switch (parser.getName()) {
									case "id":
										try {
											// A missing or unparseable id is swallowed, and the id
											// check below then rejects the halt.
											info.setId(parseNumber(parser.nextText()));
										} catch (Exception e) {
											// Ignore
										}
										break;
									case "name":
										info.setName(parser.nextText());
										break;
									case "latitude":
										// Unlike the id, bad coordinate text is not caught:
										// NumberFormatException ends the whole parse.
										info.setLatitude(Double.parseDouble(parser.nextText()));
										break;
									case "longitude":
										info.setLongitude(Double.parseDouble(parser.nextText()));
										break;
									case "destinations":
										while (!isEndTag("destinations")) {
											if (isStartTag("destination") && !parser.isEmptyElementTag()) {
												LineDetails line = null;
												// Forward is used when destcode is missing or not an
												// integer.
												Direction d = Direction.Forward;
												while (!isEndTag("destination")) {
													if (isAtStartTag() && !parser.isEmptyElementTag()) {
														String name = parser.getName();
														if ("line".equals(name)) {
															try {
																line = lines.get(parseNumber(parser.nextText()));
															} catch (Exception e) {
																// Ignore
															}
														} else if ("destcode".equals(name)) {
															try {
																d = Direction.fromValue(Integer.parseInt(parser.nextText()));
															} catch (Exception e) {
																// Ignore
															}
														} else {
															skipElement();
														}
													}
												}
												// Add destination if found, and if its line has a route
												// for this direction
												if (line != null && line.getRoute(d) != null) {
													item.getLines().add(line.getRoute(d));
												}
											}
										}
										break;
									default:
										skipElement();
								}
							}
						}
						// Keep only halts with an id and at least one destination
						if (info.getId() != 0 && item.getLines().size() > 0) {
							if (info.getName() == null) {
								// Missing name
								info.setName("?");
							}
							// Sort line destinations
							Collections.sort(item.getLines(), DESTINATION_ORDER);
							halts.add(item);
						}
					}
				}
			}
			parser.next();
		}
		return halts;
	}
}
