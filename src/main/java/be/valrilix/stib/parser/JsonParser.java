package be.valrilix.stib.parser;

import bytes.e;

import com.a.a.b_2;
import com.a.a.c;

import java.io.EOFException;
import java.io.IOException;

public abstract class JsonParser<T> implements Parser<T> {

	/**
	 * Creates a new JSON parser.
	 */
	public JsonParser() {
	}

	@Override
	public T parse(e source) throws IOException {
		// The reader is closed in finally so the source is released even when readValue throws.
		c reader = c.a(source);
		try {
			return readValue(reader);
		} finally {
			reader.close();
		}
	}

	protected abstract T readValue(c reader) throws b_2, EOFException;
}
