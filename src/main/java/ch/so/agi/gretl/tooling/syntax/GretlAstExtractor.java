/*
 * Turns a parsed Groovy build script into declaration records plus opaque-statement records, and
 * rates how complete that picture is. extract first gathers the names that hide the DSL and helper
 * words (imports, script methods, top-level variables) into shared sets. It then sends each
 * top-level DSL call through extractDeclaration, which splits the call's arguments and scans
 * closure bodies with body and references. Those scans use value to turn expressions into value
 * records and span to map parser positions into source offsets. The shadowed and taskBindings sets
 * must be filled before any body is scanned, because every later check reads them.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.ListExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TernaryExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.UnaryMinusExpression;
import org.codehaus.groovy.ast.expr.UnaryPlusExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.AssertStatement;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.BreakStatement;
import org.codehaus.groovy.ast.stmt.CaseStatement;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ContinueStatement;
import org.codehaus.groovy.ast.stmt.DoWhileStatement;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.IfStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.SwitchStatement;
import org.codehaus.groovy.ast.stmt.SynchronizedStatement;
import org.codehaus.groovy.ast.stmt.ThrowStatement;
import org.codehaus.groovy.ast.stmt.TryCatchStatement;
import org.codehaus.groovy.ast.stmt.WhileStatement;
import org.codehaus.groovy.syntax.Types;

/**
 * Keeps per-instance state in shadowed and taskBindings that neither constructor nor extract
 * clears, so each call to extract adds to whatever earlier calls left behind.
 */
final class GretlAstExtractor {
    /**
     * Result of one extract call: recognised DSL declarations, every statement that could not be
     * modelled, and the coverage summary for the whole module.
     */
    record Extraction(List<SyntaxModel.Declaration> declarations, List<SyntaxModel.OpaqueStatement> opaque, SyntaxModel.Coverage coverage) {
        /**
         * List.copyOf gives the record immutable lists and throws on null elements, so callers
         * cannot change the result after it is built.
         */
        Extraction { declarations = List.copyOf(declarations); opaque = List.copyOf(opaque); }
    }

    /**
     * Top-level call names that may open a declaration; each one must match a DeclarationKind
     * constant once upper-cased.
     */
    private static final Set<String> DSL = Set.of("task", "action", "parameter", "defaults", "cleanup", "include");
    /**
     * Helper call names recorded as references inside bodies; "parameter" also appears in DSL, so
     * it counts both as a declaration and as a reference.
     */
    private static final Set<String> HELPERS = Set.of("parameter", "result", "resultOptional", "file", "path", "workPath", "config", "secret", "sensitive");
    /**
     * sourceOffset is added to every span, so spans are measured in source coordinates even when
     * the parser saw a shifted slice of the text.
     */
    private final SourceText source; private final TokenIndex tokens; private final ParserCoordinateMapper coordinates; private final CancellationToken cancellation; private final int sourceOffset;
    /**
     * Names that hide a DSL or helper word in this module: static imports, matching import
     * aliases, script method names and every top-level declared variable.
     */
    private final Set<String> shadowed = new HashSet<>();
    /**
     * Variables bound at top level to an implicit task or action call; result(v) and
     * resultOptional(v) with such a v still count as known references.
     */
    private final Set<String> taskBindings = new HashSet<>();

    /**
     * Used when the parser read the source itself, so parser coordinates and source coordinates
     * coincide with offset 0.
     */
    GretlAstExtractor(SourceText source, TokenIndex tokens, CancellationToken cancellation) { this(source, tokens, cancellation, source, 0); }
    /**
     * parserSource is the text the parser read; its line and column positions are mapped through
     * it, then shifted by sourceOffset into source.
     */
    GretlAstExtractor(SourceText source, TokenIndex tokens, CancellationToken cancellation, SourceText parserSource, int sourceOffset) {
        this.source = source; this.tokens = tokens; this.cancellation = cancellation; this.coordinates = new ParserCoordinateMapper(parserSource); this.sourceOffset = sourceOffset;
    }

