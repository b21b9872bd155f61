/*
 * Checks the language rules for project names and task references. It also checks the semantics of
 * a declared task graph: planning an ordered run from targets, reporting dependency circles and
 * self-links, and finding data predecessors. Each test builds its graph with the graph helper from
 * a node list and compact "from>to:KIND" edge strings. Expected failures go through failure, which
 * unwraps the GraphProblem carried by a GraphException, so a test can compare the problem's code,
 * task id and edges instead of a message text.
 */
package ch.so.agi.gretl.language;

import ch.so.agi.gretl.language.PlanSemantics.DeclaredGraph;
import ch.so.agi.gretl.language.PlanSemantics.Edge;
import ch.so.agi.gretl.language.PlanSemantics.EdgeKind;
import ch.so.agi.gretl.language.PlanSemantics.GraphException;
import ch.so.agi.gretl.language.PlanSemantics.GraphProblem;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import static ch.so.agi.gretl.language.PlanSemantics.EdgeKind.*;
import static org.junit.jupiter.api.Assertions.*;

class LanguageRulesTest {
    final PlanSemantics rules = new PlanSemantics();

    /// Nodes in declaration order; each edge as "from>to:KIND" with the edge's own direction.
    static DeclaredGraph graph(List<String> ids, String... edges) {
        // Each node gets its index in ids as its second value. Splitting on either '>' or ':'
        // yields exactly from, to and kind, so an id used here may contain neither character. A
        // misspelt kind fails in EdgeKind.valueOf before any rule runs.
        return new DeclaredGraph(IntStream.range(0, ids.size()).mapToObj(i -> new PlanSemantics.Node(ids.get(i), i)).toList(),
                List.of(edges).stream().map(e -> e.split("[>:]"))
                        .map(p -> new Edge(p[0], p[1], EdgeKind.valueOf(p[2]))).toList());
    }

    /**
     * assertThrows fails the test if the plan returns normally or throws another type; problem()
     * then hands back the structured GraphProblem.
     */
    static GraphProblem failure(Runnable plan) {
        return assertThrows(GraphException.class, plan::run).problem();
    }

    @Test
    void projectNamesKeepToTheSegmentGrammar() {
        // Each valid spelling must come back unchanged from canonical(), including the bare root
        // ":".
        for (var name : List.of(":", ":a", ":a:b-c_1", ":a:B2.x")) {
            assertEquals(name, ProjectNameRules.parseQualified(name).canonical());
        }
        assertTrue(ProjectNameRules.parseQualified(":").isRoot());
        assertEquals(List.of("a", "b"), ProjectNameRules.parseQualified(":a:b").segments());
        // A dot is refused in an earlier segment (":a.b:c") although ":a:B2.x" above accepts one
        // in the last segment. Segments starting with a digit or hyphen are refused too, as are
        // empty segments, a trailing colon, dot segments, separators and spaces.
        for (var name : List.of("", "a", "::", ":a:", ":a::b", ":.", ":..", ":a:..", ":a/b", ":a\\b",
                ":a b", ":1a", ":a.b:c", ":-a")) {
            assertThrows(IllegalArgumentException.class, () -> ProjectNameRules.parseQualified(name), name);
        }
        // The constructor applies the same segment rules, so ".." cannot slip in through a segment
        // list.
        assertThrows(IllegalArgumentException.class, () -> new ProjectNameRules(List.of("a", "..")));
        // An include names a directory: relative and absolute spellings agree, dots and the root fail.
        assertEquals(ProjectNameRules.parseInclude(":a:b"), ProjectNameRules.parseInclude("a:b"));
        // Unlike parseQualified, parseInclude refuses the root and a dot even in the last segment,
        // and reports it only through the message PROJECT_INCLUDE_INVALID.
        for (var name : List.of(":", "a.b", "a:b.c")) {
            assertEquals("PROJECT_INCLUDE_INVALID", assertThrows(IllegalArgumentException.class,
                    () -> ProjectNameRules.parseInclude(name)).getMessage(), name);
        }
    }

    @Test
    void namesAreQualifiedInTheirProject() {
        var a = ProjectNameRules.parseQualified(":a");
        // At the root the separator is not doubled: "build" becomes ":build", not "::build".
        assertEquals(":build", ProjectNameRules.root().qualifyLocal("build"));
        assertEquals(":a:build", a.qualifyLocal("build"));
        // A local name must be one segment; a path with a colon is refused.
        assertThrows(IllegalArgumentException.class, () -> a.qualifyLocal("b:build"));
        // A plain name resolves in the project itself, a relative path resolves below it (":a"
        // with "b:load" gives ":a:b:load"), and a leading colon makes the reference absolute.
        assertEquals(":a:load", a.resolveReference("load"));
        assertEquals(":a:b:load", a.resolveReference("b:load"));
        assertEquals(":b:load", a.resolveReference(":b:load"));
        assertEquals(":load", ProjectNameRules.root().resolveReference("load"));
        for (var name : List.of(":", "b::load", "b:", "")) {
            assertThrows(IllegalArgumentException.class, () -> a.resolveReference(name), name);
        }
    }

