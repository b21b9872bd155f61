package ch.so.agi.gretl.tooling.source;

/** A range of UTF-16 offsets into a source text; the end is exclusive. */
public record TextSpan(int startUtf16, int endUtf16) {
  public TextSpan {
    // Only sign and order are checked. An end past the text passes here, so users must check it,
    // as LiteralDecoder does.
    if (startUtf16 < 0 || endUtf16 < startUtf16) {
      throw new IllegalArgumentException("Invalid span " + startUtf16 + ".." + endUtf16);
    }
  }

  public int length() {
    return endUtf16 - startUtf16;
  }

  /** Half-open: an empty span contains no offset. */
  public boolean contains(int offsetUtf16) {
    return startUtf16 <= offsetUtf16 && offsetUtf16 < endUtf16;
  }

  /** Both ends are inclusive, so a span contains itself and empty spans at its boundaries. */
  public boolean contains(TextSpan other) {
    return startUtf16 <= other.startUtf16 && other.endUtf16 <= endUtf16;
  }
}
