/*
 * Turns an analysis snapshot's semantic model into a JobGraph and answers position and source
 * lookups against such a graph. project works through the model in a fixed order: container nodes
 * per job source in project mode, one node per declared symbol with its edit capabilities and
 * scoped diagnostics, dynamic-code nodes from each include application, and finally edges from
 * resolved references. Every element id embeds the snapshot id, and sourceFor and elementsAt
 * reject a graph whose snapshot id differs from the one the caller expects. The projector keeps no
 * state between calls.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditPreconditions;
import ch.so.agi.gretl.tooling.edit.EditStyle;
import ch.so.agi.gretl.tooling.edit.EditabilityAnalyzer;
import ch.so.agi.gretl.tooling.edit.EditableValue;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.RegistrationSequence;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/** Projects semantic-model elements without parsing source or deriving another graph. */
public final class JobGraphProjector {
    /**
     * includeInnerInvocations adds a child node for each inner invocation of a symbol;
     * requireOpenDocuments is passed into the EditStyle used for every capability assessment.
     */
    public record GraphOptions(boolean includeInnerInvocations, boolean requireOpenDocuments) {
        public static GraphOptions defaults() { return new GraphOptions(false, true); }
    }

    /**
     * Cancellation is checked on entry and again on each loop iteration, so a cancelled token
     * aborts the projection partway with no graph returned.
     */
    public JobGraph project(AnalysisSnapshot snapshot, GraphOptions options, CancellationToken cancellation) {
        Objects.requireNonNull(options); cancellation.check();
        SemanticModel.Analysis analysis = snapshot.analysis();
        var nodes = new ArrayList<JobGraph.Node>();
        var parameters = new ArrayList<JobGraph.Node>();
        var cleanup = new ArrayList<JobGraph.Node>();
        var edges = new ArrayList<JobGraph.Edge>();
        var symbolNodes = new LinkedHashMap<SemanticModel.SymbolId, String>();
        // Filled only in project mode; otherwise every parentId lookup into it returns null.
        var containerNodes = new LinkedHashMap<URI, String>();
        String project = analysis.capture().project().id().toString();
        for (ProjectResolver.JobSource source : analysis.capture().project().jobs()) {
            cancellation.check();
            if (analysis.capture().project().projectMode()) {
                var id = id(snapshot, "node", nodes.size()); containerNodes.put(source.documentId(), id);
                nodes.add(new JobGraph.Node(id, key(project, source.scope().canonical(), "PROJECT"), null,
                        new SemanticModel.Anchor(source.documentId(), new TextSpan(0, 0)), JobGraph.NodeKind.PROJECT,
                        source.scope().canonical(), null, null, Map.of(), List.of(), List.of(), List.of()));
            }
        }
        // Symbol and dynamic nodes continue the "node" numbering after the containers, so ids
        // never clash: with two containers at node:0 and node:1, the first symbol becomes node:2.
        // Parameter and cleanup nodes also use up a number even though they go to separate lists.
        // Inner invocations use their own "inner" sequence.
        int next = nodes.size(); int innerNext = 0;
        // A group holding more than one symbol is an ambiguous name; each of its symbols still
        // gets a node, but without a presentation key and without an entry in symbolNodes.
        for (var entry : analysis.symbols().entrySet()) for (var symbol : entry.getValue()) {
            cancellation.check();
            String id = id(snapshot, "node", next++);
            // Only unambiguous symbols can be targeted by edges and get a stable presentation key
            if (entry.getValue().size() == 1) symbolNodes.put(symbol.id(), id);
            // Any other declaration kind aborts the whole projection with IllegalStateException.
            JobGraph.NodeKind kind = switch (symbol.declaration().kind()) {
                case TASK -> JobGraph.NodeKind.TASK;
                case ACTION -> JobGraph.NodeKind.ACTION;
                case PARAMETER -> JobGraph.NodeKind.PARAMETER;
                case CLEANUP -> JobGraph.NodeKind.CLEANUP;
                default -> throw new IllegalStateException("Non-symbol declaration");
            };
            var capabilities = new LinkedHashMap<String, EditCapability>();
            // Edit capabilities are assessed here for each symbol: one pass for rename and, for a
            // task, one each for delete, finalizedBy and options plus one per input field.
            var style = new EditStyle("    ", options.requireOpenDocuments());
            var editability = new EditabilityAnalyzer();
            capabilities.put("rename", editability.assess(snapshot, new SemanticEditIntent.RenameSymbol(symbol.id(), symbol.localName()), style));
            if (symbol.id().namespace() == SemanticModel.Namespace.TASK) {
                capabilities.put("delete", editability.assess(snapshot, new SemanticEditIntent.DeleteTask(symbol.id()), style));
                capabilities.put("finalizedBy", editability.assess(snapshot, new SemanticEditIntent.SetTaskOption(symbol.id(), "finalizedBy", new EditableValue.Sequence(List.of())), style));
                capabilities.put("options", editability.assess(snapshot, new SemanticEditIntent.SetTaskOption(symbol.id(), "description", new EditableValue.Literal(null)), style));
                if (symbol.operation() != null) for (OperationCatalog.InputDescriptor input : symbol.operation().inputs())
                    capabilities.put("field:" + input.name(), editability.assess(snapshot,
                            new SemanticEditIntent.SetField(symbol.id(), input.name(), new EditableValue.Literal(null)), style));
            }
            var operation = symbol.operation();
            // The anchor covers the whole declaration statement rather than the symbol's own span,
            // so diagnostic scoping and elementsAt hits use the full statement.
            var anchor = new SemanticModel.Anchor(symbol.anchor().documentId(), symbol.declaration().statementSpan());
            // A diagnostic is attached when it lies within the statement and is either
            // application-independent or from the same include application as the symbol; an
            // application-specific diagnostic on a symbol with no application is left off.
            var diagnostics = analysis.diagnostics().stream().filter(d -> inside(anchor, d.anchor()) &&
                    (d.application() == null || (symbol.application() != null && d.application().equals(symbol.application().id())))).toList();
            // The parent container is looked up by the application's entry document for symbols
            // from an include application, and by the symbol's own document otherwise.
            var node = new JobGraph.Node(id, entry.getValue().size() == 1
                    ? key(project, symbol.id().namespace().name(), symbol.id().qualifiedName(), kind.name()) : null, symbol.id(), anchor,
                    kind, symbol.id().qualifiedName(), operation == null ? null : operation.operationId(),
                    containerNodes.get(symbol.application() == null ? anchor.documentId() : symbol.application().id().entryDocument()), capabilities,
                    operation == null ? List.of() : operation.inputs(), operation == null ? List.of() : operation.outputs(), diagnostics);
            if (kind == JobGraph.NodeKind.PARAMETER) parameters.add(node);
            else if (kind == JobGraph.NodeKind.CLEANUP) cleanup.add(node);
            else nodes.add(node);
            if (options.includeInnerInvocations()) for (SyntaxModel.InnerInvocation inner : symbol.declaration().invocations()) {
                // The title is the invoked name, or "Dynamic invocation" for a non-name operation.
                // The first catalog operation whose symbol equals the title supplies the operation
                // id and descriptors. Without a match, the id is null and the inputs and outputs
                // are empty.
                cancellation.check(); String title = inner.operation() instanceof SyntaxModel.NameValue n ? n.name() : "Dynamic invocation";
                var innerOperation = analysis.capture().catalog().result().catalog().stream().flatMap(c -> c.operations().stream())
                        .filter(o -> o.symbol().equals(title)).findFirst();
                nodes.add(new JobGraph.Node(id(snapshot, "inner", innerNext++), null, null,
                        new SemanticModel.Anchor(anchor.documentId(), inner.span()), JobGraph.NodeKind.INNER_INVOCATION,
                        title, innerOperation.map(o -> o.operationId()).orElse(null), id, Map.of(),
                        innerOperation.map(o -> o.inputs()).orElse(List.of()), innerOperation.map(o -> o.outputs()).orElse(List.of()), List.of()));
            }
        }
        // Applications whose source document is missing from the project's parsed documents are
        // skipped and add no nodes.
        IncludeModel.IncludeClosure closure = analysis.capture().project().includeClosure();
        for (IncludeModel.SourceApplication application : closure.applications()) {
            cancellation.check(); SyntaxModel.ParsedDocument parsed = analysis.capture().project().documents().get(application.id().sourceDocument());
            if (parsed == null) continue; var parent = containerNodes.get(application.id().entryDocument());
            // Unnamed declarations other than DEFAULTS and INCLUDE, and opaque statements that may
            // register declarations but that RegistrationSequence cannot resolve for this
            // application, become dynamic-code nodes under the entry document's container.
            for (SyntaxModel.Declaration declaration : parsed.declarations()) if (declaration.name() == null &&
                    declaration.kind() != SyntaxModel.DeclarationKind.DEFAULTS && declaration.kind() != SyntaxModel.DeclarationKind.INCLUDE)
                nodes.add(dynamic(snapshot, next++, application.id().sourceDocument(), declaration.statementSpan(), parent));
            for (SyntaxModel.OpaqueStatement opaque : parsed.opaque()) if (opaque.mayRegisterDeclarations() && !RegistrationSequence.resolved(opaque, application, closure))
                nodes.add(dynamic(snapshot, next++, application.id().sourceDocument(), opaque.span(), parent));
        }
        // Only resolved references with an owner make edges. An edge runs from the referenced
        // symbol to the referencing one: a dependsOn B on task A gives B→A. A resolved reference
        // without a target throws here.
        for (SemanticModel.Reference reference : analysis.references()) {
            cancellation.check(); if (reference.resolution() != SemanticModel.Resolution.RESOLVED || reference.owner() == null) continue;
            String from = symbolNodes.get(reference.target().orElseThrow()), to = symbolNodes.get(reference.owner());
            // References touching an ambiguous or unknown symbol produce no edge.
            if (from == null || to == null) continue;
            JobGraph.EdgeKind kind = switch (reference.kind()) {
                case DEPENDS_ON -> JobGraph.EdgeKind.DEPENDS_ON; case AFTER -> JobGraph.EdgeKind.AFTER;
                case FINALIZED_BY -> JobGraph.EdgeKind.FINALIZED_BY; case RESULT, RESULT_OPTIONAL -> JobGraph.EdgeKind.RESULT_BINDING;
                default -> null; }; if (kind == null) continue;
            // finalizedBy points from the owner to the finalizer, the reverse of the other edge kinds
            if (kind == JobGraph.EdgeKind.FINALIZED_BY) { var tmp = from; from = to; to = tmp; }
            String output = null, input = null; boolean known = false;
            // Field details are worked out only for RESULT, not RESULT_OPTIONAL. The code looks
            // for a property read off a result call with exactly one string literal whose span
            // contains the reference. The output field is that property, and the input field is
            // the field whose value has the same span. If several properties match, the last one
            // wins.
            if (kind == JobGraph.EdgeKind.RESULT_BINDING && reference.kind() == SemanticModel.ReferenceKind.RESULT) {
                SemanticModel.Symbol user = analysis.unique(reference.owner()).orElseThrow();
                for (SyntaxModel.PropertyValue property : user.declaration().properties()) if (property.receiver() instanceof SyntaxModel.CallValue call &&
                        call.name().equals("result") && call.span().contains(reference.anchor().span()) && call.arguments().size() == 1 &&
                        call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal && literal.value() instanceof String) {
                    output = property.property();
                    for (SyntaxModel.FieldAssignment assignedField : user.declaration().fields()) if (assignedField.value().span().equals(property.span())) input = assignedField.name();
                    SemanticModel.Symbol producer = analysis.unique(reference.target().orElseThrow()).orElseThrow();
                    // Copies into effectively final locals so the lambdas below can read them.
                    String selectedOutput = output, selectedInput = input;
                    known = producer.operation() != null && user.operation() != null && input != null &&
                            producer.operation().outputs().stream().anyMatch(o -> o.name().equals(selectedOutput)) &&
                            user.operation().inputs().stream().anyMatch(i -> i.name().equals(selectedInput));
                }
            }
            // Edge indices follow edges.size(), so skipped references use up no index.
            edges.add(new JobGraph.Edge(id(snapshot, "edge", edges.size()), from, to, kind, reference.anchor(),
                    output, input, known));
        }
        SemanticModel.Capabilities capabilities = analysis.capabilities();
        // An ERROR diagnostic makes the graph INVALID whatever the capabilities are; otherwise all
        // seven flags must hold for COMPLETE.
        var status = analysis.diagnostics().stream().anyMatch(d -> d.severity() == SemanticModel.Severity.ERROR) ? JobGraph.Status.INVALID :
                (capabilities.bounded() && capabilities.declarationsComplete() && capabilities.referencesComplete() &&
                capabilities.graphComplete() && capabilities.catalogAvailable() &&
                capabilities.fieldAssignmentsComplete() && capabilities.executionComplete()
                ? JobGraph.Status.COMPLETE : JobGraph.Status.PARTIAL);
        return new JobGraph(snapshot.id(), EditPreconditions.capture(snapshot), status, nodes, edges, parameters, cleanup, analysis.diagnostics());
    }

