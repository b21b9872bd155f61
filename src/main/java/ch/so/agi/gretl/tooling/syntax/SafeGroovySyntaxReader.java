/*
 * Parses Groovy source through the conversion phase into a `ModuleNode` and turns parser failures
 * into syntax problems with spans in source text coordinates. A recursion overflow yields one
 * PARSE_LIMIT problem covering the whole text. Other failures yield a SYNTAX_ERROR for each
 * collected syntax error message, or one zero-width SYNTAX_ERROR at the end of the text when none
 * can be mapped.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.syntax.ScriptSourceNames;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.groovy.parser.antlr4.GroovySyntaxError;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

final class SafeGroovySyntaxReader {
  record SyntaxReadResult(ModuleNode module, List<SyntaxModel.SyntaxProblem> problems) {
    SyntaxReadResult {
      problems = List.copyOf(problems);
    }
  }

  SyntaxReadResult readModule(SourceText source, CancellationToken cancellation) {
    cancellation.check();
    var config = new CompilerConfiguration();
    // The script base class is cleared, and the Grab and ASTTest global transformations are
    // disabled so they do not run during conversion.
    config.setTargetBytecode("25");
    config.setScriptBaseClass(null);
    config.setDisabledGlobalASTTransformations(Set.of(
        "groovy.grape.GrabAnnotationTransformation",
        "org.codehaus.groovy.transform.ASTTestTransformation"));
    var problems = new ArrayList<SyntaxModel.SyntaxProblem>();
    var coordinateMapper = new ParserCoordinateMapper(source);
    SourceUnit unit = null;
    ModuleNode module = null;
    // Its parent is the platform class loader, so classes on the application class path are not
    // visible to the loader used for parsing.
    try (var classLoader = new GroovyClassLoader(ClassLoader.getPlatformClassLoader(), config)) {
      // A BOM is replaced by a single space, so parser offsets stay aligned with `source.text()`,
      // whose length is unchanged.
      String parserText = source.hasBom()
          ? " " + source.text().substring(1)
          : source.text();
      unit = new SourceUnit(
          ScriptSourceNames.virtualGroovyName(
              source.stamp().documentId().toString()),
          parserText,
          config,
          classLoader,
          new ErrorCollector(config));
      // `convert` builds the AST from the parse result, so the parse phase has to be completed and
      // advanced first.
      unit.parse();
      unit.completePhase();
      unit.nextPhase();
      unit.convert();
      module = unit.getAST();
    } catch (StackOverflowError ignored) {
      module = null;
      problems.add(new SyntaxModel.SyntaxProblem("PARSE_LIMIT",
          new TextSpan(0, source.text().length()), "Groovy syntax recursion budget exhausted"));
    } catch (IOException | RuntimeException | GroovySyntaxError exception) {
      if (unit != null && unit.getErrorCollector().getErrors() != null) {
        for (Object message : unit.getErrorCollector().getErrors()) {
          if (message instanceof SyntaxErrorMessage syntaxError) {
            SyntaxException cause = syntaxError.getCause();
            int start = coordinateMapper.parserOffset(cause.getStartLine(), cause.getStartColumn());
            int end = coordinateMapper.parserOffset(cause.getEndLine(), cause.getEndColumn());
            // An empty or inverted span is widened to one code point, so a start of 10 on a
            // surrogate pair gives end 12.
            if (end <= start && start < source.text().length()) {
              end = start + Character.charCount(source.text().codePointAt(start));
            }
            problems.add(new SyntaxModel.SyntaxProblem("SYNTAX_ERROR",
                new TextSpan(start, Math.max(start, end)), "Incomplete or invalid Groovy syntax"));
          }
        }
      }
      if (problems.isEmpty()) {
        problems.add(new SyntaxModel.SyntaxProblem("SYNTAX_ERROR",
            new TextSpan(source.text().length(), source.text().length()),
            "Groovy syntax could not be read"));
      }
    }
    // Cancellation is checked again because parsing can take long.
    cancellation.check();
    return new SyntaxReadResult(module, problems);
  }
}
