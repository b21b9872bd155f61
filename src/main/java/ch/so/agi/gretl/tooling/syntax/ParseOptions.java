package ch.so.agi.gretl.tooling.syntax;

/**
 * Work budgets of one parse.
 *
 * @param maxTokens lexer tokens kept before lexing stops and the document is reported as over
 *     budget
 * @param maxNesting depth budget of {@link SyntaxDepthGuard}, which counts a node about twice
 */
public record ParseOptions(int maxTokens, int maxNesting) {
  /**
   * Every token covers at least one character, so a job file at the 1 MiB read limit always stays
   * within the token budget; the nesting budget allows about 256 nested source levels.
   */
  public static final ParseOptions DEFAULT = new ParseOptions(1 << 20, 512);
}
