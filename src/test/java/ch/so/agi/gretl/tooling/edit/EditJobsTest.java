/*
 * Checks semantic edit planning through the language queries and the planner directly. It covers
 * renames across settings, dependsOn and result references, a quick fix for a missing data
 * dependency, extending dependsOn options, and edits offered by graph nodes. It also checks the
 * refusal codes. Each test analyses a TestProject, asks for an EditPlan or a refusal, writes the
 * edits back (to disk with apply, or into an open document with applyChanges), and re-analyses to
 * see that the edited text has no diagnostics. The fixed texts make :staging:load the default
 * target, let the root action depend on it, and let report read load's result.
 */
package ch.so.agi.gretl.tooling.edit;

import ch.so.agi.gretl.language.PlanSemantics;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.TestProject;
import ch.so.agi.gretl.tooling.graph.JobGraph;
import ch.so.agi.gretl.tooling.graph.JobGraphProjector;
import ch.so.agi.gretl.tooling.query.LanguageQueries;
import ch.so.agi.gretl.tooling.query.QueryContext;
import ch.so.agi.gretl.tooling.query.QueryResults;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.workspace.DocumentStore;
import ch.so.agi.gretl.tooling.workspace.WorkspaceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EditJobsTest {
    static final String SETTINGS = "include 'staging'\ndefaults ':staging:load'\n";
    static final String ROOT_JOB = "action('publish', dependsOn: [':staging:load']) {\n    println 'done'\n}\n";
    static final String LOAD = "task('load', DuckDbSqlExecutor) {\n    sqlFiles = [file('load.sql')]\n}\n";
    /**
     * The %s sits after the operation inside the parentheses, so any options passed must start
     * with a comma. Without them report reads result("load") but declares no dependency on load.
     */
    static final String REPORT = "task('report', DuckDbSqlExecutor%s) {\n    sqlFiles = [file('load.sql')]\n"
            + "    sqlParameters = [n: result(\"load\")]\n}\n";

    final LanguageQueries queries = new LanguageQueries();
    final SemanticEditPlanner planner = new SemanticEditPlanner();

    static TestProject project(Path dir, String reportOptions) {
        return new TestProject(dir, "settings.gretl", SETTINGS, "job.groovy", ROOT_JOB,
                "staging/job.groovy", LOAD + REPORT.formatted(reportOptions), "staging/load.sql", "select 1");
    }

    /// Applies a plan to the files on disk as an editor client would: per document, last edit first.
    static void apply(EditPlan plan) throws IOException {
        // documentId is a file URI here, so Path.of maps it straight back to the file to rewrite.
        for (var document : plan.documents()) {
            assertNotNull(document.expected());
            var path = Path.of(document.documentId());
            Files.writeString(path, applied(Files.readString(path), document.edits()));
        }
    }

    static String applied(String original, List<EditPlan.TextEdit> edits) {
        var text = new StringBuilder(original);
        // Edits are replaced from last to first so earlier offsets stay valid; replacing 2..6
        // first with a longer text would shift a later edit at 20..24. This relies on the edits
        // being sorted by start and not overlapping.
        for (var edit : edits.reversed()) text.replace(edit.span().startUtf16(), edit.span().endUtf16(), edit.newText());
        return text.toString();
    }

    static String refusal(EditPlanningResult result) {
        // A refusal carries no plan and an unavailable capability; its reason is the refusal code.
        assertTrue(result.plan().isEmpty());
        assertFalse(result.capability().available());
        return result.capability().reason();
    }

    static SemanticModel.SymbolId task(String name) {
        return new SemanticModel.SymbolId(SemanticModel.Namespace.TASK, name);
    }

    @Test
    void renameTaskAcrossSettingsDependsOnAndResult(@TempDir Path dir) throws IOException {
        // The explicit dependsOn keeps RESULT_DEPENDENCY_REQUIRED away, so the snapshot starts
        // with no diagnostics.
        try (var project = project(dir, ", dependsOn: 'load'")) {
            var snapshot = project.snapshot("settings.gretl");
            assertEquals(List.of(), TestProject.codes(snapshot.analysis()));
            var context = new QueryContext(snapshot, project.uri("staging/job.groovy"),
                    project.offset("staging/job.groovy", "'load'", 2));
            var prepared = queries.prepareRename(context).orElseThrow();
            assertEquals(task(":staging:load"), prepared.target());
            assertTrue(prepared.capability().available(), prepared.capability()::toString);

            // Renaming to the name of an existing task is refused, and the blocker is that task's
            // anchor.
            var conflict = queries.rename(context, "report");
            assertEquals("EDIT_NAME_CONFLICT", refusal(conflict));
            assertEquals(snapshot.analysis().unique(task(":staging:report")).orElseThrow().anchor(),
                    conflict.capability().blockers().getFirst());
            // A colon would make the new name a path, which a task name may not be.
            assertEquals("EDIT_NAME_INVALID", refusal(queries.rename(context, "in:gest")));

            var plan = queries.rename(context, "ingest").plan().orElseThrow();
            // The plan touches the settings, the root job and the staging job, one document entry
            // each, in this order.
            assertEquals(List.of(project.uri("job.groovy"), project.uri("settings.gretl"), project.uri("staging/job.groovy")),
                    plan.documents().stream().map(EditPlan.DocumentEdit::documentId).toList());
            apply(plan);
            assertEquals("include 'staging'\ndefaults ':staging:ingest'\n", project.text("settings.gretl"));
            assertTrue(project.text("job.groovy").contains("dependsOn: [':staging:ingest']"));
            var staging = project.text("staging/job.groovy");
            assertTrue(staging.contains("task('ingest'") && staging.contains("dependsOn: 'ingest'")
                    && staging.contains("result(\"ingest\")"), staging);

            // Re-analysis reads the rewritten files, so the new qualified name must resolve and
            // leave no diagnostics.
            var renamed = project.analyze("settings.gretl");
            assertEquals(List.of(), TestProject.codes(renamed));
            assertTrue(renamed.unique(task(":staging:ingest")).isPresent(), renamed.symbols()::toString);
        }
    }

    @Test
    void quickFixAddsTheDataDependency(@TempDir Path dir) throws IOException {
        try (var project = project(dir, "")) {
            // Setting the language to "de" is what makes the fix title below come back in German.
            project.workspace.updateConfiguration(project.root, new WorkspaceManager.Configuration("de", Map.of()));
            var snapshot = project.snapshot("settings.gretl");
            var diagnostic = snapshot.analysis().diagnostics().getFirst();
            assertEquals(List.of("RESULT_DEPENDENCY_REQUIRED"), TestProject.codes(snapshot.analysis()));
            // The DiagnosticId pairs code and anchor, so the query can match exactly this
            // diagnostic.
            var id = new QueryResults.DiagnosticId(diagnostic.code(), diagnostic.anchor());
            var context = new QueryContext(snapshot, project.uri("staging/job.groovy"), diagnostic.anchor().span().startUtf16());

            var fixes = queries.codeActions(context, List.of(id));
            assertEquals(1, fixes.size());
            var fix = fixes.getFirst();
            assertEquals("Datenabhängigkeit ergänzen", fix.title());
            // The intent makes load the producer and report the owner of a DEPENDS_ON link.
            assertEquals(new SemanticEditIntent.AddDependency(task(":staging:load"), task(":staging:report"),
                    PlanSemantics.EdgeKind.DEPENDS_ON), fix.intent());
            apply(queries.applyQuickFix(context, fix).plan().orElseThrow());
            // The fix inserts the option after the operation inside the existing parentheses.
            assertTrue(project.text("staging/job.groovy").contains("task('report', DuckDbSqlExecutor, dependsOn: 'load') {"));

            var fixed = project.snapshot("settings.gretl");
            assertEquals(List.of(), TestProject.codes(fixed.analysis()));
            var after = new QueryContext(fixed, project.uri("staging/job.groovy"), 0);
            // Once the diagnostic is gone, applying the old fix throws with EDIT_STALE_QUICK_FIX
            // instead of returning a refusal.
            assertEquals("EDIT_STALE_QUICK_FIX", assertThrows(IllegalArgumentException.class,
                    () -> queries.applyQuickFix(after, fix)).getMessage());
        }
    }

    @Test
    void addedDependencyExtendsAnExistingOption(@TempDir Path dir) {
        var job = LOAD + "task('other', DuckDbSqlExecutor) {\n    sqlFiles = [file('load.sql')]\n}\n";
        var options = Map.of("a", ", dependsOn: 'other'", "b", ", dependsOn: []", "c", ", dependsOn: ['other']");
        // replace renames only the task, since "report" appears nowhere else in REPORT. This
        // yields tasks a, b and c, each with its own dependsOn shape.
        for (var owner : options.keySet()) job += REPORT.formatted(options.get(owner)).replace("report", owner);
        try (var project = new TestProject(dir, "job.groovy", job, "load.sql", "select 1")) {
            var snapshot = project.snapshot("job.groovy");
            // Only the new text is checked. A single string becomes a list holding both names, an
            // empty list receives the bare name, and an existing list gets ", 'load'" appended.
            var expected = Map.of("a", "['other', 'load']", "b", "'load'", "c", ", 'load'");
            for (var owner : options.keySet()) {
                var plan = planner.plan(snapshot, new SemanticEditIntent.AddDependency(task("load"), task(owner),
                        PlanSemantics.EdgeKind.DEPENDS_ON), EditStyle.defaults(), CancellationToken.NONE).plan().orElseThrow();
                assertEquals(expected.get(owner), plan.documents().getFirst().edits().getFirst().newText(), owner);
            }
        }
    }

    @Test
    void editsThatTheGraphOffersOnOpenDocuments(@TempDir Path dir) {
        // Replacing "load'" renames the task but leaves file('load.sql') alone, since there the
        // quote follows ".sql".
        var job = LOAD + LOAD.replace("load'", "notify'") + LOAD.replace("load'", "stray'");
        try (var project = new TestProject(dir, "job.groovy", job, "load.sql", "select 1")) {
            var uri = project.uri("job.groovy");
            // Opening the document matters: nodes of an unopened document report
            // EDIT_DOCUMENT_NOT_OPEN for their edits.
            project.documents.open(uri, "groovy", 1, job);
            var snapshot = project.snapshot("job.groovy");
            assertEquals(List.of(), TestProject.codes(snapshot.analysis()));
            var graph = new JobGraphProjector().project(snapshot, JobGraphProjector.GraphOptions.defaults(),
                    CancellationToken.NONE);
            var edits = new ArrayList<EditPlan.TextEdit>();
            edits.addAll(offered(graph, snapshot, "stray", "delete", new SemanticEditIntent.DeleteTask(task("stray"))));
            edits.addAll(offered(graph, snapshot, "notify", "field:sqlParameters",
                    new SemanticEditIntent.SetField(task("notify"), "sqlParameters", new EditableValue.Literal(null))));
            edits.addAll(offered(graph, snapshot, "load", "finalizedBy", new SemanticEditIntent.SetTaskOption(task("load"),
                    "finalizedBy", new EditableValue.Sequence(List.of(new EditableValue.Literal("notify"))))));
            // The three plans were made against the same original text. Sorting them by start lets
            // applied replace them last-first in one pass, provided they do not overlap.
            edits.sort(Comparator.comparingInt(edit -> edit.span().startUtf16()));
            // The result goes into the open document as one full-text change at version 2, not to
            // disk. The expected text shows stray deleted, the finalizer option added and the
            // field set to null.
            project.documents.applyChanges(uri, 2, List.of(DocumentStore.TextChange.full(applied(job, edits))));
            assertEquals("""
                    task('load', DuckDbSqlExecutor, finalizedBy: ['notify']) {
                        sqlFiles = [file('load.sql')]
                    }
                    task('notify', DuckDbSqlExecutor) {
                        sqlFiles = [file('load.sql')]
                        sqlParameters = null
                    }
                    """, project.documents.get(uri).orElseThrow().source().text());
            assertEquals(List.of(), TestProject.codes(project.analyze("job.groovy")));
        }
    }

    /// The edits of an intent whose capability the task's graph node reports as available.
    List<EditPlan.TextEdit> offered(JobGraph graph, AnalysisSnapshot snapshot, String name, String capability,
                                    SemanticEditIntent intent) {
        // Capability keys are names such as "delete", "finalizedBy" or "field:" plus a field name.
        var node = graph.nodes().stream().filter(n -> task(name).equals(n.symbol())).findFirst().orElseThrow();
        assertTrue(node.editCapabilities().get(capability).available(), capability);
        return planner.plan(snapshot, intent, EditStyle.defaults(), CancellationToken.NONE)
                .plan().orElseThrow().documents().getFirst().edits();
    }

    @Test
    void refusals(@TempDir Path dir) throws IOException {
        // alias is bound to the load task's declaration, and report depends on it through the bare
        // variable.
        var job = "def alias = " + LOAD + REPORT.formatted(", dependsOn: alias");
        try (var project = new TestProject(dir, "job.groovy", job, "load.sql", "select 1")) {
            var snapshot = project.snapshot("job.groovy");
            assertEquals(List.of(), TestProject.codes(snapshot.analysis()));
            // A bare alias use resolves through its binding and is left alone by a rename.
            var edits = rename(snapshot, "load", "ingest").plan().orElseThrow().documents().getFirst().edits();
            // The rename edits only the quoted name in the declaration and the result("load")
            // argument, each one past its opening quote; the alias use needs no edit.
            assertEquals(List.of(job.indexOf("'load'") + 1, job.indexOf("\"load\"") + 1),
                    edits.stream().map(e -> e.span().startUtf16()).toList());
            // report already depends on load. The reverse link would close a circle, and a task
            // depending on itself counts as a circle too.
            assertEquals("EDIT_DEPENDENCY_EXISTS", refusal(depend(snapshot, "load", "report")));
            assertEquals("EDIT_DEPENDENCY_CYCLE", refusal(depend(snapshot, "report", "load")));
            assertEquals("EDIT_DEPENDENCY_CYCLE", refusal(depend(snapshot, "load", "load")));
            // An identity rename is allowed and plans no edit.
            assertEquals(List.of(), rename(snapshot, "load", "load").plan().orElseThrow().documents());

            // The rewritten file adds an after option naming the task 'later', which is not
            // declared, and declares dup twice.
            Files.writeString(project.directory.resolve("job.groovy"), job.replace("alias)", "alias, after: 'later')")
                    + "task('dup', DuckDbSqlExecutor) { sqlFiles = [] }\n".repeat(2));
            snapshot = project.snapshot("job.groovy");
            assertEquals("EDIT_TARGET_UNKNOWN", refusal(rename(snapshot, "missing", "x")));
            var ambiguous = rename(snapshot, "dup", "x");
            assertEquals("EDIT_TARGET_AMBIGUOUS", refusal(ambiguous));
            // Each duplicate declaration is listed as a blocker.
            assertEquals(2, ambiguous.capability().blockers().size());
            // An unresolved reference that the new name would capture counts as a conflict.
            var conflict = rename(snapshot, "load", "later");
            assertEquals("EDIT_NAME_CONFLICT", refusal(conflict));
            // The blocker is the unresolved 'later' reference, starting one past its quote.
            assertEquals(project.offset("job.groovy", "'later'", 1), conflict.capability().blockers().getFirst().span().startUtf16());
            // With an unresolved reference the graph is incomplete, and that refusal is given
            // ahead of the existing link reported earlier.
            assertEquals("EDIT_GRAPH_INCOMPLETE", refusal(depend(snapshot, "load", "report")));

            // The document is opened with the original text and a final false argument, after
            // which a rename is refused as EDIT_READ_ONLY.
            project.documents.open(project.uri("job.groovy"), "groovy", 1, job, false);
            assertEquals("EDIT_READ_ONLY", refusal(rename(project.snapshot("job.groovy"), "load", "x")));
        }
        var apply = "apply from: '../common.groovy'\n";
        // A second project in its own subdirectory, where the jobs of a and b both apply the same
        // fragment.
        try (var project = new TestProject(dir.resolve("shared"), "settings.gretl", "include 'a', 'b'\n",
                "a/job.groovy", apply, "b/job.groovy", apply, "common.groovy", LOAD)) {
            // Editing a fragment that two jobs apply would change both.
            var snapshot = project.snapshot("settings.gretl");
            assertEquals("EDIT_SHARED_SOURCE", refusal(rename(snapshot, ":a:load", "x")));
        }
    }

    EditPlanningResult rename(AnalysisSnapshot snapshot, String target, String name) {
        return planner.plan(snapshot, new SemanticEditIntent.RenameSymbol(task(target), name), EditStyle.defaults(),
                CancellationToken.NONE);
    }

    EditPlanningResult depend(AnalysisSnapshot snapshot, String producer, String owner) {
        return planner.plan(snapshot, new SemanticEditIntent.AddDependency(task(producer), task(owner),
                PlanSemantics.EdgeKind.DEPENDS_ON), EditStyle.defaults(), CancellationToken.NONE);
    }
}
