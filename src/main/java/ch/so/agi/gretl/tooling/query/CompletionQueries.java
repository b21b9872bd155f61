package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/// Completion at the cursor: operation names, unassigned input fields, task names in task links,
/// result lookups and defaults, and include paths. Every proposal replaces the word or the literal
/// content at the cursor.
final class CompletionQueries {
    /**
     * Task options whose value names tasks, either as one string or as a list of strings.
     */
    private static final Set<String> LINK_OPTIONS = Set.of("dependsOn", "after", "finalizedBy");

    /**
     * Proposals from every source, with equal records dropped at the end.
     */
    List<QueryResults.CompletionProposal> complete(QueryContext context) {
        var out = new ArrayList<QueryResults.CompletionProposal>();
        var document = context.document().orElse(null);
        var tokens = context.tokens().orElse(null);
        // A parsed job or fragment. The settings file has tokens but no parsed document and takes
        // the branch below.
        if (document != null && tokens != null) {
            int caret = context.offsetUtf16();
            var here = new TextSpan(caret, caret);
            var text = context.source().text();
            // The identifier ending at the caret, or an empty span at the caret, so field
            // proposals always have a range to replace.
            var word = word(tokens, caret);
            for (var declaration : document.declarations()) {
                // Every declaration containing the caret contributes; duplicate proposals are
                // removed at the end.
                if (!declaration.span().contains(here)) continue;
                // Operation slot of the task header or of an inner ctx.run(...) invocation.
                var slots = new ArrayList<SyntaxModel.ValueExpression>();
                if (declaration.kind() == SyntaxModel.DeclarationKind.TASK) slots.add(declaration.operation());
                declaration.invocations().forEach(inner -> slots.add(inner.operation()));
                for (var slot : slots) {
                    if (slot instanceof SyntaxModel.NameValue name && name.span().contains(here)) {
                        // Only the text before the caret filters, e.g. name "Db2Db" with the caret
                        // after "Db" gives prefix "Db".
                        String prefix = text.substring(name.span().startUtf16(), caret);
                        for (var operation : operations(context)) {
                            if (!operation.symbol().startsWith(prefix)) continue;
                            // The proposal replaces the whole name span, including any text after
                            // the caret.
                            out.add(new QueryResults.CompletionProposal(operation.symbol(), "OPERATION",
                                    operation.operationId(), operation.example() == null ? operation.description()
                                    : operation.description() + "\n\n" + operation.example(),
                                    new SemanticModel.Anchor(context.documentId(), name.span()), operation.symbol()));
                        }
                    }
                }
                taskNames(context, declaration, here, out);
            }
            // Runs once per document, not per declaration, because configured() finds the target
            // itself.
            fields(context, tokens, text, word, out);
        } else if (tokens != null) {
            // The project's settings: its defaults name tasks as the root scope resolves them.
            var defaults = context.snapshot().analysis().capture().project().settings().defaults().stream()
                    .map(target -> (SyntaxModel.ValueExpression) new SyntaxModel.LiteralValue(
                            target.value(), target.literal().token(), target.literal())).toList();
            int caret = context.offsetUtf16();
            // No own declaration to exclude, and names resolve from the root scope.
            taskNames(context, defaults, new TextSpan(caret, caret), ProjectNameRules.root(), null, out);
        }
        // Include paths are asked for in every case; they return nothing without a parsed
        // document.
        out.addAll(new IncludePathQueries().complete(context).proposals());
        // Relies on record equality to drop proposals added twice by nested declarations.
        return out.stream().distinct().toList();
    }

