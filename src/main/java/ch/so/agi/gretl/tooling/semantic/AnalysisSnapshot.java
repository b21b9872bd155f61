package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/// Immutable ready analysis view taken by queries, the job graph, the target preview and edits.
///
/// Everything it answers comes from the one captured project inside its [SemanticModel.Analysis],
/// so results computed on the same snapshot are coherent with each other.
public final class AnalysisSnapshot {
    private final UUID id;
    private final SemanticModel.Analysis analysis;
    private final ReferenceIndex references;
    /** Captured texts, built once: `SnapshotSources.texts()` copies the map on every call. */
    private final Map<URI, SourceText> sources;

    /**
     * Private so every snapshot is built through of() and gets its own id.
     */
    private AnalysisSnapshot(SemanticModel.Analysis analysis) {
        // A fresh id per snapshot: graph element ids embed it, and a graph from an older snapshot
        // is recognised as stale by comparing it.
        this.id = UUID.randomUUID();
        this.analysis = analysis;
        // The reference index is built once per snapshot and shared by every query on it.
        this.references = new ReferenceIndex(analysis);
        // Copied once here and served from this map afterwards.
        this.sources = analysis.capture().project().sources().texts();
    }

    /// Wraps a finished analysis, e.g. `AnalysisSnapshot.of(new ProjectAnalyzer().analyze(capture, token))`.
    ///
    /// @param analysis semantic analysis of one captured project
    /// @return a snapshot with a new id and an inverse-reference index over that analysis
    public static AnalysisSnapshot of(SemanticModel.Analysis analysis) {
        return new AnalysisSnapshot(analysis);
    }

    /// Snapshot identity, unique per [#of] call.
    public UUID id() {
        return id;
    }

    public SemanticModel.Analysis analysis() {
        return analysis;
    }

    /// Position index over this snapshot's references.
    public ReferenceIndex references() {
        return references;
    }

    /// Returns the captured text of a job, fragment, settings, SQL or requested source.
    ///
    /// @param documentId document URI, normalized with [DocumentStore#identity] before lookup
    /// @return the text, or empty when the source was not captured
    public Optional<SourceText> source(URI documentId) {
        // Normalized first, so different spellings of the same URI find the same text.
        return Optional.ofNullable(sources.get(DocumentStore.identity(documentId)));
    }

    /// Returns the parsed job or fragment document.
    ///
    /// @param documentId document URI, normalized with [DocumentStore#identity] before lookup
    /// @return the parse, or empty for `settings.gretl` (parsed separately as the project's
    ///         settings) and for documents that were not parsed
    public Optional<SyntaxModel.ParsedDocument> document(URI documentId) {
        // Normalized the same way as source(), so both look up the same document.
        return Optional.ofNullable(analysis.capture().project().documents().get(DocumentStore.identity(documentId)));
    }
}