    /**
     * Runs in two phases: first it collects every shadowing name and task binding, then it
     * classifies each top-level statement. A declaration that appears later in the script
     * therefore still shadows an earlier call.
     */
    Extraction extract(ModuleNode module) {
        List<SyntaxModel.Declaration> declarations = new ArrayList<>(); List<SyntaxModel.OpaqueStatement> opaque = new ArrayList<>();
        shadowed.addAll(module.getStaticImports().keySet());
        // A static star import can bring in any member name, so every DSL and helper word is
        // treated as hidden.
        if (!module.getStaticStarImports().isEmpty()) { shadowed.addAll(DSL); shadowed.addAll(HELPERS); }
        module.getImports().forEach(i -> { if (i.getAlias() != null && (dsl(i.getAlias()) || helper(i.getAlias()))) shadowed.add(i.getAlias()); });
        // A script method can shadow a DSL word and may run any code, so each one is marked as
        // possibly registering declarations.
        module.getMethods().forEach(m -> { shadowed.add(m.getName()); opaque.add(new SyntaxModel.OpaqueStatement(span(m), "METHOD_DECLARATION", true)); });
        // For example, `task('a') {}` followed later by `def task = 1` puts "task" in shadowed, so
        // the earlier call is later labelled SHADOWED_DSL.
        for (Statement s : module.getStatementBlock().getStatements()) if (s instanceof ExpressionStatement es && es.getExpression() instanceof DeclarationExpression d) {
            collectNames(d.getLeftExpression(), shadowed);
            // Only `def t = task(...)` or `def t = action(...)` with an implicit receiver binds t;
            // a receiver such as `x.task(...)` does not.
            if (d.getLeftExpression() instanceof VariableExpression v && d.getRightExpression() instanceof MethodCallExpression c
                    && c.getMethodAsString() != null && Set.of("task", "action").contains(c.getMethodAsString()) && implicit(c)) taskBindings.add(v.getName());
        }
        // Non-script classes are opaque and may register declarations; annotations are recorded
        // for every class, the script class included.
        for (ClassNode type : module.getClasses()) { if (!type.isScript()) opaque.add(new SyntaxModel.OpaqueStatement(span(type), "CLASS_DECLARATION", true));
            for (AnnotationNode a : type.getAnnotations()) opaque.add(new SyntaxModel.OpaqueStatement(span(a), "ANNOTATION", true)); }
        for (Statement statement : module.getStatementBlock().getStatements()) {
            cancellation.check();
            // Skips the synthetic script return and empty statements so they add no opaque entries
            // and cannot make coverage partial.
            if (statement == ReturnStatement.RETURN_NULL_OR_VOID || statement instanceof EmptyStatement) continue;
            Expression expression = statement instanceof ExpressionStatement es ? es.getExpression() : null; String binding = null; TextSpan bindingSpan = null;
            // `def t = task('a') {...}` is unwrapped so the declaration records t and its span as
            // its binding.
            if (expression instanceof DeclarationExpression d && d.getLeftExpression() instanceof VariableExpression v) { binding = v.getName(); bindingSpan = span(v); expression = d.getRightExpression(); }
            // A statement that is not a modelled declaration is labelled SHADOWED_DSL, LOCAL_VALUE
            // or OPAQUE_CODE. Only pure literal containers are flagged as unable to register
            // declarations; a non-expression statement yields null, which pureContainer rejects.
            if (expression instanceof MethodCallExpression call && dsl(call.getMethodAsString()) && implicit(call) && !shadowed.contains(call.getMethodAsString())) declarations.add(extractDeclaration(call, binding, bindingSpan, span(statement))); else { boolean pure = pureContainer(expression); opaque.add(new SyntaxModel.OpaqueStatement(span(statement), shadowedCall(expression) ? "SHADOWED_DSL" : pure ? "LOCAL_VALUE" : "OPAQUE_CODE", !pure)); }
        }
        // Declarations are partial when some opaque statement may register more, or a task,
        // action, parameter or cleanup has no literal name. Defaults and include never carry a
        // name, so they are exempt.
        boolean partial = opaque.stream().anyMatch(SyntaxModel.OpaqueStatement::mayRegisterDeclarations) || declarations.stream().anyMatch(d -> d.name() == null && d.kind() != SyntaxModel.DeclarationKind.DEFAULTS && d.kind() != SyntaxModel.DeclarationKind.INCLUDE);
        // Reference coverage is also partial whenever the declaration list itself is partial,
        // since unseen declarations could hold unseen references.
        boolean refsPartial = partial || declarations.stream().anyMatch(d -> d.coverage().references() != SyntaxModel.Completeness.COMPLETE);
        // The fourth coverage component is always COMPLETE here; the third is partial if any
        // declaration's field assignments are.
        return new Extraction(declarations, opaque, new SyntaxModel.Coverage(partial ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE,
                refsPartial ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, declarations.stream().anyMatch(d -> d.coverage().fieldAssignments() != SyntaxModel.Completeness.COMPLETE) ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, SyntaxModel.Completeness.COMPLETE));
    }

    /**
     * True only for constants, bare variables, and lists or maps built wholly from them; for
     * example `[a: 1, b: [x]]` is pure but `[a: f()]` is not.
     */
    private boolean pureContainer(Expression expression) {
        if (expression instanceof ConstantExpression || expression instanceof VariableExpression) return true;
        if (expression instanceof ListExpression list) return list.getExpressions().stream().allMatch(this::pureContainer);
        if (expression instanceof MapExpression map) return map.getMapEntryExpressions().stream().allMatch(e -> pureContainer(e.getKeyExpression()) && pureContainer(e.getValueExpression()));
        return false;
    }
    /**
     * Detects a DSL-named call whose name is in shadowed, whatever its receiver.
     */
    private boolean shadowedCall(Expression e) { return e instanceof MethodCallExpression c && dsl(c.getMethodAsString()) && shadowed.contains(c.getMethodAsString()); }

