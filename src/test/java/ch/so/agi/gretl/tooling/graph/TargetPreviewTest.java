/*
 * Checks how TargetPreviewProjector turns an analyzed snapshot into an ordered run preview. With
 * an empty target list it takes the defaults from settings.gretl, and otherwise it uses the given
 * targets. It lists dependencies before targets and finalizers after them, and it refuses with a
 * reason code when a target is unknown or the analysis holds a graph error. Each test builds a
 * temporary project, snapshots job.groovy and projects with the NONE cancellation token.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.tooling.TestProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static ch.so.agi.gretl.tooling.CancellationToken.NONE;
import static org.junit.jupiter.api.Assertions.*;

class TargetPreviewTest {
    /**
     * Publish needs extract first and is finalized by notify, while check has no links, so check
     * shows up only when it is named explicitly.
     */
    static final String JOB = """
            action('extract') { println 'extract' }
            action('publish', dependsOn: ['extract'], finalizedBy: ['notify']) { println 'publish' }
            action('notify') { println 'notify' }
            action('check') { println 'check' }
            """;

    @Test
    void previewOrdersTheSettingsDefaultsOrExplicitTargetsWithTheirFinalizers(@TempDir Path dir) {
        try (var project = new TestProject(dir, "settings.gretl", "defaults ':publish'\n", "job.groovy", JOB)) {
            var snapshot = project.snapshot("job.groovy");
            assertEquals(List.of(), TestProject.codes(snapshot.analysis()));
            var projector = new TargetPreviewProjector();
            // The empty list falls back to the settings line defaults ':publish'.
            var preview = projector.project(snapshot, List.of(), NONE);
            assertTrue(preview.available(), preview.reason());
            assertEquals(List.of(":publish"), preview.targets());
            assertEquals(List.of(":extract", ":publish", ":notify"), preview.orderedSymbols());
            assertEquals(List.of(":extract", ":publish"), preview.normalSymbols());
            // The finalizer notify is kept apart as conditional, while the dependency and the
            // target are normal.
            assertEquals(List.of(":notify"), preview.conditionalSymbols());
            // Neither check nor extract has links, so the given order is kept and nothing is
            // conditional.
            var explicit = projector.project(snapshot, List.of(":check", ":extract"), NONE);
            assertEquals(List.of(":check", ":extract"), explicit.orderedSymbols());
            assertEquals(List.of(), explicit.conditionalSymbols());
            var unknown = projector.project(snapshot, List.of(":missing"), NONE);
            assertFalse(unknown.available());
            assertEquals("PLAN_TARGET_UNKNOWN", unknown.reason());
        }
    }

    @Test
    void anAnalysisErrorMakesThePreviewUnavailable(@TempDir Path dir) {
        // The tasks late and later depend on each other, which makes a cycle that the analysis
        // reports.
        var job = JOB + "action('late', dependsOn: ['later']) { }\naction('later', dependsOn: ['late']) { }\n";
        try (var project = new TestProject(dir, "settings.gretl", "defaults ':publish'\n", "job.groovy", job)) {
            var snapshot = project.snapshot("job.groovy");
            assertTrue(TestProject.codes(snapshot.analysis()).contains("DEPENDENCY_CYCLE"));
            // The target ':publish' exists, yet the preview is still refused because the analysis
            // holds an error.
            var preview = new TargetPreviewProjector().project(snapshot, List.of(":publish"), NONE);
            assertFalse(preview.available());
            assertEquals("GRAPH_INVALID", preview.reason());
            assertEquals(List.of(), preview.orderedSymbols());
        }
    }
}
