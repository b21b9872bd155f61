package ch.so.agi.gretl.tooling.syntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** Combines the lexer's and the parser's problems of one document. */
final class ParseResultMerger {
  /**
   * Returns both lists ordered by span, then code. A lexer error usually comes back from the parser
   * at the same place, so a parser problem repeating the code and start of an earlier problem
   * (lexer problems first) is dropped.
   */
  List<SyntaxModel.SyntaxProblem> problems(
      List<SyntaxModel.SyntaxProblem> lexical, List<SyntaxModel.SyntaxProblem> syntax) {
    // The whole lexer list is copied unfiltered, so duplicates inside it stay; only parser
    // problems are checked against the key.
    var merged = new ArrayList<>(lexical);
    var seen = new HashSet<String>();
    lexical.forEach(problem -> seen.add(problem.code() + "|" + problem.span().startUtf16()));
    for (var problem : syntax) {
      // The key also grows with parser problems, so of two parser problems with the same code and
      // start only the first survives.
      if (seen.add(problem.code() + "|" + problem.span().startUtf16())) merged.add(problem);
    }
    // List.sort is stable, so problems equal in start, end and code keep the lexer-before-parser
    // order.
    merged.sort(Comparator.comparingInt((SyntaxModel.SyntaxProblem p) -> p.span().startUtf16())
        .thenComparingInt(p -> p.span().endUtf16())
        .thenComparing(SyntaxModel.SyntaxProblem::code));
    return List.copyOf(merged);
  }
}
