/*
 * Writes a small project to disk and wires it as an editor integration would, then turns a
 * relative path into URIs, file text, workspace captures, analyses and snapshots. The constructor
 * writes every file before resolving the real directory, loads the bundled catalog, and registers
 * the root with a file-backed source repository. analyze builds on capture and snapshot builds on
 * analyze; each call captures the workspace anew, so files rewritten in between are picked up.
 * close releases the workspace, which is why callers use try-with-resources.
 */
package ch.so.agi.gretl.tooling;

import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.FileSourceRepository;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/// A project written to a directory and wired as an editor integration wires the library:
/// DocumentStore, CatalogRepository with the bundled catalog, WorkspaceManager and a
/// FileSourceRepository on the project's root.
public final class TestProject implements AutoCloseable {
    public final Path directory;
    public final URI root;
    public final DocumentStore documents = new DocumentStore();
    public final CatalogRepository catalogs = new CatalogRepository();
    public final WorkspaceManager workspace;

    /// Writes the files, given as alternating relative path and content.
    public TestProject(Path directory, String... files) {
        try {
            // Arguments come in path/content pairs; an odd count leaves the last path without
            // content and fails with ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i += 2) {
                var file = directory.resolve(files[i]);
                // Nested paths such as "staging/job.groovy" need their parent folders created
                // first.
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
            // toRealPath needs the directory to exist, so it runs after writing. It resolves
            // symbolic links, so every URI built later starts from the same resolved path.
            this.directory = directory.toRealPath();
            this.root = DocumentStore.fileUri(this.directory);
            // A null identity pins no particular catalog.
            catalogs.loadBundled(bundledCatalog(), null);
            workspace = new WorkspaceManager(documents, catalogs);
            // The root must be registered before any capture can resolve a project under it.
            workspace.addRoot(root, new FileSourceRepository(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] bundledCatalog() throws IOException {
        // The resource name is relative to CatalogRepository's package. A missing resource gives a
        // null stream, and readAllBytes then throws NullPointerException.
        try (var in = CatalogRepository.class.getResourceAsStream("catalog.json")) {
            return in.readAllBytes();
        }
    }

    public URI uri(String relative) {
        return DocumentStore.fileUri(directory.resolve(relative));
    }

    public String text(String relative) {
        try {
            return Files.readString(directory.resolve(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public WorkspaceManager.WorkspaceCapture capture(String relative) {
        // Asks for the project that contains the given file under the single root, with no way to
        // cancel.
        return workspace.capture(new ProjectResolver.ProjectRequest(root, uri(relative)), CancellationToken.NONE);
    }

    public SemanticModel.Analysis analyze(String relative) {
        return new ProjectAnalyzer().analyze(capture(relative), CancellationToken.NONE);
    }

    public AnalysisSnapshot snapshot(String relative) {
        return AnalysisSnapshot.of(analyze(relative));
    }

    public static List<String> codes(SemanticModel.Analysis analysis) {
        return analysis.diagnostics().stream().map(SemanticModel.Diagnostic::code).toList();
    }

    /// Offset of the first occurrence of the marker in the file, plus the given shift.
    public int offset(String relative, String marker, int shift) {
        // Only the first occurrence counts. The shift moves into the marker; for example, shift 2
        // on "'load'" lands inside the name instead of on its quote.
        int at = text(relative).indexOf(marker);
        if (at < 0) throw new IllegalArgumentException(marker);
        return at + shift;
    }

    @Override
    public void close() {
        workspace.close();
    }
}
