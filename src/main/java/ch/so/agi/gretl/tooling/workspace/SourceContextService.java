/*
 * Hands out a random token for each include application of a source within a workspace capture,
 * and remembers which token was selected. contextsFor rebuilds or reuses per-source state, and
 * both select and resolveForQuery call it first, so they always act on state that matches the
 * given capture. All public methods synchronize on the instance. That lock guards the shared state
 * map and a single generation counter, which is bumped on every rebuild, selection change and
 * clear.
 */
package ch.so.agi.gretl.tooling.workspace;

import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/** Tracks selectable context tokens for the include applications of each source. */
public final class SourceContextService {
    public record SourceContext(String token, IncludeModel.SourceApplication application) {}
    /**
     * ownerGeneration and incarnation are the values a later select must echo back.
     * contextGeneration changes whenever the contexts or the selection change.
     */
    public record SourceContexts(URI source, List<SourceContext> contexts,
            boolean ownersComplete, long ownerGeneration, long contextGeneration,
            Long incarnation, String selectedToken, boolean selectionRequired) {
        public SourceContexts { contexts = List.copyOf(contexts); }
    }
    private record State(UUID server, long ownerGeneration, Long incarnation,
            List<SourceContext> contexts, String selected, long generation) {}

    /**
     * Access-ordered, so each get or put moves a source to the end, and eviction from the front
     * drops the least recently used; at most 128 sources are kept.
     */
    private final LinkedHashMap<URI, State> states = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * One counter for all sources that only ever increases, so a generation value is never reused,
     * even across clear.
     */
    private long generation;

    public synchronized SourceContexts contextsFor(WorkspaceManager.WorkspaceCapture capture, URI source) {
        // The source is normalized and must be permitted by the capture's read policy; otherwise
        // IllegalArgumentException is thrown.
        source = DocumentStore.identity(source);
        if (!capture.readPolicy().permits(source)) throw new IllegalArgumentException("SOURCE_OUTSIDE_POLICY");
        SourceView.SourceVersion version = capture.project().sources().versions().get(source);
        // Null when the capture holds no version for the source.
        Long incarnation = version == null ? null : version.bufferIncarnation();
        // Sorted by id text, so the same set of applications always yields the same order.
        List<IncludeModel.SourceApplication> applications =
                capture.ownership().contexts(source).stream()
                        .sorted(Comparator.comparing(a -> a.id().toString()))
                        .toList();
        // At most 512 contexts are kept, so only that many applications are compared.
        List<IncludeModel.SourceApplication> kept = applications.stream().limit(512).toList();
        State state = states.get(source);
        // Contexts are rebuilt whenever the server instance, ownership generation, buffer
        // incarnation or ordered list of kept applications changes.
        if (state == null || !state.server().equals(capture.serverInstance())
                || state.ownerGeneration() != capture.ownership().generation()
                || !Objects.equals(state.incarnation(), incarnation)
                || !state.contexts().stream().map(SourceContext::application).toList().equals(kept)) {
            // The old selection carries over only with the same server, the same incarnation and
            // the same set of application ids, regardless of order or ownership generation. It is
            // matched by application id because its token is about to be replaced.
            IncludeModel.ApplicationId previousSelection = null;
            if (state != null && state.server().equals(capture.serverInstance())
                    && Objects.equals(state.incarnation(), incarnation)
                    && state.contexts().stream().map(c -> c.application().id())
                    .collect(Collectors.toSet())
                    .equals(kept.stream().map(IncludeModel.SourceApplication::id)
                            .collect(Collectors.toSet()))) {
                String selectedToken = state.selected();
                previousSelection = state.contexts().stream()
                        .filter(c -> c.token().equals(selectedToken)).map(c -> c.application().id())
                        .findFirst().orElse(null);
            }
            // Tokens are fresh random UUIDs on every rebuild, so tokens from before a rebuild
            // become stale.
            List<SourceContext> contexts = kept.stream().map(a ->
                    new SourceContext(UUID.randomUUID().toString(), a)).toList();
            // A lone context is selected automatically; otherwise the carried-over selection, if
            // any, is mapped to its new token.
            String selected = contexts.size() == 1 ? contexts.getFirst().token() : null;
            if (selected == null && previousSelection != null) {
                for (SourceContext context : contexts) {
                    if (context.application().id().equals(previousSelection)) selected = context.token();
                }
            }
            state = new State(capture.serverInstance(), capture.ownership().generation(),
                    incarnation, contexts, selected, ++generation);
            states.put(source, state);
            while (states.size() > 128) states.remove(states.keySet().iterator().next());
        }
        // ownersComplete is false when ownership is incomplete or applications beyond 512 were
        // dropped. A selection is required only when there are two or more contexts and none is
        // chosen.
        return new SourceContexts(source, state.contexts(),
                capture.ownership().complete() && applications.size() <= 512,
                state.ownerGeneration(), state.generation(), incarnation, state.selected(),
                state.contexts().size() > 1 && state.selected() == null);
    }

    public synchronized SourceContexts select(WorkspaceManager.WorkspaceCapture capture,
            URI source, String token, Long incarnation, long ownerGeneration) {
        // State is refreshed first, so a token from before a rebuild no longer matches and is
        // rejected as stale, as are a mismatched owner generation or incarnation.
        SourceContexts contexts = contextsFor(capture, source);
        if (ownerGeneration != contexts.ownerGeneration()
                || !Objects.equals(incarnation, contexts.incarnation())
                || contexts.contexts().stream().noneMatch(c -> c.token().equals(token))) {
            throw new IllegalArgumentException("SOURCE_CONTEXT_STALE");
        }
        State previous = states.get(contexts.source());
        // Re-selecting the current token changes nothing, including the generation.
        if (!Objects.equals(previous.selected(), token)) {
            states.put(contexts.source(), new State(previous.server(), previous.ownerGeneration(),
                    incarnation, previous.contexts(), token, ++generation));
        }
        // The second call finds matching state and does not rebuild, so it returns the new
        // selection.
        return contextsFor(capture, source);
    }

    public synchronized SourceContext resolveForQuery(WorkspaceManager.WorkspaceCapture capture,
            URI source, String panelToken) {
        SourceContexts contexts = contextsFor(capture, source);
        // An explicit panel token takes precedence over the stored selection.
        String token = panelToken == null ? contexts.selectedToken() : panelToken;
        // No token means either no contexts at all, or several contexts with none selected.
        if (token == null) {
            throw new IllegalArgumentException(contexts.contexts().isEmpty()
                    ? "SOURCE_CONTEXT_UNKNOWN" : "SOURCE_CONTEXT_SELECTION_REQUIRED");
        }
        return contexts.contexts().stream().filter(c -> c.token().equals(token)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("SOURCE_CONTEXT_STALE"));
    }

    /**
     * Bumping the generation as well keeps every generation issued after a clear above any issued
     * before it.
     */
    public synchronized void clear() { states.clear(); generation++; }
}
