/*
 * Checks that each SQL file named by a templated operation has a value for every `${name}`
 * placeholder it contains. validate takes a symbol's own operation fields and each active inner
 * invocation naming a catalog operation, and passes them to validateFields with a reporter that
 * may turn errors into warnings. validateFields resolves each `file("...")` argument against a
 * resource base, scans the captured text with placeholders, and compares every placeholder with
 * each parameter map built by parameterSets and oneMap. Results leave only through the Reporter
 * callback as a code, severity and anchor. The cancellation token is checked for each match, each
 * file and each placeholder and set pair.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.EffectiveOptions;
import ch.so.agi.gretl.tooling.syntax.SqlSourceSyntax;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.SourceUris;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/// `${...}` placeholder extraction from SQL source templates. The scanner
/// is lexical, not SQL-grammar-aware.
public final class SqlTemplateAnalyzer {
    // A conservative bounded lexical placeholder extractor, not a SQL parser.
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.-]*)}");

    private SqlTemplateAnalyzer() {
    }

    /// Lexical placeholder with UTF-16 span in the scanned SQL text.
    public record Placeholder(String name, int startUtf16, int endUtf16) {
    }

    /// Bounded placeholder extraction result; `complete` false means the
    /// scan stopped early and the placeholder list is partial.
    public record PlaceholderScan(List<Placeholder> placeholders,
            boolean complete) {
        public PlaceholderScan { placeholders = List.copyOf(placeholders); }
    }

    /**
     * Sink for diagnostics; guarded wraps one to adjust severities before forwarding.
     */
    @FunctionalInterface
    interface Reporter {
        void report(String code, SemanticModel.Severity severity,
                SemanticModel.Anchor anchor);
    }

    /// Extracts `${name}` placeholders (`[A-Za-z_][A-Za-z0-9_.-]*`) from a
    /// SQL text template, at most 16000 per scan.
    ///
    /// @param sql raw SQL
    /// @param cancellation cancellation source
    /// @return placeholder scan
    public static PlaceholderScan placeholders(String sql,
            CancellationToken cancellation) {
        // Names exclude the braces; spans start at `$` and end just after `}`. For "x ${a_1}" the
        // match gives name a_1, start 2, end 8.
        var found = new ArrayList<Placeholder>();
        var matcher = PLACEHOLDER.matcher(sql);
        while (matcher.find()) {
            cancellation.check();
            // The limit is checked before adding, so at most 16000 placeholders are kept and the
            // 16001st match returns the partial list with complete false.
            if (found.size() >= 16_000) {
                return new PlaceholderScan(found, false);
            }
            found.add(new Placeholder(matcher.group(1), matcher.start(),
                    matcher.end()));
        }
        return new PlaceholderScan(found, true);
    }

    static void validate(WorkspaceManager.WorkspaceCapture capture, SemanticModel.Symbol symbol,
            Reporter reporter, CancellationToken cancellation, boolean conditional,
            Predicate<TextSpan> guarded) {
        // A symbol with an operation checks its own fields; relative paths resolve from
        // SourceUris.parent of the declaring document for top-level symbols, or from the include
        // application's resource base otherwise.
        if (symbol.operation() != null) {
            validateFields(capture, symbol.application() == null
                            ? SourceUris.parent(symbol.anchor().documentId())
                            : symbol.application().resourceBase(), symbol.anchor(),
                    symbol.operation().symbol(), symbol.declaration().fields(),
                    guarded(reporter, conditional), cancellation);
        }
        for (SyntaxModel.InnerInvocation inner : symbol.declaration().invocations()) {
            // An inner invocation is checked only when its span is active under the declaration's
            // effective options, its operation is a plain name, and some catalog in the capture
            // lists an operation with that name.
            if (EffectiveOptions.of(symbol.declaration()).active(inner.span())
                    && inner.operation() instanceof SyntaxModel.NameValue operation
                    && capture.catalog().result().catalog().stream()
                    .flatMap(catalog -> catalog.operations().stream())
                    .anyMatch(descriptor -> descriptor.symbol().equals(operation.name()))) {
                // Inner checks are softened when the declaration's are, when their span is guarded
                // or when their field assignments are not fully known.
                validateFields(capture, symbol.application() == null
                                ? SourceUris.parent(symbol.anchor().documentId())
                                : symbol.application().resourceBase(),
                        new SemanticModel.Anchor(symbol.anchor().documentId(), inner.span()),
                        operation.name(), inner.fields(), guarded(reporter,
                                conditional || guarded.test(inner.span())
                                || inner.coverage().fieldAssignments()
                                != SyntaxModel.Completeness.COMPLETE), cancellation);
            }
        }
    }

    /**
     * When conditional is true ERROR becomes WARNING; WARNING and INFORMATION pass unchanged, and
     * with conditional false every report is forwarded as is.
     */
    private static Reporter guarded(Reporter reporter, boolean conditional) {
        return (code, severity, anchor) -> reporter.report(code,
                conditional && severity == SemanticModel.Severity.ERROR
                        ? SemanticModel.Severity.WARNING : severity, anchor);
    }

    private static void validateFields(WorkspaceManager.WorkspaceCapture capture,
            URI resourceBase, SemanticModel.Anchor owner, String operation,
            List<SyntaxModel.FieldAssignment> fields, Reporter reporter,
            CancellationToken cancellation) {
        // Operations that SqlSourceSyntax does not treat as templated have no placeholders to
        // check.
        if (!SqlSourceSyntax.templated(operation)) {
            return;
        }
        Map<String, SyntaxModel.ValueExpression> assignments = SqlSourceSyntax.assignments(fields);
        List<SyntaxModel.ValueExpression> files = SqlSourceSyntax.files(operation, fields);
        // Null means the parameter values cannot be known statically; otherwise it holds one map
        // per parameter set.
        List<Map<String, Boolean>> sets = parameterSets(assignments);
        int inspected = 0;
        for (SyntaxModel.ValueExpression file : files) {
            cancellation.check();
            // The counter rises before the test, so 512 files are inspected and the 513th reports
            // SEMANTIC_LIMIT on the owner and ends the whole loop.
            if (++inspected > 512) {
                reporter.report("SEMANTIC_LIMIT", SemanticModel.Severity.INFORMATION, owner);
                return;
            }
            // Only a `file(...)` call with exactly one argument whose text is statically known can
            // be resolved; anything else is reported as dynamic and skipped.
            if (!(file instanceof SyntaxModel.CallValue call) || !call.name().equals("file")
                    || call.arguments().size() != 1
                    || ProjectAnalyzer.text(call.arguments().getFirst()) == null) {
                reporter.report("PATH_DYNAMIC", SemanticModel.Severity.INFORMATION,
                        new SemanticModel.Anchor(owner.documentId(), file.span()));
                continue;
            }
            URI resource;
            try {
                resource = SourceUris.resource(resourceBase,
                        ProjectAnalyzer.text(call.arguments().getFirst()));
            } catch (IllegalArgumentException invalid) {
                // An IllegalArgumentException from resolution marks a malformed path as ERROR,
                // which the guarded reporter may lower to WARNING.
                reporter.report("PATH_INVALID", SemanticModel.Severity.ERROR,
                        new SemanticModel.Anchor(owner.documentId(), file.span()));
                continue;
            }
            if (resource == null) {
                reporter.report("PATH_DYNAMIC", SemanticModel.Severity.INFORMATION,
                        new SemanticModel.Anchor(owner.documentId(), file.span()));
                continue;
            }
            SourceText source = capture.project().sources().texts().get(resource);
            // Only files whose text is held in the workspace capture can be scanned.
            if (source == null) {
                reporter.report("SQL_SOURCE_NOT_INSPECTED", SemanticModel.Severity.INFORMATION,
                        new SemanticModel.Anchor(owner.documentId(), file.span()));
                continue;
            }
            var scan = placeholders(source.text(), cancellation);
            // A partial scan is still checked below; the limit report points at the SQL file with
            // a null span.
            if (!scan.complete()) {
                reporter.report("SEMANTIC_LIMIT", SemanticModel.Severity.INFORMATION,
                        new SemanticModel.Anchor(resource, null));
            }
            // With unknown parameter values, a file without placeholders needs no report.
            if (sets == null) {
                if (!scan.placeholders().isEmpty()) {
                    reporter.report("SQL_PARAMETERS_DYNAMIC", SemanticModel.Severity.INFORMATION,
                            new SemanticModel.Anchor(owner.documentId(), file.span()));
                }
                continue;
            }
            for (Placeholder placeholder : scan.placeholders()) {
                // Each placeholder is checked against every set, so with sets {a:true} and
                // {b:true}, `${a}` passes the first and is reported missing for the second.
                for (Map<String, Boolean> set : sets) {
                    cancellation.check();
                    // An absent key or a FALSE value (literal null) counts as missing; a null
                    // value means a non-literal expression, reported as dynamic. Both anchors
                    // point at the placeholder span in the SQL file.
                    if (!set.containsKey(placeholder.name())
                            || Boolean.FALSE.equals(set.get(placeholder.name()))) {
                        reporter.report("SQL_PARAMETER_MISSING", SemanticModel.Severity.ERROR,
                                new SemanticModel.Anchor(resource,
                                        new TextSpan(placeholder.startUtf16(),
                                                placeholder.endUtf16())));
                    } else if (set.get(placeholder.name()) == null) {
                        reporter.report("SQL_PARAMETERS_DYNAMIC", SemanticModel.Severity.INFORMATION,
                                new SemanticModel.Anchor(resource,
                                        new TextSpan(placeholder.startUtf16(),
                                                placeholder.endUtf16())));
                    }
                }
            }
        }
    }

    private static List<Map<String, Boolean>> parameterSets(
            Map<String, SyntaxModel.ValueExpression> fields) {
        SyntaxModel.ValueExpression sets = fields.get("sqlParameterSets");
        SyntaxModel.ValueExpression base = fields.get("sqlParameters");
        // Without sqlParameterSets the sqlParameters map is used; when both are absent one empty
        // map remains, so every placeholder is reported missing.
        if (sets == null) {
            return base == null ? List.of(Map.of()) : oneMap(base);
        }
        // A null literal for sqlParameterSets falls through to the sqlParameters handling at the
        // end; any other non-list value makes the parameters dynamic.
        if (!(sets instanceof SyntaxModel.LiteralValue literal && literal.value() == null)) {
            if (!(sets instanceof SyntaxModel.ListValue list)) {
                return null;
            }
            if (list.items().isEmpty()) {
                return base == null ? List.of(Map.of()) : oneMap(base);
            }
            // Each item stands alone, without sqlParameters merged in, and one non-map item makes
            // the whole result null; for example [[a: 1], null] gives [{a=true}, {}].
            ArrayList<Map<String, Boolean>> result = new ArrayList<>();
            for (SyntaxModel.ValueExpression value : list.items()) {
                List<Map<String, Boolean>> single = oneMap(value);
                if (single == null) {
                    return null;
                }
                result.add(single.getFirst());
            }
            return result;
        }
        return base == null ? List.of(Map.of()) : oneMap(base);
    }

    /**
     * A null literal counts as no parameters; anything other than a map literal is unknown and
     * yields null.
     */
    private static List<Map<String, Boolean>> oneMap(SyntaxModel.ValueExpression expression) {
        if (expression instanceof SyntaxModel.LiteralValue literal && literal.value() == null) {
            return List.of(Map.of());
        }
        if (!(expression instanceof SyntaxModel.MapValue map)) {
            return null;
        }
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
        for (SyntaxModel.MapEntry entry : map.entries()) {
            // A key whose text is not statically known makes the whole map unknown.
            String key = ProjectAnalyzer.text(entry.key());
            if (key == null) {
                return null;
            }
            // TRUE for a non-null literal, FALSE for a null literal, null for any other
            // expression; a repeated key keeps the later entry's value.
            result.put(key, entry.value() instanceof SyntaxModel.LiteralValue literal
                    ? literal.value() != null : null);
        }
        return List.of(result);
    }
}