    /**
     * Splits the call's arguments, reads the name and operation, scans the body and every argument
     * for references, and combines the results into one Declaration.
     */
    private SyntaxModel.Declaration extractDeclaration(MethodCallExpression call, String binding, TextSpan bindingSpan, TextSpan statementSpan) {
        // The name was checked against DSL by the caller, so for example "task" becomes TASK; a
        // name with no matching constant would make valueOf throw IllegalArgumentException.
        SyntaxModel.DeclarationKind kind = SyntaxModel.DeclarationKind.valueOf(call.getMethodAsString().toUpperCase(Locale.ROOT));
        List<Expression> args = arguments(call); List<SyntaxModel.MapEntry> options = new ArrayList<>(); List<Expression> positional = new ArrayList<>(); ClosureExpression closure = null;
        // Map arguments become named options, a closure becomes the body (the last one wins if
        // several), and everything else is positional.
        for (Expression a : args) if (a instanceof MapExpression map) for (MapEntryExpression e : map.getMapEntryExpressions()) options.add(mapEntry(e)); else if (a instanceof ClosureExpression c) closure = c; else positional.add(a);
        SyntaxModel.ValueExpression nameValue = positional.isEmpty() ? null : value(positional.getFirst());
        // The name is kept only when the first positional argument is a string literal; `task(n)`
        // with a variable leaves it null.
        String name = nameValue instanceof SyntaxModel.LiteralValue l && l.value() instanceof String s ? s : null;
        SyntaxModel.StringLiteralSpan literal = nameValue instanceof SyntaxModel.LiteralValue l ? l.literal() : null;
        List<SyntaxModel.ValueExpression> targets = new ArrayList<>();
        // For defaults and include, every positional argument is a target and no name or name
        // literal is kept.
        if (kind == SyntaxModel.DeclarationKind.DEFAULTS || kind == SyntaxModel.DeclarationKind.INCLUDE) { positional.forEach(p -> targets.add(value(p))); name = null; literal = null; }
        // Only a task with at least two positional arguments has an operation, taken from the
        // second one, e.g. X in `task('a', X)`.
        SyntaxModel.ValueExpression operation = kind == SyntaxModel.DeclarationKind.TASK && positional.size() > 1 ? operationValue(positional.get(1), Set.of()) : null;
        // The header runs from the call's start to the body's start; for a call spanning 10..60
        // with a closure at 30, the header is 10..30.
        TextSpan body = closure == null ? null : span(closure); TextSpan full = span(call); TextSpan header = new TextSpan(full.startUtf16(), body == null ? full.endUtf16() : body.startUtf16());
        // Only task bodies are read as configuration, so only they produce field assignments and
        // dynamic-field flags.
        BodyInfo info = closure == null ? BodyInfo.empty() : body(closure, kind == SyntaxModel.DeclarationKind.TASK);
        List<SyntaxModel.CallValue> refs = new ArrayList<>(info.references()); List<SyntaxModel.PropertyValue> properties = new ArrayList<>(info.properties());
        List<SyntaxModel.InnerInvocation> invocations = new ArrayList<>(info.invocations()); List<SyntaxModel.LocalVariable> locals = new ArrayList<>(info.locals());
        List<TextSpan> guards = new ArrayList<>(info.guardedExecution());
        boolean unknownReferences = info.unknownReferences();
        // Closure values of named options are scanned as plain bodies with no field assignments;
        // any other option value is wrapped in a statement so the same reference visitor can scan
        // it.
        for (Expression a : args) if (a instanceof MapExpression map) for (MapEntryExpression e : map.getMapEntryExpressions()) { Expression v = e.getValueExpression(); if (v instanceof ClosureExpression c) { BodyInfo parsed = body(c, false); refs.addAll(parsed.references()); properties.addAll(parsed.properties()); invocations.addAll(parsed.invocations()); locals.addAll(parsed.locals()); unknownReferences |= parsed.unknownReferences(); guards.addAll(parsed.guardedExecution()); } else { ReferenceInfo parsed = references(new ExpressionStatement(v), Set.of(), Set.of()); refs.addAll(parsed.references()); properties.addAll(parsed.properties()); invocations.addAll(parsed.invocations()); unknownReferences |= parsed.unknownReferences(); guards.addAll(parsed.guardedExecution()); }}
        // The body closure is never in positional, so its references are not counted twice here.
        for (Expression argument : positional) { ReferenceInfo parsed = references(new ExpressionStatement(argument), Set.of(), Set.of()); refs.addAll(parsed.references()); properties.addAll(parsed.properties()); invocations.addAll(parsed.invocations()); unknownReferences |= parsed.unknownReferences(); guards.addAll(parsed.guardedExecution()); }
        // Sorting by start offset puts body, option and argument results, which were gathered in
        // separate passes, into source order.
        invocations.sort(Comparator.comparingInt(i -> i.span().startUtf16()));
        locals.sort(Comparator.comparingInt(l -> l.span().startUtf16())); refs.sort(Comparator.comparingInt(r -> r.span().startUtf16()));
        properties.sort(Comparator.comparingInt(p -> p.span().startUtf16()));
        // A declaration counts as having a static name if it has a literal name or is a defaults
        // or include.
        boolean staticName = name != null || kind == SyntaxModel.DeclarationKind.DEFAULTS || kind == SyntaxModel.DeclarationKind.INCLUDE;
        // The third component reflects dynamic fields only from the main body, since option
        // closures are scanned as non-configuration.
        SyntaxModel.Coverage coverage = new SyntaxModel.Coverage(staticName ? SyntaxModel.Completeness.COMPLETE : SyntaxModel.Completeness.PARTIAL, unknownReferences ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, info.dynamicFields() ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, SyntaxModel.Completeness.COMPLETE);
        return new SyntaxModel.Declaration(kind, name, literal, binding, bindingSpan, operation, options, targets, statementSpan, full, header, body, info.fields(), locals, invocations, refs, properties, coverage, false).withGuardedExecution(guards);
    }

