import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.graph.TargetPreviewProjector;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.workspace.AnalysisScheduler;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.FileSourceRepository;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;

import java.nio.file.Path;
import java.util.List;

/// The host's part of the library, once: analyses the project whose directory is the first
/// argument (default `example/sample`), then prints every diagnostic and the order in which the
/// settings' default targets would run.
public class AnalyzeProject {
    public static void main(String[] args) throws Exception {
        // toRealPath fails when the directory does not exist and resolves links, so the root, the
        // job URI and the relativized diagnostic paths all start from one spelling.
        Path directory = Path.of(args.length > 0 ? args[0] : "example/sample").toRealPath();
        // Every document URI must be spelt like the root, so both come from DocumentStore.fileUri.
        var root = DocumentStore.fileUri(directory);
        var documents = new DocumentStore();
        var catalogs = new CatalogRepository();
        byte[] catalog;
        try (var in = CatalogRepository.class.getResourceAsStream("catalog.json")) {
            catalog = in.readAllBytes();
        }
        // No pinned identity: the codec still checks that catalogId is the digest of the content.
        System.out.println("catalog " + catalogs.loadBundled(catalog, null).result().state());
        var workspace = new WorkspaceManager(documents, catalogs);
        workspace.addRoot(root, new FileSourceRepository(root));
        var analyzer = new ProjectAnalyzer();
        // The outcome below carries the snapshot, so the publisher has nothing to do.
        try (var scheduler = new AnalysisScheduler<AnalysisSnapshot>(workspace,
                (capture, token) -> AnalysisSnapshot.of(analyzer.analyze(capture, token)),
                (capture, snapshot) -> { })) {
            var job = DocumentStore.fileUri(directory.resolve("job.groovy"));
            // get() blocks until the scheduler has finished this request.
            var outcome = scheduler.submit(new ProjectResolver.ProjectRequest(root, job)).get();
            if (outcome.status() != AnalysisScheduler.Status.PUBLISHED) {
                System.out.println("analysis " + outcome.status() + " " + outcome.problemCode());
                // Any outcome other than PUBLISHED ends the run with exit status 1 and prints
                // nothing else.
                System.exit(1);
            }
            var snapshot = outcome.value();
            for (var d : snapshot.analysis().diagnostics()) {
                var document = d.anchor().documentId();
                var where = directory.relativize(Path.of(document)).toString();
                // A null span anchors the diagnostic on the whole document; positions are 1-based.
                if (d.anchor().span() != null) {
                    // A diagnostic with a span must have its source in the snapshot; orElseThrow
                    // stops the run otherwise.
                    var position = snapshot.source(document).orElseThrow().lines()
                            .positionAt(d.anchor().span().startUtf16());
                    where += ":" + (position.line() + 1) + ":" + (position.character() + 1);
                }
                System.out.println(d.severity() + " " + d.code() + " " + where + " " + d.message());
            }
            // An empty target list plans the settings' defaults.
            var preview = new TargetPreviewProjector().project(snapshot, List.of(), CancellationToken.NONE);
            System.out.println(preview.available()
                    ? "preview " + preview.targets() + ": " + String.join(" -> ", preview.orderedSymbols())
                    : "preview unavailable: " + preview.reason());
        } finally {
            // Try-with-resources closes the scheduler before this block runs, so no analysis is
            // still using the workspace when it closes.
            workspace.close();
        }
    }
}
