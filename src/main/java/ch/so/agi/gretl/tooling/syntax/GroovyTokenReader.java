package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.List;

import groovyjarjarantlr4.v4.runtime.CharStreams;
import groovyjarjarantlr4.v4.runtime.RecognitionException;
import groovyjarjarantlr4.v4.runtime.Token;
import org.apache.groovy.parser.antlr4.GroovyLangLexer;
import org.apache.groovy.parser.antlr4.GroovyLexer;
import org.apache.groovy.parser.antlr4.GroovySyntaxError;

/**
 * Lexes a document with the Groovy lexer into a {@link TokenIndex}: token types are the lexer's,
 * offsets UTF-16. Skipped whitespace leaves gaps; a lexer error or the token budget ends the token
 * list with one opaque token over the rest of the text.
 */
final class GroovyTokenReader {
  TokenIndex lex(SourceText source, ParseOptions options, CancellationToken cancellation) {
    cancellation.check();
    // The BOM is swapped for a space, as for the parser, so token offsets equal AST offsets.
    String text = source.hasBom() ? " " + source.text().substring(1) : source.text();
    // The table is built from the swapped text, which has the same length as the source.
    var utf16 = new Utf16(text);
    var lexer = new GroovyLangLexer(CharStreams.fromString(text));
    // This drops ANTLR's default console listener, so lexer errors are not printed.
    lexer.removeErrorListeners();
    var tokens = new ArrayList<TokenIndex.LexToken>();
    var problems = new ArrayList<SyntaxModel.SyntaxProblem>();
    boolean budgetExceeded = false;
    int count = 0;
    // An interpolated string arrives as begin, code and end tokens; they are kept as one STRING
    // token from its outermost begin, tracked by nesting depth.
    int gstringStart = -1;
    int gstringDepth = 0;
    try {
      for (Token token = lexer.nextToken(); token.getType() != Token.EOF; token = lexer.nextToken()) {
        int type = token.getType();
        int start = utf16.offset(token.getStartIndex());
        // The count includes RollBackOne and interpolation parts. The budget limits lexer tokens,
        // not kept tokens.
        if (++count > options.maxTokens()) {
          budgetExceeded = true;
          // Inside an open interpolated string the rest starts at its outermost begin, so no
          // partial string token is left behind.
          int rest = gstringDepth > 0 ? gstringStart : start;
          problems.add(new SyntaxModel.SyntaxProblem("PARSE_LIMIT", new TextSpan(rest, text.length()),
              "Groovy token budget exhausted"));
          tokens.add(opaque(text, rest));
          break;
        }
        // Cancellation is checked every 1024 tokens.
        if ((count & 1023) == 0) cancellation.check();
        int end = utf16.offset(token.getStopIndex() + 1);
        // RollBackOne is a zero-width helper of the lexer's interpolation modes that overlaps the
        // next token.
        if (type == GroovyLexer.RollBackOne) continue;
        // Only the outermost begin records the start. Inner begins just deepen the nesting.
        if (type == GroovyLexer.GStringBegin && gstringDepth++ == 0) gstringStart = start;
        if (gstringDepth > 0) {
          // Inner ends just reduce the depth. The outermost end emits one token from gstringStart
          // to this end.
          if (type == GroovyLexer.GStringEnd && --gstringDepth == 0) {
            tokens.add(new TokenIndex.LexToken(GroovyLexer.GStringBegin, "GString",
                text.substring(gstringStart, end), new TextSpan(gstringStart, end), TokenIndex.Channel.STRING));
          }
          // Every part of the string, embedded code included, is dropped from the list.
          continue;
        }
        tokens.add(new TokenIndex.LexToken(type, GroovyLexer.VOCABULARY.getSymbolicName(type),
            text.substring(start, end), new TextSpan(start, end), channel(type, token.getText())));
      }
    } catch (GroovySyntaxError | RecognitionException error) {
      // The lexer cannot resume after an error, so the unread rest, including an open
      // interpolated string, becomes one opaque token.
      int rest = gstringDepth > 0
          ? gstringStart
          : Math.max(tokens.isEmpty() ? 0 : tokens.getLast().span().endUtf16(),
              utf16.offset(lexer._tokenStartCharIndex));
      // Groovy's own errors carry the parser position; a bare recognition error stops at the
      // character that no token accepts.
      int at = Math.max(rest, error instanceof GroovySyntaxError groovy
          ? new ParserCoordinateMapper(source).parserOffset(groovy.getLine(), groovy.getColumn())
          : utf16.offset(Math.min(lexer._input.index(), lexer._input.size())));
      // The error marks one code point, as the parser's syntax errors do.
      int atEnd = at < text.length() ? at + Character.charCount(text.codePointAt(at)) : at;
      problems.add(new SyntaxModel.SyntaxProblem("SYNTAX_ERROR", new TextSpan(at, atEnd),
          "Invalid Groovy token"));
      // No opaque token is added when nothing is left.
      if (rest < text.length()) tokens.add(opaque(text, rest));
    }
    cancellation.check();
    return new TokenIndex(tokens, problems, budgetExceeded);
  }

  private static TokenIndex.LexToken opaque(String text, int start) {
    return new TokenIndex.LexToken(GroovyLexer.UNEXPECTED_CHAR, "UNEXPECTED_CHAR",
        text.substring(start), new TextSpan(start, text.length()), TokenIndex.Channel.OPAQUE);
  }

  /** Whitespace and the shebang line are skipped by the lexer and never reach this point. */
  private static TokenIndex.Channel channel(int type, String text) {
    return switch (type) {
      case GroovyLexer.StringLiteral -> TokenIndex.Channel.STRING;
      // Comments arrive as newline tokens; only their text tells them apart.
      case GroovyLexer.NL -> text.startsWith("//") || text.startsWith("/*")
          ? TokenIndex.Channel.COMMENT
          : TokenIndex.Channel.WHITESPACE;
      default -> TokenIndex.Channel.CODE;
    };
  }

  /** Converts the lexer's code point indices to UTF-16 offsets. */
  private static final class Utf16 {
    /** Null when the text has no surrogate pairs, so both counts agree. */
    private final int[] offsets;

    Utf16(String text) {
      // Equal counts mean there are no surrogate pairs, so indices map to themselves.
      int points = text.codePointCount(0, text.length());
      if (points == text.length()) {
        offsets = null;
        return;
      }
      offsets = new int[points + 1];
      for (int i = 0, offset = 0; i < points; i++) {
        offsets[i] = offset;
        offset += Character.charCount(text.codePointAt(offset));
      }
      // The extra entry maps the exclusive stop + 1 of the last token. Example: "a😀b" gives {0, 1,
      // 3, 4}.
      offsets[points] = text.length();
    }

    int offset(int codePoint) {
      return offsets == null ? codePoint : offsets[codePoint];
    }
  }
}
