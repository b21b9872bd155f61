package ch.so.agi.gretl.language;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Consumer;

/// The task graph rules shared by analysis, target preview and edits: which declared links are
/// broken whatever is run, which tasks a run selects, and in which order they run.
///
/// Selecting a task selects what it depends on; a selected task activates its finalizers, which
/// then run as well, with what they depend on, but outside the normal demand. All three edge
/// kinds order the selected tasks; `after` never selects anything.
public final class PlanSemantics {
    public enum EdgeKind { DEPENDS_ON, AFTER, FINALIZED_BY }

    /// A task; `index` is its declaration position and breaks ties in the planned order.
    public record Node(String id, int index) {}

    /// `fromId` runs before `toId`: `a dependsOn b` and `a after b` give `b -> a`, while
    /// `a finalizedBy f` gives `a -> f`.
    public record Edge(String fromId, String toId, EdgeKind kind) {}

    /// Tasks and their links as declared; it may be cyclic or otherwise broken.
    public record DeclaredGraph(List<Node> nodes, List<Edge> edges) {
        public DeclaredGraph {
            // List.copyOf refuses null elements and detaches the record from the caller's lists.
            nodes = List.copyOf(nodes);
            edges = List.copyOf(edges);
        }
    }

    /// A broken graph: the task it concerns (null when none) and the edges that break it.
    public record GraphProblem(String code, String taskId, List<Edge> edges) {
        public GraphProblem {
            edges = List.copyOf(edges);
        }
    }

    /// Every failure of [#plan(DeclaredGraph, List, List)], with the problem behind it.
    public static final class GraphException extends RuntimeException {
        private final GraphProblem problem;

        public GraphException(GraphProblem problem) {
            super(problem.code());
            this.problem = problem;
        }

        public String code() {
            return problem.code();
        }

        public GraphProblem problem() {
            return problem;
        }
    }

    /// A planned run: the effective targets, every selected task in execution order, and the
    /// tasks demanded by the targets themselves (the others are activated finalizers and what
    /// only they need).
    public record Selection(
            List<String> requestedTargets, List<String> orderedIds, Set<String> normalDemand) {
        public Selection {
            requestedTargets = List.copyOf(requestedTargets);
            orderedIds = List.copyOf(orderedIds);
            normalDemand = Set.copyOf(normalDemand);
        }
    }

    /// Problems that break every run selecting the tasks involved, whatever the targets:
    /// `TASK_SELF_DEPENDENCY` for a task linked to itself, `DEPENDENCY_CYCLE` for tasks that
    /// depend on each other in a circle and `FINALIZER_CYCLE` for tasks that finalize each other
    /// in a circle. A circle of `after` links needs all its tasks selected, which only planning
    /// knows. Never throws.
    public List<GraphProblem> validateDeclaredDependencies(DeclaredGraph graph) {
        // Ids in declaration order, so cycles and their first task follow declaration order.
        var ids = graph.nodes().stream().map(Node::id).toList();
        var problems = new ArrayList<GraphProblem>();
        for (var kind : EdgeKind.values()) {
            var edges = graph.edges().stream().filter(edge -> edge.kind() == kind).toList();
            for (var cycle : cycles(ids, edges)) {
                if (cycle.size() > 1 && kind == EdgeKind.AFTER) {
                    // A circle of after-links is left to planning, but a self-link within it is not.
                    cycle.stream().map(id -> new Edge(id, id, kind)).filter(edges::contains).forEach(self ->
                            problems.add(new GraphProblem("TASK_SELF_DEPENDENCY", self.fromId(), List.of(self))));
                } else {
                    // A one-task cycle is always a self-link, since cycles only returns a single
                    // task that has an edge to itself. For example, dependsOn edges a -> b and b
                    // -> a give DEPENDENCY_CYCLE on a with both edges.
                    problems.add(new GraphProblem(
                            cycle.size() == 1 ? "TASK_SELF_DEPENDENCY"
                                    : kind == EdgeKind.DEPENDS_ON ? "DEPENDENCY_CYCLE" : "FINALIZER_CYCLE",
                            cycle.getFirst(),
                            inside(edges, cycle)));
                }
            }
        }
        return problems;
    }

