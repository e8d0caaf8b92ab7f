package bytes;

import java.util.Arrays;

/**
 * Holds a buffer's bytes without copying them: segments keep the buffer's arrays, and each one is
 * flagged shared so the buffer will not write into it later.
 */
final class SegmentedByteString extends ByteString {
  /**
   * Same length as segments; entry s is the array behind segment s, and the same array may hold
   * bytes beyond the part this string uses.
   */
  final transient byte[][] segments;
  /**
   * Two halves, each segments.length long. The first half holds the running end offset of each
   * segment, and the second half holds the start position inside that segment's array. For
   * example, segments of 3 and 5 bytes starting at array positions 10 and 0 give {3, 8, 10, 0}.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // An empty segment would add nothing to the count, and would give two equal end offsets in the
    // directory.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += (s.limit - s.pos);
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];
    offset = 0;
    int s = 0;
    for (Segment segment = buffer.head; offset < byteCount; segment = segment.next) {
      segments[s] = segment.data;
      offset += (segment.limit - segment.pos);
      if (offset > byteCount) {
        offset = byteCount; // The last segment may hold more bytes than requested.
      }
      // The end offsets only grow, which is what lets b() binary-search the first half.
      directory[s] = offset;
      directory[s + segments.length] = segment.pos;
      segment.shared = true;
      s++;
    }
  }

  private int b(int pos) {
    // Finds the first segment whose end offset is greater than pos. With ends {3, 8}, pos 3
    // searches for 4, gets the insertion point 1, and so lands in segment 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String a() {
    return toByteString().a();
  }

  @Override public String b() {
    return toByteString().b();
  }

  @Override public String f() {
    return toByteString().f();
  }

  @Override public ByteString c() {
    return toByteString().c();
  }

  @Override public ByteString d() {
    return toByteString().d();
  }

  @Override public ByteString e() {
    return toByteString().e();
  }

  @Override public ByteString g() {
    return toByteString().g();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public byte a(int pos) {
    // The last end offset is the total size, so this rejects pos outside 0..size-1.
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int i = b(pos);
    int segmentOffset = i == 0 ? 0 : directory[i - 1];
    int segmentPos = directory[i + segments.length];
    return segments[i][(pos - segmentOffset) + segmentPos];
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int previousSegmentOffset = 0;
    for (int s = 0, length = segments.length; s < length; s++) {
      int segmentPos = directory[s + length];
      int nextSegmentOffset = directory[s];
      System.arraycopy(
          segments[s], segmentPos, result, previousSegmentOffset, nextSegmentOffset - previousSegmentOffset);
      previousSegmentOffset = nextSegmentOffset;
    }
    return result;
  }

  @Override byte[] internalArray() {
    // Returns a fresh copy; the shared segment arrays are never exposed.
    return toByteArray();
  }

  @Override void write(Buffer buffer) {
    int previousSegmentOffset = 0;
    for (int s = 0, length = segments.length; s < length; s++) {
      int segmentPos = directory[s + length];
      int nextSegmentOffset = directory[s];
      Segment segment = new Segment(
          segments[s], segmentPos, segmentPos + nextSegmentOffset - previousSegmentOffset);
      if (buffer.head == null) {
        segment.prev = segment.next = segment;
        buffer.head = segment;
      } else {
        buffer.head.prev.push(segment);
      }
      previousSegmentOffset = nextSegmentOffset;
    }
    buffer.size += previousSegmentOffset;
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Written as a subtraction rather than offset + byteCount > size(), so the check cannot
    // overflow.
    if (offset < 0 || offset > size() - byteCount) return false;

    int s = b(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // The two segmentOffset terms cancel, leaving the bytes from offset to the end of segment s.
      int segmentSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      int segmentPos = directory[s + segments.length] + offset - segmentOffset;
      if (!other.rangeEquals(otherOffset, segments[s], segmentPos, segmentSize)) {
        return false;
      }
      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      s++;
    }
    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int s = b(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int segmentSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      int segmentPos = directory[s + segments.length] + offset - segmentOffset;
      if (!Util.arrayRangeEquals(segments[s], segmentPos, other, otherOffset, segmentSize)) {
        return false;
      }
      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      s++;
    }
    return true;
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      return that.size() == size() && rangeEquals(0, that, 0, size());
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    // A value of 0 means the hash has not been computed yet. A string whose real hash is 0 is
    // recomputed on every call.
    int result = d;
    if (result != 0) return result;

    result = 1;
    int previousSegmentOffset = 0;
    for (int s = 0, length = segments.length; s < length; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[s + length];
      int nextSegmentOffset = directory[s];

      for (int i = segmentPos, limit = segmentPos + (nextSegmentOffset - previousSegmentOffset);
           i < limit;
           i++) {
        // Runs over the bytes in order, so the value matches a hash taken over the whole array.
        result = 31 * result + segment[i];
      }
      previousSegmentOffset = nextSegmentOffset;
    }

    d = result;
    return result;
  }

  @Override public String toString() {
    return toByteString().toString();
  }
}