    /**
     * Findings from one closure body; dynamicFields marks a configuration body with statements
     * that are not plain field assignments.
     */
    private record BodyInfo(List<SyntaxModel.FieldAssignment> fields, List<SyntaxModel.LocalVariable> locals, List<SyntaxModel.InnerInvocation> invocations, List<SyntaxModel.CallValue> references, List<SyntaxModel.PropertyValue> properties, boolean dynamicFields, boolean unknownReferences, List<TextSpan> guardedExecution) {
        static BodyInfo empty() { return new BodyInfo(List.of(), List.of(), List.of(), List.of(), List.of(), false, false, List.of()); }
    }
    /**
     * Top-level bodies inherit shadowed as names already in scope.
     */
    private BodyInfo body(ClosureExpression closure, boolean configuration) { return body(closure, configuration, shadowed); }
    /**
     * inherited holds names hidden by the enclosing scope; a nested run body receives the outer
     * scan's hidden names.
     */
    private BodyInfo body(ClosureExpression closure, boolean configuration, Set<String> inherited) {
        List<SyntaxModel.FieldAssignment> fields = new ArrayList<>(); List<SyntaxModel.LocalVariable> locals = new ArrayList<>(); Set<String> localNames = new HashSet<>(inherited); boolean dynamicFields = false;
        // A closure whose code is a single statement rather than a block is handled as a
        // one-statement list.
        List<Statement> statements = closure.getCode() instanceof BlockStatement block ? block.getStatements() : List.of(closure.getCode());
        // ctx is always a candidate receiver, "it" only for closures without explicit parameters,
        // and a lone explicit parameter by its own name.
        Set<String> aliases = new HashSet<>(Set.of("ctx")); if (!closure.isParameterSpecified()) aliases.add("it");
        if (closure.getParameters() != null && closure.getParameters().length == 1) aliases.add(closure.getParameters()[0].getName());
        // First pass collects every name declared anywhere in the body, so an assignment that
        // comes before its variable's declaration is still treated as local and not as a field.
        for (Statement statement : statements) if (statement instanceof ExpressionStatement es && es.getExpression() instanceof DeclarationExpression d) collectNames(d.getLeftExpression(), localNames);
        Set<String> declaredNames = new HashSet<>(localNames); declaredNames.removeAll(inherited);
        Set<String> rootParams = new HashSet<>(); if (closure.getParameters() != null) for (Parameter parameter : closure.getParameters()) rootParams.add(parameter.getName()); if (!closure.isParameterSpecified()) rootParams.add("it");
        // Receiver aliases are hidden by inherited names unless a closure parameter re-declares
        // them, and always by names declared in this body.
        Set<String> receiverHidden = new HashSet<>(inherited); receiverHidden.removeAll(rootParams); receiverHidden.addAll(declaredNames);
        // For example, `{ c -> def ctx = 1 }` has aliases {ctx, c}, but the declaration removes
        // ctx and leaves only c usable as a receiver.
        localNames.addAll(rootParams); Set<String> allowedAliases = new HashSet<>(aliases); allowedAliases.removeAll(receiverHidden);
        for (Statement statement : statements) {
            cancellation.check(); Expression e = statement instanceof ExpressionStatement es ? es.getExpression() : null;
            // In a configuration body, `x = expr` with x not local becomes a field assignment; any
            // other non-empty statement marks the fields as dynamic.
            if (e instanceof DeclarationExpression d && d.getLeftExpression() instanceof VariableExpression v) { locals.add(new SyntaxModel.LocalVariable(v.getName(), span(d))); localNames.add(v.getName()); }
            else if (configuration && e instanceof BinaryExpression b && b.getOperation().getType() == Types.EQUALS && b.getLeftExpression() instanceof VariableExpression v && !localNames.contains(v.getName())) fields.add(new SyntaxModel.FieldAssignment(v.getName(), span(v), value(b.getRightExpression(), allowedAliases, localNames), span(b)));
            else if (configuration && !(statement instanceof EmptyStatement)) dynamicFields = true;
        }
        // The whole body, the field statements included, is scanned again for references, with
        // local names and the remaining aliases as scope.
        ReferenceInfo references = references(closure.getCode(), localNames, allowedAliases);
        // Unknown references in a configuration body also make its fields dynamic, because such
        // calls could change fields indirectly.
        return new BodyInfo(List.copyOf(fields), List.copyOf(locals), references.invocations(), references.references(), references.properties(), dynamicFields || (configuration && references.unknownReferences()), references.unknownReferences(), references.guardedExecution());
    }

