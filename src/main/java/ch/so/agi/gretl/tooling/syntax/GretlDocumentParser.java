package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.syntax.ApplyAstInspector;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a job script or fragment into declarations, opaque statements and include directives.
 * A readable module is extracted exactly; otherwise declarations are recovered from the tokens.
 */
public final class GretlDocumentParser {
  /** Parses with the default budgets and no cancellation, the kind taken from the file name. */
  public SyntaxModel.ParsedDocument parse(SourceText source) {
    String path = source.stamp().documentId().getPath();
    // getPath() is null for an opaque URI, and such a document is treated as a job.
    var kind = path == null ? SyntaxModel.DocumentKind.JOB
        : path.endsWith("/settings.gretl") ? SyntaxModel.DocumentKind.SETTINGS
        : path.endsWith(".sql") ? SyntaxModel.DocumentKind.SQL
        : SyntaxModel.DocumentKind.JOB;
    return parse(source, kind, ParseOptions.DEFAULT, CancellationToken.NONE);
  }

  public SyntaxModel.ParsedDocument parse(SourceText source, SyntaxModel.DocumentKind kind,
      ParseOptions options, CancellationToken cancellation) {
    cancellation.check();
    var tokens = new GroovyTokenReader().lex(source, options, cancellation);
    // Over budget the parser is not run at all; the whole text stays opaque and unknown.
    if (tokens.budgetExceeded()) {
      var unknown = SyntaxModel.Completeness.UNKNOWN;
      return new SyntaxModel.ParsedDocument(source, kind, tokens, List.of(),
          List.of(new SyntaxModel.OpaqueStatement(new TextSpan(0, source.text().length()), "PARSE_LIMIT", true)),
          tokens.problems(), new SyntaxModel.Coverage(unknown, unknown, unknown, unknown));
    }
    var read = new SafeGroovySyntaxReader().readModule(source, cancellation);
    // Lexer and parser problems are merged first. A depth-limit problem is appended after them.
    var problems = new ArrayList<>(new ParseResultMerger().problems(tokens.problems(), read.problems()));
    var module = read.module();
    if (module != null) {
      // The depth guard runs before the recursive passes; over the limit the module is dropped.
      try {
        new SyntaxDepthGuard(options.maxNesting(), cancellation).check(module);
      } catch (SyntaxDepthGuard.Limit exceeded) {
        var node = exceeded.node;
        // A node without a usable line marks the whole text.
        problems.add(new SyntaxModel.SyntaxProblem("PARSE_LIMIT", node == null || node.getLineNumber() < 1
            ? new TextSpan(0, source.text().length())
            : new ParserCoordinateMapper(source).parserSpan(node.getLineNumber(), node.getColumnNumber(),
                node.getLastLineNumber(), node.getLastColumnNumber()),
            "Groovy syntax nesting budget exhausted"));
        // Clearing the module sends the document down the token recovery path below.
        module = null;
      }
    }
    GretlAstExtractor.Extraction extraction;
    // Recovery finds no include directives, so this empty result stands.
    var includes = new ApplyAstInspector.Result(List.of(), List.of(), false);
    var opaque = new ArrayList<SyntaxModel.OpaqueStatement>();
    if (module == null) {
      extraction = new RecoveringDslParser(source, tokens, cancellation).recover();
      opaque.addAll(extraction.opaque());
    } else {
      extraction = new GretlAstExtractor(source, tokens, cancellation).extract(module);
      // The same BOM swap as the lexer keeps inspector offsets equal to token offsets. One unit
      // replaces one unit, so the length is unchanged.
      String parserText = source.hasBom() ? " " + source.text().substring(1) : source.text();
      includes = ApplyAstInspector.inspect(module, parserText);
      // The top-level statement of each include directive is relabelled, so registration
      // sequencing can match it to its include link instead of treating it as unknown code.
      for (var statement : extraction.opaque()) {
        int start = statement.span().startUtf16();
        // A directive is matched to its statement by start offset only.
        opaque.add(includes.directives().stream().anyMatch(directive -> directive.start() == start)
            ? new SyntaxModel.OpaqueStatement(statement.span(), "UNRESOLVED_INCLUDE", true)
            : statement);
      }
    }
    var coverage = extraction.coverage();
    // Any problem, from the lexer, the parser or the depth guard, makes the coverage partial.
    if (!problems.isEmpty()) {
      coverage = new SyntaxModel.Coverage(coverage.declarations(), coverage.references(),
          coverage.fieldAssignments(), SyntaxModel.Completeness.PARTIAL);
    }
    cancellation.check();
    return new SyntaxModel.ParsedDocument(source, kind, tokens, extraction.declarations(), opaque,
        problems, coverage, includes);
  }
}
