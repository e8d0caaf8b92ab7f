package be.valrilix.stib.parser;

import android.graphics.Color;

import be.valrilix.stib.model.CoordinatesIndex;
import be.valrilix.stib.model.Direction;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineDetails;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.NetworkData;

import com.squareup.moshi.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Current network parser.
 */
public class LinesParser extends JsonParser<NetworkData> {
	private final Comparator<LineDetails> lineOrder;
	// JSON fields
	private static final JsonReader.Options FIELD_NAMES = JsonReader.Options.of(
			"id", "mode", "fgcolor", "bgcolor", "fromdestinationid", "todestinationid", "halts");

	/**
	 * Creates a new lines parser with a defined ordering.
	 * 
	 * @param lineOrder
	 */
	public LinesParser(Comparator<LineDetails> lineOrder) {
		this.lineOrder = lineOrder;
	}

	/**
	 * Reads a string value.
	 * 
	 * @param reader
	 * @return The value, or null if it is neither a string nor a number.
	 * @throws IOException
	 */
	protected static String readStringValue(JsonReader reader) throws IOException {
		String value = null;
		// Numbers are returned as text too; any other token is skipped so the reader stays
		// aligned.
		switch (reader.peek()) {
			case STRING:
			case NUMBER:
				value = reader.nextString();
				break;
			default:
				// Discard value
				reader.skipValue();
		}
		return value;
	}

	@Override
	protected NetworkData readValue(JsonReader reader) throws IOException {
		return readLines(reader);
	}

	protected NetworkData readLines(JsonReader reader) throws IOException {
		List<LineDetails> lines = new ArrayList<LineDetails>();
		CoordinatesIndex links = new CoordinatesIndex();
		reader.beginArray();
		while (reader.hasNext()) {
			LineDetails line = new LineDetails();
			Line info = new Line();
			line.setLine(info);
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.selectName(FIELD_NAMES)) {
					case 0:
						// Parse id
						try {
							// A missing or non-numeric id leaves the number unset, which excludes
							// the line below.
							info.setNumber(Integer.parseInt(readStringValue(reader)));
						} catch (Exception e) {
							// Ignore
						}
						break;
					case 1:
						// Parse mode
						try {
							// The mode must match a VehicleKind constant exactly; otherwise kind
							// stays null and the line is dropped.
							info.setKind(Enum.valueOf(Line.VehicleKind.class, readStringValue(reader)));
						} catch (Exception e) {
							// Ignore
						}
						break;
					case 2:
						// Foreground color
						try {
							// Unparseable values are ignored.
							info.setForegroundColor(Color.parseColor(readStringValue(reader)));
						} catch (Exception e) {
							// Ignore
						}
						break;
					case 3:
						// Background color
						try {
							info.setBackgroundColor(Color.parseColor(readStringValue(reader)));
						} catch (Exception e) {
							// Ignore
						}
						break;
					case 4:
						// Forward destination id
						line.setDestinationId(Direction.Forward, reader.nextInt());
						break;
					case 5:
						// Backward destination id
						line.setDestinationId(Direction.Backward, reader.nextInt());
						break;
					case 6:
						// List of stops
						reader.beginArray();
						while (reader.hasNext()) {
							reader.beginArray();
							while (reader.hasNext()) {
								// Each inner array is read as triples of ints; an element count
								// not a multiple of three fails mid-read.
								links.add(reader.nextInt(), reader.nextInt(), reader.nextInt());
							}
							reader.endArray();
						}
						reader.endArray();
						break;
					default:
						// Parse unspecified values (destination names)
						String name = reader.nextName();
						if (name.startsWith("fromdestination")) {
							LineRoute trip = new LineRoute();
							trip.setLine(info);
							trip.setDirection(Direction.Forward);
							trip.setName(reader.nextString());
							line.setRoute(Direction.Forward, trip);
						} else if (name.startsWith("todestination")) {
							LineRoute trip = new LineRoute();
							trip.setLine(info);
							trip.setDirection(Direction.Backward);
							trip.setName(reader.nextString());
							line.setRoute(Direction.Backward, trip);
						} else {
							// Skip value
							reader.skipValue();
						}
				}
			}
			reader.endObject();
			// Add line if it has all information
			if (info.getNumber() > 0 && info.getKind() != null) {
				// Take valid destinations
				LineRoute[] trips = line.getRoutes();
				if (trips[0] != null && trips[1] != null) {
					lines.add(line);
				}
			}
		}
		reader.endArray();
		// Sorted with the caller's comparator after all lines are read.
		Collections.sort(lines, lineOrder);
		return new NetworkData(lines, links);
	}
}
