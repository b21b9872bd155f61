/*
 * Builds a semantic analysis of one captured workspace project. It registers declared tasks,
 * parameters and cleanups as symbols, resolves the names they reference, and assembles a declared
 * task dependency graph, collecting diagnostics and completeness flags along the way. analyze
 * creates a fresh Pass, and Pass.run fixes the order of work: project and syntax problems first,
 * then symbol registration in include order and duplicate reporting. Next come option, parameter
 * and link checks, default targets and graph validation, and last the per-symbol reference, field
 * and SQL template checks. All mutable state for a run lives in Pass; static helpers at the end
 * read literals and match them against catalog value shapes.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.language.DslVocabulary;
import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.EffectiveOptions;
import ch.so.agi.gretl.tooling.syntax.ExecutionRegions;
import ch.so.agi.gretl.tooling.syntax.RegistrationSequence;
import ch.so.agi.gretl.tooling.syntax.SettingsDocumentParser;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.AnalysisScheduler;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.SourceUris;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Scheduler-facing analyzer with no fields of its own; every call to analyze works on a new Pass,
 * so separate runs share no symbol tables, flags or diagnostic lists.
 */
public final class ProjectAnalyzer implements AnalysisScheduler.Analyzer<SemanticModel.Analysis> {
    /**
     * Cap on registered declarations; once declarations holds this many, registerSymbols calls
     * limit and stops, so later events in registration order get no symbol at all.
     */
    private static final int MAX_SYMBOLS = 2_000;
    /**
     * Cap on recorded references; at this size resolve returns an unrecorded DYNAMIC reference
     * instead of looking anything up.
     */
    private static final int MAX_REFERENCES = 16_000;
    /**
     * Cap on the diagnostics list; diagnosticFor never lets the list grow past this size and
     * instead rewrites its last slot with a SEMANTIC_LIMIT notice.
     */
    private static final int MAX_DIAGNOSTICS = 4_000;

    @Override
    public SemanticModel.Analysis analyze(
            WorkspaceManager.WorkspaceCapture capture, CancellationToken cancellation) {
        // A new Pass per call keeps all collections and completeness flags local to this capture.
        return new Pass(capture, cancellation).run();
    }

    /**
     * One analysis run. Its fields are filled step by step by run, and later steps read what
     * earlier ones produced (symbols before links, edges before validateGraph, the graph before
     * validateReferences), so the methods are only meaningful in that order and a Pass is not
     * reused.
     */
    private static final class Pass {
        final WorkspaceManager.WorkspaceCapture capture;
        final CancellationToken cancellation;
        final String language;
        /**
         * Every declaration registered under an id, in registration order; a list with more than
         * one element is a duplicate, and unique only answers for ids with exactly one entry.
         */
        final Map<SemanticModel.SymbolId, List<SemanticModel.Symbol>> symbols =
                new LinkedHashMap<>();
        final List<SemanticModel.Reference> references = new ArrayList<>();
        final List<SemanticModel.PathReference> paths = new ArrayList<>();
        final List<SemanticModel.Diagnostic> diagnostics = new ArrayList<>();
        /**
         * Plan edges added by links for task owners with a unique id, later handed to
         * PlanSemantics in validateGraph.
         */
        final List<PlanSemantics.Edge> edges = new ArrayList<>();
        /**
         * Qualified default target names in first-seen order, kept free of repeats by addDefault.
         */
        final List<String> defaults = new ArrayList<>();
        /**
         * Identity keys give each declaration object its own cached EffectiveOptions, even if two
         * declarations compare equal, and spare repeated EffectiveOptions.of calls across the many
         * checks per symbol.
         */
        final Map<SyntaxModel.Declaration, EffectiveOptions> optionCache =
                new IdentityHashMap<>();
        /**
         * Per include application, binding name to the task symbols declared under that binding;
         * resolve uses it for bare names, so a binding only resolves inside the application that
         * declared it.
         */
        final Map<IncludeModel.ApplicationId, Map<String, List<SemanticModel.Symbol>>> aliases =
                new LinkedHashMap<>();
        /**
         * Registered symbols in registration order, including duplicates; both per-symbol loops in
         * run walk this list.
         */
        final List<SemanticModel.Symbol> declarations = new ArrayList<>();
        /**
         * Application whose symbol is being checked; diagnostic and resolve tag their output with
         * it, and run resets it to null between loops so global diagnostics carry no application.
         */
        IncludeModel.SourceApplication currentApplication;
        final List<OperationCatalog.OperationDescriptor> operations;
        final boolean catalogComplete;
        /**
         * Starts from the project's own completeness and is only ever cleared during the run, by
         * the include closure, coverage, unknown headers, nameless declarations or the symbol cap.
         */
        boolean declarationsComplete;
        /**
         * Like declarationsComplete it is only ever cleared: by dynamic references, incomplete
         * effective options, coverage gaps and either limit.
         */
        boolean referencesComplete;
        /**
         * Set in run once duplicates are known, then cleared by links when options are incomplete
         * or a link target does not resolve, and by limit.
         */
        boolean graphComplete;
        /**
         * True only when graphComplete held and PlanSemantics found no declared dependency
         * problems; validateReferences checks result dependencies only under this flag.
         */
        boolean dataGraphValid;
        /**
         * Cleared by the first hit of either cap, in limit or diagnosticFor, and reported as the
         * bounded capability.
         */
        boolean bounded = true;

        Pass(
                WorkspaceManager.WorkspaceCapture capture,
                CancellationToken cancellation) {
            this.capture = Objects.requireNonNull(capture);
            this.cancellation = Objects.requireNonNull(cancellation);
            language = capture.configuration().language();
            // With no catalog in the capture result this is an empty list, so operation finds no
            // match for any name.
            operations = capture.catalog()
                    .result()
                    .catalog()
                    .map(catalog -> catalog.operations())
                    .orElse(List.of());
            // Only the state named AVAILABLE counts as complete; any other state produces
            // CATALOG_UNAVAILABLE and softens catalog-based errors to warnings.
            catalogComplete = capture.catalog()
                    .result()
                    .state()
                    .name()
                    .equals("AVAILABLE");
            declarationsComplete = capture.project().complete();
            // References can only be complete when declarations are, so this flag starts at most
            // as true as the declaration flag.
            referencesComplete = declarationsComplete;
        }

