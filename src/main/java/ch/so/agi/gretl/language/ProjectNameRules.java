package ch.so.agi.gretl.language;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/// A colon-separated project path such as `:a:b`; the root project is `:` and has no segments.
///
/// Project segments follow `[A-Za-z][A-Za-z0-9_-]*`, the qualified-name pattern of the analyzer.
/// Since they become directory names (`include "a:b"` gives `a/b/job.groovy`), empty segments,
/// `.`, `..`, slashes, backslashes and whitespace can never pass. The last element of a qualified
/// name may also be a task or parameter name, which additionally allows dots like simple names.
/// Every invalid name is refused with an [IllegalArgumentException].
///
/// @param segments the path segments from the root down, empty for the root
public record ProjectNameRules(List<String> segments) {
    /**
     * Segments allow no dot, since each becomes a directory name.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_.-]*");
    private static final ProjectNameRules ROOT = new ProjectNameRules(List.of());

    /// Checks the segments, so that every value round-trips through [#parseQualified(String)].
    public ProjectNameRules {
        segments = List.copyOf(segments);
        for (int i = 0; i < segments.size(); i++) {
            // Only the last segment may use dots, so ":a:b.c" is valid and ":a.b:c" is not.
            if (!(i == segments.size() - 1 ? NAME : SEGMENT).matcher(segments.get(i)).matches()) {
                throw new IllegalArgumentException("PROJECT_NAME_INVALID");
            }
        }
    }

    public static ProjectNameRules root() {
        return ROOT;
    }

    /// Parses an absolute path: `:` for the root, otherwise `:a`, `:a:b`, ... The inverse of
    /// [#canonical()].
    public static ProjectNameRules parseQualified(String value) {
        // Null, an empty string and relative paths are refused here.
        if (value == null || !value.startsWith(":")) {
            throw new IllegalArgumentException("PROJECT_NAME_INVALID");
        }
        // The limit -1 keeps trailing empty strings, so "a:" and "a::b" fail the segment check.
        return value.equals(":")
                ? ROOT
                : new ProjectNameRules(Arrays.asList(value.substring(1).split(":", -1)));
    }

    /// Parses an include of the settings: `a:b` and `:a:b` name the same project. The root is
    /// refused (its job is found without an include), and so are dots, since every segment is a
    /// directory.
    public static ProjectNameRules parseInclude(String value) {
        // A relative include gets a leading colon; null is passed on unchanged, and parseQualified
        // refuses it.
        var parsed = parseQualified(value != null && !value.startsWith(":") ? ":" + value : value);
        if (parsed.isRoot()
                || !parsed.segments().stream().allMatch(s -> SEGMENT.matcher(s).matches())) {
            throw new IllegalArgumentException("PROJECT_INCLUDE_INVALID");
        }
        return parsed;
    }

    public boolean isRoot() {
        return segments.isEmpty();
    }

    /// `:` for the root, otherwise `:` followed by the segments joined with `:`.
    public String canonical() {
        // String.join of no segments is "", so the root gives ":".
        return ":" + String.join(":", segments);
    }

    /// Qualifies a name declared in this project: `build` gives `:build` in the root and
    /// `:a:build` in `:a`. A name with a colon would declare into another project and is refused.
    public String qualifyLocal(String name) {
        // NAME has no colon, so a local name cannot reach another project.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("PROJECT_NAME_INVALID");
        }
        return prefix() + name;
    }

    /// Resolves a reference written in this project: an absolute `:x:y` stays as it is, a
    /// relative `x:y` is resolved below this project, and a plain name is qualified locally.
    public String resolveReference(String name) {
        // Null goes to qualifyLocal, which refuses it.
        if (name == null || !name.contains(":")) {
            return qualifyLocal(name);
        }
        // In `:a`, "b:c" resolves to ":a:b:c", while ":x:y" stays ":x:y".
        var resolved = parseQualified(name.startsWith(":") ? name : prefix() + name);
        // ":" names a project, never a task or parameter, so it is refused as a reference.
        if (resolved.isRoot()) {
            throw new IllegalArgumentException("PROJECT_NAME_INVALID");
        }
        return resolved.canonical();
    }

    private String prefix() {
        // ":" for the root, ":a:" for `:a`, so names join without a double colon.
        return isRoot() ? ":" : canonical() + ":";
    }
}
