package ch.so.agi.gretl.tooling.source;

import java.util.Arrays;

/**
 * Maps the Groovy parser's 1-based line and column to UTF-16 offsets. Groovy breaks lines only at
 * {@code \n} and counts columns in code points, so this deliberately differs from {@link LineIndex}.
 * It never throws: positions outside the text are clamped into it.
 */
public final class ParserCoordinateMapper {

  private final String text;
  private final int[] starts;

  public ParserCoordinateMapper(SourceText source) {
    this.text = source.text();
    var found = new int[16];
    int count = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        if (count == found.length) found = Arrays.copyOf(found, count * 2);
        found[count++] = i + 1;
      }
    }
    this.starts = Arrays.copyOf(found, count);
  }

  public int parserOffset(int line, int column) {
    if (line < 1) return 0;
    // line == starts.length is the last line. Only lines past it clamp to the end.
    if (line > starts.length) return text.length();
    int offset = starts[line - 1];
    int end = line < starts.length ? starts[line] - 1 : text.length();
    // Walk code points, so an astral character counts as one column.
    for (int c = 1; c < column && offset < end; c++) {
      offset += Character.charCount(text.codePointAt(offset));
    }
    return Math.min(offset, end);
  }

  /** The end is exclusive; a missing or earlier end gives an empty span at the start. */
  public TextSpan parserSpan(int line, int column, int lastLine, int lastColumn) {
    int start = parserOffset(line, column);
    int end = lastLine < 1 ? start : parserOffset(lastLine, lastColumn);
    return new TextSpan(start, Math.max(start, end));
  }
}
