/*
 * Turns a waiting-times XML document into one WaitingTimes for a single stop, using the line table
 * given at construction to resolve line numbers into LineDetails. The caller fixes the line,
 * direction and stop id up front. parseDocument hands the pull parser to parseWaitingTimes, which
 * walks the elements inside "waitingtimes" and fills in the stop's name and coordinates, the
 * overall message and one WaitingTime per "waitingtime" element. Entries whose line cannot be
 * resolved are dropped, and the result is stamped with the elapsed-realtime clock once the
 * document ends.
 */
package be.valrilix.stib.parser;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.WaitingTime;
import be.valrilix.stib.model.WaitingTimes;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaitingTimesParser extends XmlParser<WaitingTimes> {

	/**
	 * Map from line number to details; both the requested line and each waiting time's line are
	 * looked up here.
	 */
	private final SparseArray<LineDetails> lines;
	private final int lineId;
	private final Direction direction;
	private final int haltId;

	public WaitingTimesParser(SparseArray<LineDetails> lines, int lineId, Direction direction, int haltId) {
		this.lines = lines;
		this.lineId = lineId;
		this.direction = direction;
		this.haltId = haltId;
	}
	
	@Override
	protected WaitingTimes parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseWaitingTimes(parser);
	}
		
	/**
	 * Builds one WaitingTimes from a waiting-times document. The stop name and position are recorded
	 * only when lineId is found in lines; otherwise those elements are skipped and the result has
	 * no kind set.
	 */
	protected WaitingTimes parseWaitingTimes(XmlPullParser parser) throws IOException, XmlPullParserException {
	    WaitingTimes result = new WaitingTimes();
	    Halt halt = null;
	    LineDetails currentLine = lines.get(lineId);
	    if (currentLine != null) {
	        halt = new Halt();
            halt.setId(haltId);
	        // The route is picked by the constructor's direction, and the same halt object is kept
	        // so that later stopname and position elements fill it in after the RouteStop is
	        // built.
	        result.setStop(new RouteStop(currentLine.getRoute(direction), halt));
	    }
        Line line;
        while (!isEndDocument()) {
            if (isStartTag("waitingtimes")) {
                while (!isEndTag("waitingtimes")) {
                	// Empty elements never enter the switch, so an empty stopname or minutes
                	// element leaves that value unset.
                	if (isAtStartTag() && !parser.isEmptyElementTag()) {
                		switch (parser.getName()) {
                		case "stopname":
            				if (halt != null) {
            					halt.setName(parser.nextText());
            				} else {
            					skipElement();
            				}
                			break;
                		case "message":
                			result.setMessage(parser.nextText());
                			break;
                		case "position":
            				if (halt != null) {
            					// Only latitude and longitude children are read; other children
            					// are passed over. Non-numeric coordinate text makes
            					// Double.parseDouble throw NumberFormatException, which is not
            					// caught here.
            					while (!isEndTag("position")) {
        	            			if (isAtStartTag() && !parser.isEmptyElementTag()) {
        	            				switch (parser.getName()) {
        	            				case "latitude":
        	            					halt.setLatitude(Double.parseDouble(parser.nextText()));
        	            					break;
        	            				case "longitude":
        	            					halt.setLongitude(Double.parseDouble(parser.nextText()));
        	            					break;
        	            				}
        	            			}
            					}
            				} else {
            					skipElement();
            				}
                			break;
                		case "waitingtime":
							WaitingTime waitingTime = new WaitingTime();
							LineDetails waitingTimeLine = null;
							while (!isEndTag("waitingtime")) {
								if (isAtStartTag() && !parser.isEmptyElementTag()) {
									switch (parser.getName()) {
									case "line":
										try {
											// If Line.parseNumber throws or the number is not in
											// the table, waitingTimeLine stays null and the entry
											// is dropped after its element ends.
											waitingTimeLine = lines.get(Line.parseNumber(parser.nextText()));
										} catch (Exception e) {}
										break;
									case "destination":
										waitingTime.setDestination(parser.nextText());
										break;
									case "minutes":
										// Empty text is tested first, so only non-empty values
										// reach Integer.parseInt.
										String minutesText = parser.nextText();
										if (!TextUtils.isEmpty(minutesText)) {
											try {
												// Non-numeric minutes leave the minutes unset instead
												// of failing the parse.
												waitingTime.setMinutes(Integer.parseInt(minutesText));
											} catch (Exception e) {
												// Do nothing
											}
										}
										break;
									case "message":
										waitingTime.setMessage(parser.nextText());
										break;
									default:
										skipElement();
									}
								}
							}
							if (waitingTimeLine != null) {
								// Find the corresponding line route
								line = waitingTimeLine.getLine();
								waitingTime.setLine(line);
                    			// For a line other than the requested one, the trip is the first
                    			// route whose name equals the destination ignoring case; for
                    			// example, destination "NORTH" matches a route named "North". If
                    			// no route matches, or if this is the requested line, no trip is
                    			// set.
                    			if (line.getNumber() != lineId) {
									LineRoute[] rs = waitingTimeLine.getRoutes();
									String destinationName = waitingTime.getDestination();
									for (LineRoute r : rs) {
										if (r.getName().equalsIgnoreCase(destinationName)) {
											waitingTime.setTrip(r);
											break;
										}
									}
								}
                        		// Waiting times are added in document order, and only those whose
                        		// line was resolved.
                        		result.getWaitingTimes().add(waitingTime);
                			}
                			break;
                		default:
                			skipElement();
                		}
                	}
                }
            }
            parser.next();
        }
        // elapsedRealtime counts from boot and does not follow wall-clock changes, so this value
        // is meant for measuring age, not for display.
        result.setDate(SystemClock.elapsedRealtime());
        return result;
	}

}
