/*
 * Checks the projection of an analysis snapshot into a job graph of project, action, task and
 * inner-invocation nodes joined by typed edges. It covers mapping between graph elements and
 * source positions, refusal of queries made with a newer snapshot id, and per-node edit
 * capabilities. TASK takes a name, options placed after the operation, and extra body lines.
 * STAGING defines load finalized by notify, report depending on load and reading its result, and
 * check running after load.
 */
package ch.so.agi.gretl.tooling.graph;

import ch.so.agi.gretl.tooling.TestProject;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static ch.so.agi.gretl.tooling.CancellationToken.NONE;
import static org.junit.jupiter.api.Assertions.*;

class JobGraphTest {
    static final String TASK = "task('%s', DuckDbSqlExecutor%s) {\n    sqlFiles = [file('load.sql')]%s\n}\n";
    static final String STAGING = TASK.formatted("load", ", finalizedBy: 'notify'", "")
            + TASK.formatted("report", ", dependsOn: 'load'", "\n    sqlParameters = [n: result('load')]")
            + TASK.formatted("check", ", after: 'load'", "") + TASK.formatted("notify", "", "");

    final JobGraphProjector projector = new JobGraphProjector();

    @Test
    void projectsNodesEdgesAndMapsSourcePositions(@TempDir Path dir) {
        try (var project = new TestProject(dir, "settings.gretl", "include 'staging'\n",
                "job.groovy", "action('publish', dependsOn: [':staging:report']) {\n    println 'done'\n}\n",
                "staging/job.groovy", STAGING, "staging/load.sql", "select 1")) {
            var snapshot = project.snapshot("settings.gretl");
            var graph = projector.project(snapshot, JobGraphProjector.GraphOptions.defaults(), NONE);
            assertEquals(JobGraph.Status.COMPLETE, graph.status());
            assertEquals(snapshot.id(), graph.snapshotId());
            // toMap throws on a repeated title, so this only works while titles are unique, as
            // they are here.
            var byTitle = graph.nodes().stream().collect(Collectors.toMap(JobGraph.Node::title, n -> n));
            assertEquals(JobGraph.NodeKind.PROJECT, byTitle.get(":staging").kind());
            assertEquals(JobGraph.NodeKind.ACTION, byTitle.get(":publish").kind());
            var load = byTitle.get(":staging:load");
            assertEquals(JobGraph.NodeKind.TASK, load.kind());
            assertEquals("DuckDbSqlExecutor", load.operationId());
            assertEquals(byTitle.get(":staging").id(), load.parentId());
            // An action in the root job hangs under the root project node, titled ":".
            assertEquals(byTitle.get(":").id(), byTitle.get(":publish").parentId());

            // Edges as (source title, kind, target title): dependencies point at the task that needs
            // them, finalizedBy from the finalized task to its finalizer.
            var titles = graph.nodes().stream().collect(Collectors.toMap(JobGraph.Node::id, JobGraph.Node::title));
            // Edges become sorted text lines, so the comparison ignores the order in which the
            // graph lists them.
            var edges = graph.edges().stream().map(e -> titles.get(e.source()) + " " + e.kind() + " "
                    + titles.get(e.target())).sorted().toList();
            // load feeds report both through dependsOn and through the result binding. The AFTER
            // edge goes from load to check, the task that names it.
            assertEquals(List.of(":staging:load AFTER :staging:check", ":staging:load DEPENDS_ON :staging:report",
                    ":staging:load FINALIZED_BY :staging:notify", ":staging:load RESULT_BINDING :staging:report",
                    ":staging:report DEPENDS_ON :publish"), edges);

            var document = project.uri("staging/job.groovy");
            int name = project.offset("staging/job.groovy", "'load'", 2);
            // An offset inside the declared name maps to the load node alone.
            assertEquals(List.of(load.id()), projector.elementsAt(graph, document, name, snapshot.id()));
            var source = projector.sourceFor(graph, load.id(), snapshot.id()).orElseThrow();
            assertEquals(document, source.documentId());
            // STAGING is the file's exact text, so the returned span can index into it.
            assertTrue(STAGING.substring(source.span().startUtf16(), source.span().endUtf16())
                    .startsWith("task('load'"));
            // An edge maps back to its reference.
            var after = graph.edges().stream().filter(e -> e.kind() == JobGraph.EdgeKind.AFTER).findFirst().orElseThrow();
            // The AFTER edge's anchor lies in check's options, so that offset returns the
            // enclosing check node first and then the edge.
            assertEquals(List.of(byTitle.get(":staging:check").id(), after.id()),
                    projector.elementsAt(graph, document, after.anchor().span().startUtf16(), snapshot.id()));

            // A snapshot of the same analysis gets its own id, and queries against the graph with
            // that id are refused as stale.
            var newer = AnalysisSnapshot.of(snapshot.analysis());
            assertEquals("GRAPH_STALE_SNAPSHOT", assertThrows(IllegalArgumentException.class,
                    () -> projector.elementsAt(graph, document, name, newer.id())).getMessage());
            assertEquals("GRAPH_STALE_SNAPSHOT", assertThrows(IllegalArgumentException.class,
                    () -> projector.sourceFor(graph, load.id(), newer.id())).getMessage());
        }
    }

