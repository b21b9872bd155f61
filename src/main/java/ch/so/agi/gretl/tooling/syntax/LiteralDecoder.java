package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import groovyjarjarantlr4.v4.runtime.CharStreams;
import groovyjarjarantlr4.v4.runtime.Token;
import org.apache.groovy.parser.antlr4.GroovyLangLexer;
import org.apache.groovy.parser.antlr4.GroovyLexer;
import org.apache.groovy.parser.antlr4.GroovySyntaxError;

/**
 * Decodes one Groovy string literal to the value the Groovy parser gives it, and maps every
 * decoded character back to the source offset it came from.
 */
final class LiteralDecoder {
  record Decoded(String value, SyntaxModel.StringLiteralSpan span) {}

  // The parser's escape passes: a match preceded by an odd run of backslashes is itself escaped
  // and stays as written.
  private static final Pattern HEX = Pattern.compile("(\\\\*)\\\\u([0-9abcdefABCDEF]{4})");
  private static final Pattern OCTAL = Pattern.compile("(\\\\*)\\\\([0-3]?[0-7]?[0-7])");
  private static final Pattern STANDARD = Pattern.compile("(\\\\*)\\\\([btnfrs\"'])");
  private static final Pattern LINE = Pattern.compile("(\\\\*)\\\\\r?\n");
  private static final Map<Character, Character> ESCAPES =
      Map.of('b', '\b', 't', '\t', 'n', '\n', 'f', '\f', 'r', '\r', 's', ' ');

  private LiteralDecoder() {}

  /**
   * Decodes the text of {@code span}, which must be exactly one plain string literal token;
   * anything else, an interpolated string included, throws IllegalArgumentException.
   */
  static Decoded decode(SourceText source, TextSpan span) {
    int start = span.startUtf16();
    int end = span.endUtf16();
    // The span itself guarantees 0 <= start <= end.
    if (end > source.text().length()) {
      throw new IllegalArgumentException("STRING_LITERAL_RANGE");
    }
    String raw = source.text().substring(start, end);
    // Groovy's own lexer decides what is one valid literal, so escapes, delimiters and
    // interpolation are judged exactly as the parser judges them.
    if (!oneLiteral(raw)) throw new IllegalArgumentException("STRING_LITERAL_INVALID");
    // Triple quotes are tested before single ones, because "'''" also starts with "'". Dollar
    // slashy is what remains of a valid literal.
    SyntaxModel.QuoteKind quotes = raw.startsWith("'''") ? SyntaxModel.QuoteKind.TRIPLE_SINGLE
        : raw.startsWith("\"\"\"") ? SyntaxModel.QuoteKind.TRIPLE_DOUBLE
        : raw.startsWith("'") ? SyntaxModel.QuoteKind.SINGLE
        : raw.startsWith("\"") ? SyntaxModel.QuoteKind.DOUBLE
        : raw.startsWith("/") ? SyntaxModel.QuoteKind.SLASHY
        : SyntaxModel.QuoteKind.DOLLAR_SLASHY;
    int delimiter = switch (quotes) {
      case TRIPLE_SINGLE, TRIPLE_DOUBLE -> 3;
      case DOLLAR_SLASHY -> 2;
      default -> 1;
    };
    // at[i] is the absolute source offset of raw unit i.
    var chars = new Chars(raw, IntStream.range(start, end).toArray());
    // Only strings that may span lines have CRLF folded, before the delimiters are removed.
    if (quotes != SyntaxModel.QuoteKind.SINGLE && quotes != SyntaxModel.QuoteKind.DOUBLE) {
      // The folded \n takes the offset of the \r. Example: "a\r\nb" becomes "a\nb".
      chars = chars.replace("\r\n", "\n");
    }
    // Folding never touches the delimiters, so a fixed count strips them from both the text and
    // the map.
    chars = new Chars(chars.text.substring(delimiter, chars.text.length() - delimiter),
        Arrays.copyOfRange(chars.at, delimiter, chars.at.length - delimiter));
    if (quotes == SyntaxModel.QuoteKind.SLASHY || quotes == SyntaxModel.QuoteKind.DOLLAR_SLASHY) {
      // Slashy strings decode only unicode escapes, line continuations and their own slash or
      // dollar escapes. Other backslashes stay as written.
      chars = chars.pass(HEX, LiteralDecoder::hex).pass(LINE, m -> "");
      chars = quotes == SyntaxModel.QuoteKind.SLASHY
          ? chars.replace("\\/", "/")
          : chars.replace("$/", "/").replace("$$", "$");
    } else if (chars.text.indexOf('\\') >= 0) {
      // Backslash pairs are collapsed last, so every earlier pass still sees the full run in group
      // 1. Example: `\\n` has an odd run before \n, so it stays and ends as `\n`, two characters.
      chars = chars.replace("\\$", "$")
          .pass(LINE, m -> "")
          .pass(OCTAL, m -> String.valueOf((char) Integer.parseInt(m.group(2), 8)))
          .pass(HEX, LiteralDecoder::hex)
          .pass(STANDARD, m -> String.valueOf(ESCAPES.getOrDefault(m.group(2).charAt(0), m.group(2).charAt(0))))
          .replace("\\\\", "\\");
    }
    // One entry per decoded UTF-16 unit plus the end of the content as a sentinel.
    var decodedToSource = IntStream.concat(Arrays.stream(chars.at), IntStream.of(end - delimiter))
        .boxed().toList();
    return new Decoded(chars.text, new SyntaxModel.StringLiteralSpan(span,
        new TextSpan(start + delimiter, end - delimiter), quotes, decodedToSource));
  }

