/*
 * Checks how ProjectResolver turns a settings.gretl file into a project with several jobs. Each
 * include path, with colons as directory separators, names a subdirectory holding job.groovy; the
 * root job gets scope ":", and defaults become target names. The resolved project also carries the
 * include closure of applied fragments and the texts of referenced files. The second test feeds a
 * settings file that triggers six problems with different codes, and checks their order and the
 * span of each.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.TestProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProjectResolutionTest {
    /**
     * Maps each job's canonical scope to its document URI; callers compare with Map.equals, so the
     * insertion order kept here is not checked.
     */
    static Map<String, URI> jobs(ProjectResolver.ResolvedProject project) {
        var jobs = new LinkedHashMap<String, URI>();
        project.jobs().forEach(job -> jobs.put(job.scope().canonical(), job.documentId()));
        return jobs;
    }

    @Test
    void settingsGiveTheJobsDefaultsAndIncludeClosure(@TempDir Path dir) {
        // 'staging' and "reports:daily" map to the staging and reports/daily directories, whose
        // job.groovy files become :staging and :reports:daily.
        try (var project = new TestProject(dir,
                "settings.gretl", "include 'staging', \"reports:daily\"\ndefaults ':publish', ':staging:load'\n",
                "job.groovy", "action('publish', dependsOn: [':staging:load']) { println 'done' }\n",
                "staging/job.groovy", """
                        apply from: 'parameters.groovy'
                        task('load', DuckDbSqlExecutor) { sqlFiles = [file('load.sql')] }
                        """,
                "staging/parameters.groovy", "parameter('year', type: 'text')\n",
                "staging/load.sql", "select ${year}",
                "reports/daily/job.groovy", "action('daily') { println 'daily' }\n")) {
            // Resolved from a nested job: the settings file above it makes the project.
            var resolved = project.capture("staging/job.groovy").project();
            assertTrue(resolved.projectMode());
            assertTrue(resolved.complete());
            assertEquals(List.of(), resolved.problems());
            // The project is identified by its settings file, not by the job it was resolved from.
            assertEquals(project.uri("settings.gretl"), resolved.id().anchor());
            assertEquals(Map.of(":", project.uri("job.groovy"), ":staging", project.uri("staging/job.groovy"),
                    ":reports:daily", project.uri("reports/daily/job.groovy")), jobs(resolved));
            assertEquals(List.of(":publish", ":staging:load"),
                    resolved.defaultTargets().stream().map(name -> name.canonical()).toList());
            // The fragment is applied in the staging job's context, and the SQL file is captured.
            var closure = resolved.includeClosure();
            assertTrue(closure.sourcesComplete());
            // Only the staging job applies parameters.groovy, so exactly one application must
            // match.
            var fragment = closure.applications().stream()
                    .filter(a -> a.id().sourceDocument().equals(project.uri("staging/parameters.groovy")))
                    .toList();
            assertEquals(1, fragment.size());
            assertEquals(IncludeModel.SourceRole.FRAGMENT, fragment.getFirst().role());
            // The application records the staging job as its entry document and :staging as its
            // owner scope.
            assertEquals(project.uri("staging/job.groovy"), fragment.getFirst().id().entryDocument());
            assertEquals(":staging", fragment.getFirst().id().ownerScope());
            // The closure holds exactly one link, the staging job's apply, and that link is
            // resolved.
            assertEquals(List.of(IncludeModel.IncludeResolution.RESOLVED),
                    closure.links().stream().map(IncludeModel.IncludeLink::resolution).toList());
            // The SQL file named by file('load.sql') is among the captured texts.
            assertTrue(resolved.sources().texts().containsKey(project.uri("staging/load.sql")));
        }
        // Without a settings file, the document alone is the project's only job.
        try (var single = new TestProject(dir.resolve("single"), "job.groovy", "action('a') { }\n")) {
            var resolved = single.capture("job.groovy").project();
            // The lone job takes the root scope ":" and the project is not in project mode.
            assertFalse(resolved.projectMode());
            assertEquals(Map.of(":", single.uri("job.groovy")), jobs(resolved));
        }
    }

    @Test
    void settingsProblemsAreReported(@TempDir Path dir) {
        // Here 'b.c' contains a dot, 'a' repeats, 'missing' has no job, 'x:y' lies under x with
        // its own settings.gretl, ':' is not a valid default target, and println is not a settings
        // statement.
        try (var project = new TestProject(dir,
                "settings.gretl", "include 'a', 'b.c', 'a', 'missing', 'x:y'\ndefaults ':'\nprintln 'hi'\n",
                "a/job.groovy", "action('a') { }\n",
                "x/settings.gretl", "", "x/y/job.groovy", "action('y') { }\n",
                "b/settings.gretl", "", "notes.groovy", "")) {
            var resolved = project.capture("a/job.groovy").project();
            // Only 'a' yields a job, and it is the first 'a' that counts.
            assertEquals(Map.of(":a", project.uri("a/job.groovy")), jobs(resolved));
            assertFalse(resolved.complete());
            var codes = resolved.problems().stream().map(ProjectResolver.ProjectProblem::code).toList();
            // The first four problems follow their place in the settings text; the missing entry
            // and the ambiguous ownership come after println even though their includes stand
            // earlier.
            assertEquals(List.of("PROJECT_INCLUDE_INVALID", "PROJECT_INCLUDE_DUPLICATE", "PROJECT_TARGET_INVALID",
                    "PROJECT_SETTINGS_UNSUPPORTED", "PROJECT_ENTRY_MISSING", "PROJECT_OWNERSHIP_AMBIGUOUS"),
                    codes, resolved.problems()::toString);
            // Each problem points into the settings file at what it concerns.
            var settings = project.text("settings.gretl");
            // Each problem's UTF-16 span, cut from the settings text, gives exactly the token
            // behind its code, in the same order.
            assertEquals(List.of("'b.c'", "'a'", "':'", "println 'hi'", "'missing'", "'x:y'"),
                    resolved.problems().stream().map(problem -> settings.substring(
                            problem.span().startUtf16(), problem.span().endUtf16())).toList());
            assertTrue(resolved.problems().stream().allMatch(problem -> problem.documentId().equals(project.uri("settings.gretl"))));
            // The duplicate's related span points at the first 'a', which indexOf finds before the
            // repeat.
            assertEquals(settings.indexOf("'a'"), resolved.problems().get(1).related().getFirst().startUtf16());
            // The missing entry is flagged as an error; the error flags of the other problems are
            // not checked here.
            assertTrue(resolved.problems().get(4).error());
            // A loose source is resolved from the root's own settings, not a nested one.
            assertEquals(project.uri("settings.gretl"), project.workspace.captureSource(new ProjectResolver.ProjectRequest(
                    project.root, project.uri("notes.groovy")), CancellationToken.NONE).project().id().anchor());
        }
    }
}
