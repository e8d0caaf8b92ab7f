/*
 * Reads a timetable from XML into one Schedule. Each <schedule> inside <schedules> becomes a
 * ScheduleHour holding its hour and its minutes as text. Each <note> inside <notes> becomes a
 * ScheduleNote with a trimmed indicator and destination. An <error> element ends the parse at
 * once, returning what was collected before it, and other children of <schedules> are skipped
 * whole.
 */
package be.valrilix.stib.parser;

import be.valrilix.stib.model.Schedule;
import be.valrilix.stib.model.ScheduleHour;
import be.valrilix.stib.model.ScheduleNote;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Itinerary times parser.
 */
public class SchedulesParser extends XmlParser<Schedule> {

	/**
	 * Creates a new schedules parser.
	 */
	public SchedulesParser() {
	}

	@Override
	protected Schedule parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseSchedules(parser);
	}

	protected Schedule parseSchedules(XmlPullParser parser) throws IOException, XmlPullParserException {
		Schedule results = new Schedule();
		while (!isEndDocument()) {
			if (isStartTag("schedules")) {
				while (!isEndTag("schedules")) {
					// Empty schedule elements are matched here but produce no hour.
					if (isAtStartTag()) {
						String name = parser.getName();
						if ("schedule".equals(name)) {
							if (!parser.isEmptyElementTag()) {
								ScheduleHour hour = new ScheduleHour();
								while (!isEndTag("schedule")) {
									if (isAtStartTag() && !parser.isEmptyElementTag()) {
										name = parser.getName();
										if ("hour".equals(name)) {
											// Non-numeric hour text
											// throws NumberFormatException out of the parse.
											hour.setHour(Integer.parseInt(parser.nextText()));
										} else if ("minutes".equals(name)) {
											while (!isEndTag("minutes")) {
												if (isStartTag("minute") && !parser.isEmptyElementTag()) {
													// Each non-empty minute element adds its text as one
													// minute, in document order.
													hour.getMinutes().add(parser.nextText());
												}
											}
										} else {
											skipElement();
										}
									}
								}
								// A schedule with no <hour> child is still added, with its hour
								// never set.
								results.getHours().add(hour);
							}
						} else if ("notes".equals(name)) {
							while (!isEndTag("notes")) {
								// Empty <note/> elements add nothing; a non-empty note is added
								// even when it has neither an indicator nor a destination.
								if (isStartTag("note") && !parser.isEmptyElementTag()) {
									ScheduleNote note = new ScheduleNote();
									while (!isEndTag("note")) {
										if (isAtStartTag() && !parser.isEmptyElementTag()) {
											name = parser.getName();
											if ("indicator".equals(name)) {
												note.setIndicator(parser.nextText().trim());
											} else if ("destination".equals(name)) {
												note.setDestination(parser.nextText().trim());
											} else {
												skipElement();
											}
										}
									}
									results.getNotes().add(note);
								}
							}
						} else if ("error".equals(name)) {
							// Returns without reading the rest, so schedules and notes after the
							// error element are ignored.
							return results;
						} else {
							skipElement();
						}
					}
				}
			}
			// Advances only outside <schedules>; inside it, each isEndTag call moves one event.
			parser.next();
		}
		return results;
	}
}