    @Test
    void errorsAmbiguityAndEditCapabilities(@TempDir Path dir) {
        var job = TASK.formatted("dup", "", "") + TASK.formatted("dup", "", "")
                + TASK.formatted("user", ", dependsOn: 'dup'", "") + TASK.formatted("free", "", "")
                + TASK.formatted("reader", ", dependsOn: 'free'", "\n    sqlParameters = result('free').rows")
                + "action('run') {\n    ctx.run(DuckDbSqlExecutor) { sqlFiles = [file('load.sql')] }\n}\n";
        try (var project = new TestProject(dir, "job.groovy", job, "load.sql", "select 1")) {
            var graph = projector.project(project.snapshot("job.groovy"), new JobGraphProjector.GraphOptions(true, true), NONE);
            // The duplicate task id makes the whole graph INVALID.
            assertEquals(JobGraph.Status.INVALID, graph.status());
            // Without settings there are no project nodes; both copies of an ambiguous id are nodes,
            // without a presentation key and without edges.
            var byTitle = graph.nodes().stream().collect(Collectors.groupingBy(JobGraph.Node::title));
            // Without settings the titles are plain names rather than qualified ones.
            assertEquals(List.of("DuckDbSqlExecutor", "dup", "free", "reader", "run", "user"), byTitle.keySet().stream().sorted().toList());
            var inner = byTitle.get("DuckDbSqlExecutor").getFirst();
            assertEquals(JobGraph.NodeKind.INNER_INVOCATION, inner.kind());
            assertEquals("DuckDbSqlExecutor", inner.operationId());
            // A task run inside an action becomes an inner invocation node under that action.
            assertEquals(byTitle.get("run").getFirst().id(), inner.parentId());
            var copies = byTitle.get("dup");
            assertEquals(2, copies.size());
            assertTrue(copies.stream().allMatch(n -> n.presentationKey() == null && n.parentId() == null));
            // The link to the ambiguous id is dropped; the result binding names the output and the
            // field it feeds, though the catalog knows no such output.
            assertEquals(2, graph.edges().size());
            var edges = graph.edges().stream().filter(e -> e.kind() == JobGraph.EdgeKind.RESULT_BINDING).toList();
            // "rows" comes from .rows after result('free') and "sqlParameters" is the field it is
            // assigned to.
            assertEquals(List.of("rows sqlParameters false"), edges.stream().map(e -> e.outputField() + " " + e.inputField() + " " + e.schemaKnown()).toList());
            assertEquals(List.of("UNKNOWN_OUTPUT"), byTitle.get("reader").getFirst().diagnostics().stream()
                    .map(SemanticModel.Diagnostic::code).toList());
            assertEquals(List.of("DUPLICATE_TASK_ID"), copies.getLast().diagnostics().stream()
                    .map(SemanticModel.Diagnostic::code).toList());
            assertEquals("EDIT_TARGET_AMBIGUOUS", copies.getFirst().editCapabilities().get("rename").reason());
            var free = byTitle.get("free").getFirst();
            // Before the document is opened, a rename of a unique task is refused with
            // EDIT_DOCUMENT_NOT_OPEN.
            assertEquals("EDIT_DOCUMENT_NOT_OPEN", free.editCapabilities().get("rename").reason());

            project.documents.open(project.uri("job.groovy"), "groovy", 1, job);
            var open = projector.project(project.snapshot("job.groovy"), JobGraphProjector.GraphOptions.defaults(), NONE).nodes().stream()
                    .filter(n -> n.title().equals("free")).findFirst().orElseThrow();
            assertTrue(open.editCapabilities().get("rename").available());
            assertTrue(open.editCapabilities().get("field:sqlParameters").available());
            // free cannot be deleted because reader still references it.
            assertEquals("EDIT_TARGET_REFERENCED", open.editCapabilities().get("delete").reason());
        }
    }
}
