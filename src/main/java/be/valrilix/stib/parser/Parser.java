/*
 * Common contract for the parsers: turn a buffered byte source into one result of type T.
 */
package be.valrilix.stib.parser;

import okio.BufferedSource;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses data.
 * 
 * @param <T>
 */
public interface Parser<T> {

	public T parse(BufferedSource source) throws IOException,
			XmlPullParserException;
}