    private record ReferenceInfo(List<SyntaxModel.InnerInvocation> invocations, List<SyntaxModel.CallValue> references, List<SyntaxModel.PropertyValue> properties, boolean unknownReferences, List<TextSpan> guardedExecution) { }
    /**
     * Walks the code with a visitor, recording helper calls, result-derived properties, run
     * invocations and conditionally executed regions, and sets the unknown flag for any call it
     * cannot account for.
     */
    private ReferenceInfo references(Statement code, Set<String> names, Set<String> aliases) {
        // Both sets are copied because the visitor adds local names and removes aliases as it
        // meets declarations.
        Set<String> localNames = new HashSet<>(names); Set<String> allowedAliases = new HashSet<>(aliases);
        List<SyntaxModel.InnerInvocation> invocations = new ArrayList<>(); List<SyntaxModel.CallValue> refs = new ArrayList<>();
        List<SyntaxModel.PropertyValue> properties = new ArrayList<>();
        List<TextSpan> guards = new ArrayList<>();
        // One-element array so the anonymous visitor can set the flag; a local boolean would have
        // to be effectively final.
        boolean[] unknown = { false };
        code.visit(new CodeVisitorSupport() {
            // hidden is a stack of names bound by enclosing closures, for loops and catch clauses;
            // exits caches mayExit per node by identity.
            final Deque<Set<String>> hidden = new ArrayDeque<>(); final Set<String> declaredHere = new HashSet<>(); final Map<Statement, Boolean> exits = new IdentityHashMap<>();
            // Whether control may leave the surrounding block at or inside this statement.
            private boolean mayExit(Statement node) {
                // Results are cached by node identity, so statements nested in several blocks are
                // evaluated only once per scan.
                Boolean cached = exits.get(node); if (cached != null) return cached;
                boolean result;
                // An assert counts as an exit because a failing assert throws.
                if (node instanceof ReturnStatement || node instanceof ThrowStatement || node instanceof BreakStatement || node instanceof ContinueStatement || node instanceof AssertStatement) result = true;
                else if (node instanceof BlockStatement block) result = block.getStatements().stream().anyMatch(this::mayExit);
                else if (node instanceof IfStatement branch) result = mayExit(branch.getIfBlock()) || mayExit(branch.getElseBlock());
                else if (node instanceof ForStatement loop) result = mayExit(loop.getLoopBlock());
                else if (node instanceof WhileStatement loop) result = mayExit(loop.getLoopBlock());
                else if (node instanceof DoWhileStatement loop) result = mayExit(loop.getLoopBlock());
                else if (node instanceof TryCatchStatement attempt) result = mayExit(attempt.getTryStatement()) || mayExit(attempt.getFinallyStatement()) || attempt.getCatchStatements().stream().anyMatch(c -> mayExit(c.getCode()));
                else if (node instanceof SwitchStatement choice) result = mayExit(choice.getDefaultStatement()) || choice.getCaseStatements().stream().anyMatch(c -> mayExit(c.getCode()));
                else if (node instanceof SynchronizedStatement monitor) result = mayExit(monitor.getCode());
                else result = false;
                // Any other statement, expressions included, is assumed to fall through.
                exits.put(node, result); return result;
            }
            // Records a region that is only conditionally executed.
            private void guard(ASTNode node) { if (node != null && node.getLineNumber() > 0) guards.add(span(node)); }
            // A variable that is declared in this scan, is a receiver alias, or is bound by an
            // enclosing scope becomes SCOPED_REFERENCE, since its value is not known statically.
            private SyntaxModel.ValueExpression argument(Expression expression) {
                if (expression instanceof VariableExpression variable && (declaredHere.contains(variable.getName()) || receiversNow().contains(variable.getName()) || hidden.stream().anyMatch(names -> names.contains(variable.getName()))))
                    return new SyntaxModel.OpaqueExpression(span(expression), "SCOPED_REFERENCE");
                return value(expression, receiversNow(), hiddenNow());
            }
            // Each branch may be skipped, so both are recorded as guarded before the normal visit.
            @Override public void visitIfElse(IfStatement node) { guard(node.getIfBlock()); guard(node.getElseBlock()); super.visitIfElse(node); }
            @Override public void visitWhileLoop(WhileStatement node) { guard(node.getLoopBlock()); super.visitWhileLoop(node); }
            @Override public void visitDoWhileLoop(DoWhileStatement node) { guard(node.getLoopBlock()); super.visitDoWhileLoop(node); }
            // Replaces the default visit so the loop variable is hidden only while the loop body
            // is visited. A loop whose variable is FOR_LOOP_DUMMY also has its collection
            // expression guarded.
            @Override public void visitForLoop(ForStatement node) { guard(node.getLoopBlock()); if (node.getVariable() == ForStatement.FOR_LOOP_DUMMY) guard(node.getCollectionExpression()); node.getCollectionExpression().visit(this); hidden.push(Set.of(node.getVariable().getName())); node.getLoopBlock().visit(this); hidden.pop(); }
            @Override public void visitCaseStatement(CaseStatement node) { guard(node.getExpression()); guard(node.getCode()); super.visitCaseStatement(node); }
            @Override public void visitSwitch(SwitchStatement node) { guard(node.getDefaultStatement()); super.visitSwitch(node); }
            // The catch variable is hidden while its handler is visited, and the handler is
            // guarded because it runs only on failure.
            @Override public void visitCatchStatement(CatchStatement node) { guard(node.getCode()); hidden.push(Set.of(node.getVariable().getName())); super.visitCatchStatement(node); hidden.pop(); }
            @Override public void visitTernaryExpression(TernaryExpression node) { guard(node.getTrueExpression()); guard(node.getFalseExpression()); super.visitTernaryExpression(node); }
            // The right side of && or || is guarded because short-circuiting may skip it.
            @Override public void visitBinaryExpression(BinaryExpression node) { if (node.getOperation().getType() == Types.LOGICAL_AND || node.getOperation().getType() == Types.LOGICAL_OR) guard(node.getRightExpression()); super.visitBinaryExpression(node); }
            // Replaces the default block visit so every statement after one that may exit is
            // guarded. For example, in `if (x) return; parameter('a')` the parameter call is
            // recorded as conditional.
            @Override public void visitBlockStatement(BlockStatement node) {
                boolean exited = false;
                for (Statement statement : node.getStatements()) {
                    if (exited) guard(statement);
                    statement.visit(this);
                    if (mayExit(statement)) exited = true;
                }
            }
            // Hidden names are the scan's local names plus every name bound by enclosing scopes.
            private Set<String> hiddenNow() { Set<String> result = new HashSet<>(localNames); hidden.forEach(result::addAll); return result; }
            // A receiver alias stops counting as one inside any scope that rebinds its name.
            private Set<String> receiversNow() {
                Set<String> result = new HashSet<>(allowedAliases);
                hidden.forEach(result::removeAll);
                return result;
            }
            // A declaration makes its name local and, if it was a receiver alias, removes that
            // alias for the rest of the scan.
            @Override public void visitDeclarationExpression(DeclarationExpression expression) { if (expression.getLeftExpression() instanceof VariableExpression v) { localNames.add(v.getName()); declaredHere.add(v.getName()); allowedAliases.remove(v.getName()); } super.visitDeclarationExpression(expression); }
            // A nested closure may never run, so it is guarded, and its parameters (or implicit
            // it) are hidden inside it.
            @Override public void visitClosureExpression(ClosureExpression nested) { guard(nested); Set<String> names = new HashSet<>(); if (nested.getParameters() != null) for (Parameter p : nested.getParameters()) names.add(p.getName()); if (!nested.isParameterSpecified()) names.add("it"); hidden.push(names); super.visitClosureExpression(nested); hidden.pop(); }
            // Any constructor call makes references unknown.
            @Override public void visitConstructorCallExpression(ConstructorCallExpression expression) { unknown[0] = true; super.visitConstructorCallExpression(expression); }
            // Only properties rooted in result or resultOptional are kept; the later visit also
            // records inner chain links, so `result('a').x.y` adds both `.x.y` and `.x`.
            @Override public void visitPropertyExpression(PropertyExpression property) { SyntaxModel.ValueExpression parsed = value(property, receiversNow(), hiddenNow()); if (parsed instanceof SyntaxModel.PropertyValue p && resultReceiver(p.receiver())) properties.add(p); super.visitPropertyExpression(property); }
            @Override public void visitMethodCallExpression(MethodCallExpression call) {
                // A call is recognised if it is implicit and its name is neither shadowed nor
                // hidden, or if its explicit receiver is a current alias such as ctx.
                cancellation.check(); Set<String> hiddenNames = hiddenNow(); String method = call.getMethodAsString(); String receiver = receiver(call); boolean trusted = (implicit(call) && !shadowed.contains(method) && !hiddenNames.contains(method)) || (receiver != null && receiversNow().contains(receiver));
                if (helper(method) && trusted) {
                    // parameter, result and resultOptional make references unknown when they have
                    // no argument or a non-constant first argument. The exception is result or
                    // resultOptional applied to a variable in taskBindings.
                    refs.add(new SyntaxModel.CallValue(method, receiver, arguments(call).stream().map(this::argument).toList(), span(call))); if (Set.of("parameter", "result", "resultOptional").contains(method) && (arguments(call).isEmpty() || !(arguments(call).getFirst() instanceof ConstantExpression) && (!Set.of("result", "resultOptional").contains(method) || !(arguments(call).getFirst() instanceof VariableExpression v) || !taskBindings.contains(v.getName())))) unknown[0] = true;
                }
                // A run on an alias receiver with a closure argument is parsed as an inner
                // invocation with its own configuration body.
                if ("run".equals(method) && receiver != null && receiversNow().contains(receiver)) {
                    List<Expression> args = arguments(call); ClosureExpression inner = args.stream().filter(ClosureExpression.class::isInstance).map(ClosureExpression.class::cast).findFirst().orElse(null);
                    // The first argument is the operation and the closure is scanned with the
                    // current hidden names; only the non-closure arguments are visited afterwards,
                    // and the early return stops the closure being scanned twice.
                    if (inner != null && !args.isEmpty()) { BodyInfo parsed = body(inner, true, hiddenNames); invocations.add(new SyntaxModel.InnerInvocation(operationValue(args.getFirst(), hiddenNames), span(call), span(inner), parsed.fields(), new SyntaxModel.Coverage(SyntaxModel.Completeness.COMPLETE, parsed.unknownReferences() ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, parsed.dynamicFields() ? SyntaxModel.Completeness.PARTIAL : SyntaxModel.Completeness.COMPLETE, SyntaxModel.Completeness.COMPLETE))); refs.addAll(parsed.references()); properties.addAll(parsed.properties()); invocations.addAll(parsed.invocations()); if (parsed.unknownReferences()) unknown[0] = true; guards.addAll(parsed.guardedExecution()); for (Expression argument : args) if (!(argument instanceof ClosureExpression)) argument.visit(this); return; }
                }
                // A DSL or helper name used with an unknown receiver or under shadowing makes
                // references unknown.
                if ((dsl(method) || helper(method)) && !trusted) unknown[0] = true;
                // Any call that is not a recognised helper, recognised run, or one of the listed
                // names is unknown; a call with a dynamic name (null) is unknown too.
                if (!helper(method) && !("run".equals(method) && trusted) && (method == null || !Set.of("println", "print", "finishJob", "log", "report", "progress", "cancellation", "budget", "resources").contains(method))) unknown[0] = true;
                super.visitMethodCallExpression(call);
            }
        });
        // Guard spans are passed through ExecutionRegions.normalize before being returned.
        return new ReferenceInfo(List.copyOf(invocations), List.copyOf(refs), List.copyOf(properties), unknown[0], ExecutionRegions.normalize(guards));
    }

