package be.valrilix.stib.parser;

import be.valrilix.stib.model.Journey;
import be.valrilix.stib.model.JourneyResults;
import be.valrilix.stib.model.JourneyStep;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Itinerary times parser.
 */
public class SchedulesParser extends XmlParser<JourneyResults> {

	/**
	 * Creates a new schedules parser.
	 */
	public SchedulesParser() {
	}

	@Override
	protected JourneyResults parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseSchedules(parser);
	}

	protected JourneyResults parseSchedules(XmlPullParser parser) throws IOException, XmlPullParserException {
		JourneyResults results = new JourneyResults();
		while (!isEndDocument()) {
			if (isStartTag("schedules")) {
				while (!isEndTag("schedules")) {
					// Empty schedule elements are matched here but produce no step.
					if (isAtStartTag()) {
						String name = parser.getName();
						if ("schedule".equals(name)) {
							if (!parser.isEmptyElementTag()) {
								JourneyStep step = new JourneyStep();
								while (!isEndTag("schedule")) {
									if (isAtStartTag() && !parser.isEmptyElementTag()) {
										name = parser.getName();
										if ("hour".equals(name)) {
											// The hour text goes into duration; non-numeric text
											// throws NumberFormatException out of the parse.
											step.setDuration(Integer.parseInt(parser.nextText()));
										} else if ("minutes".equals(name)) {
											while (!isEndTag("minutes")) {
												if (isStartTag("minute") && !parser.isEmptyElementTag()) {
													// Each non-empty minute element adds its text as one
													// instruction, in document order.
													step.getInstructions().add(parser.nextText());
												}
											}
										} else {
											skipElement();
										}
									}
								}
								results.getSteps().add(step);
							}
						} else if ("notes".equals(name)) {
							while (!isEndTag("notes")) {
								if (isStartTag("note") && !parser.isEmptyElementTag()) {
									Journey journey = new Journey();
									while (!isEndTag("note")) {
										if (isAtStartTag() && !parser.isEmptyElementTag()) {
											name = parser.getName();
											if ("indicator".equals(name)) {
												// Indicator and destination are trimmed of
												// surrounding whitespace.
												journey.setFrom(parser.nextText().trim());
											} else if ("destination".equals(name)) {
												journey.setTo(parser.nextText().trim());
											} else {
												skipElement();
											}
										}
									}
									results.getJourneys().add(journey);
								}
							}
						} else if ("error".equals(name)) {
							// An error element ends parsing at once, returning whatever was
							// collected before it.
							return results;
						} else {
							skipElement();
						}
					}
				}
			}
			parser.next();
		}
		return results;
	}
}
