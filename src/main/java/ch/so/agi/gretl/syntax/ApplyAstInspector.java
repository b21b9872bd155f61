package ch.so.agi.gretl.syntax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.AssertStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.ast.stmt.ThrowStatement;

/// Finds the script includes, `apply from: '<relative path>'`, of a Groovy module converted up to
/// the conversion phase.
///
/// An include is an `apply` call on the script itself, written as a statement of the script body
/// with exactly one named argument `from` whose value is one plain string literal. The path is
/// returned as written; checking it (relative, `.groovy`, inside the project) is left to the
/// caller. The class depends on the Groovy AST only, so a runtime can share it.
public final class ApplyAstInspector {
    /**
     * Only static methods; no instances.
     */
    private ApplyAstInspector() {}

    /// One include directive.
    ///
    /// @param from the path literal's value
    /// @param start UTF-16 offset of the directive's statement in the parser text; unique per
    ///     directive, and equal to the start of the top-level statement when it is one
    /// @param literalStart UTF-16 offset where the path literal starts, at its opening quote
    /// @param literalEnd exclusive UTF-16 offset where the path literal ends
    public record Directive(String from, int start, int literalStart, int literalEnd) {}

    /// A malformed or misplaced include, at Groovy's 1-based line and code-point column:
    /// `APPLY_ARGUMENTS` (a script-body `apply` call with other arguments than one `from:`),
    /// `APPLY_PATH_NOT_LITERAL` (the `from:` value is not one plain string literal) or
    /// `APPLY_PLACEMENT` (an `apply from:` call inside a closure, a script method or an expression,
    /// where it does not run as a statement of the script body).
    public record Problem(String code, int line, int column) {}

    /// @param directives the recognised includes in source order
    /// @param problems the includes that could not be recognised, in source order; any of them
    ///     means the document may include sources that are not listed
    /// @param topLevelControlFlowUncertain true when some directive sits inside top-level control
    ///     flow (a condition, loop, switch or try) or after a top-level statement that may end the
    ///     script (return, throw, assert), so whether or how often it runs is not known
    public record Result(List<Directive> directives, List<Problem> problems, boolean topLevelControlFlowUncertain) {
        public Result {
            directives = List.copyOf(directives);
            problems = List.copyOf(problems);
        }

        /// The problems to report when the document is applied as a fragment. That is all of them:
        /// a fragment's problems are reported together with the include chain that reached it,
        /// which only exists for fragments.
        public List<Problem> fragmentProblems() {
            return problems;
        }
    }

    /// @param module the converted module
    /// @param parserText the exact text the module was parsed from; directive offsets index into it
    public static Result inspect(ModuleNode module, String parserText) {
        // A script method or a static import named apply replaces the script's own apply, and a
        // static star import may bring one in, so none of its calls is an include.
        if (module.getMethods().stream().anyMatch(m -> m.getName().equals("apply"))
                || module.getStaticImports().containsKey("apply") || !module.getStaticStarImports().isEmpty()) {
            // Such a module yields no directives and no problems, and is treated as certain.
            return new Result(List.of(), List.of(), false);
        }
        var walk = new Walk(parserText);
        for (Statement statement : module.getStatementBlock().getStatements()) {
            // Only an apply call written directly as a top-level statement can be a directive;
            // every other statement is walked for nested ones.
            MethodCallExpression call = statement instanceof ExpressionStatement es ? apply(es.getExpression()) : null;
            // A top-level directive is certain unless an earlier statement may have ended the script.
            if (call != null) walk.directive(statement, call, walk.exited);
            else statement.visit(walk);
        }
        // Script methods run whenever they are called, so includes in them are misplaced.
        walk.deferred++;
        module.getMethods().forEach(method -> {
            if (method.getCode() != null) method.getCode().visit(walk);
        });
        // Problems from the body and from methods arrive out of order; directives come only from
        // the body, in source order.
        walk.problems.sort(Comparator.comparingInt(Problem::line).thenComparingInt(Problem::column));
        return new Result(walk.directives, walk.problems, walk.uncertain);
    }

    /// The call when it is an `apply` call on the script itself: implicit or on `this`, not safe.
    private static MethodCallExpression apply(Expression expression) {
        // Safe (?.) and spread-safe (*.) calls are not the script's own apply.
        return expression instanceof MethodCallExpression call && "apply".equals(call.getMethodAsString())
                && !call.isSafe() && !call.isSpreadSafe()
                && (call.isImplicitThis() || call.getObjectExpression() instanceof VariableExpression v && v.isThisExpression())
                ? call : null;
    }

    /// The named arguments, or none when the call has any other argument.
    private static List<MapEntryExpression> named(MethodCallExpression call) {
        // A single argument that is no tuple is wrapped as one.
        List<Expression> arguments = call.getArguments() instanceof TupleExpression tuple
                ? tuple.getExpressions() : List.of(call.getArguments());
        // `apply from: 'x'` arrives as one map of named arguments; any positional argument next to
        // it makes the result empty.
        return arguments.size() == 1 && arguments.getFirst() instanceof MapExpression map
                ? map.getMapEntryExpressions() : List.of();
    }