        SemanticModel.Analysis run() {
            // Project problems are reported first, as ERROR or INFORMATION by their error flag;
            // related anchors join the problem's extra spans in its own document with spans
            // located in other source documents.
            for (var problem : capture.project().problems()) {
                diagnostic(
                        problem.code(),
                        problem.error()
                                ? SemanticModel.Severity.ERROR
                                : SemanticModel.Severity.INFORMATION,
                        new SemanticModel.Anchor(problem.documentId(), problem.span()),
                        Stream.concat(
                                        problem.related().stream()
                                                .map(span -> new SemanticModel.Anchor(
                                                        problem.documentId(), span)),
                                        problem.relatedSources().stream().map(source ->
                                                new SemanticModel.Anchor(
                                                        source.documentId(), source.span())))
                                .toList());
            }
            // Reported once at project level; later checks read catalogComplete separately to pick
            // warning over error.
            if (!catalogComplete) {
                diagnostic(
                        "CATALOG_UNAVAILABLE",
                        SemanticModel.Severity.WARNING,
                        global(),
                        List.of());
            }
            // Declarations are only trusted when the include closure found every source and could
            // prove the order of its applications.
            var closure = capture.project().includeClosure();
            declarationsComplete &= closure.sourcesComplete() && closure.orderProven();
            referencesComplete &= declarationsComplete;
            var checked = new HashSet<URI>();
            // Each application of a source document in the include closure is checked; a document
            // missing from the capture makes both flags false, and otherwise the registration
            // coverage of that application narrows them.
            for (var application : closure.applications()) {
                cancellation.check();
                var doc = capture.project().documents()
                        .get(application.id().sourceDocument());
                if (doc == null) {
                    declarationsComplete = false;
                    referencesComplete = false;
                    continue;
                }
                var coverage = RegistrationSequence.coverage(doc, application, closure);
                declarationsComplete &=
                        coverage.declarations() == SyntaxModel.Completeness.COMPLETE;
                referencesComplete &=
                        coverage.references() == SyntaxModel.Completeness.COMPLETE;
                // An entry's syntax problems are reported here once per document; the include
                // resolver already reports a fragment's with its include chain.
                if (application.role() == IncludeModel.SourceRole.ENTRY
                        && checked.add(application.id().sourceDocument())) {
                    for (var problem : doc.problems()) {
                        diagnostic(
                                problem.code(),
                                SemanticModel.Severity.ERROR,
                                new SemanticModel.Anchor(
                                        application.id().sourceDocument(),
                                        problem.span()),
                                List.of());
                    }
                }
            }
            // Registration must finish before anything else in this method looks up symbols,
            // because duplicates, aliases and link targets all depend on the full table.
            registerSymbols(closure.registrationOrder());
            // Duplicates are reported before graphComplete is computed, and every copy receives
            // its own diagnostic.
            reportDuplicateSymbols();
            // Any id registered twice makes the graph incomplete; for example two tasks both named
            // load leave graphComplete false, so validateGraph reports no graph problems at all.
            graphComplete = declarationsComplete
                    && symbols.values().stream().noneMatch(values -> values.size() != 1);
            // First pass over symbols: option names, parameter declarations and the three link
            // options; links fills edges here, which validateGraph needs before the second pass.
            for (var symbol : declarations) {
                cancellation.check();
                // Set per symbol so diagnostics and references raised while checking it are
                // attributed to the application that declared it.
                currentApplication = symbol.application();
                validateOptions(symbol);
                if (symbol.id().namespace() == SemanticModel.Namespace.PARAMETER) {
                    validateParameter(symbol);
                } else if (symbol.id().namespace() == SemanticModel.Namespace.TASK) {
                    links(
                            symbol,
                            "dependsOn",
                            SemanticModel.ReferenceKind.DEPENDS_ON,
                            PlanSemantics.EdgeKind.DEPENDS_ON);
                    links(
                            symbol,
                            "after",
                            SemanticModel.ReferenceKind.AFTER,
                            PlanSemantics.EdgeKind.AFTER);
                    links(
                            symbol,
                            "finalizedBy",
                            SemanticModel.ReferenceKind.FINALIZED_BY,
                            PlanSemantics.EdgeKind.FINALIZED_BY);
                }
            }
            // Cleared so default-target diagnostics and graph problems are not attributed to the
            // last symbol checked.
            currentApplication = null;
            // Defaults must be collected before validateGraph, which plans the graph from them to
            // find cycles reachable from the default targets.
            collectDefaults();
            var graph = validateGraph();
            // Second pass needs the finished graph and dataGraphValid, which is why it cannot
            // share the first loop.
            for (var symbol : declarations) {
                cancellation.check();
                currentApplication = symbol.application();
                validateReferences(symbol, graph);
                // Top-level field checks only run for plain TASK declarations; other kinds that
                // were placed in the task namespace skip them.
                if (symbol.id().namespace() == SemanticModel.Namespace.TASK
                        && symbol.declaration().kind()
                                == SyntaxModel.DeclarationKind.TASK) {
                    // The guard predicate lets validateFields soften each field to a warning when
                    // that field's span lies in a conditional body.
                    validateFields(
                            symbol.operation(),
                            symbol.declaration().fields(),
                            symbol.declaration().coverage(),
                            symbol.anchor(),
                            conditional(symbol),
                            span -> conditionalBody(symbol, span));
                }
                // Inner invocations inactive under the effective options are skipped; for active
                // ones the operation is looked up from the invocation itself, and the whole
                // invocation counts as conditional when its span lies in a conditional body.
                for (var inner : symbol.declaration().invocations()) {
                    if (!effective(symbol.declaration())
                            .active(inner.span())) {
                        continue;
                    }
                    validateFields(
                            operation(
                                    inner.operation(),
                                    new SemanticModel.Anchor(
                                            symbol.anchor().documentId(),
                                            inner.span()),
                            symbol.application()),
                            inner.fields(),
                            inner.coverage(),
                            new SemanticModel.Anchor(
                                    symbol.anchor().documentId(),
                                    inner.span()),
                            conditionalBody(symbol, inner.span()),
                            span -> conditionalBody(symbol, span));
                }
                // The boolean passed here is true when the symbol is conditional or its field
                // assignments are not fully known, and the reporter lambda routes findings through
                // diagnostic so they share the cap and the current application.
                SqlTemplateAnalyzer.validate(
                        capture,
                        symbol,
                        (code, severity, anchor) ->
                                diagnostic(code, severity, anchor, List.of()),
                        cancellation,
                        conditional(symbol) || symbol.declaration().coverage()
                                .fieldAssignments()
                                != SyntaxModel.Completeness.COMPLETE,
                        span -> conditionalBody(symbol, span));
            }
            currentApplication = null;
            // A single notice tells consumers that some results rest on incomplete declarations or
            // references.
            if (!declarationsComplete || !referencesComplete) {
                diagnostic(
                        "PARTIAL_ANALYSIS",
                        SemanticModel.Severity.INFORMATION,
                        global(),
                        List.of());
            }
            // Fields count as complete only if declarations are complete and every symbol and
            // every one of its inner invocations has complete field assignment coverage.
            var fieldsComplete = declarationsComplete && declarations.stream()
                    .allMatch(symbol -> symbol.declaration().coverage()
                                    .fieldAssignments()
                                    == SyntaxModel.Completeness.COMPLETE
                            && symbol.declaration().invocations().stream()
                                    .allMatch(inner -> inner.coverage()
                                                    .fieldAssignments()
                                            == SyntaxModel.Completeness.COMPLETE));
            // Execution is complete only if no symbol is conditional, recovered, guarded, or
            // missing reference coverage; a single when option anywhere makes this false.
            var executionComplete = declarationsComplete && declarations.stream()
                    .allMatch(symbol -> !conditional(symbol)
                            && !symbol.declaration().recovered()
                            && symbol.declaration().guardedExecution().isEmpty()
                            && symbol.declaration().coverage()
                                    .references()
                                    == SyntaxModel.Completeness.COMPLETE);
            // The analysis receives the Pass's own collections together with the seven capability
            // flags computed above.
            return new SemanticModel.Analysis(
                    capture,
                    symbols,
                    references,
                    paths,
                    diagnostics,
                    graph,
                    defaults,
                    new SemanticModel.Capabilities(
                            declarationsComplete,
                            referencesComplete,
                            graphComplete,
                            catalogComplete,
                            bounded,
                            fieldsComplete,
                            executionComplete));
        }

