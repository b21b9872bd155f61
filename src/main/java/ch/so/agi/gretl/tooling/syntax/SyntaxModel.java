/*
 * Defines the immutable value types that describe a parsed document: declarations with their
 * spans, fields, local variables, inner invocations, references and properties, plus opaque
 * statements, problems and coverage. Values are modelled by the sealed ValueExpression family,
 * whose seven permitted records cover literals, lists, maps, calls, property access, bare names
 * and an opaque fallback. Records holding lists copy them in their compact constructors, so later
 * changes to a caller's list do not reach the model, and those copies throw on a null list or null
 * element. The secondary constructors of Declaration and ParsedDocument fill their last component
 * with an empty default.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.syntax.ApplyAstInspector;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Provider-neutral value syntax and source evidence of parsed documents. */
public final class SyntaxModel {
  /**
   * Not instantiable; it only groups the nested types.
   */
  private SyntaxModel() {}

  public enum Completeness {
    COMPLETE,
    PARTIAL,
    UNKNOWN
  }

  /**
   * Completeness is tracked separately for four aspects; complete() and partial() set all four to
   * one value, and mixed values need the canonical constructor.
   */
  public record Coverage(
      Completeness declarations,
      Completeness references,
      Completeness fieldAssignments,
      Completeness syntax) {
    public static Coverage complete() {
      return new Coverage(
          Completeness.COMPLETE,
          Completeness.COMPLETE,
          Completeness.COMPLETE,
          Completeness.COMPLETE);
    }

    public static Coverage partial() {
      return new Coverage(
          Completeness.PARTIAL,
          Completeness.PARTIAL,
          Completeness.PARTIAL,
          Completeness.PARTIAL);
    }
  }

  public record SyntaxProblem(String code, TextSpan span, String message) {}

  public enum QuoteKind {
    SINGLE,
    DOUBLE,
    TRIPLE_SINGLE,
    TRIPLE_DOUBLE,
    SLASHY,
    DOLLAR_SLASHY
  }

  /** Source evidence for one string token and the decoded offsets it contributes. */
  public record StringLiteralSpan(
      TextSpan token, TextSpan content, QuoteKind quotes, List<Integer> decodedToSource) {
    /**
     * The offset list is copied so the record stays immutable even when the caller later changes the
     * list it passed.
     */
    public StringLiteralSpan {
      decodedToSource = List.copyOf(decodedToSource);
    }
  }

  /**
   * Sealed, so a switch over these records can be exhaustive without a default branch, and adding
   * a permitted record makes such switches fail to compile until they handle it.
   */
  public sealed interface ValueExpression
      permits LiteralValue,
          ListValue,
          MapValue,
          CallValue,
          PropertyValue,
          NameValue,
          OpaqueExpression {
    TextSpan span();
  }

  public record LiteralValue(Object value, TextSpan span, StringLiteralSpan literal)
      implements ValueExpression {
    public LiteralValue {
      // Only span is required; value and literal may both be null.
      Objects.requireNonNull(span);
      // The exact runtime class must be in the set, so subclasses are rejected. For example, an
      // Integer passes, while an AtomicInteger, a list or a subclass of BigDecimal throws.
      if (value != null
          && !Set.of(
                  String.class,
                  Boolean.class,
                  Character.class,
                  Byte.class,
                  Short.class,
                  Integer.class,
                  Long.class,
                  Float.class,
                  Double.class,
                  BigInteger.class,
                  BigDecimal.class)
              .contains(value.getClass())) {
        throw new IllegalArgumentException("Syntax literals must be immutable primitive values");
      }
    }
  }

  public record ListValue(List<ValueExpression> items, TextSpan span) implements ValueExpression {
    /**
     * A null items list or a null element throws NullPointerException in the copy.
     */
    public ListValue {
      items = List.copyOf(items);
    }
  }

  public record MapEntry(ValueExpression key, ValueExpression value, TextSpan span) {}

  public record MapValue(List<MapEntry> entries, TextSpan span) implements ValueExpression {
    public MapValue {
      entries = List.copyOf(entries);
    }
  }

  public record CallValue(
      String name, String receiver, List<ValueExpression> arguments, TextSpan span)
      implements ValueExpression {
    public CallValue {
      arguments = List.copyOf(arguments);
    }
  }

  public record PropertyValue(
      ValueExpression receiver, String property, TextSpan propertySpan, TextSpan span)
      implements ValueExpression {}

  public record NameValue(String name, TextSpan span) implements ValueExpression {}

  /** Source evidence for expression forms whose value is not statically represented. */
  public record OpaqueExpression(TextSpan span, String reason) implements ValueExpression {}

  /** Field assignment inside a declaration or invocation body. */
  public record FieldAssignment(
      String name, TextSpan nameSpan, ValueExpression value, TextSpan span) {}

