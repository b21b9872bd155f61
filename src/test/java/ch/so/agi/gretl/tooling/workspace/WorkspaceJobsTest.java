/*
 * Drives the workspace layer through a TestProject. It covers DocumentStore buffers that shadow
 * files on disk, root configuration and invalidation listeners, FileSourceRepository reads under a
 * ReadPolicy, the AnalysisScheduler, and SourceContextService for a fragment applied by two jobs.
 * Captures taken through the workspace read an open buffer before the file on disk. Opening a
 * buffer invalidates the project id and leaves the scheduler's latest result empty or stale. Each
 * edit must carry a new version; reusing a version is rejected.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.TestProject;
import ch.so.agi.gretl.tooling.semantic.ProjectAnalyzer;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WorkspaceJobsTest {
    static final String JOB = """
            task('load', DuckDbSqlExecutor) {
                sqlFiles = [file('load.sql')]
            }
            """;

    @Test
    void buffersOpenEditAndCloseOverTheDisk(@TempDir Path dir) {
        try (var project = new TestProject(dir, "job.groovy", JOB, "load.sql", "select 1")) {
            var job = project.uri("job.groovy");
            var store = project.documents;
            store.open(job, "groovy", 1, "// Zürich 😀 x\n" + JOB);
            // Line 0, UTF-16 character 12 is just after the astral character (two UTF-16 units).
            store.applyChanges(job, 2, List.of(new DocumentStore.TextChange(
                    new TextPosition(0, 13), new TextPosition(0, 14), "y")));
            // Version 2 is accepted after 1; the range 13 to 14 covers exactly the x that follows
            // the space at 12.
            assertEquals("// Zürich 😀 y\n" + JOB, store.get(job).orElseThrow().source().text());
            // Sending version 2 again fails with STALE_DOCUMENT_VERSION, even for a full-text
            // change.
            var stale = assertThrows(IllegalArgumentException.class, () ->
                    store.applyChanges(job, 2, List.of(DocumentStore.TextChange.full(""))));
            assertEquals("STALE_DOCUMENT_VERSION", stale.getMessage());
            // The capture reads the open buffer in preference to the file on disk.
            assertTrue(project.capture("job.groovy").project().sources().texts().get(job).text()
                    .startsWith("// Zürich"));
            // Closing drops the buffer, so the next capture falls back to the file on disk.
            store.close(job);
            assertTrue(store.get(job).isEmpty());
            assertEquals(JOB, project.capture("job.groovy").project().sources().texts().get(job).text());
            // An edit to a closed document fails with a NullPointerException whose message is
            // DOCUMENT_NOT_OPEN.
            assertEquals("DOCUMENT_NOT_OPEN", assertThrows(NullPointerException.class, () ->
                    store.applyChanges(job, 3, List.of())).getMessage());
        }
    }

    @Test
    void rootsConfigurationAndInvalidation(@TempDir Path dir) {
        try (var project = new TestProject(dir, "job.groovy", JOB, "load.sql", "select 1")) {
            var id = project.capture("job.groovy").project().id();
            var invalidated = new ArrayList<Set<ProjectResolver.ProjectId>>();
            // The listener is registered after the first capture, so it sees only the two events
            // below.
            project.workspace.onInvalidation(invalidated::add);
            project.documents.open(project.uri("job.groovy"), "groovy", 1, JOB + "\n");
            project.workspace.updateConfiguration(project.root, new WorkspaceManager.Configuration("de", Map.of()));
            // Opening the buffer and changing the root configuration each invalidate the same
            // project once, in that order.
            assertEquals(List.of(Set.of(id), Set.of(id)), invalidated);
            assertEquals("de", project.capture("job.groovy").configuration().language());
            // Once the root is removed, any capture under it fails with
            // WORKSPACE_ROOT_NOT_REGISTERED.
            project.workspace.removeRoot(project.root);
            assertFalse(project.workspace.containsRoot(project.root));
            assertEquals("WORKSPACE_ROOT_NOT_REGISTERED", assertThrows(IllegalArgumentException.class,
                    () -> project.capture("job.groovy")).getMessage());
        }
    }

    @Test
    void diskReadsRefuseSymlinksAndFilesOutsideTheRoot(@TempDir Path dir) throws Exception {
        // The outside file lies in the temp directory, one level above the project root dir/root.
        var outside = Files.writeString(dir.resolve("outside.groovy"), "x = 1");
        try (var project = new TestProject(dir.resolve("root"), "job.groovy", JOB)) {
            Files.createSymbolicLink(project.directory.resolve("linked.groovy"), outside);
            var repository = new FileSourceRepository(project.root);
            var policy = new SourceRepository.ReadPolicy(project.root, 1024, true);
            var read = repository.read(project.uri("job.groovy"), policy, CancellationToken.NONE);
            assertEquals(JOB, read.source().orElseThrow().text());
            // Two reads of the unchanged file return equal stamps.
            assertEquals(read.source().orElseThrow().stamp(), repository.read(project.uri("job.groovy"), policy,
                    CancellationToken.NONE).source().orElseThrow().stamp());
            // A symbolic link inside the root that points outside it yields no source, only
            // issues.
            var linked = repository.read(project.uri("linked.groovy"), policy, CancellationToken.NONE);
            assertTrue(linked.source().isEmpty());
            assertFalse(linked.issues().isEmpty());
            // Asking for the outside file by its own URI puts SOURCE_OUTSIDE_POLICY first among
            // the issues.
            var escaped = repository.read(DocumentStore.fileUri(outside), policy, CancellationToken.NONE);
            assertEquals("SOURCE_OUTSIDE_POLICY", escaped.issues().getFirst().code());
        }
    }

    @Test
    void schedulerPublishesAndSupersedes(@TempDir Path dir) throws Exception {
        try (var project = new TestProject(dir, "job.groovy", JOB, "load.sql", "select 1")) {
            var published = new ArrayList<SemanticModel.Analysis>();
            var request = new ProjectResolver.ProjectRequest(project.root, project.uri("job.groovy"));
            // The publisher callback appends every published analysis, so the list's last entry is
            // the most recent publication.
            try (var scheduler = new AnalysisScheduler<>(project.workspace, new ProjectAnalyzer(),
                    (capture, analysis) -> published.add(analysis), 1, 4, 4)) {
                // Both submissions carry the same request, so the second may supersede the first.
                var first = scheduler.submit(request);
                var second = scheduler.submit(request);
                var outcome = second.get(30, TimeUnit.SECONDS);
                assertEquals(AnalysisScheduler.Status.PUBLISHED, outcome.status());
                // The first request was either superseded before it ran or published earlier.
                var old = first.get(30, TimeUnit.SECONDS).status();
                assertTrue(Set.of(AnalysisScheduler.Status.CANCELLED, AnalysisScheduler.Status.PUBLISHED,
                        AnalysisScheduler.Status.STALE).contains(old));
                // The second request's analysis is the last one handed to the publisher.
                assertSame(outcome.value(), published.getLast());
                var id = outcome.capture().project().id();
                // Right after publishing, the latest result for the project is not stale.
                assertFalse(scheduler.latest(id).orElseThrow().stale());
                project.documents.open(project.uri("job.groovy"), "groovy", 1, JOB + "\n");
                // Opening a buffer with different text either drops the latest result or marks it
                // stale.
                assertTrue(scheduler.latest(id).isEmpty() || scheduler.latest(id).orElseThrow().stale());
            }
        }
    }

    @Test
    void sharedFragmentHasOneContextPerApplyingJob(@TempDir Path dir) {
        // Both jobs apply the same fragment from the parent directory, so the fragment has two
        // applications.
        var job = "apply from: '../common.groovy'\n";
        try (var project = new TestProject(dir, "settings.gretl", "include 'a', 'b'\n",
                "a/job.groovy", job, "b/job.groovy", job, "common.groovy", "parameter('year', type: 'text')\n")) {
            var fragment = project.uri("common.groovy");
            // The capture is taken for the fragment itself rather than for a job.
            var capture = project.workspace.captureSource(
                    new ProjectResolver.ProjectRequest(project.root, fragment), CancellationToken.NONE);
            var service = new SourceContextService();
            var contexts = service.contextsFor(capture, fragment);
            // There is one context per applying job, and with two of them a choice is required.
            assertEquals(2, contexts.contexts().size());
            assertTrue(contexts.selectionRequired());
            // Before any selection, a null token cannot pick a context, so the query fails.
            assertEquals("SOURCE_CONTEXT_SELECTION_REQUIRED", assertThrows(IllegalArgumentException.class,
                    () -> service.resolveForQuery(capture, fragment, null)).getMessage());
            var chosen = contexts.contexts().get(1);
            // The selection is tied to the incarnation and owner generation from the same contexts
            // result.
            service.select(capture, fragment, chosen.token(), contexts.incarnation(), contexts.ownerGeneration());
            // After select, a null token resolves to the stored choice.
            var context = service.resolveForQuery(capture, fragment, null);
            assertEquals(chosen.application().id(), context.application().id());
            // inContext narrows the capture to the chosen application's project, and its analysis
            // must yield a symbol that mentions year from the fragment's parameter.
            var scoped = project.workspace.inContext(capture, context.application().id().project());
            var analysis = new ProjectAnalyzer().analyze(scoped, CancellationToken.NONE);
            assertTrue(analysis.symbols().keySet().stream().anyMatch(s -> s.toString().contains("year")),
                    () -> analysis.diagnostics().toString());
        }
    }
}