    @Test
    void planOrdersSelectedTasksAndKeepsFinalizersOutsideNormalDemand() {
        // publish dependsOn load dependsOn extract; publish finalizedBy notify, which dependsOn
        // report; publish runs after check, which only orders it.
        var graph = graph(List.of("extract", "load", "publish", "report", "notify", "check", "idle"),
                "extract>load:DEPENDS_ON", "load>publish:DEPENDS_ON", "publish>notify:FINALIZED_BY",
                "report>notify:DEPENDS_ON", "check>publish:AFTER");
        // The defaults apply because no explicit target is given. check is absent, since an AFTER
        // edge only orders and never selects. report and notify come in only through the
        // finalizer, so they are missing from normalDemand.
        var byDefault = rules.plan(graph, List.of(), List.of("publish"));
        assertEquals(List.of("publish"), byDefault.requestedTargets());
        assertEquals(List.of("extract", "load", "publish", "report", "notify"), byDefault.orderedIds());
        assertEquals(Set.of("extract", "load", "publish"), byDefault.normalDemand());
        // Explicit targets replace the defaults; check, requested last, still runs before publish.
        var explicit = rules.plan(graph, List.of("publish", "check", "publish"), List.of("idle"));
        assertEquals(List.of("publish", "check"), explicit.requestedTargets());
        // check is now selected, so its AFTER edge puts it before publish although it was
        // requested after it.
        assertEquals(List.of("extract", "load", "report", "check", "publish", "notify"), explicit.orderedIds());
        assertEquals(Set.of("extract", "load", "publish", "check"), explicit.normalDemand());
        // Without any link, the targets run in the order requested.
        assertEquals(List.of("idle", "extract"), rules.plan(graph, List.of("idle", "extract"), List.of()).orderedIds());
        assertEquals("PLAN_TARGET_REQUIRED", failure(() -> rules.plan(graph, List.of(), List.of())).code());
        // One unknown name fails the whole plan rather than being skipped.
        assertEquals("PLAN_TARGET_UNKNOWN", failure(() -> rules.plan(graph, List.of("publish", "nope"), List.of())).code());
    }

    @Test
    void planRefusesCirclesAmongTheSelectedTasks() {
        // Circles of after-links only matter once both tasks are selected.
        var after = graph(List.of("a", "b", "c"), "a>b:AFTER", "b>a:AFTER", "b>c:DEPENDS_ON");
        // With only a selected, b is not part of the plan, and the a/b circle of AFTER edges does
        // not matter.
        assertEquals(List.of("a"), rules.plan(after, List.of("a"), List.of()).orderedIds());
        // c pulls in b through DEPENDS_ON, and a is requested too, so the AFTER circle is now
        // among selected tasks. The problem lists exactly the two AFTER edges, without b>c.
        var cycle = failure(() -> rules.plan(after, List.of("c", "a"), List.of()));
        assertEquals("PLAN_CYCLE", cycle.code());
        assertEquals(Set.of(new Edge("a", "b", AFTER), new Edge("b", "a", AFTER)), Set.copyOf(cycle.edges()));
        // Validation of declared dependencies leaves circles of AFTER edges to planning.
        assertTrue(rules.validateDeclaredDependencies(after).isEmpty());
        // a finalizedBy f while a dependsOn f: f would have to run both before and after a.
        var deadlock = failure(() -> rules.plan(graph(List.of("a", "f"), "f>a:DEPENDS_ON", "a>f:FINALIZED_BY"),
                List.of("a"), List.of()));
        assertEquals("FINALIZER_ACTIVATION_DEADLOCK", deadlock.code());
        assertEquals("a", deadlock.taskId());
        assertEquals(2, deadlock.edges().size());
    }

    @Test
    void declaredDependenciesReportSelfLinksAndCirclesWithoutThrowing() {
        // x is no part of the circle it leads into; c-d-e is a circle with a chord.
        var graph = graph(List.of("x", "a", "b", "s", "c", "d", "e", "p", "q"),
                "x>a:DEPENDS_ON", "a>b:DEPENDS_ON", "b>a:DEPENDS_ON", "s>s:DEPENDS_ON",
                "c>d:FINALIZED_BY", "d>e:FINALIZED_BY", "e>c:FINALIZED_BY", "c>e:FINALIZED_BY",
                "p>q:AFTER", "q>p:AFTER", "p>p:AFTER");
        // Each circle is reported once, at its first declared member (a rather than b, c rather
        // than d), and x leading into a circle is not reported. The list is not in node order: c
        // is declared before p, yet its finalizer circle comes last.
        var problems = rules.validateDeclaredDependencies(graph);
        assertEquals(List.of("DEPENDENCY_CYCLE", "TASK_SELF_DEPENDENCY", "TASK_SELF_DEPENDENCY", "FINALIZER_CYCLE"),
                problems.stream().map(GraphProblem::code).toList());
        assertEquals(List.of("a", "s", "p", "c"), problems.stream().map(GraphProblem::taskId).toList());
        assertEquals(Set.of(new Edge("a", "b", DEPENDS_ON), new Edge("b", "a", DEPENDS_ON)),
                Set.copyOf(problems.getFirst().edges()));
        // The finalizer circle carries all four FINALIZED_BY edges, the chord c>e included.
        assertEquals(4, problems.get(3).edges().size());
        // A circle of after-links is left to planning, but p after itself breaks every run.
        assertEquals(List.of(new Edge("p", "p", AFTER)), problems.get(2).edges());
    }

    @Test
    void dataPredecessorsFollowDependenciesOnly() {
        var graph = graph(List.of("a", "b", "c", "d", "f", "x", "y"),
                "a>b:DEPENDS_ON", "b>c:DEPENDS_ON", "d>c:AFTER", "c>f:FINALIZED_BY",
                "x>y:DEPENDS_ON", "y>x:DEPENDS_ON");
        // b is a direct predecessor and a a transitive one through DEPENDS_ON; d (AFTER) and f (a
        // finalizer) are not data predecessors.
        assertEquals(Set.of("a", "b"), rules.dataPredecessors(graph, "c"));
        assertEquals(Set.of(), rules.dataPredecessors(graph, "f"));
        // Inside the x/y circle only y is returned, not x itself.
        assertEquals(Set.of("y"), rules.dataPredecessors(graph, "x"));
    }
}
