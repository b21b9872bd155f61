package ch.so.agi.gretl.tooling.source;

import java.util.Arrays;

/**
 * Editor (LSP) line table: 0-based lines broken at {@code \n}, {@code \r\n} and a lone {@code \r};
 * characters in UTF-16 units. Results always stay within the text.
 */
public final class LineIndex {

  private final String text;
  /**
   * starts[i] is the offset where line i begins. starts[0] is always 0, so even an empty text has
   * one line.
   */
  private final int[] starts;

  public LineIndex(String text) {
    this.text = text;
    var found = new int[16];
    int count = 1;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // For CRLF the loop steps onto the \n, so the pair makes one break and the next line starts
      // after both units. Example: "a\r\nb" gives starts {0, 3}.
      if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
      if (c == '\n' || c == '\r') {
        if (count == found.length) found = Arrays.copyOf(found, count * 2);
        found[count++] = i + 1;
      }
    }
    this.starts = Arrays.copyOf(found, count);
  }

  /** A character past the line's end clamps to that end; a line past the last to the text's end. */
  public int offsetAt(TextPosition position) {
    if (position.line() >= starts.length) return text.length();
    int line = Math.max(0, position.line());
    return Math.min(starts[line] + Math.max(0, position.character()), contentEnd(line));
  }

  /** An offset on a line terminator belongs to the line before it. */
  public TextPosition positionAt(int offsetUtf16) {
    int offset = Math.max(0, Math.min(offsetUtf16, text.length()));
    int line = Arrays.binarySearch(starts, offset);
    // A miss returns -(insertion point) - 1, so -line - 2 is the insertion point minus one, which
    // is the line holding the offset.
    if (line < 0) line = -line - 2;
    return new TextPosition(line, offset - starts[line]);
  }

  /** End of the line's content, before its terminator. */
  private int contentEnd(int line) {
    if (line + 1 == starts.length) return text.length();
    // Every line but the last ends in a terminator, one unit wide or two for CRLF.
    int end = starts[line + 1] - 1;
    if (text.charAt(end) == '\n' && end > starts[line] && text.charAt(end - 1) == '\r') end--;
    return end;
  }
}