        /**
         * Turns registration events into symbols in the order the include closure registered them;
         * that order decides which duplicate comes first and which declarations survive
         * MAX_SYMBOLS.
         */
        private void registerSymbols(
                List<IncludeModel.RegistrationEvent> registrationOrder) {
            for (var event : registrationOrder) {
                cancellation.check();
                var application = event.application();
                var declaration = event.declaration();
                var document = application.id().sourceDocument();
                // The owner scope of the application is the scope in which the declared name is
                // qualified.
                var scope = ProjectNameRules.parseQualified(
                        application.id().ownerScope());
                // An unknown header makes the analysis incomplete, but the declaration is still
                // registered below.
                if (unknownHeader(declaration)) {
                    declarationsComplete = false;
                    referencesComplete = false;
                }
                // The cap is checked before the kind filter, so once the cap is reached even a
                // DEFAULTS or INCLUDE event ends the loop.
                if (declarations.size() >= MAX_SYMBOLS) {
                    limit(application);
                    break;
                }
                // DEFAULTS and INCLUDE declare no symbol; default targets are read later by
                // collectDefaults.
                if (declaration.kind() == SyntaxModel.DeclarationKind.DEFAULTS
                        || declaration.kind()
                                == SyntaxModel.DeclarationKind.INCLUDE) {
                    continue;
                }
                // A parameter form without options is a parameter read at top level, not a
                // declaration, so it is reported and registers nothing.
                if (declaration.kind()
                                == SyntaxModel.DeclarationKind.PARAMETER
                        && declaration.options().isEmpty()) {
                    diagnosticFor(
                            application,
                            "TOPLEVEL_PARAMETER_READ",
                            SemanticModel.Severity.ERROR,
                            new SemanticModel.Anchor(
                                    document, declaration.header()),
                            List.of());
                    continue;
                }
                // A declaration without a readable name cannot be registered, and other code may
                // still reference it, so declarations become incomplete.
                if (declaration.name() == null) {
                    declarationsComplete = false;
                    continue;
                }
                // PARAMETER and CLEANUP have their own namespaces; every other declaration kind
                // shares the TASK namespace.
                var namespace = switch (declaration.kind()) {
                    case PARAMETER -> SemanticModel.Namespace.PARAMETER;
                    case CLEANUP -> SemanticModel.Namespace.CLEANUP;
                    default -> SemanticModel.Namespace.TASK;
                };
                // Qualified as a declaration, so in project mode the name is made local to the
                // owner scope.
                var name = qualify(
                        scope,
                        declaration.name(),
                        namespace,
                        true);
                if (name == null) {
                    diagnosticFor(
                            application,
                            "INVALID_NAME",
                            SemanticModel.Severity.ERROR,
                            new SemanticModel.Anchor(
                                    document, declaration.header()),
                            List.of());
                    continue;
                }
                // The anchor points at the name's literal content when there is one, otherwise at
                // the whole header.
                var anchor = new SemanticModel.Anchor(
                        document,
                        declaration.nameLiteral() == null
                                ? declaration.header()
                                : declaration.nameLiteral().content());
                // The operation is looked up from the header, and that lookup may itself report
                // UNKNOWN_OPERATION.
                var symbol = new SemanticModel.Symbol(
                        new SemanticModel.SymbolId(namespace, name),
                        declaration.name(),
                        scope.canonical(),
                        anchor,
                        declaration,
                        operation(
                                declaration.operation(),
                                new SemanticModel.Anchor(
                                        document,
                                        declaration.header()),
                                application),
                        application);
                declarations.add(symbol);
                // Repeated ids are appended rather than replaced, so reportDuplicateSymbols can
                // see every copy.
                symbols.computeIfAbsent(symbol.id(), id -> new ArrayList<>())
                        .add(symbol);
                // Only task symbols with a binding name become aliases, keyed by their
                // application, so a bare name resolves only within the same application.
                if (declaration.bindingName() != null
                        && namespace == SemanticModel.Namespace.TASK) {
                    aliases.computeIfAbsent(
                                    application.id(), id -> new LinkedHashMap<>())
                            .computeIfAbsent(
                                    declaration.bindingName(),
                                    id -> new ArrayList<>())
                            .add(symbol);
                }
            }
        }

        /**
         * For an id declared three times, three diagnostics are raised, each anchored at one copy
         * and listing the other two as related.
         */
        private void reportDuplicateSymbols() {
            for (var values : symbols.values()) {
                if (values.size() <= 1) {
                    continue;
                }
                // The code depends only on the namespace shared by all copies.
                var code = switch (values.getFirst().id().namespace()) {
                    case TASK -> "DUPLICATE_TASK_ID";
                    case PARAMETER -> "DUPLICATE_PARAMETER";
                    case CLEANUP -> "DUPLICATE_CLEANUP_NAME";
                };
                for (var value : values) {
                    diagnosticFor(
                            value.application(),
                            code,
                            SemanticModel.Severity.ERROR,
                            value.anchor(),
                            values.stream()
                                    .filter(other -> other != value)
                                    .map(SemanticModel.Symbol::anchor)
                                    .toList());
                }
            }
        }

        /**
         * Nodes are the task ids with exactly one declaration, numbered by their position in the
         * node list; edges collected by links reference them by qualified name.
         */
        private PlanSemantics.DeclaredGraph validateGraph() {
            var nodes = new ArrayList<PlanSemantics.Node>();
            for (var symbol : declarations) {
                if (symbol.id().namespace() == SemanticModel.Namespace.TASK
                        && unique(symbol.id()).isPresent()) {
                    nodes.add(new PlanSemantics.Node(
                            symbol.id().qualifiedName(),
                            nodes.size()));
                }
            }
            var graph = new PlanSemantics.DeclaredGraph(nodes, edges);
            // Data checks need both a complete graph and no declared dependency problems.
            dataGraphValid = graphComplete && new PlanSemantics()
                    .validateDeclaredDependencies(graph)
                    .isEmpty();
            // Problems are only reported for a complete graph, since missing or duplicate tasks
            // could make them spurious.
            if (graphComplete) {
                for (var problem : new PlanSemantics().validateDeclaredDependencies(graph)) {
                    graphProblem(problem);
                }
                // Planning from the defaults is only used to surface cycles and finalizer
                // deadlocks; any other GraphException is ignored here.
                if (!defaults.isEmpty()) {
                    try {
                        new PlanSemantics().plan(graph, List.of(), defaults);
                    } catch (PlanSemantics.GraphException problem) {
                        if (Set.of("PLAN_CYCLE", "FINALIZER_ACTIVATION_DEADLOCK")
                                .contains(problem.code())) {
                            graphProblem(problem.problem());
                        }
                    }
                }
            }
            return graph;
        }

        /**
         * In project mode the default targets come from settings and are resolved from the root
         * scope; otherwise each job document's DEFAULTS declarations are resolved in that job's
         * scope.
         */
        void collectDefaults() {
            if (capture.project().projectMode()) {
                for (var target : capture.project().defaultTargets()) {
                    // The canonical target name is wrapped as a literal so it resolves through
                    // resolve exactly like a name written in a script.
                    var value = new SyntaxModel.LiteralValue(
                            target.canonical(),
                            target.literal().token(),
                            target.literal());
                    // With no owner, conditionalBody is false, so a bad default target is an
                    // error, and the reference is anchored in the settings document.
                    var ref = resolve(
                            null,
                            SemanticModel.Namespace.TASK,
                            value,
                            SemanticModel.ReferenceKind.DEFAULT,
                            new SemanticModel.Anchor(
                                    capture.project().settingsId(),
                                    value.span()),
                            ProjectNameRules.root());
                    ref.target()
                            .ifPresent(id -> addDefault(
                                    id.qualifiedName(),
                                    ref.anchor()));
                }
                return;
            }
            for (var job : capture.project().jobs()) {
                // Each job's document is looked up by its id, and only its DEFAULTS declarations
                // are read.
                for (var declaration : capture.project().documents()
                        .get(job.documentId())
                        .declarations()) {
                    if (declaration.kind()
                            != SyntaxModel.DeclarationKind.DEFAULTS) {
                        continue;
                    }
                    for (var target : declaration.targets()) {
                        var ref = resolve(
                                null,
                                SemanticModel.Namespace.TASK,
                                target,
                                SemanticModel.ReferenceKind.DEFAULT,
                                new SemanticModel.Anchor(
                                        job.documentId(), target.span()),
                                job.scope());
                        // Only resolved targets become defaults; unresolved, ambiguous or dynamic
                        // ones were already reported by resolve.
                        ref.target().ifPresent(
                                id -> addDefault(
                                        id.qualifiedName(),
                                        ref.anchor()));
                    }
                }
            }
        }

        /**
         * The first occurrence keeps its place in the list; each later repeat is reported at its
         * own anchor and dropped.
         */
        void addDefault(String name, SemanticModel.Anchor anchor) {
            if (defaults.contains(name)) {
                diagnostic(
                        "DUPLICATE_DEFAULT_TARGET",
                        SemanticModel.Severity.ERROR,
                        anchor,
                        List.of());
            } else {
                defaults.add(name);
            }
        }

