/*
 * Holds a lexer's tokens ordered by start offset and answers lookups by offset or span using
 * binary search over the starts. The constructor rejects a token that starts before the previous
 * one ends, which lets at, within and exact rely on sorted, non-overlapping spans. significant
 * keeps only code and string tokens.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Immutable token index for range, position and token queries. */
public final class TokenIndex {
  private final List<LexToken> tokens;
  private final List<LexToken> significant;
  private final List<SyntaxModel.SyntaxProblem> problems;
  private final boolean budgetExceeded;

  public enum Channel {
    CODE,
    STRING,
    COMMENT,
    WHITESPACE,
    OPAQUE
  }

  public record LexToken(int type, String kind, String text, TextSpan span, Channel channel) {}

  public TokenIndex(
      List<LexToken> tokens, List<SyntaxModel.SyntaxProblem> problems, boolean budgetExceeded) {
    this.tokens = List.copyOf(tokens);
    this.problems = List.copyOf(problems);
    this.budgetExceeded = budgetExceeded;
    int end = 0;
    for (LexToken token : this.tokens) {
      // A token starting at 2 after one ending at 3 throws; one starting exactly at 3 passes.
      if (token.span().startUtf16() < end) throw new IllegalArgumentException("Unordered token ledger");
      end = token.span().endUtf16();
    }
    this.significant = this.tokens.stream()
        .filter(t -> t.channel() == Channel.CODE || t.channel() == Channel.STRING)
        .toList();
  }

  public List<LexToken> all() {
    return tokens;
  }

  public List<LexToken> significant() {
    return significant;
  }

  public List<SyntaxModel.SyntaxProblem> problems() {
    return problems;
  }

  public boolean budgetExceeded() {
    return budgetExceeded;
  }

  public Optional<LexToken> at(int offset) {
    int low = 0;
    int high = tokens.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      // Finds the first token starting after offset, so low - 1 is the last token starting at or
      // before it. contains then decides whether offset falls inside it; in a gap between tokens
      // the result is empty.
      if (tokens.get(mid).span().startUtf16() <= offset) low = mid + 1;
      else high = mid;
    }
    return low > 0 && tokens.get(low - 1).span().contains(offset)
        ? Optional.of(tokens.get(low - 1))
        : Optional.empty();
  }

  public List<LexToken> within(TextSpan span) {
    var selected = new ArrayList<LexToken>();
    // Scans from the first token starting at or after the span's start until tokens start past its
    // end. Only tokens wholly inside the span are kept, so a token straddling either edge is
    // skipped.
    for (int i = lowerBound(span.startUtf16());
        i < tokens.size() && tokens.get(i).span().startUtf16() <= span.endUtf16();
        i++) {
      if (span.contains(tokens.get(i).span())) selected.add(tokens.get(i));
    }
    return List.copyOf(selected);
  }

  public Optional<LexToken> exact(TextSpan span) {
    // Only tokens sharing the start offset are scanned, and the whole span must match.
    for (int i = lowerBound(span.startUtf16());
        i < tokens.size() && tokens.get(i).span().startUtf16() == span.startUtf16();
        i++) {
      if (tokens.get(i).span().equals(span)) return Optional.of(tokens.get(i));
    }
    return Optional.empty();
  }

  private int lowerBound(int offset) {
    int low = 0;
    int high = tokens.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      // The strict comparison yields the first index whose start is at least offset, or size when
      // there is none.
      if (tokens.get(mid).span().startUtf16() < offset) low = mid + 1;
      else high = mid;
    }
    return low;
  }
}