    /**
     * A bare name for the operation is made opaque when it is shadowed or hidden, because it may
     * not refer to the expected operation.
     */
    private SyntaxModel.ValueExpression operationValue(Expression expression, Set<String> hidden) {
        SyntaxModel.ValueExpression parsed = value(expression);
        return parsed instanceof SyntaxModel.NameValue n && (shadowed.contains(n.name()) || hidden.contains(n.name())) ? new SyntaxModel.OpaqueExpression(parsed.span(), "SHADOWED_OPERATION") : parsed;
    }

    /**
     * Top-level form: no receiver aliases, and shadowed names count as hidden.
     */
    SyntaxModel.ValueExpression value(Expression expression) { return value(expression, Set.of(), shadowed); }
    /**
     * Maps an expression to a value record; anything not modelled ends as an OpaqueExpression
     * labelled CLOSURE, INTERPOLATED_STRING or GROOVY_EXPRESSION.
     */
    private SyntaxModel.ValueExpression value(Expression expression, Set<String> aliases, Set<String> hidden) {
        cancellation.check(); TextSpan span = span(expression);
        if (expression instanceof ConstantExpression c) { Object v = c.getValue(); SyntaxModel.StringLiteralSpan literal = null;
            // The literal span is kept only if decoding the source text at this span gives the
            // same string; a decoding failure just leaves it null.
            if (v instanceof String) try { LiteralDecoder.Decoded decoded = LiteralDecoder.decode(source, span); if (decoded.value().equals(v)) literal = decoded.span(); } catch (IllegalArgumentException ignored) { }
            // A constant of any other type falls through to the checks below and usually ends as
            // GROOVY_EXPRESSION.
            if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) return new SyntaxModel.LiteralValue(v, span, literal); }
        if (expression instanceof UnaryMinusExpression negative) { SyntaxModel.ValueExpression inner = value(negative.getExpression(), aliases, hidden);
            // Negation keeps BigDecimal, BigInteger, Double, Float and Long, and turns any other
            // number into int. For example, `-5` gives -5, with no literal span because the text
            // includes the minus sign.
            if (inner instanceof SyntaxModel.LiteralValue l && l.value() instanceof Number n) { Object result; if (n instanceof BigDecimal d) result = d.negate(); else if (n instanceof BigInteger i) result = i.negate(); else if (n instanceof Double) result = -n.doubleValue(); else if (n instanceof Float) result = -n.floatValue(); else if (n instanceof Long) result = -n.longValue(); else result = -n.intValue(); return new SyntaxModel.LiteralValue(result, span, null); } }
        if (expression instanceof UnaryPlusExpression positive) { SyntaxModel.ValueExpression inner = value(positive.getExpression(), aliases, hidden);
            if (inner instanceof SyntaxModel.LiteralValue l && l.value() instanceof Number) return new SyntaxModel.LiteralValue(l.value(), span, null); }
        if (expression instanceof VariableExpression v) return new SyntaxModel.NameValue(v.getName(), span);
        // A class reference is reduced to a NameValue holding the class's full name.
        if (expression instanceof ClassExpression c) return new SyntaxModel.NameValue(c.getType().getName(), span);
        if (expression instanceof ListExpression list) return new SyntaxModel.ListValue(list.getExpressions().stream().map(e -> value(e, aliases, hidden)).toList(), span);
        if (expression instanceof MapExpression map) return new SyntaxModel.MapValue(map.getMapEntryExpressions().stream().map(e -> new SyntaxModel.MapEntry(value(e.getKeyExpression(), aliases, hidden), value(e.getValueExpression(), aliases, hidden), span(e))).toList(), span);
        // Only properties with a static name are modelled; the receiver is parsed recursively, so
        // chains nest.
        if (expression instanceof PropertyExpression p && p.getPropertyAsString() != null) return new SyntaxModel.PropertyValue(value(p.getObjectExpression(), aliases, hidden), p.getPropertyAsString(), span(p.getProperty()), span);
        // Uses the same recognition rule as the visitor; an unrecognised helper call becomes
        // GROOVY_EXPRESSION.
        if (expression instanceof MethodCallExpression call && helper(call.getMethodAsString()) && ((implicit(call) && !hidden.contains(call.getMethodAsString()) && !shadowed.contains(call.getMethodAsString())) || (receiver(call) != null && aliases.contains(receiver(call)))))
            return new SyntaxModel.CallValue(call.getMethodAsString(), receiver(call), arguments(call).stream().map(a -> value(a, aliases, hidden)).toList(), span);
        return new SyntaxModel.OpaqueExpression(span, expression instanceof ClosureExpression ? "CLOSURE" : expression instanceof GStringExpression ? "INTERPOLATED_STRING" : "GROOVY_EXPRESSION");
    }

    /**
     * True for a result or resultOptional call, or any property chain rooted in one, e.g.
     * `result('a').outputs.file`.
     */
    private static boolean resultReceiver(SyntaxModel.ValueExpression value) {
        return value instanceof SyntaxModel.CallValue c && (c.name().equals("result") || c.name().equals("resultOptional"))
                || value instanceof SyntaxModel.PropertyValue p && resultReceiver(p.receiver());
    }

    /**
     * Handles multiple assignment such as `def (a, b) = ...` by collecting each name in the tuple.
     */
    private static void collectNames(Expression expression, Set<String> names) { if (expression instanceof VariableExpression v) names.add(v.getName()); else if (expression instanceof TupleExpression tuple) tuple.getExpressions().forEach(e -> collectNames(e, names)); }
    private SyntaxModel.MapEntry mapEntry(MapEntryExpression entry) { return new SyntaxModel.MapEntry(value(entry.getKeyExpression()), value(entry.getValueExpression()), span(entry)); }
    /**
     * A non-tuple argument expression is treated as a single argument.
     */
    private static List<Expression> arguments(MethodCallExpression call) { return call.getArguments() instanceof TupleExpression tuple ? tuple.getExpressions() : List.of(call.getArguments()); }
    private static boolean dsl(String name) { return name != null && DSL.contains(name); }
    private static boolean helper(String name) { return name != null && HELPERS.contains(name); }
    /**
     * Safe-navigation (?.) and spread (*.) calls never count as implicit; an explicit `this.`
     * receiver does.
     */
    private static boolean implicit(MethodCallExpression call) { return !call.isSafe() && !call.isSpreadSafe() && (call.isImplicitThis() || call.getObjectExpression() instanceof VariableExpression v && v.isThisExpression()); }
    /**
     * Returns the receiver variable's name, or null for implicit calls and receivers that are not
     * plain variables.
     */
    private static String receiver(MethodCallExpression call) { return call.isImplicitThis() ? null : call.getObjectExpression() instanceof VariableExpression v ? v.getName() : null; }
    private TextSpan span(ASTNode node) {
        // Nodes without a position get an empty span at sourceOffset instead of going through the
        // coordinate mapper.
        if (node.getLineNumber() < 1) return new TextSpan(sourceOffset, sourceOffset);
        TextSpan span = coordinates.parserSpan(node.getLineNumber(), node.getColumnNumber(), node.getLastLineNumber(), node.getLastColumnNumber());
        // Both ends are shifted by sourceOffset, so a parser span 3..8 with offset 100 becomes
        // 103..108.
        return new TextSpan(span.startUtf16() + sourceOffset, span.endUtf16() + sourceOffset);
    }
}
