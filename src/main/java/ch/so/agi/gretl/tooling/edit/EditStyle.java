package ch.so.agi.gretl.tooling.edit;

/// How edits are written and which documents they may touch.
///
/// @param indentation one indentation level for inserted body lines
/// @param requireOpenDocuments true when only documents open in the editor may be edited
public record EditStyle(String indentation, boolean requireOpenDocuments) {
    /// Four spaces; closed documents may be edited, since an editor client can change them too.
    public static EditStyle defaults() {
        // Inserted field lines get exactly this string once after the newline, so it is one level,
        // not a full indent.
        return new EditStyle("    ", false);
    }
}