    /**
     * Nodes are searched first, then edges; the "node", "inner" and "edge" parts of the ids keep
     * the two from colliding. Returns empty when no element has the id.
     */
    public Optional<SemanticModel.Anchor> sourceFor(JobGraph graph, String elementId, UUID expectedSnapshot) {
        requireSnapshot(graph, expectedSnapshot);
        Optional<JobGraph.Node> node = allNodes(graph).filter(n -> n.id().equals(elementId)).findFirst();
        if (node.isPresent()) return Optional.of(node.get().anchor());
        return graph.edges().stream().filter(e -> e.id().equals(elementId)).map(JobGraph.Edge::anchor).findFirst();
    }

    public List<String> elementsAt(JobGraph graph, URI document, int offset, UUID expectedSnapshot) {
        // Passing a null snapshot is allowed here because symbolApplication is reached only when
        // an application filter is given.
        return elementsAt(null, graph, document, offset, expectedSnapshot, null);
    }

    /**
     * Node ids come first in nodes, parameters, cleanup order, then edge ids; anchors without a
     * span never match. Under an application filter, nodes without a symbol always pass and symbol
     * nodes must belong to that application. An edge passes when its target node passes, and also
     * when no node has that id, since allMatch on an empty stream is true. snapshot must be
     * non-null whenever application is.
     */
    public List<String> elementsAt(AnalysisSnapshot snapshot, JobGraph graph, URI document, int offset,
                                   UUID expectedSnapshot, IncludeModel.ApplicationId application) {
        requireSnapshot(graph, expectedSnapshot);
        var result = new ArrayList<String>();
        allNodes(graph).filter(n -> application == null || n.symbol() == null || symbolApplication(snapshot, n.symbol(), application))
                .filter(n -> n.anchor().documentId().equals(document) && n.anchor().span() != null && n.anchor().span().contains(offset))
                .forEach(n -> result.add(n.id()));
        graph.edges().stream().filter(e -> application == null || allNodes(graph).filter(n -> n.id().equals(e.target()))
                        .allMatch(n -> n.symbol() == null || symbolApplication(snapshot, n.symbol(), application)))
                .filter(e -> e.anchor().documentId().equals(document) && e.anchor().span() != null && e.anchor().span().contains(offset))
                .forEach(e -> result.add(e.id()));
        return List.copyOf(result);
    }