        /**
         * Reads one link option from the owner's effective options, records a reference for each
         * listed task and, for a uniquely declared owner, a plan edge of the given kind.
         */
        void links(
                SemanticModel.Symbol owner,
                String option,
                SemanticModel.ReferenceKind kind,
                PlanSemantics.EdgeKind edgeKind) {
            var effective = effective(owner.declaration());
            // Without complete options a link might be hidden, so neither the graph nor the
            // references can be called complete.
            if (!effective.complete()) {
                graphComplete = false;
                referencesComplete = false;
                return;
            }
            for (var entry : effective.entries().values()) {
                // Entries for other options are skipped, and so is an explicit null literal, which
                // declares no link.
                if (!option.equals(text(entry.key()))
                        || entry.value()
                                        instanceof SyntaxModel.LiteralValue literal
                                && literal.value() == null) {
                    continue;
                }
                // A single value is handled like a one-element list.
                var items = entry.value()
                                instanceof SyntaxModel.ListValue list
                        ? list.items()
                        : List.of(entry.value());
                // Duplicate detection is per option entry, so the same target named twice in one
                // dependsOn list is reported once for its second mention.
                var seen = new HashSet<SemanticModel.SymbolId>();
                for (var item : items) {
                    var ref = resolve(
                            owner,
                            SemanticModel.Namespace.TASK,
                            item,
                            kind,
                            new SemanticModel.Anchor(
                                    owner.anchor().documentId(),
                                    item.span()),
                            scope(owner));
                    // A link that does not resolve to exactly one id leaves the graph unproven,
                    // though the reference itself is still recorded.
                    if (ref.resolution()
                            != SemanticModel.Resolution.RESOLVED) {
                        graphComplete = false;
                        continue;
                    }
                    var target = ref.target().orElseThrow();
                    if (!seen.add(target)) {
                        diagnostic(
                                "DUPLICATE_TASK_LINK",
                                SemanticModel.Severity.ERROR,
                                ref.anchor(),
                                List.of());
                        continue;
                    }
                    // finalizedBy points from the owner to the target; the other kinds point from the target to the owner.
                    if (unique(owner.id()).isPresent()) {
                        // For owner b with dependsOn a the edge runs a to b, for a finalizedBy c
                        // it runs a to c; graphProblem reverses this mapping to find the owning
                        // reference again.
                        edges.add(edgeKind == PlanSemantics.EdgeKind.FINALIZED_BY
                                ? new PlanSemantics.Edge(
                                        owner.id().qualifiedName(),
                                        target.qualifiedName(),
                                        edgeKind)
                                : new PlanSemantics.Edge(
                                        target.qualifiedName(),
                                        owner.id().qualifiedName(),
                                        edgeKind));
                    }
                }
            }
        }

        /**
         * Resolves one referenced name to task or parameter symbols, records the reference, and
         * raises at most one diagnostic for its resolution; owner is null for default targets.
         */
        SemanticModel.Reference resolve(
                SemanticModel.Symbol owner,
                SemanticModel.Namespace namespace,
                SyntaxModel.ValueExpression value,
                SemanticModel.ReferenceKind kind,
                SemanticModel.Anchor anchor,
                ProjectNameRules scope) {
            // Over the cap the reference is returned as DYNAMIC with no spelling or targets, is
            // not recorded and raises no diagnostic.
            if (references.size() >= MAX_REFERENCES) {
                limit(currentApplication);
                return new SemanticModel.Reference(
                        kind,
                        anchor,
                        owner == null ? null : owner.id(),
                        null,
                        SemanticModel.Resolution.DYNAMIC,
                        List.of(),
                        currentApplication == null
                                ? null
                                : currentApplication.id());
            }
            // For literals the anchor narrows to the literal's content span.
            if (value instanceof SyntaxModel.LiteralValue literalValue
                    && literalValue.literal() != null) {
                anchor = new SemanticModel.Anchor(
                        anchor.documentId(),
                        literalValue.literal().content());
            }
            // Problems inside a conditional body are warnings, elsewhere errors; with no owner
            // this is always ERROR.
            var severity = conditionalBody(owner, value.span())
                    ? SemanticModel.Severity.WARNING
                    : SemanticModel.Severity.ERROR;
            String spelling = text(value);
            List<SemanticModel.Symbol> found = List.of();
            boolean dynamic = false;
            // String literals are qualified as references in the given scope; a name that cannot
            // be qualified is reported and then resolves to nothing.
            if (spelling != null) {
                var qualified = qualify(scope, spelling, namespace, false);
                if (qualified == null) {
                    diagnostic(
                            "INVALID_NAME",
                            severity,
                            anchor,
                            List.of());
                } else {
                    found = symbols.getOrDefault(
                            new SemanticModel.SymbolId(namespace, qualified),
                            List.of());
                }
            } else if (value instanceof SyntaxModel.NameValue name
                    && namespace == SemanticModel.Namespace.TASK) {
                spelling = name.name();
                // A local variable declared earlier with the same name hides the task binding.
                boolean shadowed = !declarationsComplete
                || owner != null && owner.declaration().locals().stream()
                        .anyMatch(local -> local.name().equals(name.name())
                                && local.span().startUtf16()
                                        < value.span().startUtf16());
                found = shadowed
                        ? List.of()
                        : aliases.getOrDefault(
                                        owner == null
                                                ? null
                                                : owner.application().id(),
                                        Map.of())
                                .getOrDefault(name.name(), List.of());
                // A bare name with no matching binding is treated as dynamic rather than
                // unresolved, since it may name something outside the task bindings.
                dynamic = shadowed || found.isEmpty();
            } else {
                // Calls, properties and other expressions cannot be resolved statically.
                dynamic = true;
            }
            // Dynamic wins over everything else; otherwise two or more matches are AMBIGUOUS, none
            // is UNRESOLVED and exactly one is RESOLVED.
            var resolution = dynamic
                    ? SemanticModel.Resolution.DYNAMIC
                    : found.size() > 1
                            ? SemanticModel.Resolution.AMBIGUOUS
                            : found.isEmpty()
                                    ? SemanticModel.Resolution.UNRESOLVED
                                    : SemanticModel.Resolution.RESOLVED;
            // Target ids are deduplicated, so a duplicated task found twice yields AMBIGUOUS with
            // a single id in the list.
            var ref = new SemanticModel.Reference(
                    kind,
                    anchor,
                    owner == null ? null : owner.id(),
                    spelling,
                    resolution,
                    found.stream().map(SemanticModel.Symbol::id).distinct().toList(),
                    currentApplication == null
                            ? null
                            : currentApplication.id());
            references.add(ref);
            // A dynamic reference makes reference data incomplete but only raises an informational
            // note.
            if (resolution == SemanticModel.Resolution.DYNAMIC) {
                referencesComplete = false;
                diagnostic(
                        "DYNAMIC_REFERENCE",
                        SemanticModel.Severity.INFORMATION,
                        anchor,
                        List.of());
            } else if (resolution == SemanticModel.Resolution.AMBIGUOUS) {
                diagnostic(
                        "AMBIGUOUS_REFERENCE",
                        severity,
                        anchor,
                        found.stream().map(SemanticModel.Symbol::anchor).toList());
            } else if (resolution == SemanticModel.Resolution.UNRESOLVED
                    && declarationsComplete) {
                diagnostic(
                        namespace == SemanticModel.Namespace.PARAMETER
                                ? "UNKNOWN_PARAMETER"
                                : "UNKNOWN_TASK_REFERENCE",
                        severity,
                        anchor,
                        List.of());
            }
            return ref;
        }

