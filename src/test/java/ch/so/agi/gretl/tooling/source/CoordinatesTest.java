package ch.so.agi.gretl.tooling.source;

import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.*;

class CoordinatesTest {
    // a 😀 b \r \n | c d \r e \n | (empty last line); the astral character takes offsets 1 and 2.
    static final String TEXT = "a😀b\r\ncd\re\n";

    @Test
    void parserCoordinatesCountCodePointsAndBreakOnlyAtNewline() {
        // Parser lines and columns start at 1, and a column counts code points, so 😀 is column 2
        // and b is column 3.
        var mapper = new ParserCoordinateMapper(new SourceText(URI.create("file:///p/job.groovy"), TEXT, 1, "BUFFER", true));
        assertEquals(3, mapper.parserOffset(1, 3));
        // The carriage return before \n is part of line 1; a lone \r does not start a line.
        assertEquals(5, mapper.parserOffset(1, 99));
        assertEquals(9, mapper.parserOffset(2, 4));
        assertEquals(11, mapper.parserOffset(3, 1));
        assertEquals(11, mapper.parserOffset(7, 1));
        assertEquals(0, mapper.parserOffset(0, 5));
        // Columns 2 to 3 cover both UTF-16 units of 😀.
        assertEquals(new TextSpan(1, 3), mapper.parserSpan(1, 2, 1, 3));
        // A reversed or missing end gives an empty span at the start.
        assertEquals(new TextSpan(9, 9), mapper.parserSpan(2, 4, 1, 1));
        assertEquals(new TextSpan(1, 1), mapper.parserSpan(1, 2, -1, 0));
    }

    @Test
    void editorLinesBreakAtEveryTerminatorAndClamp() {
        var lines = new LineIndex(TEXT);
        assertEquals(new TextPosition(0, 3), lines.positionAt(3));
        assertEquals(new TextPosition(0, 4), lines.positionAt(4));
        assertEquals(new TextPosition(0, 5), lines.positionAt(5));
        assertEquals(new TextPosition(1, 0), lines.positionAt(6));
        assertEquals(new TextPosition(2, 0), lines.positionAt(9));
        assertEquals(new TextPosition(3, 0), lines.positionAt(99));
        assertEquals(new TextPosition(0, 0), lines.positionAt(-4));
        // Editor characters are UTF-16 units, so character 2 falls between the halves of 😀 and is
        // not moved.
        assertEquals(2, lines.offsetAt(new TextPosition(0, 2)));
        // Characters past a line's end stop before its terminator, \r\n or a lone \r.
        assertEquals(4, lines.offsetAt(new TextPosition(0, 99)));
        assertEquals(8, lines.offsetAt(new TextPosition(1, 99)));
        assertEquals(10, lines.offsetAt(new TextPosition(2, 99)));
        assertEquals(11, lines.offsetAt(new TextPosition(3, 5)));
        assertEquals(11, lines.offsetAt(new TextPosition(9, 0)));
        // A negative line or character clamps to 0.
        assertEquals(3, lines.offsetAt(new TextPosition(-1, 3)));
        assertEquals(6, lines.offsetAt(new TextPosition(1, -2)));
    }
}