    /// Proposes the inputs not yet assigned when the cursor starts a statement in a configuration
    /// body whose operation the catalog knows.
    private static void fields(QueryContext context, TokenIndex tokens, String text, TextSpan word,
            List<QueryResults.CompletionProposal> out) {
        // Nothing without a catalog operation or without a body.
        var target = SignatureQueries.configured(context).orElse(null);
        int caret = context.offsetUtf16();
        // The caret must lie after the opening brace. E.g. a body spanning 10 to 20 accepts 11 to
        // 20, but not 20 when the character before it is the closing brace.
        if (target == null || target.body() == null || caret <= target.body().startUtf16()
                // An unclosed body of a recovered declaration ends at its last token, so the
                // cursor may sit at its end.
                || caret == target.body().endUtf16() && text.charAt(caret - 1) == '}'
                || caret > target.body().endUtf16()) return;
        // Neither inside a comment nor inside a string literal.
        var enclosing = tokens.at(caret - 1).orElse(null);
        // Any comment token before the caret blocks, but a string only while the caret is inside
        // it; right after a closing quote proposals still appear.
        if (enclosing != null && (enclosing.channel() == TokenIndex.Channel.COMMENT
                || enclosing.channel() == TokenIndex.Channel.STRING && enclosing.span().endUtf16() > caret)) return;
        // Statement start: the previous significant token opens the body, ends a statement or
        // lies on an earlier line.
        var previous = tokens.within(new TextSpan(target.body().startUtf16(), word.startUtf16())).stream()
                .filter(t -> t.channel() == TokenIndex.Channel.CODE || t.channel() == TokenIndex.Channel.STRING)
                .reduce((first, second) -> second).orElse(null);
        // With no significant token before the word, the caret counts as a statement start.
        if (previous != null && !Set.of("{", ";").contains(previous.text())
                && text.substring(previous.span().endUtf16(), word.startUtf16()).chars()
                .noneMatch(c -> c == '\n' || c == '\r')) return;
        // The typed part of the word; an empty word matches every input.
        String prefix = text.substring(word.startUtf16(), caret);
        // The assignment being typed does not count as assigned.
        var assigned = target.fields().stream().filter(field -> !field.nameSpan().equals(word))
                .map(SyntaxModel.FieldAssignment::name).collect(Collectors.toSet());
        for (var input : target.operation().inputs()) {
            // Inputs already assigned or not starting with the prefix are skipped.
            if (assigned.contains(input.name()) || !input.name().startsWith(prefix)) continue;
            // Replaces the word span, so a partially typed name is overwritten.
            out.add(new QueryResults.CompletionProposal(input.name(), "FIELD",
                    input.name() + " : " + input.shape().runtimeType(), input.description(),
                    new SemanticModel.Anchor(context.documentId(), word), input.name()));
        }
    }

    /// Proposes task names inside a string literal of a task link, a result lookup or a defaults
    /// target, spelled as the declaring scope resolves them.
    private static void taskNames(QueryContext context, SyntaxModel.Declaration declaration, TextSpan here,
            List<QueryResults.CompletionProposal> out) {
        // Without one application the owner and its scope are unknown (for example an include
        // fragment applied twice), so only syntax and catalog proposals remain.
        if (context.application() == null) return;
        // String literals that may name a task, gathered from links, lookups and defaults.
        var candidates = new ArrayList<SyntaxModel.ValueExpression>();
        for (var option : declaration.options()) {
            if (option.key() instanceof SyntaxModel.LiteralValue key && key.value() instanceof String name
                    && LINK_OPTIONS.contains(name)) {
                // Each list item is a candidate; a non-list value is the candidate itself.
                if (option.value() instanceof SyntaxModel.ListValue list) candidates.addAll(list.items());
                else candidates.add(option.value());
            }
        }
        for (var call : declaration.references()) {
            // Only the first argument names the task; a call without arguments adds nothing.
            if ((call.name().equals("result") || call.name().equals("resultOptional")) && !call.arguments().isEmpty()) {
                candidates.add(call.arguments().getFirst());
            }
        }
        // Targets of a defaults declaration name tasks too.
        if (declaration.kind() == SyntaxModel.DeclarationKind.DEFAULTS) candidates.addAll(declaration.targets());
        // Names are spelled relative to the owner's scope, and the declaration itself is excluded
        // by its span.
        taskNames(context, candidates, here, ProjectNameRules.parseQualified(context.application().ownerScope()),
                declaration.span(), out);
    }

