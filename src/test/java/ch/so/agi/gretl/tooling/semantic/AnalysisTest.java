/*
 * Checks the diagnostics of ProjectAnalyzer. It covers the rules for operations, inputs and
 * results with English and German messages, a missing catalog, and unresolved tasks, parameters
 * and files. It also covers the lexical scan of ${name} placeholders in SQL and how those
 * placeholders are matched against sqlParameters and sqlParameterSets. describe() turns each
 * diagnostic into one string, so whole ordered lists can be compared in a single assertion.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.TestProject;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.FileSourceRepository;
import ch.so.agi.gretl.tooling.workspace.ProjectResolver;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class AnalysisTest {
    /// "CODE SEVERITY path [anchored text]" per diagnostic, the path relative to the project root.
    static List<String> describe(TestProject project, SemanticModel.Analysis analysis) {
        // The anchored text is cut from the source texts held in the capture; a diagnostic without
        // a span shows "-".
        var texts = analysis.capture().project().sources().texts();
        return analysis.diagnostics().stream().map(d -> {
            var span = d.anchor().span();
            var text = span == null ? "-" : texts.get(d.anchor().documentId()).text()
                    .substring(span.startUtf16(), span.endUtf16());
            return d.code() + " " + d.severity() + " "
                    + project.directory.toUri().relativize(d.anchor().documentId()) + " [" + text + "]";
        }).toList();
    }

    @Test
    void operationInputAndResultRulesInEnglishAndGerman(@TempDir Path dir) {
        // The task bound reads result('load') with a dependsOn, so it is not flagged; the task
        // reader does the same without one.
        try (var project = new TestProject(dir, "settings.gretl", "defaults ':load'\n", "job.groovy", """
                task('load', DuckDbSqlExecutor) { sqlFiles = [file('load.sql')] }
                task('bad', DuckDbSqlExcutor) { }
                task('empty', DuckDbSqlExecutor) { colour = 'red' }
                task('maybe', DuckDbSqlExecutor, when: { true }) { }
                task('reader', DuckDbSqlExecutor) {
                    sqlFiles = [file('load.sql')]; sqlParameters = [x: result('load')]
                }
                task('bound', DuckDbSqlExecutor, dependsOn: ['load']) {
                    sqlFiles = [file('load.sql')]; sqlParameters = [x: result('load')]
                }
                """, "load.sql", "select 1")) {
            // Task bad lacks sqlFiles but gets no REQUIRED_INPUT, because its operation is
            // unknown; task empty gets both an unknown-input and a required-input error.
            var english = project.analyze("job.groovy");
            // A misspelt operation is a warning and hides the input checks of its task; a missing
            // required input is an error unless the task runs only under a `when` condition.
            assertEquals(List.of(
                    "UNKNOWN_OPERATION WARNING job.groovy [DuckDbSqlExcutor]",
                    "UNKNOWN_INPUT ERROR job.groovy [colour]",
                    "REQUIRED_INPUT ERROR job.groovy [empty]",
                    "REQUIRED_INPUT WARNING job.groovy [maybe]",
                    "RESULT_DEPENDENCY_REQUIRED ERROR job.groovy ['load']"), describe(project, english));
            // The reader without dependsOn is flagged, at its own result('load'), not the bound one.
            var reader = project.text("job.groovy").indexOf("result('load')") + "result(".length();
            // The reader precedes bound, so indexOf finds the reader's lookup, and adding the 7
            // characters of "result(" lands on the quote of 'load'.
            assertEquals(reader, english.diagnostics().getLast().anchor().span().startUtf16());
            // Both diagnostics are REQUIRED_INPUT, yet the error and the warning carry different
            // messages.
            assertNotEquals(english.diagnostics().get(2).message(), english.diagnostics().get(3).message());

            // Switching the workspace language to de and analyzing again must give the same codes
            // in the same order.
            project.workspace.updateConfiguration(project.root, new WorkspaceManager.Configuration("de", Map.of()));
            var german = project.analyze("job.groovy");
            assertEquals(TestProject.codes(english), TestProject.codes(german));
            for (int i = 0; i < german.diagnostics().size(); i++) {
                var en = english.diagnostics().get(i).message();
                var de = german.diagnostics().get(i).message();
                // Each message is a full sentence: it opens with a capital letter, which may be an
                // umlaut in German, and ends with a period.
                assertTrue(en.matches("[A-Z].*\\.") && de.matches("[A-ZÄÖÜ].*\\."), en + " / " + de);
                assertNotEquals(en, de);
                // No message may be the generic fallback text in either language.
                assertFalse(en.startsWith("The analysis reported a problem"), en);
                assertFalse(de.startsWith("Die Analyse meldet ein Problem"), de);
            }
        }
    }

    @Test
    void missingCatalogIsReportedOnceInsteadOfUnknownOperations(@TempDir Path dir) throws Exception {
        // The job is written straight to disk with no settings file, and it holds a misspelt
        // operation and an unknown input.
        Files.writeString(dir.resolve("job.groovy"), "task('load', DuckDbSqlExcutor) {\n    colour = 1\n}\n");
        var root = DocumentStore.fileUri(dir.toRealPath());
        try (var workspace = new WorkspaceManager(new DocumentStore(), new CatalogRepository())) {
            workspace.addRoot(root, new FileSourceRepository(root));
            var job = DocumentStore.fileUri(dir.toRealPath().resolve("job.groovy"));
            // The project request names the directory as the root and the standalone job as its
            // entry.
            var capture = workspace.capture(new ProjectResolver.ProjectRequest(root, job), CancellationToken.NONE);
            var analysis = new ProjectAnalyzer().analyze(capture, CancellationToken.NONE);
            // The single catalog diagnostic replaces the operation and input findings the job
            // would otherwise produce.
            assertEquals(List.of("CATALOG_UNAVAILABLE"), TestProject.codes(analysis));
            var diagnostic = analysis.diagnostics().getFirst();
            assertEquals(SemanticModel.Severity.WARNING, diagnostic.severity());
            // Project-level: anchored on the project (here the standalone job), without a span.
            assertEquals(job, diagnostic.anchor().documentId());
            assertNull(diagnostic.anchor().span());
            assertFalse(analysis.capabilities().catalogAvailable());
        }
    }

    @Test
    void referencesToUnknownTasksParametersAndFiles(@TempDir Path dir) {
        // The root job uses a/x.sql, and in a/job.groovy the dependsOn ':load' resolves to that
        // root task while 'nosuch' does not.
        try (var project = new TestProject(dir, "settings.gretl", "include 'a'\n", "job.groovy", """
                task('load', DuckDbSqlExecutor) { sqlFiles = [file('a/x.sql')] }
                """, "a/x.sql", "select 1", "a/job.groovy", """
                parameter('year', type: 'text', description: 'Year')
                parameter('stray')
                task('dup', DuckDbSqlExecutor) { sqlFiles = [file('x.sql')] }
                task('dup', DuckDbSqlExecutor) { sqlFiles = [file('x.sql')] }
                task('r', DuckDbSqlExecutor, dependsOn: ['nosuch', ':load']) {
                    sqlFiles = [file('missing.sql')]
                    sqlParameters = [y: parameter('yaer'), z: result('ghost'), w: parameter('year')]
                }
                task('guarded', DuckDbSqlExecutor, when: { false }) {
                    sqlFiles = [file('x.sql')]; sqlParameters = [y: parameter('nope')]
                }
                """)) {
            // The guarded task runs under when, so its unknown parameter is a warning, and the
            // parameter year resolves because it is declared in the same job.
            var analysis = project.analyze("a/job.groovy");
            // Duplicates are errors on every copy; unresolved names are errors in unconditional
            // bodies and warnings in a `when` task; a missing SQL file is only information.
            assertEquals(List.of(
                    "TOPLEVEL_PARAMETER_READ ERROR a/job.groovy [parameter('stray')]",
                    "DUPLICATE_TASK_ID ERROR a/job.groovy [dup]",
                    "DUPLICATE_TASK_ID ERROR a/job.groovy [dup]",
                    "UNKNOWN_TASK_REFERENCE ERROR a/job.groovy [nosuch]",
                    "UNKNOWN_PARAMETER ERROR a/job.groovy [yaer]",
                    "UNKNOWN_TASK_REFERENCE ERROR a/job.groovy [ghost]",
                    "SQL_SOURCE_NOT_INSPECTED INFORMATION a/job.groovy [file('missing.sql')]",
                    "UNKNOWN_PARAMETER WARNING a/job.groovy [nope]"), describe(project, analysis));
            // The two DUPLICATE_TASK_ID entries each list the other copy's anchor as related.
            var copies = analysis.diagnostics().subList(1, 3);
            assertEquals(List.of(copies.get(1).anchor()), copies.get(0).related());
            assertEquals(List.of(copies.get(0).anchor()), copies.get(1).related());
            // The file resolves against the job's directory and is kept as a job resource.
            assertTrue(analysis.paths().stream().anyMatch(p -> p.kind() == SemanticModel.PathKind.JOB_RESOURCE
                    && p.resourceId().equals(project.uri("a/missing.sql"))));
        }
    }

    @Test
    void placeholderScanFindsNamesLexically() {
        // The emoji takes two UTF-16 units, so ${h} spans 2 to 6. ${ c }, ${1x}, ${} and the
        // unclosed ${open are not names. In $${d} the match starts at the second dollar sign.
        var sql = "😀${h} -- ${a}\nSELECT '${b}', ${ c }, ${1x}, ${}, $${d}, ${e.f-g} /* ${i_2} */ ${open";
        var scan = SqlTemplateAnalyzer.placeholders(sql, CancellationToken.NONE);
        assertTrue(scan.complete());
        // Offsets are UTF-16 and cover the whole `${name}`; comments and string literals are not
        // skipped, and names must start with a letter or an underscore.
        assertEquals(List.of(new SqlTemplateAnalyzer.Placeholder("h", 2, 6),
                new SqlTemplateAnalyzer.Placeholder("a", 10, 14),
                at(sql, "b", "'${b}'", 1), at(sql, "d", "$${d}", 1),
                at(sql, "e.f-g", "${e.f-g}", 0), at(sql, "i_2", "${i_2}", 0)), scan.placeholders());
        // With 16,001 placeholders the scan stops at 16,000 and reports itself incomplete.
        var capped = SqlTemplateAnalyzer.placeholders("${a}".repeat(16_001), CancellationToken.NONE);
        assertFalse(capped.complete());
        assertEquals(16_000, capped.placeholders().size());
    }

    static SqlTemplateAnalyzer.Placeholder at(String sql, String name, String marker, int shift) {
        // The marker position plus shift gives the dollar sign, and the length adds 3 for "${" and
        // "}"; for example, "'${b}'" with shift 1 spans 4 characters.
        int start = sql.indexOf(marker) + shift;
        return new SqlTemplateAnalyzer.Placeholder(name, start, start + name.length() + 3);
    }

    @Test
    void sqlPlaceholdersNeedSqlParameters(@TempDir Path dir) {
        // The first %s adds named arguments such as when, and the second adds the parameter
        // assignment in the body.
        var task = "task('load', DuckDbSqlExecutor%s) {\n    sqlFiles = [file('load.sql')]\n    %s\n}\n";
        try (var project = new TestProject(dir, "job.groovy", task.formatted("", "sqlParameters = [region: 'north']"),
                "load.sql", "-- ${year}\nselect 1 where region = '${region}'")) {
            assertEquals(List.of("SQL_PARAMETER_MISSING ERROR load.sql [${year}]"),
                    describe(project, project.analyze("job.groovy")));
            var job = project.uri("job.groovy");
            // A one-element array lets the lambda raise the document version on each reopen.
            int[] version = {0};
            Function<String, List<String>> with = text -> {
                // The buffer is closed and reopened with the next version, so each analysis sees
                // only the new text.
                project.documents.close(job);
                project.documents.open(job, "groovy", ++version[0], text);
                return describe(project, project.analyze("job.groovy"));
            };
            assertEquals(List.of(), with.apply(task.formatted("", "sqlParameters = [year: 2024, region: 'north']")));
            // A literal null counts as missing; a value known only at run time gives information.
            assertEquals(List.of("SQL_PARAMETER_MISSING ERROR load.sql [${year}]"),
                    with.apply(task.formatted("", "sqlParameters = [year: null, region: 'north']")));
            assertEquals(List.of("SQL_PARAMETERS_DYNAMIC INFORMATION load.sql [${year}]"),
                    with.apply(task.formatted("", "sqlParameters = [year: config('y'), region: 'north']")));
            // Each parameter set is checked; a conditional task only warns.
            assertEquals(List.of("SQL_PARAMETER_MISSING WARNING load.sql [${region}]"), with.apply(task.formatted(
                    ", when: { true }", "sqlParameterSets = [[year: 1, region: 'a'], [year: 2]]")));
            // So does an inner run in a task whose own fields are not all known.
            assertEquals(List.of("SQL_PARAMETER_MISSING WARNING load.sql [${region}]"), with.apply(task.formatted("",
                    "sqlParameters = [year: 1, region: 'a']\n    ctx.run(DuckDbSqlExecutor) {"
                            + " sqlFiles = [file('load.sql')]; sqlParameters = [year: 1] }")));
        }
    }
}
