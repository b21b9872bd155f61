package ch.so.agi.gretl.tooling.source;

/** An editor position: 0-based line and UTF-16 character within the line. */
public record TextPosition(int line, int character) {}
