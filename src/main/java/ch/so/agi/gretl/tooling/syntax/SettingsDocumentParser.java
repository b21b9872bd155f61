/*
 * Reads a settings script that may only contain `include` and `defaults` calls with plain single-
 * or double-quoted string arguments, and yields canonical project names, problems, tokens and
 * directive spans. Input is first checked against a byte size limit and a lexing budget, then
 * parsed with `SafeGroovySyntaxReader`. Without a module, declarations are recovered from the
 * tokens; otherwise top-level module statements are walked and anything else is reported as
 * unsupported. `accept` validates names and records duplicates, and problems are deduplicated by
 * code and span at the end. A document is complete only when a module was parsed and no problem
 * arose.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.groovy.parser.antlr4.GroovyLexer;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;

public final class SettingsDocumentParser {
  /**
   * `value` is the literal text as written, `canonical` the form produced by `ProjectNameRules`,
   * and `literal` the quoted token used for duplicate reporting.
   */
  public record SettingName(String value, String canonical, SyntaxModel.StringLiteralSpan literal) {}

  public record SettingsProblem(
      String code, TextSpan span, String directive, List<TextSpan> related) {
    public SettingsProblem {
      related = List.copyOf(related);
    }
  }

  public record SettingsDocument(SourceText source, List<SettingName> includes,
      List<SettingName> defaults, List<SettingsProblem> problems, boolean complete,
      TokenIndex tokens, Map<String, TextSpan> directives) {
    /**
     * Used for early exits, with an empty token index and no directive spans.
     */
    public SettingsDocument(SourceText source, List<SettingName> includes,
        List<SettingName> defaults, List<SettingsProblem> problems, boolean complete) {
      this(source, includes, defaults, problems, complete, new TokenIndex(List.of(), List.of(), true), Map.of());
    }

    public SettingsDocument {
      includes = List.copyOf(includes);
      defaults = List.copyOf(defaults);
      problems = List.copyOf(problems);
      directives = Map.copyOf(directives);
      Objects.requireNonNull(tokens);
    }
  }

  public SettingsDocument parse(SourceText source, CancellationToken cancellation) {
    cancellation.check();
    var includes = new LinkedHashMap<String, SettingName>();
    var defaults = new LinkedHashMap<String, SettingName>();
    var problems = new ArrayList<SettingsProblem>();
    // A BOM is reported but parsing continues, so the document can still carry names, although it
    // will not be complete.
    if (source.hasBom()) {
      problems.add(problem("PROJECT_SETTINGS_INVALID", new TextSpan(0, 1), "bom"));
    }
    // The limit counts UTF-8 bytes, not characters: 100,000 characters of three bytes each are
    // 300,000 bytes and are rejected before lexing.
    if (source.text().getBytes(StandardCharsets.UTF_8).length > 262144) {
      return new SettingsDocument(source, List.of(), List.of(), List.of(
          problem("PROJECT_SETTINGS_LIMIT", new TextSpan(0, source.text().length()), "size")), false);
    }
    var tokens = new GroovyTokenReader().lex(source, ParseOptions.DEFAULT, cancellation);
    // When the lexing budget is exceeded, every token problem becomes a limit problem and nothing
    // is parsed.
    if (tokens.budgetExceeded()) {
      return new SettingsDocument(source, List.of(), List.of(),
          tokens.problems().stream().map(problem -> problem("PROJECT_SETTINGS_LIMIT", problem.span(), "budget")).toList(), false);
    }
    var reader = new SafeGroovySyntaxReader();
    var parsed = reader.readModule(source, cancellation);
    var syntaxProblems = new ParseResultMerger()
        .problems(tokens.problems(), parsed.problems());
    // Parser limit problems map to PROJECT_SETTINGS_LIMIT and all other syntax problems map to
    // PROJECT_SETTINGS_INVALID.
    for (var problem : syntaxProblems) {
      problems.add(problem(problem.code().equals("PARSE_LIMIT")
          ? "PROJECT_SETTINGS_LIMIT"
          : "PROJECT_SETTINGS_INVALID", problem.span(), "syntax"));
    }
    var coordinates = new ParserCoordinateMapper(source);
    var seen = new HashSet<String>();
    var mappedDirectives = new LinkedHashMap<String, TextSpan>();
    if (parsed.module() == null) {
      // Recovery path: only include or defaults declarations without a body or options are used,
      // non-simple targets are dropped without a problem, and the result can never be complete
      // because the module is null.
      var recovery = new RecoveringDslParser(source, tokens, cancellation).recover();
      for (var declaration : recovery.declarations()) {
        String name = declaration.kind() == SyntaxModel.DeclarationKind.INCLUDE
            ? "include"
            : declaration.kind() == SyntaxModel.DeclarationKind.DEFAULTS ? "defaults" : null;
        if (name == null || declaration.body() != null || !declaration.options().isEmpty()) {
          continue;
        }
        var values = new ArrayList<SyntaxModel.LiteralValue>();
        for (var target : declaration.targets()) {
          if (target instanceof SyntaxModel.LiteralValue literal && simple(literal.literal())) {
            values.add(literal);
          }
        }
        // Only the first directive of each name keeps its span.
        mappedDirectives.putIfAbsent(name, declaration.span());
        accept(name, declaration.span(), values, seen, includes, defaults, problems);
      }
    } else {
      var module = parsed.module();
      try {
        // Exceeding the nesting limit discards everything else and returns only the depth problem.
        new SyntaxDepthGuard(ParseOptions.DEFAULT.maxNesting(), cancellation).check(module);
      } catch (SyntaxDepthGuard.Limit exceeded) {
        return new SettingsDocument(source, List.of(), List.of(),
            List.of(problem("PROJECT_SETTINGS_LIMIT", span(exceeded.node, coordinates), "depth")), false);
      }
      if (module.getPackage() != null) {
        unsupported(module.getPackage(), coordinates, problems);
      }
      module.getImports().forEach(node -> unsupported(node, coordinates, problems));
      module.getStarImports().forEach(node -> unsupported(node, coordinates, problems));
      module.getStaticImports().values().forEach(node -> unsupported(node, coordinates, problems));
      module.getStaticStarImports().values().forEach(node -> unsupported(node, coordinates, problems));
      // Module star imports have no node position, so the first IMPORT token span is used, or null
      // when no such token exists.
      if (!module.getModuleStarImports().isEmpty()) {
        problems.add(problem("PROJECT_SETTINGS_UNSUPPORTED",
            tokens.all().stream().filter(token -> token.type() == GroovyLexer.IMPORT)
                .map(TokenIndex.LexToken::span).findFirst().orElse(null), "import"));
      }
      module.getMethods().forEach(node -> unsupported(node, coordinates, problems));
      for (var type : module.getClasses()) {
        if (!type.isScript()) {
          unsupported(type, coordinates, problems);
        }
        type.getAnnotations().forEach(node -> unsupported(node, coordinates, problems));
      }
      for (var statement : module.getStatementBlock().getStatements()) {
        cancellation.check();
        // The implicit trailing return added by the parser is skipped.
        if (statement == ReturnStatement.RETURN_NULL_OR_VOID) {
          continue;
        }
        // Only an unlabelled, implicit-this, non-safe, non-spread, non-generic call named include
        // or defaults with a plain argument list is accepted; for example `include 'a'` passes
        // while `x.include 'a'` is reported.
        if (!(statement instanceof ExpressionStatement expression)
            || statement.getStatementLabels() != null && !statement.getStatementLabels().isEmpty()
            || !(expression.getExpression() instanceof MethodCallExpression call)
            || !call.isImplicitThis()
            || call.isSafe()
            || call.isSpreadSafe()
            || call.isUsingGenerics()
            || !(call.getMethod() instanceof ConstantExpression method)
            || !(method.getValue() instanceof String name)
            || !(call.getArguments() instanceof ArgumentListExpression arguments)
            || (!name.equals("include") && !name.equals("defaults"))) {
          unsupported(statement, coordinates, problems);
          continue;
        }
        var values = new ArrayList<SyntaxModel.LiteralValue>();
        boolean supported = true;
        for (var argument : arguments.getExpressions()) {
          if (!(argument instanceof ConstantExpression constant)
              || !(constant.getValue() instanceof String text)) {
            unsupported(argument, coordinates, problems);
            supported = false;
            continue;
          }
          // The literal envelope comes from the token stream; unless the first significant token
          // in the argument region is a plain quoted String, the argument is unsupported.
          var envelope = firstQuotedLiteral(span(argument, coordinates), tokens, source);
          if (envelope == null) {
            unsupported(argument, coordinates, problems);
            supported = false;
            continue;
          }
          values.add(new SyntaxModel.LiteralValue(text, span(argument, coordinates), envelope));
        }
        // A call with any unsupported argument is skipped entirely, so it neither records a
        // directive span nor counts toward the repeated-directive check.
        if (supported) {
          mappedDirectives.putIfAbsent(name, span(call, coordinates));
          accept(name, span(call, coordinates), values, seen, includes, defaults, problems);
        }
      }
    }
    // Problems with the same code and span are kept once, in first-seen order; null spans also
    // compare equal here.
    var deduplicated = new LinkedHashMap<String, SettingsProblem>();
    for (var problem : problems) {
      deduplicated.putIfAbsent(problem.code() + "|" + problem.span(), problem);
    }
    return new SettingsDocument(source, List.copyOf(includes.values()), List.copyOf(defaults.values()),
        List.copyOf(deduplicated.values()), problems.isEmpty() && parsed.module() != null,
        tokens, mappedDirectives);
  }

  /**
   * A second call of the same directive is reported and its values are ignored. A call with no
   * values is reported as invalid. Each value is then parsed into a canonical name, and a repeat
   * of a canonical name is reported at the new token with the first token as related.
   */
  private static void accept(String name, TextSpan call, List<SyntaxModel.LiteralValue> values,
      Set<String> directiveSeen, Map<String, SettingName> includes, Map<String, SettingName> defaults,
      List<SettingsProblem> problems) {
    if (!directiveSeen.add(name)) {
      problems.add(problem("PROJECT_SETTINGS_INVALID", call, name));
      return;
    }
    boolean include = name.equals("include");
    if (values.isEmpty()) {
      problems.add(problem(include ? "PROJECT_INCLUDE_INVALID" : "PROJECT_TARGET_INVALID", call, name));
      return;
    }
    for (var value : values) {
      if (!(value.value() instanceof String raw) || !simple(value.literal())) {
        problems.add(problem("PROJECT_SETTINGS_UNSUPPORTED", value.span(), name));
        continue;
      }
      String canonical;
      try {
        var parsedName = include ? ProjectNameRules.parseInclude(raw) : ProjectNameRules.parseQualified(raw);
        // A root name is a valid qualified name but not a valid defaults target; throwing here
        // routes it to the same TARGET_INVALID problem.
        if (!include && parsedName.isRoot()) {
          throw new IllegalArgumentException("target required");
        }
        canonical = parsedName.canonical();
      } catch (IllegalArgumentException exception) {
        problems.add(problem(include ? "PROJECT_INCLUDE_INVALID" : "PROJECT_TARGET_INVALID", value.span(), name));
        continue;
      }
      var setting = new SettingName(raw, canonical, value.literal());
      var target = include ? includes : defaults;
      var existing = target.putIfAbsent(canonical, setting);
      if (existing != null) {
        problems.add(new SettingsProblem(include ? "PROJECT_INCLUDE_DUPLICATE" : "DUPLICATE_DEFAULT_TARGET",
            value.literal().token(), name, List.of(existing.literal().token())));
      }
    }
  }

  /**
   * Returns the first plain quoted String literal inside {@code node}, or null when the
   * first significant token is not a plain single- or double-quoted String.
   */
  private static SyntaxModel.StringLiteralSpan firstQuotedLiteral(
      TextSpan node, TokenIndex tokens, SourceText source) {
    if (node == null) {
      return null;
    }
    for (var token : tokens.within(node)) {
      // Whitespace, comments and opening parentheses are skipped before the first significant
      // token.
      if (token.channel() == TokenIndex.Channel.WHITESPACE
          || token.channel() == TokenIndex.Channel.COMMENT
          || token.type() == GroovyLexer.LPAREN) {
        continue;
      }
      // The first significant token must itself be a String literal, otherwise the argument is
      // rejected.
      if (token.type() != GroovyLexer.StringLiteral) {
        return null;
      }
      try {
        var literal = LiteralDecoder.decode(source, token.span()).span();
        return simple(literal) ? literal : null;
      } catch (IllegalArgumentException malformed) {
        return null;
      }
    }
    return null;
  }

  /**
   * Any quote kind other than single or double, and a missing literal, count as not simple.
   */
  private static boolean simple(SyntaxModel.StringLiteralSpan literal) {
    return literal != null && (literal.quotes() == SyntaxModel.QuoteKind.SINGLE
        || literal.quotes() == SyntaxModel.QuoteKind.DOUBLE);
  }

  private static TextSpan span(ASTNode node, ParserCoordinateMapper coordinates) {
    // Nodes without position data, with a line number below 1, get a null span.
    return node == null || node.getLineNumber() < 1 ? null : coordinates.parserSpan(node.getLineNumber(),
        node.getColumnNumber(), node.getLastLineNumber(), node.getLastColumnNumber());
  }

  private static void unsupported(ASTNode node, ParserCoordinateMapper coordinates,
      List<SettingsProblem> problems) {
    problems.add(problem("PROJECT_SETTINGS_UNSUPPORTED", span(node, coordinates), "unsupported"));
  }

  private static SettingsProblem problem(String code, TextSpan span, String directive) {
    return new SettingsProblem(code, span, directive, List.of());
  }
}
