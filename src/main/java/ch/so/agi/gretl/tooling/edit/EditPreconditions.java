package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.workspace.SourceView;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/// What a plan or graph was computed from, so that a caller can reject it once the workspace has
/// moved on: the fields `WorkspaceManager.sameGeneration` compares, plus the exact version of
/// every captured source.
public record EditPreconditions(UUID snapshotId, UUID serverInstance, long generation, String configurationDigest,
                                long catalogGeneration, Map<URI, SourceView.SourceVersion> sources) {
    public static EditPreconditions capture(AnalysisSnapshot snapshot) {
        // Every field except the snapshot id is read from this one capture, so all of them
        // describe the same workspace state.
        var capture = snapshot.analysis().capture();
        return new EditPreconditions(snapshot.id(), capture.serverInstance(), capture.generation(),
                capture.configurationDigest(), capture.catalog().generation(), capture.project().sources().versions());
    }
}
