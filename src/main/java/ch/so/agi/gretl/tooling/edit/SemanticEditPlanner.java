package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;

import java.util.Comparator;
import java.util.Optional;

/// Turns an intent into text edits. It only reads the snapshot, and a refusal is a result, never
/// an exception (only cancellation throws).
public final class SemanticEditPlanner {
    /// Runs exactly the checks of [EditabilityAnalyzer#assess], so a plan is only produced for an
    /// intent that is assessed as available.
    public EditPlanningResult plan(AnalysisSnapshot snapshot, SemanticEditIntent intent, EditStyle style,
                                   CancellationToken cancellation) {
        // Checked before the analyzer runs, so a request cancelled early does no work.
        cancellation.check();
        var prepared = new EditabilityAnalyzer().prepare(snapshot, intent, style, cancellation);
        // A refused intent yields no plan but still returns the capability, so the caller learns
        // why.
        if (!prepared.capability().available()) return new EditPlanningResult(Optional.empty(), prepared.capability());
        // Each document edit carries the version of the captured source it was planned against.
        var versions = snapshot.analysis().capture().project().sources().versions();
        // Sorted by URI text so the document order of a plan does not depend on the iteration
        // order of the edit map.
        var documents = prepared.edits().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .map(entry -> new EditPlan.DocumentEdit(entry.getKey(), versions.get(entry.getKey()), entry.getValue()))
                .toList();
        // The preconditions record the snapshot this plan was computed on.
        return new EditPlanningResult(Optional.of(new EditPlan(intent, EditPreconditions.capture(snapshot), documents)),
                prepared.capability());
    }
}