        /**
         * Checks the calls made inside one symbol's declaration: path calls are recorded, result
         * reads are resolved and scope-checked, and parameter reads are resolved and type-checked.
         */
        void validateReferences(
                SemanticModel.Symbol owner, PlanSemantics.DeclaredGraph graph) {
            // Cleanup blocks may not contain active inner invocations; each one is reported, as a
            // warning when it lies in a conditional body.
            if (owner.id().namespace() == SemanticModel.Namespace.CLEANUP) {
                for (var inner : owner.declaration().invocations()) {
                    if (effective(owner.declaration())
                            .active(inner.span())) {
                        diagnostic(
                                "INNER_INVOCATION_SCOPE",
                                conditionalBody(owner, inner.span())
                                        ? SemanticModel.Severity.WARNING
                                        : SemanticModel.Severity.ERROR,
                                new SemanticModel.Anchor(
                                        owner.anchor().documentId(),
                                        inner.span()),
                                List.of());
                    }
                }
            }
            // Calls without arguments or outside the active part of the effective options are
            // ignored.
            for (var call : owner.declaration().references()) {
                cancellation.check();
                if (call.arguments().isEmpty()
                        || !effective(owner.declaration())
                                .active(call.span())) {
                    continue;
                }
                var anchor = new SemanticModel.Anchor(
                        owner.anchor().documentId(),
                        call.arguments().getFirst().span());
                // As in resolve, anything inside a conditional body is downgraded to a warning.
                var severity = conditionalBody(owner, call.span())
                        ? SemanticModel.Severity.WARNING
                        : SemanticModel.Severity.ERROR;
                // workPath records a WORK path, file with a string literal resolvable against the
                // resource base records JOB_RESOURCE, and anything else is recorded as DYNAMIC.
                if (Set.of("file", "workPath", "path").contains(call.name())) {
                    URI resource = null;
                    var kind = call.name().equals("workPath")
                            ? SemanticModel.PathKind.WORK
                            : SemanticModel.PathKind.DYNAMIC;
                    if (call.name().equals("file")
                            && text(call.arguments().getFirst()) != null) {
                        // An argument that cannot form a resource throws IllegalArgumentException;
                        // it is reported as PATH_INVALID and the path is still recorded as
                        // DYNAMIC.
                        try {
                            resource = SourceUris.resource(
                                    owner.application().resourceBase(),
                                    text(call.arguments().getFirst()));
                            if (resource != null) {
                                kind = SemanticModel.PathKind.JOB_RESOURCE;
                            }
                        } catch (IllegalArgumentException invalid) {
                            diagnostic(
                                    "PATH_INVALID",
                                    severity,
                                    anchor,
                                    List.of());
                        }
                    }
                    paths.add(new SemanticModel.PathReference(
                            new SemanticModel.Anchor(
                                    owner.anchor().documentId(), call.span()),
                            kind,
                            resource,
                            null,
                            owner.application().id()));
                } else if (call.name().equals("result")
                        || call.name().equals("resultOptional")) {
                    // The target is resolved before the scope check, so the reference is recorded
                    // even when the call is out of scope.
                    var ref = resolve(
                            owner,
                            SemanticModel.Namespace.TASK,
                            call.arguments().getFirst(),
                            call.name().equals("result")
                                    ? SemanticModel.ReferenceKind.RESULT
                                    : SemanticModel.ReferenceKind.RESULT_OPTIONAL,
                            anchor,
                            scope(owner));
                    // Allowed only for task-namespace owners whose call lies inside the
                    // declaration body or inside a when closure; for example a result call in a
                    // cleanup is always out of scope.
                    boolean allowed = !(owner.id().namespace()
                            != SemanticModel.Namespace.TASK
                            || (owner.declaration().body() == null
                                    || !contains(
                                            owner.declaration().body(),
                                            call.span()))
                                    && !inWhen(owner, call.span()));
                    if (!allowed) {
                        diagnostic(
                                "RESULT_SCOPE",
                                severity,
                                new SemanticModel.Anchor(
                                        anchor.documentId(), call.span()),
                                List.of());
                    } else if (dataGraphValid && ref.target().isPresent()
                            && !new PlanSemantics()
                                    .dataPredecessors(
                                            graph,
                                            owner.id().qualifiedName())
                                    .contains(ref.target()
                                            .get()
                                            .qualifiedName())) {
                        // Under a valid data graph the produced task must be among the owner's
                        // data predecessors, so reading a result without declaring the dependency
                        // is an error.
                        diagnostic(
                                "RESULT_DEPENDENCY_REQUIRED",
                                severity,
                                anchor,
                                List.of());
                    }
                    // Output names can only be checked for a string-literal result call that
                    // resolved; properties are matched to this call by the receiver's exact span.
                    if (call.name().equals("result")
                            && text(call.arguments().getFirst()) != null
                            && ref.target().isPresent()) {
                        for (var property :
                                owner.declaration().properties()) {
                            if (property.receiver()
                                            instanceof SyntaxModel.CallValue
                                                    receiver
                                    && receiver.span().equals(call.span())) {
                                unique(ref.target().get()).ifPresent(
                                        producer -> {
                                            // Properties named class or metaClass are not outputs
                                            // and are skipped; any other property must equal one
                                            // of the producer operation's output names.
                                            if (producer.operation() != null
                                                    && !Set.of(
                                                                    "class",
                                                                    "metaClass")
                                                            .contains(
                                                                    property
                                                                            .property())
                                                    && producer.operation()
                                                            .outputs()
                                                            .stream()
                                                            .noneMatch(output ->
                                                                    output.name()
                                                                            .equals(
                                                                                    property
                                                                                            .property()))) {
                                                // With an incomplete catalog or declarations the
                                                // missing output is only a warning; the producer's
                                                // anchor is attached as related.
                                                diagnostic(
                                                        "UNKNOWN_OUTPUT",
                                                        catalogComplete
                                                                        && declarationsComplete
                                                                ? severity
                                                                : SemanticModel.Severity.WARNING,
                                                        new SemanticModel
                                                                .Anchor(
                                                                anchor.documentId(),
                                                                property.propertySpan()),
                                                        List.of(
                                                                producer.anchor()));
                                            }
                                        });
                            }
                        }
                    }
                } else if (call.name().equals("parameter")) {
                    // Parameter reads are only allowed inside the body or a when closure;
                    // elsewhere they are top-level reads.
                    if ((owner.declaration().body() == null
                                    || !contains(
                                            owner.declaration().body(),
                                            call.span()))
                            && !inWhen(owner, call.span())) {
                        diagnostic(
                                "TOPLEVEL_PARAMETER_READ",
                                severity,
                                new SemanticModel.Anchor(
                                        anchor.documentId(), call.span()),
                                List.of());
                    }
                    var ref = resolve(
                            owner,
                            SemanticModel.Namespace.PARAMETER,
                            call.arguments().getFirst(),
                            SemanticModel.ReferenceKind.PARAMETER,
                            anchor,
                            scope(owner));
                    // A read of a uniquely declared path parameter is recorded as an
                    // EXTERNAL_PARAMETER path pointing at that parameter.
                    if (ref.target().isPresent()) {
                        unique(ref.target().get())
                                .filter(parameter -> parameterType(parameter)
                                        .equals("path"))
                                .ifPresent(parameter -> paths.add(
                                        new SemanticModel.PathReference(
                                                new SemanticModel.Anchor(
                                                        owner.anchor().documentId(),
                                                        call.span()),
                                                SemanticModel.PathKind
                                                        .EXTERNAL_PARAMETER,
                                                null,
                                                parameter.id(),
                                                owner.application().id())));
                    }
                    // A second bare-name argument is the requested type; only its simple name
                    // counts, so java.lang.String becomes String.
                    if (ref.target().isPresent() && call.arguments().size() > 1
                            && call.arguments().get(1)
                                    instanceof SyntaxModel.NameValue requested) {
                        unique(ref.target().get()).ifPresent(parameter -> {
                            var type = parameterType(parameter);
                            var simple = requested.name()
                                    .substring(
                                            requested.name()
                                                            .lastIndexOf('.')
                                                    + 1);
                            // Only well-known requested types are checked against the declared parameter type.
                            boolean known = Set.of(
                                            "String",
                                            "CharSequence",
                                            "Boolean",
                                            "boolean",
                                            "Long",
                                            "long",
                                            "Integer",
                                            "int",
                                            "Number",
                                            "Path",
                                            "Object")
                                    .contains(simple);
                            // Unknown requested types always pass; for known ones the declared
                            // type decides, e.g. an integer parameter read as Integer is
                            // incompatible because only Long, Number and Object are allowed, while
                            // dynamic or other types accept anything.
                            boolean compatible = !known
                                    || switch (type) {
                                        case "text" ->
                                            Set.of(
                                                            "String",
                                                            "CharSequence",
                                                            "Object")
                                                    .contains(simple);
                                        case "boolean" ->
                                            Set.of("Boolean", "Object")
                                                    .contains(simple);
                                        case "integer" ->
                                            Set.of("Long", "Number", "Object")
                                                    .contains(simple);
                                        case "path" ->
                                            Set.of("Path", "Object")
                                                    .contains(simple);
                                        default -> true;
                                    };
                            if (!compatible) {
                                diagnostic(
                                        "PARAMETER_READ_TYPE",
                                        severity,
                                        new SemanticModel.Anchor(
                                                anchor.documentId(),
                                                call.arguments().get(1).span()),
                                        List.of(parameter.anchor()));
                            }
                        });
                    }
                }
            }
        }

        /**
         * True when the span lies inside a closure given as the when option; incomplete options
         * never count as a when closure here.
         */
        boolean inWhen(SemanticModel.Symbol owner, TextSpan span) {
            return effective(owner.declaration()).complete()
                    && effective(owner.declaration())
                            .entries()
                            .values()
                            .stream()
                            .anyMatch(entry ->
                                    "when".equals(text(entry.key()))
                                            && entry.value()
                                                            instanceof
                                                            SyntaxModel
                                                                    .OpaqueExpression
                                                                    opaque
                                                    && opaque.reason()
                                                            .equals("CLOSURE")
                                                    && contains(
                                                            entry.value().span(),
                                                            span));
        }