  private static String hex(Matcher m) {
    return String.valueOf((char) Integer.parseInt(m.group(2), 16));
  }

  private static boolean oneLiteral(String raw) {
    try {
      var lexer = new GroovyLangLexer(CharStreams.fromString(raw));
      lexer.removeErrorListeners();
      Token token = lexer.nextToken();
      // Stop indices count code points, so the token must end at the last code point and be
      // followed by EOF.
      return token.getType() == GroovyLexer.StringLiteral
          && token.getStartIndex() == 0
          && token.getStopIndex() == raw.codePointCount(0, raw.length()) - 1
          && lexer.nextToken().getType() == Token.EOF;
    } catch (GroovySyntaxError | RuntimeException malformed) {
      return false;
    }
  }

  /** Text under decoding with the source offset of each UTF-16 unit. */
  private record Chars(String text, int[] at) {
    Chars replace(String from, String to) {
      return pass(Pattern.compile("()" + Pattern.quote(from)), m -> to);
    }

    /**
     * Replaces each match after its leading backslash run (group 1) by the function's result,
     * mapped to the offset of the escape; an odd run keeps the whole match as written.
     */
    Chars pass(Pattern pattern, Function<Matcher, String> escape) {
      var matcher = pattern.matcher(text);
      var out = new StringBuilder(text.length());
      // Every pass emits at most as many units as it consumes, so the map never needs more room
      // than the input.
      int[] map = new int[text.length()];
      int last = 0;
      while (matcher.find()) {
        // An odd run means the match's own backslash is escaped by the run.
        boolean escaped = matcher.group(1).length() % 2 == 1;
        int keep = escaped ? matcher.end() : matcher.end(1);
        for (int i = last; i < keep; i++) map[out.append(text.charAt(i)).length() - 1] = at[i];
        if (!escaped) {
          // Replacement units take the offset of the escape's own backslash, where group 1 ends.
          for (char c : escape.apply(matcher).toCharArray()) map[out.append(c).length() - 1] = at[matcher.end(1)];
        }
        last = matcher.end();
      }
      for (int i = last; i < text.length(); i++) map[out.append(text.charAt(i)).length() - 1] = at[i];
      return new Chars(out.toString(), Arrays.copyOf(map, out.length()));
    }
  }
}
