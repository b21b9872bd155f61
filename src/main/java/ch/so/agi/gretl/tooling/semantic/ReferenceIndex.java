package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.tooling.semantic.SemanticModel.Analysis;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Anchor;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Reference;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Resolution;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.Symbol;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.SymbolId;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Immutable UTF-16 position inverse of a semantic [Analysis].
public final class ReferenceIndex {
    private final Analysis analysis;
    private final Map<SymbolId, List<Reference>> byTarget;
    private final Map<URI, List<Reference>> byDocument;

    /// Reference query result.
    public record References(List<Reference> uses, boolean complete) {
        public References {
            uses = List.copyOf(uses);
        }
    }

    /// Creates an inverse-reference index.
    ///
    /// @param analysis semantic analysis
    public ReferenceIndex(Analysis analysis) {
        this.analysis = Objects.requireNonNull(analysis);
        Map<SymbolId, List<Reference>> targets = new LinkedHashMap<>();
        Map<URI, List<Reference>> documents = new LinkedHashMap<>();
        // Each reference is indexed by its document; only RESOLVED references also go under their
        // target, so unresolved and ambiguous uses never show up in byTarget.
        for (Reference reference : analysis.references()) {
            documents.computeIfAbsent(reference.anchor().documentId(), ignored -> new ArrayList<>())
                    .add(reference);
            reference.target().ifPresent(target -> targets
                    .computeIfAbsent(target, ignored -> new ArrayList<>()).add(reference));
        }
        byTarget = freeze(targets);
        byDocument = freeze(documents);
    }

    /**
     * Lists are sorted by document id string, then by span start; a reference with no span sorts
     * before any spanned one in the same document, at -1.
     */
    private static <K> Map<K, List<Reference>> freeze(Map<K, List<Reference>> values) {
        LinkedHashMap<K, List<Reference>> copy = new LinkedHashMap<>();
        values.forEach((key, references) -> copy.put(key, references.stream()
                .sorted(Comparator.comparing((Reference r) -> r.anchor().documentId().toString())
                        .thenComparingInt(r -> r.anchor().span() == null
                                ? -1 : r.anchor().span().startUtf16()))
                .toList()));
        return Collections.unmodifiableMap(copy);
    }

    /// Returns references and overall completeness for a unique target.
    ///
    /// @param target symbol identifier
    /// @return reference query result
    public References referencesTo(SymbolId target) {
        // Complete only when the analysis claims complete references, the target has exactly one
        // symbol, and no ambiguous reference lists it as a candidate, since such a use may or may
        // not mean this target.
        boolean complete = analysis.capabilities().referencesComplete()
                && analysis.unique(target).isPresent()
                && analysis.references().stream().noneMatch(reference ->
                reference.resolution() == Resolution.AMBIGUOUS
                        && reference.candidates().contains(target));
        // An unknown target gives an empty list rather than null.
        return new References(byTarget.getOrDefault(target, List.of()), complete);
    }

    /// Returns references whose span contains a UTF-16 offset.
    ///
    /// @param document source document
    /// @param offsetUtf16 UTF-16 offset
    /// @return matching references
    public List<Reference> referencesAt(URI document, int offsetUtf16) {
        return referencesAt(document, offsetUtf16, infer(document));
    }

    /**
     * Picks the include application when exactly one application has this document as its source;
     * with none or several it returns null, which then matches only top-level references and
     * symbols.
     */
    private IncludeModel.ApplicationId infer(URI document) {
        List<IncludeModel.ApplicationId> applications = analysis.capture().project().includeClosure()
                .applications().stream().map(application -> application.id())
                .filter(application -> application.sourceDocument()
                        .equals(DocumentStore.identity(document))).distinct().toList();
        return applications.size() == 1 ? applications.getFirst() : null;
    }

    /// Returns references for one source/include occurrence.
    ///
    /// @param document lexical source
    /// @param offsetUtf16 UTF-16 offset
    /// @param application include application, or null for top-level
    /// @return matching references
    public List<Reference> referencesAt(URI document, int offsetUtf16,
            IncludeModel.ApplicationId application) {
        // References with a null application are top-level and match whatever application is asked
        // for; others must equal it exactly.
        return byDocument.getOrDefault(DocumentStore.identity(document), List.of()).stream()
                .filter(reference -> reference.application() == null
                        || reference.application().equals(application))
                .filter(reference -> at(reference.anchor(), offsetUtf16)).toList();
    }

    /// Returns symbol identifiers relevant at a UTF-16 position.
    ///
    /// @param document source document
    /// @param offsetUtf16 UTF-16 offset
    /// @return matching symbol identifiers
    public Set<SymbolId> targetsAt(URI document, int offsetUtf16) {
        return targetsAt(document, offsetUtf16, infer(document));
    }

    /// Returns symbol identifiers relevant at a position in an exact source application.
    ///
    /// @param document lexical source
    /// @param offsetUtf16 UTF-16 offset
    /// @param application include application, or null for top-level
    /// @return matching symbol identifiers
    public Set<SymbolId> targetsAt(URI document, int offsetUtf16,
            IncludeModel.ApplicationId application) {
        var id = DocumentStore.identity(document);
        LinkedHashSet<SymbolId> targets = new LinkedHashSet<>();
        // Candidates are taken from every covering reference, whatever its resolution, so an
        // ambiguous use yields all of its possible targets.
        for (Reference reference : referencesAt(id, offsetUtf16, application)) {
            targets.addAll(reference.candidates());
        }
        for (var entry : analysis.symbols().entrySet()) {
            for (Symbol symbol : entry.getValue()) {
                // A symbol also counts when the offset falls in its declaration's binding span,
                // not only in its anchor span.
                if (symbol.anchor().documentId().equals(id)
                        && (symbol.application() == null
                        || symbol.application().id().equals(application))
                        && (at(symbol.anchor(), offsetUtf16)
                        || symbol.declaration().bindingSpan() != null
                        && symbol.declaration().bindingSpan().contains(offsetUtf16))) {
                    targets.add(entry.getKey());
                }
            }
        }
        return Collections.unmodifiableSet(targets);
    }

    /// Returns definitions for symbols relevant at a position.
    ///
    /// @param document source document
    /// @param offsetUtf16 UTF-16 offset
    /// @return definition anchors
    public List<Anchor> definitionsAt(URI document, int offsetUtf16) {
        return definitionsAt(document, offsetUtf16, infer(document));
    }

    /// Returns definitions for symbols relevant at a position in an exact source application.
    ///
    /// @param document lexical source
    /// @param offsetUtf16 UTF-16 offset
    /// @param application include application, or null for top-level
    /// @return definition anchors
    public List<Anchor> definitionsAt(URI document, int offsetUtf16,
            IncludeModel.ApplicationId application) {
        // Distinct removes anchors repeated when several targets share one symbol anchor.
        return targetsAt(document, offsetUtf16, application).stream()
                .flatMap(target -> analysis.symbols().getOrDefault(target, List.of()).stream())
                .map(Symbol::anchor).distinct().toList();
    }

    /**
     * The end offset counts too for non-empty spans, so a caret right after a name still hits it;
     * an empty span never matches at its end, and a null span never matches.
     */
    private static boolean at(Anchor anchor, int offset) {
        return anchor.span() != null && (anchor.span().contains(offset)
                || anchor.span().length() > 0 && offset == anchor.span().endUtf16());
    }
}