    /// Plans a run of `targets`, or of `defaultTargets` when no target is given. Fails with
    /// `PLAN_TARGET_REQUIRED` when neither exists, `PLAN_TARGET_UNKNOWN` for a target that is no
    /// task, `FINALIZER_ACTIVATION_DEADLOCK` when a finalizer would have to run before the task
    /// it finalizes, and `PLAN_CYCLE` for any other circle among the selected tasks.
    public Selection plan(DeclaredGraph graph, List<String> targets, List<String> defaultTargets) {
        // Given targets replace the defaults entirely, and duplicates keep their first position:
        // [b, a, b] plans [b, a].
        var requested = List.copyOf(new LinkedHashSet<>(targets.isEmpty() ? defaultTargets : targets));
        if (requested.isEmpty()) {
            throw new GraphException(new GraphProblem("PLAN_TARGET_REQUIRED", null, List.of()));
        }
        var index = new HashMap<String, Integer>();
        // With duplicate ids, the first declaration's index wins.
        graph.nodes().forEach(node -> index.putIfAbsent(node.id(), node.index()));
        if (!index.keySet().containsAll(requested)) {
            throw new GraphException(new GraphProblem("PLAN_TARGET_UNKNOWN", null, List.of()));
        }
        // Each selected task keeps the position of the first target that selected it; among the
        // tasks free to run, that position and then the declaration order decide, so that the
        // targets run in the order requested unless their links say otherwise.
        var group = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < requested.size(); i++) {
            group.put(requested.get(i), i);
        }
        var incoming = links(graph.edges(), true);
        var outgoing = links(graph.edges(), false);
        Set<String> normal = Set.of();
        // The first pass follows dependencies only and so gives the normal demand; the second
        // also activates finalizers, together with their dependencies and their own finalizers.
        for (int pass = 0; pass < 2; pass++) {
            // A worklist: the index loop also reaches tasks appended while it runs, so the whole
            // closure is followed. In pass 1 it restarts from everything pass 0 selected.
            var selected = new ArrayList<>(group.keySet());
            for (int i = 0; i < selected.size(); i++) {
                var id = selected.get(i);
                // A task selected through another inherits its position. With targets [x, y] and x
                // dependsOn z, z gets 0.
                int position = group.get(id);
                for (var edge : incoming.getOrDefault(id, List.of())) {
                    // `a dependsOn b` is stored as b -> a, so a's incoming dependsOn edges name
                    // its dependencies. putIfAbsent keeps the first position and prevents adding a
                    // task twice.
                    if (edge.kind() == EdgeKind.DEPENDS_ON && group.putIfAbsent(edge.fromId(), position) == null) {
                        selected.add(edge.fromId());
                    }
                }
                for (var edge : outgoing.getOrDefault(id, List.of())) {
                    // `a finalizedBy f` is stored as a -> f, so finalizers are a's outgoing edges.
                    // They are followed only in the second pass.
                    if (pass == 1 && edge.kind() == EdgeKind.FINALIZED_BY
                            && group.putIfAbsent(edge.toId(), position) == null) {
                        selected.add(edge.toId());
                    }
                }
            }
            if (pass == 0) {
                // The normal demand is fixed before finalizers are activated.
                normal = Set.copyOf(selected);
            }
        }
        // Only edges between selected tasks constrain the order; an `after` link to an unselected
        // task has no effect.
        var constraints = graph.edges().stream()
                .filter(edge -> group.containsKey(edge.fromId()) && group.containsKey(edge.toId()))
                .toList();
        var pending = new HashMap<String, Integer>();
        // Each constraint edge counts once, including duplicates, and is discounted once per edge
        // below, so the counts reach exactly zero.
        constraints.forEach(edge -> pending.merge(edge.toId(), 1, Integer::sum));
        // Tasks not declared as nodes have no index and sort after every declared task of the same
        // position.
        var ready = new PriorityQueue<>(Comparator.<String>comparingInt(group::get)
                .thenComparingInt(id -> index.getOrDefault(id, Integer.MAX_VALUE))
                .thenComparing(Comparator.naturalOrder()));
        // The queue starts with the tasks that wait on nothing.
        group.keySet().stream().filter(id -> !pending.containsKey(id)).forEach(ready::add);
        var next = links(constraints, false);
        var ordered = new ArrayList<String>();
        // Kahn's topological sort: a task becomes ready once all its constraining predecessors are
        // ordered.
        while (!ready.isEmpty()) {
            var id = ready.poll();
            ordered.add(id);
            for (var edge : next.getOrDefault(id, List.of())) {
                if (pending.merge(edge.toId(), -1, Integer::sum) == 0) {
                    ready.add(edge.toId());
                }
            }
        }
        if (ordered.size() < group.size()) {
            // What is left waits on itself, so it holds at least one circle; the first one in
            // planned order is reported with all of its edges.
            var done = new HashSet<>(ordered);
            // Sorting with the queue's comparator makes the first cycle found the first in planned
            // order.
            var rest = group.keySet().stream().filter(id -> !done.contains(id)).sorted(ready.comparator()).toList();
            var cycle = cycles(rest, constraints).getFirst();
            var edges = inside(constraints, cycle);
            // A finalizedBy edge inside the circle means the finalizer would have to run before
            // the task it finalizes; the problem names that task.
            var finalized = edges.stream().filter(edge -> edge.kind() == EdgeKind.FINALIZED_BY).findFirst();
            throw new GraphException(finalized.isPresent()
                    ? new GraphProblem("FINALIZER_ACTIVATION_DEADLOCK", finalized.get().fromId(), edges)
                    : new GraphProblem("PLAN_CYCLE", cycle.getFirst(), edges));
        }
        return new Selection(requested, ordered, normal);
    }

    /// The tasks that have run whenever `taskId` runs: its transitive dependencies. Tasks it
    /// merely runs after, or that it finalizes, may not have run at all.
    public Set<String> dataPredecessors(DeclaredGraph graph, String taskId) {
        var incoming = links(graph.edges(), true);
        var result = new LinkedHashSet<String>();
        // Breadth first with a queue rather than recursion, as chains may be long.
        var queue = new ArrayDeque<>(List.of(taskId));
        while (!queue.isEmpty()) {
            for (var edge : incoming.getOrDefault(queue.poll(), List.of())) {
                // result.add returns false for a task already found, which stops dependency cycles
                // from looping.
                if (edge.kind() == EdgeKind.DEPENDS_ON && result.add(edge.fromId())) {
                    queue.add(edge.fromId());
                }
            }
        }
        // taskId is in the result only when it depends on itself through a cycle, and it is not
        // its own predecessor.
        result.remove(taskId);
        return result;
    }

    /// The strongly connected parts of `nodes` that hold a circle, each sorted and all ordered by
    /// the order of `nodes`; only edges within `nodes` count. This is Tarjan's algorithm with an
    /// explicit stack, as chains of dependencies may be long.
    private static List<SequencedSet<String>> cycles(List<String> nodes, List<Edge> edges) {
        var position = new HashMap<String, Integer>();
        // putIfAbsent keeps the first position of a repeated id.
        nodes.forEach(id -> position.putIfAbsent(id, position.size()));
        // Edges that leave `nodes` are dropped, so a circle through an excluded task is not found.
        var forward = links(edges.stream()
                .filter(edge -> position.containsKey(edge.fromId()) && position.containsKey(edge.toId()))
                .toList(), false);
        var number = new HashMap<String, Integer>();
        var low = new HashMap<String, Integer>();
        var open = new ArrayDeque<String>();
        var openSet = new HashSet<String>();
        var path = new ArrayDeque<String>();
        var pending = new ArrayDeque<Iterator<Edge>>();
        // Gives the task the next DFS number, sets its low-link to it, and puts it on both stacks
        // with an iterator over its outgoing edges.
        Consumer<String> enter = id -> {
            number.put(id, number.size());
            low.put(id, number.get(id));
            open.push(id);
            openSet.add(id);
            path.push(id);
            pending.push(forward.getOrDefault(id, List.of()).iterator());
        };
        var result = new ArrayList<SequencedSet<String>>();
        for (var root : nodes) {
            if (number.containsKey(root)) {
                continue;
            }
            enter.accept(root);
            while (!path.isEmpty()) {
                var id = path.peek();
                if (pending.peek().hasNext()) {
                    var to = pending.peek().next().toId();
                    // A task not yet numbered is entered and explored next, which replaces the
                    // recursive call.
                    if (!number.containsKey(to)) {
                        enter.accept(to);
                    } else if (openSet.contains(to)) {
                        // A task still on the open stack belongs to the current component, so its
                        // number can lower the low-link.
                        low.merge(id, number.get(to), Math::min);
                    }
                    continue;
                }
                // All edges of this task are done, the equivalent of returning from the recursive
                // call.
                path.pop();
                pending.pop();
                if (!path.isEmpty()) {
                    // The parent takes over the child's low-link.
                    low.merge(path.peek(), low.get(id), Math::min);
                }
                // The task is the root of a component, which is popped off the open stack down to
                // the task.
                if (low.get(id).equals(number.get(id))) {
                    var component = new ArrayList<String>();
                    String member;
                    do {
                        member = open.pop();
                        openSet.remove(member);
                        component.add(member);
                    } while (!member.equals(id));
                    // A single task is a cycle only when it links to itself.
                    if (component.size() > 1 || forward.getOrDefault(id, List.of()).stream()
                            .anyMatch(edge -> edge.toId().equals(id))) {
                        component.sort(Comparator.comparing(position::get));
                        result.add(new LinkedHashSet<>(component));
                    }
                }
            }
        }
        // Components are ordered by their first member, which is the member that comes earliest in
        // `nodes`.
        result.sort(Comparator.comparing(component -> position.get(component.getFirst())));
        return result;
    }

    private static List<Edge> inside(List<Edge> edges, Collection<String> tasks) {
        return edges.stream().filter(edge -> tasks.contains(edge.fromId()) && tasks.contains(edge.toId())).toList();
    }

    /// Edges by the task they leave, or by the task they enter when `byTarget`.
    private static Map<String, List<Edge>> links(List<Edge> edges, boolean byTarget) {
        var result = new HashMap<String, List<Edge>>();
        for (var edge : edges) {
            // Within each key, edges keep their order in `edges`.
            result.computeIfAbsent(byTarget ? edge.toId() : edge.fromId(), id -> new ArrayList<>()).add(edge);
        }
        return result;
    }
}
