package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.tooling.semantic.SemanticModel;

import java.util.List;

/// Whether an edit is possible, following the availability-and-reason pattern of the target
/// preview: a refusal carries an `EDIT_*` code and the anchors that stand in the way.
public record EditCapability(boolean available, String reason, List<SemanticModel.Anchor> blockers) {
    public EditCapability {
        // List.copyOf rejects a null list or null elements, so a refusal must pass a list,
        // possibly empty, never null.
        blockers = List.copyOf(blockers);
    }

    public static EditCapability allowed() {
        // An allowed capability always has a null reason and no blockers.
        return new EditCapability(true, null, List.of());
    }

    public static EditCapability refused(String code, List<SemanticModel.Anchor> blockers) {
        return new EditCapability(false, code, blockers);
    }
}
