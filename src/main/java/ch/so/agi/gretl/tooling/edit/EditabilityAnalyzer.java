/*
 * Decides whether one semantic edit intent can be carried out on an analysis snapshot, and builds
 * its text edits in the same run. `prepare` creates a fresh `Pass` and hands the intent to the
 * matching `Pass` method. That method resolves its target symbols, checks each rule, calls `touch`
 * on every document before calling `edit` on it, and throws a `Refusal` at the first failed check.
 * `prepare` turns a `Refusal` into a refused capability with no edits. Otherwise it removes
 * duplicate edits and sorts each document's edits by start offset. Static helpers test value
 * shapes and write values back as Groovy source.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.EffectiveOptions;
import ch.so.agi.gretl.tooling.syntax.ExecutionRegions;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/// Decides whether an intent can be carried out on a snapshot. The same pass also computes the
/// intent's text edits, so the planner and this analyzer can never disagree about what is editable.
///
/// Every edited document must be captured, editable, permitted by the read policy, open when the
/// style asks for it, owned by a single include application and free of syntax problems.
public final class EditabilityAnalyzer {
    /**
     * Options whose values name tasks: `option` lets them take strings or lists of strings, but
     * not booleans or numbers.
     */
    private static final Set<String> LINK_OPTIONS = Set.of("dependsOn", "after", "finalizedBy");

    /// The capability, and for an available intent its edits keyed by document, sorted by offset.
    record Prepared(EditCapability capability, Map<URI, List<EditPlan.TextEdit>> edits) {}

    /// Never throws for unknown or ambiguous targets: the graph assesses every declaration.
    public EditCapability assess(AnalysisSnapshot snapshot, SemanticEditIntent intent, EditStyle style) {
        // Runs the whole pass, edits included, without cancellation and then drops the edits, so
        // assessing costs as much as planning.
        return prepare(snapshot, intent, style, CancellationToken.NONE).capability();
    }

    /**
     * A new `Pass` per call keeps cached texts and collected edits from leaking between calls. A
     * `CancellationException` from `cancellation.check()` is not a `Refusal`, so it passes through
     * to the caller.
     */
    Prepared prepare(AnalysisSnapshot snapshot, SemanticEditIntent intent, EditStyle style, CancellationToken cancellation) {
        var pass = new Pass(snapshot, style, cancellation);
        try {
            // This pattern switch has no default, so it compiles only while these five cases cover
            // every intent type.
            switch (intent) {
                case SemanticEditIntent.RenameSymbol rename -> pass.rename(rename);
                case SemanticEditIntent.AddDependency dependency -> pass.addDependency(dependency);
                case SemanticEditIntent.DeleteTask delete -> pass.delete(delete);
                case SemanticEditIntent.SetTaskOption option -> pass.option(option);
                case SemanticEditIntent.SetField field -> pass.field(field);
            }
        } catch (Refusal refusal) {
            // Edits recorded before the failing check are discarded, so a refused intent always
            // carries an empty edit map.
            return new Prepared(EditCapability.refused(refusal.getMessage(), refusal.blockers), Map.of());
        }
        // `LinkedHashMap` keeps the documents in the order in which the pass first edited them.
        var edits = new LinkedHashMap<URI, List<EditPlan.TextEdit>>();
        // `distinct` drops records that are equal in both span and text. The sort is stable, so
        // edits with the same start offset keep their recorded order. Overlap is not checked here.
        pass.edits.forEach((document, list) -> edits.put(document, list.stream().distinct()
                .sorted(Comparator.comparingInt(edit -> edit.span().startUtf16())).toList()));
        return new Prepared(EditCapability.allowed(), edits);
    }

    /// Internal control flow only: prepare turns it into a refused capability.
    private static final class Refusal extends RuntimeException {
        /**
         * Marked transient because `Throwable` is serializable and the anchors need not be.
         */
        final transient List<SemanticModel.Anchor> blockers;

        Refusal(String code, List<SemanticModel.Anchor> blockers) {
            // No cause, no suppression and no writable stack trace: the exception only carries the
            // `EDIT_*` code as its message, which keeps throwing it cheap.
            super(code, null, false, false);
            this.blockers = blockers;
        }
    }

    /**
     * Shorthand for the common case of a refusal with exactly one blocking anchor.
     */
    private static Refusal refusal(String code, SemanticModel.Anchor at) {
        return new Refusal(code, List.of(at));
    }

    /**
     * Per-call state of one planning run. It is not shared between calls, and its maps are
     * unsynchronized.
     */
    private static final class Pass {
        final AnalysisSnapshot snapshot;
        final SemanticModel.Analysis analysis;
        final EditStyle style;
        final CancellationToken cancellation;
        /**
         * Documents that passed `touch`, each with its snapshot text. `edit` reads the text from
         * here, so every document must be touched before it is edited.
         */
        final Map<URI, SourceText> checked = new HashMap<>();
        /**
         * A lazily built index of each document's values by span, filled by `valueAt`.
         */
        final Map<URI, Map<TextSpan, SyntaxModel.ValueExpression>> values = new HashMap<>();
        /**
         * Collected edits in the order in which each document was first edited, possibly with
         * duplicates until `prepare` cleans them up.
         */
        final Map<URI, List<EditPlan.TextEdit>> edits = new LinkedHashMap<>();

        Pass(AnalysisSnapshot snapshot, EditStyle style, CancellationToken cancellation) {
            this.snapshot = snapshot;
            this.analysis = snapshot.analysis();
            this.style = style;
            this.cancellation = cancellation;
        }

        /**
         * Renames the declaration literal and every literal use, then checks that each rewritten
         * use still resolves to the new qualified name.
         */
        void rename(SemanticEditIntent.RenameSymbol intent) {
            var symbol = target(intent.target());
            var declaration = symbol.declaration();
            // Without a string literal for the name there is no text to rewrite, for example when
            // the name is computed.
            if (declaration.nameLiteral() == null) throw refusal("EDIT_DYNAMIC_NAME", symbol.anchor());
            var uses = snapshot.references().referencesTo(intent.target());
            // If any use might be unseen, it would keep the old name after the rename, so an
            // incomplete reference set is refused.
            if (!uses.complete()) throw refusal("EDIT_REFERENCES_INCOMPLETE", symbol.anchor());
            var namespace = intent.target().namespace();
            // `qualify` returns null for a name that is invalid in this mode or scope.
            String renamed = qualify(symbol.scope(), intent.newName(), namespace);
            if (renamed == null) throw refusal("EDIT_NAME_INVALID", symbol.anchor());
            // An identity rename skips the conflict search, which would otherwise find the target
            // itself. Its edits are then dropped by `edit` because they change nothing.
            if (!renamed.equals(intent.target().qualifiedName())) {
                // Besides an existing symbol, an unresolved reference that the new name would
                // suddenly resolve counts as a conflict: it would silently change the graph.
                var blockers = Stream.concat(
                        analysis.symbols().getOrDefault(new SemanticModel.SymbolId(namespace, renamed), List.of())
                                .stream().map(SemanticModel.Symbol::anchor),
                        analysis.references().stream().filter(reference ->
                                reference.resolution() == SemanticModel.Resolution.UNRESOLVED
                                        && namespace(reference) == namespace && reference.spelling() != null
                                        && renamed.equals(resolve(scope(reference), reference.spelling())))
                                .map(SemanticModel.Reference::anchor)).toList();
                // The blockers are the anchors of existing symbols with the new id plus those of
                // unresolved references that would start resolving to it.
                if (!blockers.isEmpty()) throw new Refusal("EDIT_NAME_CONFLICT", blockers);
            }
            // The declaration is rewritten first; this also runs `touch` on its document.
            replaceName(symbol.anchor().documentId(), declaration.nameLiteral(), declaration.name(),
                    intent.newName(), symbol.anchor());
            for (var use : uses.uses()) {
                cancellation.check();
                // A span missing from the index gives null, which matches neither pattern below
                // and is refused as not literal.
                var value = valueAt(use.anchor());
                // A bare alias (`dependsOn: build`) resolves through its binding, which the
                // rename leaves alone.
                if (value instanceof SyntaxModel.NameValue) continue;
                if (!(value instanceof SyntaxModel.LiteralValue literal && literal.literal() != null
                        && literal.value() instanceof String spelled)) {
                    throw refusal("EDIT_REFERENCE_NOT_LITERAL", use.anchor());
                }
                // `replaceName` returns the decoded spelling after the edit, for example
                // `:sub:new` for a use written as `':sub:old'` in project mode.
                var spelling = replaceName(use.anchor().documentId(), literal.literal(), spelled, intent.newName(), use.anchor());
                // A use written with a relative or other spelling might resolve elsewhere from its
                // own scope once renamed, so the resolved result is compared with the target's new
                // id.
                if (!renamed.equals(resolve(scope(use), spelling))) throw refusal("EDIT_REFERENCE_SPELLING", use.anchor());
            }
        }

        /**
         * Adds `producer` to the owner's `dependsOn` option after checking that the extended graph
         * stays valid and the edge has an effect.
         */
        void addDependency(SemanticEditIntent.AddDependency intent) {
            var producer = target(intent.target());
            var owner = target(intent.owner());
            // Only task-to-task dependencies can be written.
            if (producer.id().namespace() != SemanticModel.Namespace.TASK
                    || owner.id().namespace() != SemanticModel.Namespace.TASK) throw refusal("EDIT_TARGET_KIND", owner.anchor());
            if (intent.kind() != PlanSemantics.EdgeKind.DEPENDS_ON) throw refusal("EDIT_INTENT_UNSUPPORTED", owner.anchor());
            // Both symbols come from `target`, which returns the only entry of an id's list, so
            // identity comparison catches a task depending on itself.
            if (producer == owner) throw refusal("EDIT_DEPENDENCY_CYCLE", owner.anchor());
            // Without a complete graph, neither the validity check nor the predecessor check below
            // could be trusted.
            if (!analysis.capabilities().graphComplete()) throw refusal("EDIT_GRAPH_INCOMPLETE", owner.anchor());
            var declaration = owner.declaration();
            var options = EffectiveOptions.of(declaration);
            // Options given in a form that cannot be read statically cannot be rewritten.
            if (!options.complete()) throw refusal("EDIT_OPTIONS_DYNAMIC", owner.anchor());
            // An existing `DEPENDS_ON` reference from the owner to the producer makes the edit
            // redundant; its anchors become the blockers.
            var existing = analysis.references().stream()
                    .filter(reference -> reference.kind() == SemanticModel.ReferenceKind.DEPENDS_ON
                            && owner.id().equals(reference.owner())
                            && reference.target().filter(producer.id()::equals).isPresent())
                    .map(SemanticModel.Reference::anchor).toList();
            // All matching references are reported, not just the first.
            if (!existing.isEmpty()) throw new Refusal("EDIT_DEPENDENCY_EXISTS", existing);
            // "A dependsOn B" is the edge B -> A. The extended graph must stay valid and must make
            // the producer a data predecessor, otherwise the edit would not fix anything.
            var edges = new ArrayList<>(analysis.graph().edges());
            // The edge runs from the producer to the owner, matching the existing graph's
            // direction.
            edges.add(new PlanSemantics.Edge(producer.id().qualifiedName(), owner.id().qualifiedName(),
                    PlanSemantics.EdgeKind.DEPENDS_ON));
            var graph = new PlanSemantics.DeclaredGraph(analysis.graph().nodes(), edges);
            var semantics = new PlanSemantics();
            // Any problem the validation reports on the extended graph is refused under the cycle
            // code.
            if (!semantics.validateDeclaredDependencies(graph).isEmpty()) throw refusal("EDIT_DEPENDENCY_CYCLE", owner.anchor());
            // An edge that does not make the producer a data predecessor of the owner is refused
            // as ineffective.
            if (!semantics.dataPredecessors(graph, owner.id().qualifiedName()).contains(producer.id().qualifiedName())) {
                throw refusal("EDIT_DEPENDENCY_INEFFECTIVE", owner.anchor());
            }
            // The shortest spelling that resolves to the producer from the owner's scope.
            String spelling = Stream.of(producer.localName(), producer.id().qualifiedName())
                    .filter(candidate -> producer.id().qualifiedName().equals(resolve(owner.scope(), candidate)))
                    .findFirst().orElseThrow(() -> refusal("EDIT_REFERENCE_SPELLING", owner.anchor()));
            // The chosen spelling is written as a single-quoted string, so `build` becomes
            // `'build'`.
            String item = write(new EditableValue.Literal(spelling));
            URI document = owner.anchor().documentId();
            // This checks the owner's document and returns its snapshot text, which the list case
            // reads below.
            var text = touch(document, owner.anchor()).text();
            var entry = options.entries().get("dependsOn");
            // With no `dependsOn` entry, a new named argument goes after the header, so `task 'a',
            // type: X` becomes `task 'a', type: X, dependsOn: 'b'`.
            if (entry == null) {
                int end = headerEnd(declaration, owner.anchor());
                edit(document, new TextSpan(end, end), ", dependsOn: " + item);
                return;
            }
            var value = entry.value();
            var at = new SemanticModel.Anchor(document, value.span());
            // The existing value decides the rewrite. For `[]` the item goes inside the bracket.
            // For a non-empty list it goes after the last item. A null literal is replaced. Any
            // other literal or alias is wrapped, so `'x'` becomes `['x', 'b']`.
            switch (value) {
                case SyntaxModel.ListValue list when list.items().isEmpty() -> {
                    int start = list.span().startUtf16();
                    // The empty list must start with a literal `[` in the text; otherwise its span
                    // does not point at a bracket and no insertion point is known.
                    if (start >= text.length() || text.charAt(start) != '[') throw refusal("EDIT_OPTION_DYNAMIC", at);
                    edit(document, new TextSpan(start + 1, start + 1), item);
                }
                case SyntaxModel.ListValue list -> {
                    int end = list.items().getLast().span().endUtf16();
                    edit(document, new TextSpan(end, end), ", " + item);
                }
                // `dependsOn: null` has no existing item to keep, so the literal is simply
                // replaced.
                case SyntaxModel.LiteralValue literal when literal.value() == null -> edit(document, literal.span(), item);
                case SyntaxModel.LiteralValue literal -> edit(document, literal.span(), "[" + source(text, literal.span()) + ", " + item + "]");
                case SyntaxModel.NameValue name -> edit(document, name.span(), "[" + source(text, name.span()) + ", " + item + "]");
                // Closures, calls, maps and other computed values cannot be extended safely.
                default -> throw refusal("EDIT_OPTION_DYNAMIC", at);
            }
        }

        /**
         * Deletes a task's whole statement, only when no reference to it remains.
         */
        void delete(SemanticEditIntent.DeleteTask intent) {
            var symbol = task(intent.target());
            var uses = snapshot.references().referencesTo(intent.target());
            if (!uses.complete()) throw refusal("EDIT_REFERENCES_INCOMPLETE", symbol.anchor());
            // Every remaining use is reported as a blocker.
            if (!uses.uses().isEmpty()) {
                throw new Refusal("EDIT_TARGET_REFERENCED", uses.uses().stream().map(SemanticModel.Reference::anchor).toList());
            }
            var statement = symbol.declaration().statementSpan();
            // Without a statement span the extent of the declaration is unknown.
            if (statement == null) throw refusal("EDIT_SYNTAX_INCOMPLETE", symbol.anchor());
            var text = touch(symbol.anchor().documentId(), symbol.anchor()).text();
            // The line break goes too, so no blank line is left behind.
            int end = statement.endUtf16();
            // For example, a statement ending at offset 40 followed by `\r\n` is removed up to
            // offset 42. A statement at the end of the text removes nothing extra.
            end += text.startsWith("\r\n", end) ? 2 : text.startsWith("\n", end) ? 1 : 0;
            edit(symbol.anchor().documentId(), new TextSpan(statement.startUtf16(), end), "");
        }

        /**
         * Sets or adds one task option after checking the option name, the current value's form
         * and the new value's shape.
         */
        void option(SemanticEditIntent.SetTaskOption intent) {
            var symbol = task(intent.target());
            // Only names in the DSL vocabulary are accepted.
            if (!DslVocabulary.taskOptions().contains(intent.option())) throw refusal("EDIT_OPTION_UNKNOWN", symbol.anchor());
            var options = EffectiveOptions.of(symbol.declaration());
            if (!options.complete()) throw refusal("EDIT_OPTIONS_DYNAMIC", symbol.anchor());
            // Only a literal or an alias, or a list of them, can be rewritten; a closure
            // such as `when: { ... }` cannot.
            var entry = options.entries().get(intent.option());
            // A `when: { ... }` closure, or a list holding anything other than literals and
            // aliases, makes the entry unchangeable; the entry's span is the blocker.
            if (entry != null && !(plain(entry.value()) || entry.value() instanceof SyntaxModel.ListValue list
                    && list.items().stream().allMatch(EditabilityAnalyzer::plain))) {
                throw refusal("EDIT_OPTION_DYNAMIC", new SemanticModel.Anchor(symbol.anchor().documentId(), entry.span()));
            }
            boolean links = LINK_OPTIONS.contains(intent.option());
            // Null and strings fit any option. Booleans and numbers fit only non-link options.
            // Sequences fit only link options, and only when each item is a string literal.
            boolean fits = switch (intent.value()) {
                case EditableValue.Literal(Object value) -> value == null || value instanceof String
                        || !links && (value instanceof Boolean || value instanceof Number);
                // A `Literal(null)` item does not match the nested `String` pattern, so it makes
                // the sequence unfit.
                case EditableValue.Sequence(List<EditableValue> items) -> links
                        && items.stream().allMatch(item -> item instanceof EditableValue.Literal(String name));
            };
            // A shape mismatch is refused against the task's own anchor.
            if (!fits) throw refusal("EDIT_VALUE_SHAPE", symbol.anchor());
            // The name literal anchors an inserted option.
            if (symbol.declaration().nameLiteral() == null) throw refusal("EDIT_DYNAMIC_NAME", symbol.anchor());
            // The document is touched even when nothing is inserted, so all document checks run
            // for every option edit.
            URI document = symbol.anchor().documentId();
            touch(document, symbol.anchor());
            // An existing entry keeps its key and has only its value replaced. A new entry is
            // appended after the header as `, option: value`.
            if (entry != null) {
                edit(document, entry.value().span(), write(intent.value()));
            } else {
                int end = headerEnd(symbol.declaration(), symbol.anchor());
                edit(document, new TextSpan(end, end), ", " + intent.option() + ": " + write(intent.value()));
            }
        }

        /**
         * Sets or adds one field assignment in a task body, checked against the operation's
         * declared inputs.
         */
        void field(SemanticEditIntent.SetField intent) {
            var symbol = target(intent.target());
            var declaration = symbol.declaration();
            // Fields are only validated for task declarations, not for actions.
            if (declaration.kind() != SyntaxModel.DeclarationKind.TASK) throw refusal("EDIT_TARGET_KIND", symbol.anchor());
            // Without a known operation there is no input list to check the field name or value
            // shape against.
            if (symbol.operation() == null) throw refusal("EDIT_OPERATION_UNKNOWN", symbol.anchor());
            var input = symbol.operation().inputs().stream().filter(candidate -> candidate.name().equals(intent.field()))
                    .findFirst().orElseThrow(() -> refusal("EDIT_FIELD_UNKNOWN", symbol.anchor()));
            // Unless all assignments are statically known, a hidden assignment might override the
            // edited one.
            if (declaration.coverage().fieldAssignments() != SyntaxModel.Completeness.COMPLETE) {
                throw refusal("EDIT_FIELDS_DYNAMIC", symbol.anchor());
            }
            var assigned = declaration.fields().stream().filter(field -> field.name().equals(intent.field())).toList();
            // Several assignments, or one inside guarded execution, make the effective value
            // depend on the run; each such assignment becomes a blocker.
            if (assigned.size() > 1 || assigned.stream().anyMatch(field ->
                    ExecutionRegions.contains(declaration.guardedExecution(), field.span()))) {
                throw new Refusal("EDIT_FIELD_CONDITIONAL", assigned.stream()
                        .map(field -> new SemanticModel.Anchor(symbol.anchor().documentId(), field.span())).toList());
            }
            // A body is needed both to find existing assignments and to insert a new line.
            if (declaration.body() == null) throw refusal("EDIT_BODY_MISSING", symbol.anchor());
            // `fits` is stricter than the analyzer's check, so a value the analyzer would convert
            // may still be refused here.
            if (!fits(intent.value(), input.shape())) throw refusal("EDIT_VALUE_SHAPE", symbol.anchor());
            URI document = symbol.anchor().documentId();
            var text = touch(document, symbol.anchor()).text();
            // At this point `assigned` holds at most one entry, so its value is replaced in place.
            if (!assigned.isEmpty()) {
                edit(document, assigned.getFirst().value().span(), write(intent.value()));
                return;
            }
            // A new line after the last non-blank character before the closing brace.
            int end = declaration.body().endUtf16() - 1;
            while (end > declaration.body().startUtf16() + 1 && Character.isWhitespace(text.charAt(end - 1))) end--;
            // With body `{ }` starting at s, `end` starts at the brace, s+2, and backs up to s+1.
            // The result is `{` followed by a new line `    x = 'v'` and then ` }`.
            edit(document, new TextSpan(end, end), "\n" + style.indentation() + intent.field() + " = " + write(intent.value()));
        }

        /// Where a named argument is inserted: after the last header argument, never after the
        /// body, since a command call `task 'a', Op { }` would pass the body to Op instead.
        int headerEnd(SyntaxModel.Declaration declaration, SemanticModel.Anchor at) {
            // Takes the largest end offset among the name literal token, the operation span and
            // the option entries. Null parts are skipped.
            int end = Stream.concat(Stream.of(declaration.nameLiteral() == null ? null : declaration.nameLiteral().token(),
                                    declaration.operation() == null ? null : declaration.operation().span()),
                            declaration.options().stream().map(SyntaxModel.MapEntry::span))
                    .filter(span -> span != null).mapToInt(TextSpan::endUtf16).max().orElse(-1);
            // No header part at all, or a header part ending after the body starts, means the
            // header layout is unusual, so the insertion is refused.
            if (end < 0 || declaration.body() != null && end > declaration.body().startUtf16()) {
                throw refusal("EDIT_OPTIONS_DYNAMIC", at);
            }
            return end;
        }

        /// A unique, non-recovered symbol in a bounded analysis.
        SemanticModel.Symbol target(SemanticModel.SymbolId id) {
            // Checks run in this order: existence, uniqueness, a bounded analysis, then a
            // non-recovered declaration.
            var found = analysis.symbols().getOrDefault(id, List.of());
            // An unknown target has no anchor to report, so the blocker list is empty.
            if (found.isEmpty()) throw new Refusal("EDIT_TARGET_UNKNOWN", List.of());
            // Every candidate is reported, so the user can see each duplicate.
            if (found.size() > 1) throw new Refusal("EDIT_TARGET_AMBIGUOUS", found.stream().map(SemanticModel.Symbol::anchor).toList());
            var symbol = found.getFirst();
            // This is checked after uniqueness so that a single symbol's anchor can be reported.
            if (!analysis.capabilities().bounded()) throw refusal("EDIT_ANALYSIS_LIMITED", symbol.anchor());
            // Recovered declarations only have approximate spans.
            if (symbol.declaration().recovered()) throw refusal("EDIT_SYNTAX_INCOMPLETE", symbol.anchor());
            return symbol;
        }

        SemanticModel.Symbol task(SemanticModel.SymbolId id) {
            // The namespace is checked after `target`, so an unknown or ambiguous id is reported
            // before a wrong kind.
            var symbol = target(id);
            if (id.namespace() != SemanticModel.Namespace.TASK) throw refusal("EDIT_TARGET_KIND", symbol.anchor());
            return symbol;
        }

        /// Checks a document the edit touches, once, and returns its snapshot text.
        SourceText touch(URI document, SemanticModel.Anchor at) {
            // Each document is checked only once per pass; later calls return the cached text.
            var known = checked.get(document);
            if (known != null) return known;
            var capture = analysis.capture();
            var project = capture.project();
            var source = snapshot.source(document).orElse(null);
            var version = project.sources().versions().get(document);
            // A fragment applied twice yields one symbol per application; editing its text would
            // change the other application too.
            boolean shared = project.includeClosure().applications().stream()
                    .filter(application -> application.id().sourceDocument().equals(document)).count() > 1
                    || capture.ownership().generation() >= 0 && !capture.ownership().exclusive(document);
            var parsed = project.documents().get(document);
            // The settings document is judged by its settings problems. Any other document is
            // judged by its parse problems, and a missing parse counts as unclean.
            boolean clean = document.equals(project.settingsId())
                    ? project.settings() != null && project.settings().problems().isEmpty()
                    : parsed != null && parsed.problems().isEmpty();
            // The order of the tests decides which code is reported when several apply; an
            // uncaptured source comes first.
            String code = source == null || version == null ? "EDIT_SOURCE_NOT_CAPTURED"
                    : !source.stamp().editable() ? "EDIT_READ_ONLY"
                    : !capture.readPolicy().permits(document) ? "EDIT_OUTSIDE_POLICY"
                    : style.requireOpenDocuments() && version.bufferIncarnation() == null ? "EDIT_DOCUMENT_NOT_OPEN"
                    : shared ? "EDIT_SHARED_SOURCE"
                    : !clean ? "EDIT_SYNTAX_INCOMPLETE" : null;
            // The `at` anchor passed by the caller, not the document, is the blocker.
            if (code != null) throw refusal(code, at);
            // Only documents that passed are cached, so a refused document is checked again on a
            // later call.
            checked.put(document, source);
            return source;
        }

        /// Records an edit unless it leaves the text as it is, so an identity rename plans nothing.
        void edit(URI document, TextSpan span, String text) {
            // Compares against the snapshot text, so writing `'build'` over `'build'` records
            // nothing.
            if (!source(checked.get(document).text(), span).equals(text)) {
                // The span refers to the original text, and offsets are not shifted by earlier
                // edits.
                edits.computeIfAbsent(document, ignored -> new ArrayList<>()).add(new EditPlan.TextEdit(span, text));
            }
        }

        /// Replaces the local name in a name literal and returns the renamed spelling. In project
        /// mode only the part after the last ':' is the local name (`':sub:old'`); otherwise the
        /// whole literal is the name.
        String replaceName(URI document, SyntaxModel.StringLiteralSpan literal, String decoded, String newName,
                           SemanticModel.Anchor at) {
            // Touching first makes sure `checked` holds the text that `edit` compares against.
            touch(document, at);
            // For decoded `:sub:old` in project mode, `local` is 5 and `renamed` is `:sub:` plus
            // the new name. Outside project mode, `local` is 0.
            int local = analysis.capture().project().projectMode() ? decoded.lastIndexOf(':') + 1 : 0;
            String renamed = decoded.substring(0, local) + newName;
            // Escaped with the literal's own quote kind, so its quotes can stay.
            String escaped = escape(newName, literal.quotes());
            // `decodedToSource` maps a decoded index to its source offset, so only the local part
            // after any escapes in the prefix is replaced. An index outside the map gives -1.
            int from = local == 0 ? literal.content().startUtf16()
                    : local < literal.decodedToSource().size() ? literal.decodedToSource().get(local) : -1;
            // Slashy strings have no escape for every character; they become a single-quoted
            // literal with the same value.
            if (escaped == null || from < 0) {
                // The whole token is replaced with a single-quoted literal of the renamed value.
                edit(document, literal.token(), "'" + escape(renamed, SyntaxModel.QuoteKind.SINGLE) + "'");
            } else {
                // Only the range from the local part up to the end of the content changes; the
                // prefix and the quotes are kept.
                edit(document, new TextSpan(from, literal.content().endUtf16()), escaped);
            }
            return renamed;
        }

        /// The value whose anchor a reference has: a literal's content, or any other value's span.
        SyntaxModel.ValueExpression valueAt(SemanticModel.Anchor anchor) {
            // The index is built once per document and reused for every later use there, keyed by
            // the same spans that references use as anchors.
            return values.computeIfAbsent(anchor.documentId(), document -> {
                var found = new HashMap<TextSpan, SyntaxModel.ValueExpression>();
                var project = analysis.capture().project();
                if (document.equals(project.settingsId())) {
                    // Default targets in the settings document are keyed by their literal content,
                    // as reference anchors on literals are.
                    for (var target : project.defaultTargets()) {
                        found.put(target.literal().content(),
                                new SyntaxModel.LiteralValue(target.value(), target.literal().token(), target.literal()));
                    }
                }
                // A document without a parse adds no declaration values, so its lookups fall back
                // to the settings entries or give null.
                var parsed = project.documents().get(document);
                if (parsed != null) for (var declaration : parsed.declarations()) {
                    declaration.options().forEach(entry -> {
                        collect(entry.key(), found);
                        collect(entry.value(), found);
                    });
                    declaration.targets().forEach(value -> collect(value, found));
                    declaration.references().forEach(value -> collect(value, found));
                }
                return found;
            }).get(anchor.span());
        }

        /**
         * Gives the qualified id the new name would have, or null when the name is invalid.
         */
        String qualify(String scope, String name, SemanticModel.Namespace namespace) {
            if (name == null) return null;
            if (analysis.capture().project().projectMode()) {
                // In project mode a local name must not contain `:`, and qualification errors
                // become null.
                if (name.contains(":")) return null;
                try {
                    return ProjectNameRules.parseQualified(scope).qualifyLocal(name);
                } catch (IllegalArgumentException invalid) {
                    return null;
                }
            }
            // Outside project mode names are kept as written; only parameter names have a form.
            return name.isBlank() || namespace == SemanticModel.Namespace.PARAMETER
                    && !name.matches("[A-Za-z][A-Za-z0-9_.-]*") ? null : name;
        }

        /// The qualified id a reference spelling resolves to from a scope, as the analyzer does.
        String resolve(String scope, String spelling) {
            // Outside project mode spellings are already ids, so they are returned unchanged.
            if (!analysis.capture().project().projectMode()) return spelling;
            try {
                return ProjectNameRules.parseQualified(scope).resolveReference(spelling);
            } catch (IllegalArgumentException invalid) {
                // An unparsable scope or spelling gives null, which never equals a valid id.
                return null;
            }
        }

        /// Owner-less references are defaults, resolved from the root.
        String scope(SemanticModel.Reference reference) {
            // The owner's scope is taken from the first symbol with that id.
            return reference.owner() == null ? ProjectNameRules.root().canonical()
                    : analysis.symbols().get(reference.owner()).getFirst().scope();
        }
    }

    private static SemanticModel.Namespace namespace(SemanticModel.Reference reference) {
        // References of kind `PARAMETER` name parameters; every other kind names tasks.
        return reference.kind() == SemanticModel.ReferenceKind.PARAMETER
                ? SemanticModel.Namespace.PARAMETER : SemanticModel.Namespace.TASK;
    }

    private static boolean plain(SyntaxModel.ValueExpression value) {
        // Values written directly in the source, as opposed to lists, maps, calls or closures.
        return value instanceof SyntaxModel.LiteralValue || value instanceof SyntaxModel.NameValue;
    }

    private static void collect(SyntaxModel.ValueExpression value, Map<TextSpan, SyntaxModel.ValueExpression> into) {
        switch (value) {
            // A literal with a token is keyed by its content span, not its full span, so anchors
            // on literal content find it.
            case SyntaxModel.LiteralValue literal -> into.put(literal.literal() == null ? literal.span() : literal.literal().content(), literal);
            case SyntaxModel.ListValue list -> list.items().forEach(item -> collect(item, into));
            case SyntaxModel.MapValue map -> map.entries().forEach(entry -> {
                collect(entry.key(), into);
                collect(entry.value(), into);
            });
            case SyntaxModel.CallValue call -> call.arguments().forEach(argument -> collect(argument, into));
            // Only the receiver of a property access is indexed, not the access itself.
            case SyntaxModel.PropertyValue property -> collect(property.receiver(), into);
            // Any other value is indexed by its own span. A later value with the same span
            // replaces an earlier one.
            default -> into.put(value.span(), value);
        }
    }

    /// A probe `Literal(null)` fits every shape; other values must have the shape's own Java type, stricter
    /// than the analyzer's field check, which also converts number and boolean strings.
    private static boolean fits(EditableValue value, OperationCatalog.ValueShape shape) {
        return switch (value) {
            // The guarded case must come first, since the unguarded one below also matches null.
            case EditableValue.Literal(Object literal) when literal == null -> true;
            case EditableValue.Literal(Object literal) -> switch (shape.kind()) {
                case "Text", "Path" -> literal instanceof String;
                case "Boolean" -> literal instanceof Boolean;
                // `Integer` rejects fractional types such as `Double`, while `Decimal` accepts any
                // `Number`.
                case "Integer" -> literal instanceof Integer || literal instanceof Long || literal instanceof BigInteger;
                case "Decimal" -> literal instanceof Number;
                // Collection shapes only accept a `Sequence`; shape kinds not listed here accept
                // any literal.
                case "ListOf", "MapOf" -> false;
                default -> true;
            };
            // A sequence needs a list shape and only literal items. Items are not checked against
            // the list's element shape.
            case EditableValue.Sequence(List<EditableValue> items) -> shape.kind().equals("ListOf")
                    && items.stream().allMatch(item -> item instanceof EditableValue.Literal);
        };
    }

    /// Groovy source of a value: a string single-quoted, a number or boolean as written, a
    /// sequence as a list.
    private static String write(EditableValue value) {
        return switch (value) {
            // For example, `Literal("a'b")` becomes `'a\'b'`. A null literal does not match the
            // `String` pattern, so it falls through and is written as `null`.
            case EditableValue.Literal(String text) -> "'" + escape(text, SyntaxModel.QuoteKind.SINGLE) + "'";
            // A number or boolean is written with its `String.valueOf` form, for example `true` or
            // `42`.
            case EditableValue.Literal(Object literal) -> String.valueOf(literal);
            case EditableValue.Sequence(List<EditableValue> items) ->
                    items.stream().map(EditabilityAnalyzer::write).collect(Collectors.joining(", ", "[", "]"));
        };
    }

    /// Escapes text for the inside of an existing literal; null for slashy kinds.
    private static String escape(String text, SyntaxModel.QuoteKind quotes) {
        // Single and triple-single quotes escape `'`. Double kinds escape `"` and `$`. Any other
        // kind gives null.
        boolean single = quotes == SyntaxModel.QuoteKind.SINGLE || quotes == SyntaxModel.QuoteKind.TRIPLE_SINGLE;
        if (!single && quotes != SyntaxModel.QuoteKind.DOUBLE && quotes != SyntaxModel.QuoteKind.TRIPLE_DOUBLE) return null;
        var out = new StringBuilder();
        // Works per UTF-16 char, so a surrogate pair is copied unchanged.
        for (char c : text.toCharArray()) {
            // An unescaped '$' in a double-quoted literal would make it an interpolated string.
            if (c == '\\' || c == (single ? '\'' : '"') || !single && c == '$') out.append('\\').append(c);
            else if (c < 0x20 || c == 0x7f) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static String source(String text, TextSpan span) {
        // The span must lie within the text, or `substring` throws.
        return text.substring(span.startUtf16(), span.endUtf16());
    }
}
