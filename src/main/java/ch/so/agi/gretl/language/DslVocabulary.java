package ch.so.agi.gretl.language;

import java.util.Set;

/// The fixed words of the job DSL that declarations are checked against.
public final class DslVocabulary {
    /**
     * Set.of gives immutable sets, so callers cannot change the vocabulary through the accessors.
     */
    private static final Set<String> TASK_OPTIONS =
            Set.of("dependsOn", "after", "finalizedBy", "when", "description");
    private static final Set<String> PARAMETER_OPTIONS =
            Set.of("description", "type", "required", "defaultValue");
    /**
     * Set.contains is case-sensitive, so a type has to be in lower case to match.
     */
    private static final Set<String> PARAMETER_TYPES = Set.of("text", "boolean", "integer", "path");
    // Assigning a task option in the body would not set the option, class and metaClass exist on
    // every Groovy object, and ctx is the body's context alias.
    private static final Set<String> RESERVED_FIELDS = Set.of(
            "dependsOn", "after", "finalizedBy", "when", "description", "class", "metaClass", "ctx");

    /**
     * Only static accessors; no instances.
     */
    private DslVocabulary() {}

    /// Option keys allowed on `task` and `action` declarations.
    public static Set<String> taskOptions() {
        return TASK_OPTIONS;
    }

    /// Option keys allowed on `parameter` declarations.
    public static Set<String> parameterOptions() {
        return PARAMETER_OPTIONS;
    }

    /// Parameter types in lower case; a missing or blank type means `text`.
    public static Set<String> parameterTypes() {
        return PARAMETER_TYPES;
    }

    /// Field names that a task or `ctx.run(...)` body must not assign as operation inputs.
    public static Set<String> reservedConfigurationFields() {
        return RESERVED_FIELDS;
    }
}
