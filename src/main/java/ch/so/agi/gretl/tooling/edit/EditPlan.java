package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.workspace.SourceView;

import java.net.URI;
import java.util.List;

/// Text edits that carry out one intent, against the snapshot texts.
///
/// Documents are ordered by URI text. Within a document the edits are sorted by offset, do not
/// overlap and all refer to the original text, so an applier that changes the text in place must
/// apply them from the last to the first.
public record EditPlan(SemanticEditIntent intent, EditPreconditions preconditions, List<DocumentEdit> documents) {
    public EditPlan {
        // Copied so the plan cannot change after it is handed out; null entries are rejected by
        // List.copyOf.
        documents = List.copyOf(documents);
    }

    /// @param expected the captured version the edits apply to; a different current version means
    ///                 the plan is stale
    public record DocumentEdit(URI documentId, SourceView.SourceVersion expected, List<TextEdit> edits) {
        public DocumentEdit {
            // Same copy rule as the plan: the edits of a handed-out document cannot change
            // afterwards.
            edits = List.copyOf(edits);
        }
    }

    /// Replaces a UTF-16 span of the snapshot text; an empty span inserts.
    public record TextEdit(TextSpan span, String newText) {}
}