  public record LocalVariable(String name, TextSpan span) {}

  public record InnerInvocation(
      ValueExpression operation,
      TextSpan span,
      TextSpan body,
      List<FieldAssignment> fields,
      Coverage coverage) {
    /**
     * Only fields is copied; operation, the spans and coverage are stored as given.
     */
    public InnerInvocation {
      fields = List.copyOf(fields);
    }
  }

  public enum DeclarationKind {
    TASK,
    ACTION,
    PARAMETER,
    DEFAULTS,
    CLEANUP,
    INCLUDE
  }

  /** Immutable facts about one declaration. */
  public record Declaration(
      DeclarationKind kind,
      String name,
      StringLiteralSpan nameLiteral,
      String bindingName,
      TextSpan bindingSpan,
      ValueExpression operation,
      List<MapEntry> options,
      List<ValueExpression> targets,
      TextSpan statementSpan,
      TextSpan span,
      TextSpan header,
      TextSpan body,
      List<FieldAssignment> fields,
      List<LocalVariable> locals,
      List<InnerInvocation> invocations,
      List<CallValue> references,
      List<PropertyValue> properties,
      Coverage coverage,
      boolean recovered,
      List<TextSpan> guardedExecution) {
    /**
     * For callers without guarded regions: it passes an empty list through the canonical
     * constructor, so the same copying and normalization apply.
     */
    public Declaration(
        DeclarationKind kind,
        String name,
        StringLiteralSpan nameLiteral,
        String bindingName,
        TextSpan bindingSpan,
        ValueExpression operation,
        List<MapEntry> options,
        List<ValueExpression> targets,
        TextSpan statementSpan,
        TextSpan span,
        TextSpan header,
        TextSpan body,
        List<FieldAssignment> fields,
        List<LocalVariable> locals,
        List<InnerInvocation> invocations,
        List<CallValue> references,
        List<PropertyValue> properties,
        Coverage coverage,
        boolean recovered) {
      this(
          kind,
          name,
          nameLiteral,
          bindingName,
          bindingSpan,
          operation,
          options,
          targets,
          statementSpan,
          span,
          header,
          body,
          fields,
          locals,
          invocations,
          references,
          properties,
          coverage,
          recovered,
          List.of());
    }

    /**
     * Every list component is copied, so none may be null; guardedExecution is handed to
     * ExecutionRegions.normalize instead of being copied here.
     */
    public Declaration {
      options = List.copyOf(options);
      targets = List.copyOf(targets);
      fields = List.copyOf(fields);
      locals = List.copyOf(locals);
      invocations = List.copyOf(invocations);
      references = List.copyOf(references);
      properties = List.copyOf(properties);
      guardedExecution = ExecutionRegions.normalize(guardedExecution);
    }

    /**
     * Returns a copy with regions in place of the guarded regions. The canonical constructor runs
     * again, so regions goes through normalize and the other lists are copied again.
     */
    public Declaration withGuardedExecution(List<TextSpan> regions) {
      return new Declaration(
          kind,
          name,
          nameLiteral,
          bindingName,
          bindingSpan,
          operation,
          options,
          targets,
          statementSpan,
          span,
          header,
          body,
          fields,
          locals,
          invocations,
          references,
          properties,
          coverage,
          recovered,
          regions);
    }
  }

  /** Top-level statement outside declaration syntax. */
  public record OpaqueStatement(TextSpan span, String reason, boolean mayRegisterDeclarations) {}

  public enum DocumentKind {
    JOB,
    SETTINGS,
    GROOVY_SOURCE,
    SQL
  }

  /** Tokenized syntax plus the declarations found in the document. */
  public record ParsedDocument(
      SourceText source,
      DocumentKind kind,
      TokenIndex tokens,
      List<Declaration> declarations,
      List<OpaqueStatement> opaque,
      List<SyntaxProblem> problems,
      Coverage coverage,
      ApplyAstInspector.Result includes) {
    /**
     * Used when there is no include inspection result; it supplies a Result built from two empty
     * lists and false.
     */
    public ParsedDocument(
        SourceText source,
        DocumentKind kind,
        TokenIndex tokens,
        List<Declaration> declarations,
        List<OpaqueStatement> opaque,
        List<SyntaxProblem> problems,
        Coverage coverage) {
      this(
          source,
          kind,
          tokens,
          declarations,
          opaque,
          problems,
          coverage,
          new ApplyAstInspector.Result(List.of(), List.of(), false));
    }

    /**
     * Only declarations, opaque and problems are copied; source, tokens, coverage and includes are
     * stored as given without null checks.
     */
    public ParsedDocument {
      declarations = List.copyOf(declarations);
      opaque = List.copyOf(opaque);
      problems = List.copyOf(problems);
    }
  }
}