    /// Proposes the task names for the string literal under the cursor among the candidates; the
    /// declaration at own, if any, is not offered.
    private static void taskNames(QueryContext context, List<SyntaxModel.ValueExpression> candidates, TextSpan here,
            ProjectNameRules scope, TextSpan own, List<QueryResults.CompletionProposal> out) {
        // Only the first string literal whose content contains the caret is completed; a literal
        // without source span is ignored.
        var literal = candidates.stream()
                .filter(c -> c instanceof SyntaxModel.LiteralValue l && l.value() instanceof String
                        && l.literal() != null && l.literal().content().contains(here))
                .map(SyntaxModel.LiteralValue.class::cast).findFirst().orElse(null);
        if (literal == null) return;
        var analysis = context.snapshot().analysis();
        // The decoded text before the caret, so escapes count as the characters they stand for.
        String prefix = typed((String) literal.value(), literal.literal(), here.startUtf16());
        boolean projectMode = analysis.capture().project().projectMode();
        for (var entry : analysis.symbols().entrySet()) {
            var id = entry.getKey();
            // Ids declared by more than one symbol are ambiguous and not offered.
            if (id.namespace() != SemanticModel.Namespace.TASK || entry.getValue().size() != 1) continue;
            var symbol = entry.getValue().getFirst();
            // The declaration under the cursor is its own owner and never a candidate.
            if (context.accepts(symbol) && symbol.anchor().documentId().equals(context.documentId())
                    && symbol.declaration().span().equals(own)) continue;
            // The prefix is passed along because a leading ':' switches to the qualified form.
            String spelling = spelling(id, symbol.localName(), scope, projectMode, prefix);
            String insert = escape(spelling, literal.literal().quotes());
            // Null means the name cannot be written inside these quotes, so it is skipped.
            if (!spelling.startsWith(prefix) || insert == null) continue;
            // Replaces only the literal's content, keeping the quotes.
            out.add(new QueryResults.CompletionProposal(spelling, "TASK", id.qualifiedName(),
                    symbol.operation() == null ? symbol.declaration().kind().name() : symbol.operation().description(),
                    new SemanticModel.Anchor(context.documentId(), literal.literal().content()), insert));
        }
    }

    /// Local name when the scope resolves it back to the id, otherwise the qualified name; outside
    /// project mode names are kept as written, and a typed ':' asks for the qualified form.
    private static String spelling(SemanticModel.SymbolId id, String localName, ProjectNameRules scope,
            boolean projectMode, String prefix) {
        // Outside project mode and after a typed ':' the qualified name is the only spelling.
        if (!projectMode || prefix.startsWith(":")) return id.qualifiedName();
        try {
            // The local name only when resolving it from this scope leads back to the same id.
            if (id.qualifiedName().equals(scope.resolveReference(localName))) return localName;
        } catch (IllegalArgumentException invalid) {
            // Not resolvable from this scope, so only the qualified form works.
        }
        return id.qualifiedName();
    }

    /// Identifier at or just before the cursor, or an empty span at the cursor.
    private static TextSpan word(TokenIndex tokens, int caret) {
        // At offset 0 there is no character before the caret.
        return (caret == 0 ? Optional.<TokenIndex.LexToken>empty() : tokens.at(caret - 1))
                .filter(t -> t.channel() == TokenIndex.Channel.CODE && t.text().matches("[A-Za-z_$][A-Za-z0-9_$]*"))
                .map(TokenIndex.LexToken::span).orElse(new TextSpan(caret, caret));
    }

    /// Operations of the loaded catalog, empty when none is available.
    static List<OperationCatalog.OperationDescriptor> operations(QueryContext context) {
        // Empty when no catalog was loaded, so completion and signature help offer no operations.
        return context.snapshot().analysis().capture().catalog().result().catalog()
                .map(OperationCatalog::operations).orElse(List.of());
    }

    /// Decoded literal text before the cursor.
    static String typed(String value, SyntaxModel.StringLiteralSpan literal, int caret) {
        // decodedToSource maps each decoded character to its source offset; the count of those
        // before the caret is the prefix length. Both bounds keep a short map or value from
        // throwing.
        int length = 0;
        while (length < value.length() && length < literal.decodedToSource().size()
                && literal.decodedToSource().get(length) < caret) length++;
        return value.substring(0, length);
    }

    /// Source spelling of text inside the given quotes, or null when it cannot be written there.
    static String escape(String text, SyntaxModel.QuoteKind quotes) {
        return switch (quotes) {
            // Backslashes first, so the backslashes added for quotes are not doubled again.
            case SINGLE, TRIPLE_SINGLE -> text.replace("\\", "\\\\").replace("'", "\\'");
            // '$' is escaped because it would start an interpolation inside double quotes.
            case DOUBLE, TRIPLE_DOUBLE -> text.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
            // A slashy string escapes only '/', so '$' and '\' cannot be written safely.
            case SLASHY -> text.indexOf('$') >= 0 || text.indexOf('\\') >= 0 ? null : text.replace("/", "\\/");
            // Dollar slashy strings escape with '$', e.g. "a/b" becomes "a$/b".
            case DOLLAR_SLASHY -> text.replace("$", "$$").replace("/", "$/");
        };
    }
}
