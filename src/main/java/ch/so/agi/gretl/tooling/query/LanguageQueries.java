/*
 * Answers editor queries over one QueryContext: completion, signature help, rename, code fixes,
 * definitions, references, outline, links, folding and hover. Most answers come from the context's
 * snapshot, through its reference index, its analysis and the parsed document, and are filtered to
 * the context's document and application. Edits are only planned, never applied: rename goes
 * through prepareRename first, and applyQuickFix re-runs codeActions to confirm that a proposal is
 * still offered. The class has no fields, so each call builds fresh helper objects and depends
 * only on its arguments. includeLinks serves both definitions and documentLinks.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.edit.EditPlanningResult;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.EditabilityAnalyzer;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.edit.SemanticEditPlanner;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/// Pure read-only query engine.
public final class LanguageQueries {
    /**
     * Builds a new CompletionQueries for each call and passes the context through.
     */
    public List<QueryResults.CompletionProposal> complete(QueryContext context) {
        return new CompletionQueries().complete(context);
    }

    public boolean completionIncomplete(QueryContext context) {
        // The flag comes only from include-path completion, which is run again here separately
        // from complete, so other proposal sources never mark the list incomplete.
        return new IncludePathQueries().complete(context).incomplete();
    }

    public Optional<QueryResults.SignatureInfo> signatureHelp(QueryContext context) {
        return new SignatureQueries().signatureHelp(context);
    }

    public Optional<QueryResults.RenamePreparation> prepareRename(QueryContext context) {
        // Rename needs exactly one target at the cursor within the context's application; zero or
        // several targets give no rename.
        var targets = context.snapshot().references().targetsAt(context.documentId(), context.offsetUtf16(), context.application());
        if (targets.size() != 1) return Optional.empty();
        // The target must resolve to a symbol through analysis().unique, otherwise nothing is
        // offered.
        var symbol = context.snapshot().analysis().unique(targets.iterator().next());
        if (symbol.isEmpty()) return Optional.empty();
        var s = symbol.orElseThrow();
        var localUses = context.snapshot().references().referencesAt(context.documentId(), context.offsetUtf16(), context.application());
        // The range to rename is the first use under the cursor, or the symbol's own anchor when
        // the cursor is not on a use.
        var anchor = localUses.isEmpty() ? s.anchor() : localUses.getFirst().anchor();
        // When the cursor is on no use but falls inside the declaration's binding span, rename is
        // refused, whereas hover still answers there.
        if (localUses.isEmpty() && s.declaration().bindingSpan() != null
                && s.declaration().bindingSpan().contains(context.offsetUtf16())) return Optional.empty();
        // A use is only renamable from a string token, which is how result names are lexed.
        if (!localUses.isEmpty()) {
            // Looks up the lexical token at the cursor; a context without a token index counts as
            // no token.
            var token = context.tokens().flatMap(t -> t.at(context.offsetUtf16()));
            if (token.isEmpty() || token.get().channel() != TokenIndex.Channel.STRING) return Optional.empty();
        }
        // Feasibility is assessed with the symbol's current name, because the replacement is not
        // known yet, and the result is returned alongside the preparation.
        var capability = new EditabilityAnalyzer()
                .assess(context.snapshot(),
                        new SemanticEditIntent.RenameSymbol(s.id(), s.localName()),
                        EditStyle.defaults());
        return Optional.of(new QueryResults.RenamePreparation(anchor, s.localName(), s.id(), capability));
    }

    public EditPlanningResult rename(QueryContext context, String replacement) {
        // Throws IllegalArgumentException "EDIT_RENAME_POSITION" when prepareRename finds nothing;
        // the planner receives the symbol id and the replacement exactly as given.
        var prepared = prepareRename(context).orElseThrow(() -> new IllegalArgumentException("EDIT_RENAME_POSITION"));
        return new SemanticEditPlanner().plan(context.snapshot(),
                new SemanticEditIntent.RenameSymbol(prepared.target(), replacement),
                EditStyle.defaults(),
                CancellationToken.NONE);
    }

    /// Proposes fixes for diagnostics requested by the caller.
    /// Proposal bodies remain encoded as typed intents and are not exposed as text.
    public List<QueryResults.CodeFixProposal> codeActions(QueryContext context,
                                                                    List<QueryResults.DiagnosticId> ids) {
        // Same as the three-argument form, but the work cannot be cancelled.
        return codeActions(context, ids, CancellationToken.NONE);
    }

    public List<QueryResults.CodeFixProposal> codeActions(QueryContext context,
                                                                    List<QueryResults.DiagnosticId> ids,
                                                                    CancellationToken cancellation) {
        var actions = new ArrayList<QueryResults.CodeFixProposal>();
        var analysis = context.snapshot().analysis();
        // Requested ids go into a set so that each diagnostic can be looked up by its code and
        // anchor.
        var requested = new HashSet<>(ids);
        for (var diagnostic : analysis.diagnostics()) {
            // Cancellation is checked once per diagnostic and is also passed to each planning
            // call.
            cancellation.check();
            // Caps the number of proposals collected.
            if (actions.size() >= 32) break;
            var identity = new QueryResults.DiagnosticId(diagnostic.code(), diagnostic.anchor());
            // Skips diagnostics from another application, ones the caller did not request, and
            // ones anchored in another document.
            if (!context.accepts(diagnostic.application()) || !requested.contains(identity)
                    || !diagnostic.anchor().documentId().equals(context.documentId())) continue;
            // RESULT_DEPENDENCY_REQUIRED is the only diagnostic code that gets a fix.
            if (!diagnostic.code().equals("RESULT_DEPENDENCY_REQUIRED")) continue;
            // Result references inside the diagnostic span give the producer and the
            // owning declaration for the dependency to add.
            for (var reference : analysis.references()) {
                // A diagnostic with a null span matches no reference, so it yields no proposal.
                if (!context.accepts(reference.application())
                        || !reference.anchor().documentId().equals(diagnostic.anchor().documentId())
                        || diagnostic.anchor().span() == null
                        || !diagnostic.anchor().span().contains(reference.anchor().span())) continue;
                // Only required or optional result references that have a resolved target and an
                // owner can be turned into a dependency.
                if ((reference.kind() != SemanticModel.ReferenceKind.RESULT
                        && reference.kind() != SemanticModel.ReferenceKind.RESULT_OPTIONAL)
                        || reference.target().isEmpty() || reference.owner() == null) continue;
                var intent = new SemanticEditIntent.AddDependency(
                        reference.target().orElseThrow(), reference.owner(),
                        PlanSemantics.EdgeKind.DEPENDS_ON);
                // Each candidate is planned up front so that only fixes with a workable plan are
                // offered; the plan is then dropped and only the intent is kept.
                var result = new SemanticEditPlanner().plan(context.snapshot(), intent,
                        EditStyle.defaults(), cancellation);
                if (result.plan().isPresent()) {
                    // The title is German when the configured language starts with "de", and
                    // English otherwise.
                    actions.add(new QueryResults.CodeFixProposal(
                            analysis.capture().configuration().language().startsWith("de")
                                    ? "Datenabhängigkeit ergänzen" : "Add data dependency",
                            identity, intent));
                }
            }
        }
        // Removes equal proposals, for example two references in one span to the same producer
        // from the same owner.
        return actions.stream().distinct().toList();
    }

    /// Plans a proposal only if it is still offered for its diagnostic.
    public EditPlanningResult applyQuickFix(QueryContext context,
                                                                          QueryResults.CodeFixProposal fix) {
        // Same as the three-argument form, but the work cannot be cancelled.
        return applyQuickFix(context, fix, CancellationToken.NONE);
    }

    public EditPlanningResult applyQuickFix(QueryContext context,
                                                                          QueryResults.CodeFixProposal fix,
                                                                          CancellationToken cancellation) {
        // Recomputes the proposals for this one diagnostic against the context's snapshot; if the
        // given fix is not among them, it throws IllegalArgumentException "EDIT_STALE_QUICK_FIX"
        // instead of planning it.
        var current = codeActions(context, List.of(fix.diagnostic()), cancellation);
        if (!current.contains(fix)) throw new IllegalArgumentException("EDIT_STALE_QUICK_FIX");
        // The intent is planned a second time here, because codeActions keeps only the intent and
        // not its plan.
        return new SemanticEditPlanner().plan(context.snapshot(),
                fix.intent(), EditStyle.defaults(),
                cancellation);
    }

    public List<SemanticModel.Anchor> definitions(QueryContext context) {
        // A cursor inside an include literal goes to the start of the included document, the empty
        // span at offset 0.
        var files = includeLinks(context).stream()
                .filter(l -> l.anchor().span().contains(context.offsetUtf16()))
                .map(l -> new SemanticModel.Anchor(l.target(), new TextSpan(0, 0))).toList();
        // Only when no include link covers the cursor does the reference index's definition lookup
        // run.
        return files.isEmpty() ? context.snapshot().references().definitionsAt(context.documentId(), context.offsetUtf16(),
                context.application()) : files;
    }

    public QueryResults.ReferenceResult references(QueryContext context, boolean includeDeclaration) {
        var index = context.snapshot().references();
        // A LinkedHashSet removes duplicate anchors, such as a declaration that is also listed as
        // a use.
        var out = new LinkedHashSet<SemanticModel.Anchor>();
        // Completeness starts from the analysis capability and is ANDed with each target's
        // reference completeness; with no targets, the capability alone decides.
        boolean complete = context.snapshot().analysis().capabilities().referencesComplete();
        for (var id : index.targetsAt(context.documentId(), context.offsetUtf16(), context.application())) {
            // Includes the anchor of every symbol registered under the id, not only the first.
            if (includeDeclaration) context.snapshot().analysis().symbols().getOrDefault(id, List.of())
                    .forEach(s -> out.add(s.anchor()));
            var refs = index.referencesTo(id);
            complete &= refs.complete();
            refs.uses().forEach(r -> out.add(r.anchor()));
        }
        // Sorts by document URI text, then by start offset; anchors without a span use -1 and so
        // sort first within their document.
        return new QueryResults.ReferenceResult(out.stream().sorted(Comparator
                .comparing((SemanticModel.Anchor a) -> a.documentId().toString())
                .thenComparingInt(a -> a.span() == null ? -1 : a.span().startUtf16())).toList(), complete);
    }

    public List<QueryResults.OutlineNode> documentSymbols(QueryContext context) {
        return context.document().map(document -> document.declarations().stream()
                .filter(d -> d.kind() != SyntaxModel.DeclarationKind.DEFAULTS && d.kind() != SyntaxModel.DeclarationKind.INCLUDE)
                .map(d -> {
                    // Each invocation becomes a leaf child named after its operation when that is
                    // a plain name, otherwise "dynamic invocation".
                    var children = d.invocations().stream().map(inner -> new QueryResults.OutlineNode(
                            inner.operation() instanceof SyntaxModel.NameValue name ? name.name() : "dynamic invocation", "INNER_INVOCATION",
                            new SemanticModel.Anchor(context.documentId(), inner.span()),
                            new SemanticModel.Anchor(context.documentId(), inner.operation().span()), List.of())).toList();
                    // An unnamed declaration is shown as "dynamic " plus its lowercased kind; the
                    // selection range is the name literal's content, or the header when there is
                    // no literal.
                    return new QueryResults.OutlineNode(d.name() == null ? "dynamic "
                                    + d.kind().name().toLowerCase(Locale.ROOT) : d.name(), d.kind().name(),
                            new SemanticModel.Anchor(context.documentId(), d.statementSpan()),
                            new SemanticModel.Anchor(context.documentId(),
                                    d.nameLiteral() == null ? d.header() : d.nameLiteral().content()), children);
                }).toList()).orElseGet(() -> {
            // Settings documents have no declarations and are outlined by their directives.
            var settings = context.snapshot().analysis().capture().project().settings();
            // Only the project's own settings document gets an outline; any other unparsed
            // document gets an empty list.
            if (settings == null || !settings.source().stamp().documentId().equals(context.documentId())) return List.of();
            // Directives are ordered by start offset, and each node uses the directive's span for
            // both of its ranges.
            return settings.directives().entrySet().stream()
                    .sorted(Comparator.comparingInt(entry -> entry.getValue().startUtf16()))
                    .map(entry -> new QueryResults.OutlineNode(entry.getKey(), "SETTING",
                            new SemanticModel.Anchor(context.documentId(), entry.getValue()),
                            new SemanticModel.Anchor(context.documentId(), entry.getValue()), List.of())).toList();
        });
    }

    public List<QueryResults.FileLink> documentLinks(QueryContext context) {
        var capture = context.snapshot().analysis().capture();
        // Merges include links with job-resource paths in this document that have a resource id,
        // are allowed by the read policy and belong to the context's application, then removes
        // duplicates.
        return Stream.concat(includeLinks(context).stream(),
                context.snapshot().analysis().paths().stream()
                        .filter(p -> p.anchor().documentId().equals(context.documentId())
                                && p.kind() == SemanticModel.PathKind.JOB_RESOURCE
                                && p.resourceId() != null && capture.readPolicy().permits(p.resourceId())
                                && context.accepts(p.application()))
                        .map(p -> new QueryResults.FileLink(p.anchor(), p.resourceId()))).distinct()
                .toList();
    }

    private List<QueryResults.FileLink> includeLinks(QueryContext context) {
        var project = context.snapshot().analysis().capture().project();
        var document = context.document().orElse(null);
        // Without a parsed document there are no include directives, so settings documents get no
        // include links.
        if (document == null) return List.of();
        var out = new ArrayList<QueryResults.FileLink>();
        for (var directive : document.includes().directives()) {
            // Matches closure links to a directive by source document and start offset, keeps only
            // resolved links, and counts distinct targets.
            var matches = project.includeClosure().links().stream()
                    .filter(l -> l.site().sourceDocument().equals(context.documentId())
                            && l.site().startUtf16() == directive.start()
                            && l.resolution() == IncludeModel.IncludeResolution.RESOLVED)
                    .map(l -> l.targetDocument()).distinct().toList();
            // Skip directives that resolve to more than one target instead of picking one.
            if (matches.size() != 1) continue;
            // The link covers only the path literal, from literalStart to literalEnd, not the
            // whole directive.
            out.add(new QueryResults.FileLink(new SemanticModel.Anchor(context.documentId(),
                    new TextSpan(directive.literalStart(), directive.literalEnd())), matches.getFirst()));
        }
        // Returns an unmodifiable copy of the collected links.
        return List.copyOf(out);
    }

    public List<QueryResults.FoldingRegion> foldingRanges(QueryContext context) {
        var out = new ArrayList<QueryResults.FoldingRegion>();
        context.document().ifPresent(document -> {
            for (var declaration : document.declarations()) {
                // The bodies of declarations and of inner invocations become "region" folds.
                if (declaration.body() != null) out.add(new QueryResults.FoldingRegion(
                        new SemanticModel.Anchor(context.documentId(), declaration.body()), "region"));
                for (var inner : declaration.invocations()) {
                    if (inner.body() != null) out.add(new QueryResults.FoldingRegion(
                            new SemanticModel.Anchor(context.documentId(), inner.body()), "region"));
                }
            }
        });
        // Every comment token becomes a "comment" fold, whatever its length; short ones are
        // removed below.
        context.tokens().ifPresent(tokens -> tokens.all().stream().filter(t -> t.channel() == TokenIndex.Channel.COMMENT)
                .forEach(t -> out.add(new QueryResults.FoldingRegion(
                        new SemanticModel.Anchor(context.documentId(), t.span()), "comment"))));
        // Keeps only ranges whose end line is after their start line, so a comment that fits on
        // one line is dropped; the rest are deduplicated and sorted by start offset.
        return out.stream().filter(r -> r.anchor().span() != null
                        && context.source().lines().positionAt(r.anchor().span().endUtf16()).line()
                        > context.source().lines().positionAt(r.anchor().span().startUtf16()).line())
                .distinct().sorted(Comparator.comparingInt(r -> r.anchor().span().startUtf16())).toList();
    }

    /**
     * Hover tries three sources in order: a property read from result("..."), then the symbol
     * resolved at the cursor, then a scan of operation names and input fields in this document's
     * symbols.
     */
    public Optional<QueryResults.HoverInfo> hover(QueryContext context) {
        var analysis = context.snapshot().analysis();

        // Properties read from result("...") are typed by the producing operation's outputs.
        var document = context.document().orElse(null);
        if (document != null) {
            for (var declaration : document.declarations()) {
                for (var property : declaration.properties()) {
                    // The first property whose span holds the cursor and whose receiver is
                    // result("literal") settles the hover; from here the method returns even with
                    // no answer and never falls back to the later sources.
                    if (!property.propertySpan().contains(context.offsetUtf16())) continue;
                    if (!(property.receiver() instanceof SyntaxModel.CallValue call)
                            || !(call.name().equals("result") && call.arguments().size() == 1)) continue;
                    if (!(call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal)
                            || !(literal.value() instanceof String)) continue;
                    // Only required RESULT references count here, not optional ones, and they must
                    // lie inside the call.
                    var matches = analysis.references().stream()
                            .filter(reference -> reference.kind() == SemanticModel.ReferenceKind.RESULT
                                    && context.accepts(reference.application())
                                    && reference.anchor().documentId().equals(context.documentId())
                                    && call.span().contains(reference.anchor().span())).toList();
                    // If the call holds no reference or several, the hover is empty.
                    if (matches.size() != 1) return Optional.empty();
                    // Uses the producer's output whose name equals the property, formatted as
                    // name, " : ", then the runtime type, with "?" added when nullable: a nullable
                    // output count of type Integer shows "count : Integer?".
                    return matches.getFirst().target().flatMap(analysis::unique)
                            .filter(producer -> producer.operation() != null)
                            .flatMap(producer -> producer.operation().outputs().stream()
                                    .filter(output -> output.name().equals(property.property())).findFirst())
                            .map(output -> new QueryResults.HoverInfo(
                                    new SemanticModel.Anchor(context.documentId(), property.propertySpan()),
                                    output.name() + " : " + output.shape().runtimeType()
                                            + (output.nullable() ? "?" : ""), output.description()));
                }
            }
        }

        // Second source: the single target at the cursor, resolved the same way prepareRename
        // resolves it.
        var targets = context.snapshot().references().targetsAt(context.documentId(), context.offsetUtf16(),
                context.application());
        if (targets.size() == 1) {
            var symbol = analysis.unique(targets.iterator().next());
            if (symbol.isPresent()) {
                var s = symbol.get();
                // The documentation is the operation's description, or the declaration kind's name
                // when the symbol has no operation.
                var documentation = s.operation() == null ? s.declaration().kind().name()
                        : s.operation().description();
                var localUses = context.snapshot().references().referencesAt(context.documentId(),
                        context.offsetUtf16(), context.application());
                var anchor = localUses.isEmpty() ? s.anchor() : localUses.getFirst().anchor();
                // On the declaration's binding span, the hover range becomes that span instead of
                // the symbol anchor.
                if (localUses.isEmpty() && s.declaration().bindingSpan() != null
                        && s.declaration().bindingSpan().contains(context.offsetUtf16())) {
                    anchor = new SemanticModel.Anchor(context.documentId(), s.declaration().bindingSpan());
                }
                // Symbols tied to an application get extra lines naming their scope, entry
                // document and source document.
                return Optional.of(new QueryResults.HoverInfo(anchor,
                        s.id().qualifiedName(), documentation + (s.application() == null ? "" : "\nContext: "
                        + s.scope() + " · " + s.application().id().entryDocument()
                        + "\nSource: " + s.anchor().documentId())));
            }
        }
        // Final fallback: walks every symbol the context accepts and looks for the cursor on an
        // operation name or an input field.
        for (var symbols : analysis.symbols().values()) {
            for (var s : symbols) {
                if (!context.accepts(s)) continue;
                if (s.anchor().documentId().equals(context.documentId())) {
                    for (var inner : s.declaration().invocations()) {
                        if (!(inner.operation() instanceof SyntaxModel.NameValue name)) continue;
                        // The operation is found by its name across all catalogs, and the first
                        // match wins; this lookup runs again for each invocation.
                        var operation = analysis.capture().catalog().result().catalog().stream()
                                .flatMap(catalog -> catalog.operations().stream())
                                .filter(candidate -> candidate.symbol().equals(name.name())).findFirst();
                        if (operation.isPresent() && inner.operation().span().contains(context.offsetUtf16())) {
                            return Optional.of(new QueryResults.HoverInfo(
                                    new SemanticModel.Anchor(context.documentId(), inner.operation().span()),
                                    name.name(), operation.get().description()));
                        }
                        if (operation.isPresent()) {
                            // For an input field under the cursor, the input with the same name is
                            // shown as name, " : " and runtime type; a field with no matching
                            // input is skipped.
                            for (var field : inner.fields()) {
                                if (!field.nameSpan().contains(context.offsetUtf16())) continue;
                                var input = operation.get().inputs().stream()
                                        .filter(candidate -> candidate.name().equals(field.name())).findFirst();
                                if (input.isPresent()) {
                                    return Optional.of(new QueryResults.HoverInfo(
                                            new SemanticModel.Anchor(context.documentId(), field.nameSpan()),
                                            input.get().name() + " : " + input.get().shape().runtimeType(),
                                            input.get().description()));
                                }
                            }
                        }
                    }
                }
                // After the invocations, the declaration's own operation is checked, but only for
                // symbols in this document that have a resolved operation.
                if (!s.anchor().documentId().equals(context.documentId()) || s.operation() == null) continue;
                var operation = s.operation();
                var operationSyntax = s.declaration().operation();
                if (operationSyntax != null && operationSyntax.span().contains(context.offsetUtf16())) {
                    return Optional.of(new QueryResults.HoverInfo(
                            new SemanticModel.Anchor(context.documentId(), operationSyntax.span()),
                            operation.symbol(), operation.description()));
                }
                // A declaration field under the cursor shows its input descriptor in the same
                // format as for invocation fields.
                for (var field : s.declaration().fields()) {
                    if (!field.nameSpan().contains(context.offsetUtf16())) continue;
                    var descriptor = operation.inputs().stream()
                            .filter(input -> input.name().equals(field.name())).findFirst();
                    if (descriptor.isPresent()) {
                        var input = descriptor.get();
                        return Optional.of(new QueryResults.HoverInfo(
                                new SemanticModel.Anchor(context.documentId(), field.nameSpan()),
                                input.name() + " : " + input.shape().runtimeType(), input.description()));
                    }
                }
            }
        }
        // Reached when no source covers the cursor.
        return Optional.empty();
    }
}
