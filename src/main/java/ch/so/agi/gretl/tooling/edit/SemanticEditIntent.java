package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;

/// A typed edit request on the semantic model. Intents are records: quick-fix proposals carry
/// them and are compared by value.
public sealed interface SemanticEditIntent {
    /// Renames a symbol's declaration and every string-literal use of it.
    record RenameSymbol(SemanticModel.SymbolId target, String newName) implements SemanticEditIntent {}

    /// Makes `owner` depend on the producer `target` with an edge of the given kind.
    record AddDependency(SemanticModel.SymbolId target, SemanticModel.SymbolId owner, PlanSemantics.EdgeKind kind)
            implements SemanticEditIntent {}

    /**
     * Removes the task declared by `target`.
     */
    record DeleteTask(SemanticModel.SymbolId target) implements SemanticEditIntent {}

    /**
     * Writes `value` into the option named `option` of the task `target`; a Literal may be null.
     */
    record SetTaskOption(SemanticModel.SymbolId target, String option, EditableValue value) implements SemanticEditIntent {}

    /**
     * Writes `value` into the field named `field` of `target`; a Sequence holds one value per
     * item.
     */
    record SetField(SemanticModel.SymbolId target, String field, EditableValue value) implements SemanticEditIntent {}
}
