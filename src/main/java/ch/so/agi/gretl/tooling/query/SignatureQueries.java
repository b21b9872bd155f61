package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/// Signature help: the catalog operation configured at the cursor, with its inputs as parameters.
final class SignatureQueries {
    /// A task or inner invocation at the cursor whose operation the catalog knows.
    record Configured(OperationCatalog.OperationDescriptor operation, List<SyntaxModel.FieldAssignment> fields,
            TextSpan body) {
    }

    Optional<QueryResults.SignatureInfo> signatureHelp(QueryContext context) {
        int caret = context.offsetUtf16();
        var text = context.source().text();
        return configured(context).map(target -> {
            var inputs = target.operation().inputs();
            // The assignment under the cursor, or the one just typed on this line ("sql = |").
            var active = target.fields().stream().filter(field -> field.span().startUtf16() <= caret
                            && (caret <= field.span().endUtf16()
                            || text.substring(field.span().endUtf16(), caret).matches("[ \\t]*")))
                    .map(SyntaxModel.FieldAssignment::name).findFirst().orElse(null);
            int index = -1;
            // Stays -1 when no field is active or no input has its name; the last match wins.
            for (int i = 0; i < inputs.size(); i++) if (inputs.get(i).name().equals(active)) index = i;
            return new QueryResults.SignatureInfo(target.operation().symbol(), target.operation().description(),
                    inputs.stream().map(input -> new QueryResults.ParameterInfo(input.name(),
                            input.name() + " : " + input.shape().runtimeType(), input.description(),
                            input.required() && !input.hasDefault())).toList(), index);
        });
    }

    /// The innermost inner invocation at the cursor, otherwise the task declaration at the cursor.
    /// Inner invocations take the first operation with that symbol, declarations the single one
    /// matching symbol or id, as hover and analysis do.
    static Optional<Configured> configured(QueryContext context) {
        var document = context.document().orElse(null);
        if (document == null) return Optional.empty();
        var here = new TextSpan(context.offsetUtf16(), context.offsetUtf16());
        var operations = CompletionQueries.operations(context);
        for (var declaration : document.declarations()) {
            if (!declaration.span().contains(here)) continue;
            // The innermost invocation is the one starting last among those containing the caret.
            var inner = declaration.invocations().stream().filter(i -> i.span().contains(here))
                    .max(Comparator.comparingInt(i -> i.span().startUtf16()));
            if (inner.isPresent()) {
                // Invocations match by symbol only, never by operation id.
                return inner.get().operation() instanceof SyntaxModel.NameValue name
                        ? operations.stream().filter(o -> o.symbol().equals(name.name())).findFirst()
                        .map(o -> new Configured(o, inner.get().fields(), inner.get().body()))
                        : Optional.empty();
            }
            // Only the first declaration containing the caret is examined; a non-task declaration
            // gives nothing.
            if (declaration.kind() != SyntaxModel.DeclarationKind.TASK
                    || !(declaration.operation() instanceof SyntaxModel.NameValue name)) return Optional.empty();
            var matches = operations.stream()
                    .filter(o -> o.symbol().equals(name.name()) || o.operationId().equals(name.name())).toList();
            // A name matching several operations by symbol or id is ambiguous and gives nothing.
            return matches.size() == 1
                    ? Optional.of(new Configured(matches.getFirst(), declaration.fields(), declaration.body()))
                    : Optional.empty();
        }
        return Optional.empty();
    }
}
