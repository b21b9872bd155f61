package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.syntax.TokenIndex;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/// Immutable query context bound to a coherent snapshot.
///
/// @param snapshot immutable ready analysis view
/// @param documentId normalized document identity
/// @param offsetUtf16 protocol-neutral cursor offset
public record QueryContext(
        AnalysisSnapshot snapshot, URI documentId, int offsetUtf16,
        IncludeModel.ApplicationId application) {
    /// Infers the application when exactly one applies to the document.
    public QueryContext(AnalysisSnapshot snapshot, URI documentId, int offsetUtf16) {
        // With zero or several applications for the document, infer gives null and the context
        // accepts only facts without an application.
        this(snapshot, documentId, offsetUtf16, infer(snapshot, documentId));
    }

    /// Validates context identity.
    ///
    /// @param snapshot ready immutable analysis view
    /// @param documentId URI normalized before validation
    /// @param offsetUtf16 requested query position
    /// @throws IllegalArgumentException when any checked invariant fails
    public QueryContext(AnalysisSnapshot snapshot, URI documentId, int offsetUtf16,
            IncludeModel.ApplicationId application) {
        Objects.requireNonNull(snapshot);
        // The URI is normalized first, so every later comparison and the stored field use the
        // canonical identity.
        documentId = DocumentStore.identity(documentId);
        // An explicit application must belong to this document and to the snapshot's project.
        if (application != null && (!application.sourceDocument().equals(documentId)
                || !application.project().equals(snapshot.analysis().capture().project().id()))) {
            throw new IllegalArgumentException("QUERY_CONTEXT_MISMATCH");
        }
        // The application must also be known, either to the include closure or to the ownership
        // contexts of this document; otherwise QUERY_CONTEXT_UNKNOWN.
        if (application != null && snapshot.analysis().capture().project().includeClosure().applications().stream()
                .noneMatch(candidate -> candidate.id().equals(application))
                && snapshot.analysis().capture().ownership().contexts(documentId).stream()
                .noneMatch(candidate -> candidate.id().equals(application))) {
            throw new IllegalArgumentException("QUERY_CONTEXT_UNKNOWN");
        }
        // A context is meaningful only for a captured source snapshot.
        var source = snapshot.source(documentId).orElseThrow(
                () -> new IllegalArgumentException("QUERY_SOURCE_NOT_CAPTURED"));
        // The offset may equal the text length, so a cursor after the last character is valid.
        if (offsetUtf16 < 0 || offsetUtf16 > source.text().length()) {
            throw new IllegalArgumentException("QUERY_POSITION");
        }
        this.snapshot = snapshot;
        this.documentId = documentId;
        this.offsetUtf16 = offsetUtf16;
        this.application = application;
    }

    private static IncludeModel.ApplicationId infer(AnalysisSnapshot snapshot, URI document) {
        var id = DocumentStore.identity(document);
        var contexts = snapshot.analysis().capture().project().includeClosure().applications().stream()
                .map(candidate -> candidate.id())
                .filter(candidate -> candidate.sourceDocument().equals(id)).distinct().toList();
        return contexts.size() == 1 ? contexts.getFirst() : null;
    }

    /// Accepts facts without an application or belonging to this context's application.
    public boolean accepts(IncludeModel.ApplicationId candidate) {
        // A null candidate is always accepted, so facts without an application stay visible in
        // every context.
        return candidate == null || candidate.equals(application);
    }

    /// Applies the application-ownership rule to one symbol; symbols without an
    /// application are accepted.
    public boolean accepts(SemanticModel.Symbol symbol) {
        return symbol.application() == null || accepts(symbol.application().id());
    }

    /**
     * Ambiguous means no application was chosen while the include closure applies more than one to
     * this document.
     */
    public boolean ambiguous() {
        return application == null && snapshot.analysis().capture().project().includeClosure().applications().stream()
                .filter(candidate -> candidate.id().sourceDocument().equals(documentId)).count() > 1;
    }

    public SourceText source() {
        return snapshot.source(documentId).orElseThrow();
    }

    public Optional<SyntaxModel.ParsedDocument> document() {
        return snapshot.document(documentId);
    }

    /// Returns a lexical index for a parsed job document or the project's settings document.
    public Optional<TokenIndex> tokens() {
        if (document().isPresent()) {
            return document().map(SyntaxModel.ParsedDocument::tokens);
        }
        var settings = snapshot.analysis().capture().project().settings();
        // Settings tokens are returned only when this context's document is the settings source.
        return settings != null && settings.source().stamp().documentId().equals(documentId)
                ? Optional.of(settings.tokens()) : Optional.empty();
    }
}