        /**
         * Option keys must come from the vocabulary of the symbol's namespace; cleanups allow
         * none, so any string key on a cleanup is reported, while non-string keys are not checked.
         */
        void validateOptions(SemanticModel.Symbol symbol) {
            var allowed = symbol.id().namespace()
                            == SemanticModel.Namespace.PARAMETER
                    ? DslVocabulary.parameterOptions()
                    : symbol.id().namespace()
                                    == SemanticModel.Namespace.TASK
                            ? DslVocabulary.taskOptions()
                            : Set.of();
            for (var option : symbol.declaration().options()) {
                if (text(option.key()) != null
                        && !allowed.contains(text(option.key()))) {
                    diagnostic(
                            "UNKNOWN_OPTION",
                            SemanticModel.Severity.ERROR,
                            new SemanticModel.Anchor(
                                    symbol.anchor().documentId(),
                                    option.key().span()),
                            List.of());
                }
            }
        }

        /**
         * Checks one parameter declaration's options; with incomplete options nothing is checked
         * and references are marked incomplete.
         */
        void validateParameter(SemanticModel.Symbol parameter) {
            if (!effective(parameter.declaration()).complete()) {
                referencesComplete = false;
                return;
            }
            var options = options(parameter.declaration());
            // A missing description or a literal that is not a non-blank string is an error;
            // non-literal descriptions are accepted.
            var description = options.get("description");
            if (description == null
                    || description instanceof SyntaxModel.LiteralValue
                            && (text(description) == null
                                    || text(description).isBlank())) {
                diagnostic(
                        "PARAMETER_DESCRIPTION",
                        SemanticModel.Severity.ERROR,
                        parameter.anchor(),
                        List.of());
            }
            // type must be a string when given as a literal; a null literal is allowed and lists
            // or maps never are.
            var rawType = options.get("type");
            if (rawType instanceof SyntaxModel.LiteralValue rawLiteral
                            && rawLiteral.value() != null
                            && !(rawLiteral.value() instanceof String)
                    || rawType instanceof SyntaxModel.ListValue
                    || rawType instanceof SyntaxModel.MapValue) {
                diagnostic(
                        "PARAMETER_TYPE",
                        SemanticModel.Severity.ERROR,
                        parameter.anchor(),
                        List.of());
            }
            // required must be a boolean when given as a literal; lists and maps are reported with
            // the INPUT_TYPE code.
            var required = options.get("required");
            if (required instanceof SyntaxModel.LiteralValue requiredLiteral
                            && requiredLiteral.value() != null
                            && !(requiredLiteral.value() instanceof Boolean)
                    || required instanceof SyntaxModel.ListValue
                    || required instanceof SyntaxModel.MapValue) {
                diagnostic(
                        "INPUT_TYPE",
                        SemanticModel.Severity.ERROR,
                        parameter.anchor(),
                        List.of());
            }
            // The normalized type must be a known parameter type unless it could not be
            // determined, in which case it reads as dynamic and is accepted.
            var type = parameterType(parameter);
            if (!type.equals("dynamic")
                    && !DslVocabulary.parameterTypes().contains(type)) {
                diagnostic(
                        "PARAMETER_TYPE",
                        SemanticModel.Severity.ERROR,
                        parameter.anchor(),
                        List.of());
            }
            var value = options.get("defaultValue");
            // A parameter with required set to true may not carry a non-null default value.
            if (Boolean.TRUE.equals(literal(options.get("required")))
                    && (value instanceof SyntaxModel.LiteralValue valueLiteral
                                    && valueLiteral.value() != null
                            || value instanceof SyntaxModel.ListValue
                            || value instanceof SyntaxModel.MapValue)) {
                diagnostic(
                        "PARAMETER_REQUIRED_DEFAULT",
                        SemanticModel.Severity.ERROR,
                        parameter.anchor(),
                        List.of());
            }
            // Lists and maps are never valid defaults.
            if (value instanceof SyntaxModel.ListValue
                    || value instanceof SyntaxModel.MapValue) {
                diagnostic(
                        "PARAMETER_DEFAULT",
                        SemanticModel.Severity.ERROR,
                        new SemanticModel.Anchor(
                                parameter.anchor().documentId(), value.span()),
                        List.of());
            }
            // A literal default must fit the type; for example with type boolean the string yes is
            // invalid while false is fine, and with integer -42 passes but 4.2 fails.
            if (value instanceof SyntaxModel.LiteralValue defaultLiteral
                    && defaultLiteral.value() != null) {
                var raw = defaultLiteral.value();
                var valid = switch (type) {
                    case "text", "path" -> raw instanceof String;
                    case "boolean" -> raw instanceof Boolean
                            || raw instanceof String s
                                    && Set.of("true", "false").contains(s);
                    // Integer defaults accept the integral boxed types and signed digit strings;
                    // floating values are rejected, and digit strings too long for Long are not
                    // range-checked here.
                    case "integer" -> raw instanceof Byte || raw instanceof Short
                            || raw instanceof Integer
                            || raw instanceof Long
                            || raw instanceof String s
                                    && s.matches("[+-]?[0-9]+");
                    default -> true;
                };
                if (!valid) {
                    diagnostic(
                            "PARAMETER_DEFAULT",
                            SemanticModel.Severity.ERROR,
                            new SemanticModel.Anchor(
                                    parameter.anchor().documentId(),
                                    value.span()),
                            List.of());
                }
            }
        }

        /**
         * Maps the type option to a lower-case name: absent or null gives text, a blank string
         * gives text, PATH gives path, and any non-string value or incomplete options give
         * dynamic.
         */
        String parameterType(SemanticModel.Symbol parameter) {
            if (!effective(parameter.declaration()).complete()) {
                return "dynamic";
            }
            var type = options(parameter.declaration()).get("type");
            return type == null
                            || type instanceof SyntaxModel.LiteralValue literal
                                    && literal.value() == null
                    ? "text"
                    : text(type) == null
                            ? "dynamic"
                            : text(type).isBlank()
                                    ? "text"
                                    : text(type).toLowerCase(Locale.ROOT);
        }

        /**
         * True for a span in a guarded execution region, or inside the body when the symbol is
         * conditional, recovered, or its reference coverage is incomplete; a null symbol is never
         * conditional.
         */
        boolean conditionalBody(SemanticModel.Symbol symbol, TextSpan span) {
            if (symbol == null) {
                return false;
            }
            var declaration = symbol.declaration();
            return ExecutionRegions.contains(declaration.guardedExecution(), span)
                    || declaration.body() != null
                            && contains(declaration.body(), span)
                            && (conditional(symbol)
                                    || declaration.recovered()
                                    || declaration.coverage().references()
                                            != SyntaxModel.Completeness.COMPLETE);
        }

        /**
         * Incomplete options count as conditional; so does any when option except an explicit null
         * literal, which means even when set to false marks the symbol conditional.
         */
        boolean conditional(SemanticModel.Symbol symbol) {
            var options = effective(symbol.declaration());
            var when = options.entries().get("when");
            return !options.complete()
                    || when != null
                            && (!(when.value()
                                            instanceof
                                            SyntaxModel.LiteralValue
                                                    literal)
                                    || literal.value() != null);
        }