    private boolean symbolApplication(AnalysisSnapshot snapshot, SemanticModel.SymbolId symbol, IncludeModel.ApplicationId application) {
        // False when the symbol is ambiguous or unknown, or when it has no include application.
        return snapshot.analysis().unique(symbol).map(s -> s.application() != null && s.application().id().equals(application)).orElse(false);
    }

    private Stream<JobGraph.Node> allNodes(JobGraph graph) {
        return Stream.of(graph.nodes(), graph.parameters(), graph.cleanup()).flatMap(Collection::stream);
    }

    private void requireSnapshot(JobGraph graph, UUID expected) {
        if (!graph.snapshotId().equals(expected)) throw new IllegalArgumentException("GRAPH_STALE_SNAPSHOT");
    }

    /**
     * Dynamic-code nodes carry no presentation key, symbol, capabilities or descriptors; only
     * their anchor and parent locate them.
     */
    private JobGraph.Node dynamic(AnalysisSnapshot snapshot, int index, URI document, TextSpan span, String parent) {
        return new JobGraph.Node(id(snapshot, "node", index), null, null, new SemanticModel.Anchor(document, span), JobGraph.NodeKind.DYNAMIC_CODE,
                "Dynamic code", null, parent, Map.of(), List.of(), List.of(), List.of());
    }

    private boolean inside(SemanticModel.Anchor parent, SemanticModel.Anchor child) {
        // A missing span on either side counts as not inside.
        return parent.documentId().equals(child.documentId()) && parent.span() != null && child.span() != null && parent.span().contains(child.span());
    }

    /**
     * Produces ids of the form "<snapshotId>:<kind>:<index>", for example "<snapshotId>:edge:0"
     * for the first edge.
     */
    private String id(AnalysisSnapshot snapshot, String kind, int index) { return snapshot.id() + ":" + kind + ":" + index; }

    // Length-prefixed parts keep the key unambiguous whatever characters the parts contain
    private String key(String... parts) {
        var key = new StringBuilder();
        // key("p", "TASK", "a.b", "TASK") gives "1:p4:TASK3:a.b4:TASK"; a null part throws
        // NullPointerException.
        for (String part : parts) key.append(part.length()).append(':').append(part);
        return key.toString();
    }
}
