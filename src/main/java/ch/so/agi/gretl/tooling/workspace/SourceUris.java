/*
 * Builds and compares hierarchical source URIs. Every URI it constructs passes through
 * DocumentStore.identity, and query and fragment are dropped.
 */
package ch.so.agi.gretl.tooling.workspace;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

/** URI hierarchy helpers for source documents. */
public final class SourceUris {
    private SourceUris() {}

    public static URI directoryIdentity(URI id) {
        id = DocumentStore.identity(id);
        String value = id.getPath();
        // Drops one trailing slash but leaves the bare root "/" unchanged; "/w/a/" becomes "/w/a".
        if (value != null && value.length() > 1 && value.endsWith("/")) {
            return path(id, value.substring(0, value.length()-1));
        }
        return id;
    }

    public static URI parent(URI id) {
        String path = id.getPath();
        if (path == null) return null;
        // "/w/a/job.groovy" and "/w/a/" give "/w/a/" and "/w/" respectively. A path with no
        // earlier slash, including "/", gives null.
        int end = path.endsWith("/") ? path.length()-1 : path.length();
        int slash = path.lastIndexOf('/', end-1);
        if (slash < 0) return null;
        return path(id, path.substring(0, slash+1));
    }

    public static URI child(URI directory, String relative) {
        String base = directory.getPath();
        if (base == null) throw new IllegalArgumentException("No source directory");
        return path(directory, (base.endsWith("/") ? base : base+"/")+relative);
    }

    /** Resolves a literal against the directory of the containing job file. */
    public static URI jobResource(URI source, String literal) {
        return resource(parent(source), literal);
    }

    public static URI resource(URI directory, String literal) {
        if (directory == null) return null;
        // File URIs resolve through Path, so an absolute literal replaces the directory and ".."
        // is normalized. Other schemes join the text without normalizing.
        if ("file".equalsIgnoreCase(directory.getScheme())) {
            return DocumentStore.fileUri(Path.of(directory).resolve(literal).normalize());
        }
        return literal.startsWith("/") ? path(directory, literal) : child(directory, literal);
    }

    public static boolean contains(URI root, URI id) {
        // Reuses ReadPolicy containment with no exclusions; the 1-byte budget only satisfies the
        // constructor's range check.
        return new SourceRepository.ReadPolicy(root, 1, false).permits(id);
    }

    private static URI path(URI base, String path) {
        try {
            return DocumentStore.identity(new URI(base.getScheme(), base.getAuthority(), path, null, null));
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Invalid source URI", exception);
        }
    }
}
