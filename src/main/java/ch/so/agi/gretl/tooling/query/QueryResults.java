package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.edit.EditCapability;
import ch.so.agi.gretl.tooling.edit.SemanticEditIntent;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.net.URI;
import java.util.List;

/// Protocol-neutral query results. All are records because callers compare them by value
/// (HashSet lookups, `distinct`, `contains`).
public final class QueryResults {
    /**
     * Holder of result records only; not instantiated.
     */
    private QueryResults() {
    }

    /// One completion item; `replace` is the span the inserted text replaces.
    public record CompletionProposal(String label, String kind, String detail, String documentation,
            SemanticModel.Anchor replace, String insertText) {
    }

    /// Operation signature; `activeParameter` is -1 when the cursor names no input.
    public record SignatureInfo(String label, String documentation, List<ParameterInfo> parameters,
            int activeParameter) {
        /**
         * Copied so the signature cannot change and compares by value.
         */
        public SignatureInfo {
            parameters = List.copyOf(parameters);
        }
    }

    /// One operation input shown as a signature parameter.
    public record ParameterInfo(String name, String label, String documentation, boolean required) {
    }

    /// Rename target at the cursor; the capability is attached, not enforced.
    public record RenamePreparation(SemanticModel.Anchor anchor, String placeholder, SemanticModel.SymbolId target,
            EditCapability capability) {
    }

    /// Identity of a diagnostic as a client reports it back.
    public record DiagnosticId(String code, SemanticModel.Anchor anchor) {
    }

    /// Quick fix kept as a typed intent rather than text.
    public record CodeFixProposal(String title, DiagnosticId diagnostic, SemanticEditIntent intent) {
    }

    /**
     * Anchors are copied so the result stays immutable and comparable by value.
     */
    public record ReferenceResult(List<SemanticModel.Anchor> anchors, boolean complete) {
        public ReferenceResult {
            anchors = List.copyOf(anchors);
        }
    }

    public record OutlineNode(String name, String kind, SemanticModel.Anchor range, SemanticModel.Anchor selection,
            List<OutlineNode> children) {
        /**
         * Children are copied, so the whole tree is immutable.
         */
        public OutlineNode {
            children = List.copyOf(children);
        }
    }

    public record FileLink(SemanticModel.Anchor anchor, URI target) {
    }

    /// Kind is "region" or "comment".
    public record FoldingRegion(SemanticModel.Anchor anchor, String kind) {
    }

    public record HoverInfo(SemanticModel.Anchor anchor, String title, String documentation) {
    }
}