        /**
         * Checks field assignments against an operation's catalog inputs; reserved fields are
         * checked even without an operation, and the conditional flag and guard predicate soften
         * errors to warnings.
         */
        void validateFields(
                OperationCatalog.OperationDescriptor operation,
                List<SyntaxModel.FieldAssignment> fields,
                SyntaxModel.Coverage coverage,
                SemanticModel.Anchor anchor,
                boolean conditional,
                Predicate<TextSpan> guarded) {
            // This severity applies only to missing required inputs; per-field severities are
            // computed in the loop below.
            var severity = !conditional
                            && catalogComplete
                            && declarationsComplete
                    ? SemanticModel.Severity.ERROR
                    : SemanticModel.Severity.WARNING;
            for (var field : fields) {
                // Reserved configuration field names are reported before, and independently of,
                // any catalog lookup.
                if (DslVocabulary.reservedConfigurationFields().contains(
                        field.name())) {
                    diagnostic(
                            "RESERVED_CONFIGURATION_FIELD",
                            conditional || guarded.test(field.span())
                                            ? SemanticModel.Severity.WARNING
                                            : SemanticModel.Severity.ERROR,
                            new SemanticModel.Anchor(
                                    anchor.documentId(), field.nameSpan()),
                            List.of());
                }
            }
            // Without a known operation only the reserved-field check applies.
            if (operation == null) {
                return;
            }
            // Inputs are indexed by name; if two inputs share a name, the later one replaces the
            // earlier.
            var inputs = new LinkedHashMap<String, OperationCatalog.InputDescriptor>();
            operation.inputs().forEach(input -> inputs.put(input.name(), input));
            var assigned = new HashSet<String>();
            for (var field : fields) {
                cancellation.check();
                var fieldSeverity = conditional
                                        || guarded.test(field.span())
                                        || !catalogComplete
                                        || !declarationsComplete
                                ? SemanticModel.Severity.WARNING
                                : SemanticModel.Severity.ERROR;
                // Every assigned name is recorded, known or not, so the required-input check below
                // sees all of them.
                assigned.add(field.name());
                var input = inputs.get(field.name());
                var location = new SemanticModel.Anchor(
                        anchor.documentId(), field.nameSpan());
                // Reserved fields were already reported above, so they are not also reported as
                // unknown inputs.
                if (input == null) {
                    if (!DslVocabulary.reservedConfigurationFields()
                            .contains(field.name())) {
                        diagnostic(
                                "UNKNOWN_INPUT",
                                fieldSeverity,
                                location,
                                List.of());
                    }
                    continue;
                }
                // An explicit null for a required input is a warning with its own message key.
                if (field.value()
                                instanceof SyntaxModel.LiteralValue
                                        nullLiteral
                                && nullLiteral.value() == null
                        && input.required()) {
                    diagnostic(
                            "REQUIRED_INPUT",
                            SemanticModel.Severity.WARNING,
                            new SemanticModel.Anchor(
                                    anchor.documentId(),
                                    field.value().span()),
                            List.of(),
                            "REQUIRED_INPUT_NULL");
                }
                if (field.value()
                                instanceof SyntaxModel.LiteralValue
                                        literal
                                && literal.value() != null) {
                    // A literal that does not fit the input's shape is a conversion warning; a
                    // fitting string for a Text input with allowed values must match one of them
                    // ignoring case, so APPEND matches append.
                    if (!compatible(input.shape(), literal.value())) {
                        diagnostic(
                                "INPUT_TYPE",
                                SemanticModel.Severity.WARNING,
                                new SemanticModel.Anchor(
                                        anchor.documentId(),
                                        field.value().span()),
                                List.of(),
                                "INPUT_CONVERSION");
                    } else if (input.shape().kind().equals("Text")
                            && !input.allowedValues().isEmpty()
                            && literal.value() instanceof String s
                            && input.allowedValues().stream()
                                    .noneMatch(
                                            allowed ->
                                                    allowed.equalsIgnoreCase(
                                                            s))) {
                        diagnostic(
                                "INPUT_ENUM",
                                fieldSeverity,
                                new SemanticModel.Anchor(
                                        anchor.documentId(),
                                        field.value().span()),
                                List.of());
                    }
                }
            }
            // Missing inputs can only be judged when every field assignment is known; inputs with
            // a default are never missing.
            if (coverage.fieldAssignments()
                    == SyntaxModel.Completeness.COMPLETE) {
                for (var input : operation.inputs()) {
                    if (input.required()
                            && !input.hasDefault()
                            && !assigned.contains(input.name())) {
                        diagnostic(
                                "REQUIRED_INPUT",
                                severity,
                                anchor,
                                List.of(),
                                conditional
                                        ? "REQUIRED_INPUT_CONDITIONAL"
                                        : "REQUIRED_INPUT");
                    }
                }
            }
        }

        /**
         * Maps an operation expression to its catalog entry by symbol or operation id; only bare
         * names can match, exactly one match is returned, and no match with a complete catalog is
         * warned about.
         */
        private OperationCatalog.OperationDescriptor operation(
                SyntaxModel.ValueExpression expression,
                SemanticModel.Anchor anchor,
                IncludeModel.SourceApplication application) {
            var name = expression instanceof SyntaxModel.NameValue value
                    ? value.name()
                    : null;
            if (name == null) {
                return null;
            }
            var matches = operations.stream()
                    .filter(operation ->
                            operation.symbol().equals(name)
                                    || operation.operationId().equals(name))
                    .toList();
            // Several matches are not an error here; they simply leave the operation unknown.
            if (matches.size() == 1) {
                return matches.getFirst();
            }
            if (matches.isEmpty() && catalogComplete) {
                diagnosticFor(
                        application,
                        "UNKNOWN_OPERATION",
                        SemanticModel.Severity.WARNING,
                        expression == null
                                ? anchor
                                : new SemanticModel.Anchor(
                                        anchor.documentId(),
                                        expression.span()),
                        List.of());
            }
            return null;
        }

