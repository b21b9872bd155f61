package ch.so.agi.gretl.tooling.edit;

import java.util.List;

/// A value an edit would write into an option or a field.
public sealed interface EditableValue {
    /// A scalar literal; null is allowed and also serves as a probe value when only the
    /// editability is asked for.
    record Literal(Object value) implements EditableValue {}

    record Sequence(List<EditableValue> items) implements EditableValue {
        public Sequence {
            // Copied so the sequence cannot change after construction and compares by value;
            // List.copyOf also rejects null items.
            items = List.copyOf(items);
        }
    }
}
