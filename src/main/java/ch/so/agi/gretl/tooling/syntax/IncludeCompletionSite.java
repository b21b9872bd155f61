package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.groovy.parser.antlr4.GroovyLexer;

/**
 * The path literal of one include, {@code apply from: '<path>'}, where include paths can be
 * completed.
 *
 * @param value the decoded path as written
 * @param literal the literal's source evidence: token, content, quotes and decoded offsets
 */
public record IncludeCompletionSite(String value, SyntaxModel.StringLiteralSpan literal) {
  /**
   * The sites of a document in source order: the literal of every include directive and, while
   * the document has syntax problems and so perhaps no directives, every plain string literal that
   * the tokens show in the place of an include path.
   */
  public static List<IncludeCompletionSite> in(SyntaxModel.ParsedDocument document) {
    // Keyed by token span, so a literal that is both a directive and a token match appears once,
    // from the directive pass.
    var sites = new LinkedHashMap<TextSpan, IncludeCompletionSite>();
    for (var directive : document.includes().directives()) {
      add(document, new TextSpan(directive.literalStart(), directive.literalEnd()), sites);
    }
    // The token scan runs only when there are problems. Otherwise the directives are complete.
    if (!document.problems().isEmpty()) {
      // apply from: 'path' or apply(from: 'path'), with the path a plain string literal.
      List<TokenIndex.LexToken> tokens = document.tokens().significant();
      // i + 3 < size ensures apply, from, a colon and a literal exist in the form without
      // parentheses.
      for (int i = 0; i + 3 < tokens.size(); i++) {
        // An opening parenthesis after apply is skipped. The later next + 2 check covers the extra
        // token.
        int next = i + 1 + (tokens.get(i + 1).type() == GroovyLexer.LPAREN ? 1 : 0);
        if (identifier(tokens.get(i), "apply") && next + 2 < tokens.size()
            && identifier(tokens.get(next), "from")
            && tokens.get(next + 1).type() == GroovyLexer.COLON
            && tokens.get(next + 2).type() == GroovyLexer.StringLiteral) {
          add(document, tokens.get(next + 2).span(), sites);
        }
      }
    }
    var result = new ArrayList<>(sites.values());
    // The two passes add sites out of order, so they are sorted by token start.
    result.sort(Comparator.comparingInt(site -> site.literal().token().startUtf16()));
    return List.copyOf(result);
  }

  private static boolean identifier(TokenIndex.LexToken token, String text) {
    return token.type() == GroovyLexer.Identifier && token.text().equals(text);
  }

  private static void add(
      SyntaxModel.ParsedDocument document,
      TextSpan span,
      LinkedHashMap<TextSpan, IncludeCompletionSite> sites) {
    try {
      var decoded = LiteralDecoder.decode(document.source(), span);
      sites.putIfAbsent(decoded.span().token(), new IncludeCompletionSite(decoded.value(), decoded.span()));
    } catch (IllegalArgumentException notOneLiteral) {
      // Not one plain literal, so there is no path text to complete.
    }
  }
}