        /**
         * Returns the qualified name, or null when the name is not acceptable; in project mode
         * declarations are qualified locally and references resolved against the scope, with
         * IllegalArgumentException turned into null.
         */
        String qualify(
                ProjectNameRules scope,
                String name,
                SemanticModel.Namespace namespace,
                boolean declaration) {
            try {
                if (capture.project().projectMode()) {
                    return declaration
                            ? scope.qualifyLocal(name)
                            : scope.resolveReference(name);
                }
                if (name == null || name.isBlank()) {
                    return null;
                }
                // Outside project mode task and cleanup names pass unchanged; parameter names must
                // be a plain name such as db.url or a colon path such as :sub:name, so 1abc is
                // rejected.
                if (namespace != SemanticModel.Namespace.PARAMETER
                        || name.matches("[A-Za-z][A-Za-z0-9_.-]*")
                        || name.matches(
                                ":(?:[A-Za-z][A-Za-z0-9_-]*)(?::[A-Za-z][A-Za-z0-9_-]*)*")
                ) {
                    return name;
                }
                return null;
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }

        /**
         * Only an id declared exactly once resolves; duplicates and unknown ids both give an empty
         * result.
         */
        Optional<SemanticModel.Symbol> unique(SemanticModel.SymbolId id) {
            var values = symbols.getOrDefault(id, List.of());
            return values.size() == 1
                    ? Optional.of(values.getFirst())
                    : Optional.empty();
        }

        /**
         * Rebuilds the name rules from the canonical scope stored on the symbol.
         */
        ProjectNameRules scope(SemanticModel.Symbol symbol) {
            return ProjectNameRules.parseQualified(symbol.scope());
        }

        /**
         * Cached per declaration object, so repeated option queries during one run reuse the same
         * result.
         */
        EffectiveOptions effective(SyntaxModel.Declaration declaration) {
            return optionCache.computeIfAbsent(
                    declaration, EffectiveOptions::of);
        }

        /**
         * Project-level anchor with no span, used for notices that belong to no particular source
         * text.
         */
        SemanticModel.Anchor global() {
            return new SemanticModel.Anchor(
                    capture.project().id().anchor(), null);
        }

        /**
         * Locates a graph problem in source by finding the recorded references that produced its
         * edges, then reports it at one of them with the rest as related anchors.
         */
        private void graphProblem(PlanSemantics.GraphProblem problem) {
            var locations = new ArrayList<SemanticModel.Reference>();
            for (var edge : problem.edges()) {
                var kind = switch (edge.kind()) {
                    case DEPENDS_ON -> SemanticModel.ReferenceKind.DEPENDS_ON;
                    case AFTER -> SemanticModel.ReferenceKind.AFTER;
                    case FINALIZED_BY -> SemanticModel
                            .ReferenceKind.FINALIZED_BY;
                };
                // Reverses the edge direction chosen in links to recover which task wrote the link
                // and which task it names.
                var owner = edge.kind()
                                == PlanSemantics.EdgeKind.FINALIZED_BY
                        ? edge.fromId()
                        : edge.toId();
                var target = edge.kind()
                                == PlanSemantics.EdgeKind.FINALIZED_BY
                        ? edge.toId()
                        : edge.fromId();
                references.stream()
                        .filter(ref -> ref.kind() == kind
                                && ref.owner() != null
                                && ref.owner().qualifiedName().equals(owner)
                                && ref.target()
                                        .filter(id ->
                                                id.qualifiedName().equals(target))
                                        .isPresent())
                        .forEach(locations::add);
            }
            // Used only when no edge can be traced back to a reference: the problem's task, if
            // unique, supplies the anchor and application, otherwise the global anchor is used.
            var owner = problem.taskId() == null
                    ? Optional.<SemanticModel.Symbol>empty()
                    : unique(new SemanticModel.SymbolId(
                            SemanticModel.Namespace.TASK, problem.taskId()));
            if (!locations.isEmpty()) {
                // A finalizedBy reference is preferred as the primary location; otherwise the
                // first matching reference is used.
                var primary = locations.stream()
                        .filter(ref -> ref.kind()
                                == SemanticModel.ReferenceKind.FINALIZED_BY)
                        .findFirst()
                        .orElse(locations.getFirst());
                diagnosticFor(
                        unique(primary.owner())
                                .map(SemanticModel.Symbol::application)
                                .orElse(null),
                        problem.code(),
                        SemanticModel.Severity.ERROR,
                        primary.anchor(),
                        locations.stream()
                                .filter(ref -> ref != primary)
                                .map(SemanticModel.Reference::anchor)
                                .distinct()
                                .toList());
            } else {
                diagnosticFor(
                        owner.map(SemanticModel.Symbol::application)
                                .orElse(null),
                        problem.code(),
                        SemanticModel.Severity.ERROR,
                        owner.map(SemanticModel.Symbol::anchor).orElse(global()),
                        List.of());
            }
        }

        /**
         * Only the first call has any effect: it clears the bounded flag and the completeness
         * flags and raises a single SEMANTIC_LIMIT notice.
         */
        private void limit(
                IncludeModel.SourceApplication application) {
            if (bounded) {
                bounded = false;
                declarationsComplete = false;
                referencesComplete = false;
                graphComplete = false;
                diagnosticFor(
                        application,
                        "SEMANTIC_LIMIT",
                        SemanticModel.Severity.INFORMATION,
                        global(),
                        List.of());
            }
        }

        /**
         * Diagnostics raised through this form are attributed to currentApplication and use the
         * code as message key.
         */
        void diagnostic(
                String code,
                SemanticModel.Severity severity,
                SemanticModel.Anchor anchor,
                List<SemanticModel.Anchor> related) {
            diagnostic(code, severity, anchor, related, code);
        }

        /**
         * Lets a caller choose a message key that differs from the code, as with
         * REQUIRED_INPUT_NULL.
         */
        void diagnostic(
                String code,
                SemanticModel.Severity severity,
                SemanticModel.Anchor anchor,
                List<SemanticModel.Anchor> related,
                String messageKey) {
            diagnosticFor(currentApplication, code, severity, anchor, related, messageKey);
        }

        private void diagnosticFor(
                IncludeModel.SourceApplication application,
                String code,
                SemanticModel.Severity severity,
                SemanticModel.Anchor anchor,
                List<SemanticModel.Anchor> related) {
            diagnosticFor(application, code, severity, anchor, related, code);
        }

        /**
         * Every diagnostic flows through here, so the cap applies to all of them and messages are
         * localized with the configured language.
         */
        private void diagnosticFor(
                IncludeModel.SourceApplication application,
                String code,
                SemanticModel.Severity severity,
                SemanticModel.Anchor anchor,
                List<SemanticModel.Anchor> related,
                String messageKey) {
            if (diagnostics.size() < MAX_DIAGNOSTICS) {
                diagnostics.add(new SemanticModel.Diagnostic(
                        code,
                        severity,
                        DiagnosticMessages.message(messageKey, language),
                        anchor,
                        related,
                        application == null ? null : application.id()));
            } else {
                // Once full, the last slot is reserved for the limit notice.
                bounded = false;
                referencesComplete = false;
                // Every further diagnostic overwrites the same last slot, so the list keeps
                // exactly MAX_DIAGNOSTICS entries and ends in one SEMANTIC_LIMIT notice.
                diagnostics.set(
                        MAX_DIAGNOSTICS - 1,
                        new SemanticModel.Diagnostic(
                                "SEMANTIC_LIMIT",
                                SemanticModel.Severity.INFORMATION,
                                DiagnosticMessages.message("SEMANTIC_LIMIT", language),
                                global(),
                                List.of()));
            }
        }
    }

    /**
     * Collects the string-keyed effective options of a declaration into a map in entry order;
     * non-string keys are dropped, and a later entry with the same key replaces an earlier one.
     */
    static Map<String, SyntaxModel.ValueExpression> options(
            SyntaxModel.Declaration declaration) {
        var result = new LinkedHashMap<String, SyntaxModel.ValueExpression>();
        for (var entry : EffectiveOptions.of(declaration).entries().values()) {
            if (text(entry.key()) != null) {
                result.put(text(entry.key()), entry.value());
            }
        }
        return result;
    }

    /**
     * A header counts as unknown when its operation, any option key or value, or any target holds
     * an unknown expression; registerSymbols then marks declarations and references as incomplete.
     */
    private static boolean unknownHeader(
            SyntaxModel.Declaration declaration) {
        if (unknownExpression(declaration.operation())) {
            return true;
        }
        for (var option : declaration.options()) {
            if (unknownExpression(option.key())
                    || unknownExpression(option.value())) {
                return true;
            }
        }
        // Targets are checked with the same rule as option values.
        return declaration.targets().stream()
                .anyMatch(ProjectAnalyzer::unknownExpression);
    }

    /**
     * Only a closure counts as a known opaque expression; lists, maps and call arguments are
     * checked recursively, and a property access is always unknown, so a list holding a and x.y is
     * unknown.
     */
    private static boolean unknownExpression(
            SyntaxModel.ValueExpression value) {
        if (value instanceof SyntaxModel.OpaqueExpression opaque) {
            return !opaque.reason().equals("CLOSURE");
        }
        if (value instanceof SyntaxModel.ListValue list) {
            return list.items().stream()
                    .anyMatch(ProjectAnalyzer::unknownExpression);
        }
        if (value instanceof SyntaxModel.MapValue map) {
            return map.entries().stream().anyMatch(entry ->
                    unknownExpression(entry.key())
                            || unknownExpression(entry.value()));
        }
        if (value instanceof SyntaxModel.CallValue call) {
            return call.arguments().stream().anyMatch(ProjectAnalyzer::unknownExpression);
        }
        return value instanceof SyntaxModel.PropertyValue;
    }

    /**
     * Only a literal whose value is a String yields text; numbers, booleans, nulls and every
     * non-literal give null.
     */
    static String text(SyntaxModel.ValueExpression value) {
        return value instanceof SyntaxModel.LiteralValue literal
                && literal.value() instanceof String string ? string : null;
    }

    /**
     * Returns the raw literal value, or null for non-literals and null literals alike.
     */
    static Object literal(SyntaxModel.ValueExpression value) {
        return value instanceof SyntaxModel.LiteralValue literal
                ? literal.value() : null;
    }

    /**
     * Containment is inclusive at both ends, so a span equal to its parent counts as contained.
     */
    static boolean contains(TextSpan parent, TextSpan child) {
        return parent.startUtf16() <= child.startUtf16()
                && parent.endUtf16() >= child.endUtf16();
    }

    /**
     * Requires both a valid long and plain signed digits, so +5 passes while a twenty-digit string
     * fails the parse.
     */
    private static boolean integer(String value) {
        try {
            Long.parseLong(value);
            return value.matches("[+-]?[0-9]+");
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    /**
     * Decides whether a literal fits a catalog value shape: Integer accepts 3, 3L or 42 as text
     * but not 4.2, Decimal accepts any Number or text such as 1e3, ListOf and MapOf accept no
     * literal, and unknown kinds accept everything.
     */
    private static boolean compatible(
            OperationCatalog.ValueShape shape,
            Object value) {
        return switch (shape.kind()) {
            case "Text", "Path" ->
                value instanceof String;
            case "Boolean" ->
                value instanceof Boolean
                        || value instanceof String s
                                && Set.of("true", "false").contains(s);
            case "Integer" ->
                value instanceof Number && !(value instanceof BigDecimal
                                || value instanceof Double || value instanceof Float)
                        || value instanceof String s && integer(s);
            case "Decimal" ->
                value instanceof Number || value instanceof String s && decimal(s);
            case "ListOf", "MapOf" ->
                false;
            default ->
                true;
        };
    }

    /**
     * Accepts anything BigDecimal can parse, including exponent forms.
     */
    private static boolean decimal(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }
}
