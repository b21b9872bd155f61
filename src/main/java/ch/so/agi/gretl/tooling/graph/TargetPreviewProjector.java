/*
 * Computes which symbols a set of requested targets would run, leaving the planning itself to
 * PlanSemantics on the snapshot's graph and default targets. project first bounds the input, then
 * refuses to plan when the analysis is incomplete or has errors. Otherwise it splits the ordered
 * plan into symbols with normal demand and the rest, keeping plan order in both.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.util.List;
import java.util.Objects;

/** Projects target planning without duplicating language graph or planning rules. */
public final class TargetPreviewProjector {
    public record Preview(boolean available, String reason, List<String> targets,
                          List<String> orderedSymbols, List<String> normalSymbols, List<String> conditionalSymbols) {
        /**
         * Counts every ordered symbol as normal demand and none as conditional.
         */
        public Preview(boolean available, String reason, List<String> targets, List<String> orderedSymbols) {
            this(available, reason, targets, orderedSymbols, orderedSymbols, List.of());
        }
        public Preview { targets = List.copyOf(targets); orderedSymbols = List.copyOf(orderedSymbols);
            normalSymbols = List.copyOf(normalSymbols); conditionalSymbols = List.copyOf(conditionalSymbols); }
    }

    public Preview project(AnalysisSnapshot snapshot, List<String> targets, CancellationToken cancellation) {
        cancellation.check(); Objects.requireNonNull(targets);
        // At most 1024 targets, each non-null and at most 65,536 characters; a null list throws
        // NullPointerException instead.
        if (targets.size() > 1024 || targets.stream().anyMatch(t -> t == null || t.length() > 65_536))
            throw new IllegalArgumentException("GRAPH_TARGET_LIMIT");
        SemanticModel.Analysis analysis = snapshot.analysis(); var capabilities = analysis.capabilities();
        // Only these four flags are required, fewer than a COMPLETE graph needs. This check runs
        // before the error check, so an incomplete analysis that also has errors reports
        // GRAPH_INCOMPLETE.
        if (!(capabilities.bounded() && capabilities.declarationsComplete() && capabilities.referencesComplete() && capabilities.graphComplete()))
            return new Preview(false, "GRAPH_INCOMPLETE", targets, List.of());
        if (analysis.diagnostics().stream().anyMatch(d -> d.severity() == SemanticModel.Severity.ERROR))
            return new Preview(false, "GRAPH_INVALID", targets, List.of());
        try {
            var selection = new PlanSemantics().plan(analysis.graph(), targets, analysis.defaultTargets());
            cancellation.check();
            // The reported targets are the planner's requested targets, not the caller's list.
            return new Preview(true, null, selection.requestedTargets(), selection.orderedIds(),
                    selection.orderedIds().stream().filter(selection.normalDemand()::contains).toList(),
                    selection.orderedIds().stream().filter(id -> !selection.normalDemand().contains(id)).toList());
        } catch (PlanSemantics.GraphException invalid) {
            return new Preview(false, invalid.code(), targets, List.of());
        }
    }
}
