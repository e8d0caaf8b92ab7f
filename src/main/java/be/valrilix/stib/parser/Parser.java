package be.valrilix.stib.parser;

import bytes.e;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses data.
 * 
 * @param <T>
 */
public interface Parser<T> {

	/**
	 * Implementations may throw either exception; JSON parsers only throw IOException subtypes.
	 */
	public T parse(e source) throws IOException,
			XmlPullParserException;
}
