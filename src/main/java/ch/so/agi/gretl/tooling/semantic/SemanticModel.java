/*
 * Defines the immutable records and enums that describe one semantic analysis: symbols keyed by
 * SymbolId, references with a resolution state and candidate list, path references, diagnostics
 * and capability flags, all gathered in Analysis. The compact constructors copy incoming lists
 * with List.copyOf, and Analysis also copies each symbol list inside its map, so later changes to
 * a caller's collections do not reach these values. Reference.target and Analysis.unique reduce
 * candidate or declaration lists to one answer: a target only for RESOLVED references, and a
 * symbol only when exactly one is declared for an id.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.catalog.OperationCatalog;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/// Immutable value types shared across the semantic-index components.
///
/// Symbol and reference types carry an optional include application; the
/// shorter constructors delegate with a null application.
public final class SemanticModel {
    /**
     * Holds only nested types, so it cannot be instantiated.
     */
    private SemanticModel() {
    }

    /**
     * Part of SymbolId equality, so the same qualified name in TASK and PARAMETER gives two
     * distinct identifiers.
     */
    public enum Namespace { TASK, PARAMETER, CLEANUP }

    /// Canonical symbol identifier.
    public record SymbolId(Namespace namespace, String qualifiedName) {
    }

    /// Semantic source anchor.
    public record Anchor(URI documentId, TextSpan span) {
    }

    /// Resolved project symbol. The application is null for top-level declarations.
    public record Symbol(SymbolId id, String localName, String scope, Anchor anchor,
            SyntaxModel.Declaration declaration, OperationCatalog.OperationDescriptor operation,
            IncludeModel.SourceApplication application) {
        public Symbol(SymbolId id, String localName, String scope, Anchor anchor,
                SyntaxModel.Declaration declaration, OperationCatalog.OperationDescriptor operation) {
            this(id, localName, scope, anchor, declaration, operation, null);
        }
    }

    /**
     * Only RESOLVED yields a value from Reference.target; AMBIGUOUS references keep every
     * competing candidate in their list.
     */
    public enum Resolution { RESOLVED, UNRESOLVED, AMBIGUOUS, DYNAMIC }

    /// Kind of semantic symbol reference.
    public enum ReferenceKind {
        DEPENDS_ON, AFTER, FINALIZED_BY, DEFAULT, RESULT, RESULT_OPTIONAL, PARAMETER
    }

    /// Reference; target exists only when resolution is RESOLVED and is the first candidate.
    public record Reference(ReferenceKind kind, Anchor anchor, SymbolId owner, String spelling,
            Resolution resolution, List<SymbolId> candidates, IncludeModel.ApplicationId application) {
        public Reference(ReferenceKind kind, Anchor anchor, SymbolId owner, String spelling,
                Resolution resolution, List<SymbolId> candidates) {
            this(kind, anchor, owner, spelling, resolution, candidates, null);
        }

        /**
         * List.copyOf makes the candidates immutable and throws NullPointerException for a null
         * list or a null element.
         */
        public Reference {
            candidates = List.copyOf(candidates);
        }

        /**
         * Takes the first candidate when RESOLVED, so a RESOLVED reference must carry at least one
         * candidate; with an empty list getFirst throws NoSuchElementException.
         */
        public Optional<SymbolId> target() {
            return resolution == Resolution.RESOLVED ? Optional.of(candidates.getFirst())
                    : Optional.empty();
        }
    }

    public enum PathKind { JOB_RESOURCE, WORK, EXTERNAL_PARAMETER, DYNAMIC }

    /// Project-local, parameter or dynamic path reference.
    public record PathReference(Anchor anchor, PathKind kind, URI resourceId,
            SymbolId parameter, IncludeModel.ApplicationId application) {
        public PathReference(Anchor anchor, PathKind kind, URI resourceId,
                SymbolId parameter) {
            this(anchor, kind, resourceId, parameter, null);
        }
    }

    public enum Severity { ERROR, WARNING, INFORMATION }

    /// Editor-facing semantic diagnostic.
    public record Diagnostic(String code, Severity severity, String message, Anchor anchor,
            List<Anchor> related, IncludeModel.ApplicationId application) {
        public Diagnostic(String code, Severity severity, String message, Anchor anchor,
                List<Anchor> related) {
            this(code, severity, message, anchor, related, null);
        }

        public Diagnostic {
            related = List.copyOf(related);
        }
    }

    public record Capabilities(boolean declarationsComplete, boolean referencesComplete,
            boolean graphComplete, boolean catalogAvailable, boolean bounded,
            boolean fieldAssignmentsComplete, boolean executionComplete) {
        /**
         * Sets fieldAssignmentsComplete and executionComplete to false, so callers that pass only
         * five flags report those two aspects as incomplete.
         */
        public Capabilities(boolean declarationsComplete, boolean referencesComplete,
                boolean graphComplete, boolean catalogAvailable, boolean bounded) {
            this(declarationsComplete, referencesComplete, graphComplete, catalogAvailable,
                    bounded, false, false);
        }
    }

    /// Semantic-index result.
    public record Analysis(WorkspaceManager.WorkspaceCapture capture,
            Map<SymbolId, List<Symbol>> symbols, List<Reference> references,
            List<PathReference> paths, List<Diagnostic> diagnostics, PlanSemantics.DeclaredGraph graph,
            List<String> defaultTargets, Capabilities capabilities) {
        /**
         * Rebuilds the symbol map in the input's iteration order with each value list copied, then
         * wraps it unmodifiable; the other lists are copied, while capture and graph are stored as
         * given.
         */
        public Analysis {
            LinkedHashMap<SymbolId, List<Symbol>> copy = new LinkedHashMap<>();
            symbols.forEach((id, values) -> copy.put(id, List.copyOf(values)));
            symbols = Collections.unmodifiableMap(copy);
            references = List.copyOf(references);
            paths = List.copyOf(paths);
            diagnostics = List.copyOf(diagnostics);
            defaultTargets = List.copyOf(defaultTargets);
        }

        /**
         * A declared id with one symbol returns it; an unknown id (zero symbols) and a duplicated
         * id both give empty. For example, an id declared twice has found.size() == 2 and so is
         * not unique.
         */
        public Optional<Symbol> unique(SymbolId id) {
            List<Symbol> found = symbols.getOrDefault(id, List.of());
            return found.size() == 1 ? Optional.of(found.getFirst()) : Optional.empty();
        }
    }
}
