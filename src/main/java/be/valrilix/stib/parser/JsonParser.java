/*
 * Base for JSON parsers: wraps the source in a Moshi JsonReader, hands it to the subclass's
 * readValue, and closes the reader in a finally block so it is closed even when reading throws.
 */
package be.valrilix.stib.parser;

import okio.BufferedSource;

import com.squareup.moshi.JsonReader;

import java.io.IOException;

public abstract class JsonParser<T> implements Parser<T> {

	/**
	 * Creates a new JSON parser.
	 */
	public JsonParser() {
	}

	@Override
	public T parse(BufferedSource source) throws IOException {
		JsonReader reader = JsonReader.of(source);
		try {
			return readValue(reader);
		} finally {
			reader.close();
		}
	}

	protected abstract T readValue(JsonReader reader) throws IOException;
}
