/*
 * Lets subclasses read a document as a lazy sequence of items. parseDocument returns an Iterable
 * without reading anything. Each iterator calls advanceToStart, prefetches one item, and on each
 * next() returns that item and reads the following one. A null from parseItem marks the end. All
 * iterators share one parser, so a second iterator continues where the stream stands instead of
 * starting over.
 */
package be.valrilix.stib.parser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for a list of XML items.
 * 
 * @param <T>
 */
public abstract class XmlListParser<T> extends XmlParser<Iterable<T>> {

	@Override
	protected Iterable<T> parseDocument(final XmlPullParser parser) {
		return iterate(parser);
	}

	protected abstract boolean advanceToStart(XmlPullParser parser) throws IOException, XmlPullParserException;

	protected abstract T parseItem(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException;

	protected Iterable<T> iterate(final XmlPullParser parser) {
		// Prepare the read
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new ItemIterator(parser);
			}
		};
	}

	/**
	 * Reads the remaining events so that the parser ends on END_DOCUMENT.
	 */
	protected void skipToEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (!isEndDocument()) {
			parser.next();
		}
	}

	private class ItemIterator implements Iterator<T> {
		private T nextItem;
		private final XmlPullParser parser;

		public ItemIterator(XmlPullParser parser) {
			nextItem = null;
			this.parser = parser;
			try {
				if (advanceToStart(parser)) {
					nextItem = parseItem(parser);
				}
			} catch (Exception e) {
				// Checked parse exceptions are wrapped because Iterator methods cannot declare
				// them.
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNext() {
			// Since null marks the end, items themselves can never be null.
			return nextItem != null;
		}

		@Override
		public T next() {
			if (nextItem == null) {
				throw new NoSuchElementException();
			}
			T item = nextItem;
			try {
				nextItem = parseItem(parser);
				if (nextItem == null) {
					// No more items
					skipToEnd(parser);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return item;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
