/*
 * Holds an immutable graph view of one analysis snapshot: job, container, dynamic and
 * inner-invocation nodes with the edges between them, parameter and cleanup nodes kept in their
 * own lists, and the snapshot's diagnostics. Each graph is tagged with the snapshot id and edit
 * preconditions it was built from. The compact constructors copy every collection, so later
 * changes to a caller's lists or maps never reach the graph.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.EditPreconditions;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Rebuildable projection derived from an analysis snapshot. */
public record JobGraph(
        UUID snapshotId,
        EditPreconditions preconditions,
        Status status,
        List<Node> nodes,
        List<Edge> edges,
        List<Node> parameters,
        List<Node> cleanup,
        List<SemanticModel.Diagnostic> diagnostics) {
    /**
     * JobGraphProjector sets INVALID when any error diagnostic exists, COMPLETE only when every
     * analysis capability flag holds, and PARTIAL otherwise.
     */
    public enum Status { COMPLETE, PARTIAL, INVALID }

    public enum NodeKind { TASK, ACTION, DYNAMIC_CODE, PROJECT, INNER_INVOCATION, PARAMETER, CLEANUP }

    public enum EdgeKind { DEPENDS_ON, AFTER, FINALIZED_BY, RESULT_BINDING }

    public record Node(
            String id,
            String presentationKey,
            SemanticModel.SymbolId symbol,
            SemanticModel.Anchor anchor,
            NodeKind kind,
            String title,
            String operationId,
            String parentId,
            Map<String, EditCapability> editCapabilities,
            List<OperationCatalog.InputDescriptor> inputs,
            List<OperationCatalog.OutputDescriptor> outputs,
            List<SemanticModel.Diagnostic> diagnostics) {
        /**
         * Map.copyOf and List.copyOf throw on a null collection or a null entry, so callers must
         * pass empty collections rather than null.
         */
        public Node {
            editCapabilities = Map.copyOf(editCapabilities);
            inputs = List.copyOf(inputs);
            outputs = List.copyOf(outputs);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * outputField and inputField are filled only for result bindings, and schemaKnown is true only
     * when both names appear in the operations' descriptors.
     */
    public record Edge(String id, String source, String target, EdgeKind kind, SemanticModel.Anchor anchor, String outputField,
                       String inputField, boolean schemaKnown) {}

    public JobGraph {
        nodes = List.copyOf(nodes);
        edges = List.copyOf(edges);
        parameters = List.copyOf(parameters);
        cleanup = List.copyOf(cleanup);
        diagnostics = List.copyOf(diagnostics);
    }
}