    private static boolean from(MapEntryExpression entry) {
        // Only a constant key "from" counts; a computed key does not.
        return entry.getKeyExpression() instanceof ConstantExpression key && "from".equals(key.getValue());
    }

    /// Walks the script body below its top-level statements, and method bodies.
    private static final class Walk extends CodeVisitorSupport {
        final String text;
        /// Start offset of each line; Groovy breaks lines only at '\n'.
        final int[] lines;
        final List<Directive> directives = new ArrayList<>();
        final List<Problem> problems = new ArrayList<>();
        /// Above zero inside closures and methods, whose code does not run as part of the body.
        int deferred;
        boolean exited;
        boolean uncertain;

        Walk(String text) {
            this.text = text;
            int[] starts = new int[16];
            int count = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    // The array doubles when full, so long texts cost amortised constant time per
                    // line.
                    if (count == starts.length) starts = Arrays.copyOf(starts, count * 2);
                    starts[count++] = i + 1;
                }
            }
            lines = Arrays.copyOf(starts, count);
        }

        void directive(Statement statement, MethodCallExpression call, boolean uncertainRun) {
            List<MapEntryExpression> named = named(call);
            if (named.size() != 1 || !from(named.getFirst())) {
                problem("APPLY_ARGUMENTS", call);
                // The arguments are still walked, so apply calls nested in them are reported too.
                call.getArguments().visit(this);
                return;
            }
            Expression path = named.getFirst().getValueExpression();
            // A GString such as "${x}.groovy" is not a ConstantExpression and fails here.
            if (!(path instanceof ConstantExpression constant) || !(constant.getValue() instanceof String from)) {
                problem("APPLY_PATH_NOT_LITERAL", path);
                path.visit(this);
                return;
            }
            int start = offset(path.getLineNumber(), path.getColumnNumber());
            // A last line below 1 means Groovy gave no end, and the span is then empty at the
            // start; max keeps the end from falling before the start.
            int end = path.getLastLineNumber() < 1 ? start
                    : Math.max(start, offset(path.getLastLineNumber(), path.getLastColumnNumber()));
            // Groovy puts the parentheses around a literal into its span; the literal is inside them.
            while (end - start >= 2 && text.charAt(start) == '(' && text.charAt(end - 1) == ')') {
                start++;
                end--;
                while (start < end && Character.isWhitespace(text.charAt(start))) start++;
                while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
            }
            // The uncertainty is recorded only for directives actually accepted.
            uncertain |= uncertainRun;
            directives.add(new Directive(from, offset(statement.getLineNumber(), statement.getColumnNumber()), start, end));
        }

        /// Same rules as the tooling's parser coordinate mapping: code-point columns, clamped.
        int offset(int line, int column) {
            // Positions outside the text clamp to its start or end instead of failing.
            if (line < 1) return 0;
            if (line > lines.length) return text.length();
            int offset = lines[line - 1];
            // The end of a line excludes its '\n', so a column past the line stays on it.
            int end = line < lines.length ? lines[line] - 1 : text.length();
            // Columns count code points, so a character outside the BMP advances two UTF-16 units.
            for (int c = 1; c < column && offset < end; c++) offset += Character.charCount(text.codePointAt(offset));
            return Math.min(offset, end);
        }

        void problem(String code, ASTNode node) {
            problems.add(new Problem(code, node.getLineNumber(), node.getColumnNumber()));
        }

        @Override
        public void visitExpressionStatement(ExpressionStatement statement) {
            // Outside closures and methods a statement is only reached through top-level control
            // flow, so an include here runs an unknown number of times.
            MethodCallExpression call = deferred == 0 ? apply(statement.getExpression()) : null;
            if (call != null) directive(statement, call, true);
            else super.visitExpressionStatement(statement);
        }

        @Override
        public void visitMethodCallExpression(MethodCallExpression call) {
            // Only calls that name a from: argument are taken for includes; other apply calls in
            // closures may reach a delegate's method.
            if (apply(call) != null && named(call).stream().anyMatch(ApplyAstInspector::from)) {
                problem("APPLY_PLACEMENT", call);
            }
            super.visitMethodCallExpression(call);
        }

        @Override
        public void visitClosureExpression(ClosureExpression closure) {
            // A counter rather than a flag, so nested closures restore the right level.
            deferred++;
            super.visitClosureExpression(closure);
            deferred--;
        }

        @Override
        public void visitReturnStatement(ReturnStatement statement) {
            // A return inside a closure or method does not end the script. One inside top-level
            // control flow does count, so `if (c) return` makes every later directive uncertain.
            exited |= deferred == 0;
            super.visitReturnStatement(statement);
        }

        @Override
        public void visitThrowStatement(ThrowStatement statement) {
            exited |= deferred == 0;
            super.visitThrowStatement(statement);
        }

        @Override
        public void visitAssertStatement(AssertStatement statement) {
            exited |= deferred == 0;
            super.visitAssertStatement(statement);
        }
    }
}
