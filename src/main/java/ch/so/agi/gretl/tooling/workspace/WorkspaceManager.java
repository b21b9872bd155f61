/*
 * Keeps a set of workspace roots and a bounded cache of project states, and turns a project
 * request into an immutable WorkspaceCapture of configuration, catalog snapshot, resolved sources
 * and ownership. Every change made under the manager's monitor draws fresh values from one shared
 * counter into root or project generations. The affected project ids are handed to the
 * invalidation listener only after the lock is released. A capture first copies root state under
 * the lock, then resolves and reads sources outside it, then locks again to confirm nothing moved
 * before it caches the project. Later, sameGeneration, isCurrent and publishIfCurrent compare a
 * capture's stored generations, digest and source stamps with the live state.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.CatalogJsonCodec;
import ch.so.agi.gretl.tooling.catalog.CatalogRepository;
import ch.so.agi.gretl.tooling.syntax.GretlDocumentParser;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/// Coherent workspace owner for immutable capture and publication.
public final class WorkspaceManager implements AutoCloseable {
  /// Immutable root configuration; an update replaces it instead of mutating it.
  public record Configuration(String language, Map<String, String> options) {
    /**
     * A null language becomes "en". Map.copyOf makes the options immutable and throws
     * NullPointerException on a null map, key or value.
     */
    public Configuration {
      language = language == null ? "en" : language;
      options = Map.copyOf(options);
    }

    public static Configuration defaults() {
      return new Configuration("en", Map.of());
    }
  }

  /// Immutable request-scoped semantic snapshot.
  public record WorkspaceCapture(
      UUID serverInstance,
      long generation,
      long rootConfigurationGeneration,
      String configurationDigest,
      Configuration configuration,
      CatalogRepository.CatalogSnapshot catalog,
      ProjectResolver.ResolvedProject project,
      SourceRepository.ReadPolicy readPolicy,
      SourceOwnershipIndex.OwnershipSnapshot ownership) {
    /**
     * Builds a capture without ownership evidence by passing OwnershipSnapshot.unknown() as the
     * ownership.
     */
    public WorkspaceCapture(
        UUID serverInstance,
        long generation,
        long rootConfigurationGeneration,
        String configurationDigest,
        Configuration configuration,
        CatalogRepository.CatalogSnapshot catalog,
        ProjectResolver.ResolvedProject project,
        SourceRepository.ReadPolicy readPolicy) {
      this(
          serverInstance,
          generation,
          rootConfigurationGeneration,
          configurationDigest,
          configuration,
          catalog,
          project,
          readPolicy,
          SourceOwnershipIndex.OwnershipSnapshot.unknown());
    }
  }

  /**
   * Mutable per-root state, guarded by the manager's monitor. sourceEpoch is copied at the start
   * of a capture and compared at the end, so any source change or registration in between makes
   * that capture stale. A null ownerFingerprint means there is no baseline, so the next capture
   * records one without evicting projects.
   */
  private static final class RootState {
    final URI id;
    final SourceRepository repository;
    /**
     * Insertion-ordered explicit registrations; registerEntry limits them to 64 per root.
     */
    final Set<SourceOwnershipIndex.EntryRegistration> explicitEntries = new LinkedHashSet<>();
    Configuration configuration = Configuration.defaults();
    long configurationGeneration;
    long sourceEpoch;
    long ownerGeneration;
    String ownerFingerprint;

    RootState(URI id, SourceRepository repository) {
      this.id = id;
      this.repository = repository;
    }
  }

  /**
   * Per-project cache entry. request and sourceQuery let capture(ProjectId) repeat the same
   * resolution path. dependencies holds the source ids of the last capture; an empty set is
   * treated by onSourcesChanged as "depends on anything in the root".
   */
  private static final class ProjectState {
    final ProjectResolver.ProjectId id;
    ProjectResolver.ProjectRequest request;
    boolean sourceQuery;
    long generation;
    Set<URI> dependencies = Set.of();

    ProjectState(
        ProjectResolver.ProjectId id, ProjectResolver.ProjectRequest request, long generation) {
      this.id = id;
      this.request = request;
      this.generation = generation;
    }
  }

  private final UUID serverInstance = UUID.randomUUID();
  private final DocumentStore documents;
  private final CatalogRepository catalogs;
  private final Map<URI, RootState> roots = new LinkedHashMap<>();
  /**
   * The third constructor argument gives access order, so get and computeIfAbsent move an entry to
   * the end. The iterator's first key is then the least recently used project, which the eviction
   * loops drop once more than 64 are cached.
   */
  private final LinkedHashMap<ProjectResolver.ProjectId, ProjectState> projects =
      new LinkedHashMap<>(16, 0.75f, true);
  /**
   * One counter shared by all roots and projects, so each ++clock value is unique. A project that
   * is removed and cached again therefore never gets back an old generation.
   */
  private long clock;
  private boolean closed;
  /**
   * Volatile because it is read and called outside the monitor; every notification happens after
   * the synchronized block ends.
   */
  private volatile Consumer<Set<ProjectResolver.ProjectId>> invalidated = ids -> {};

  /// Creates a workspace and follows document-store invalidation.
  public WorkspaceManager(
      DocumentStore documents, CatalogRepository catalogs) {
    this.documents = Objects.requireNonNull(documents);
    this.catalogs = Objects.requireNonNull(catalogs);
    // Each changed document id from the store is passed to onSourcesChanged as a one-element set;
    // close replaces this hook with a no-op.
    documents.onChange(id -> onSourcesChanged(Set.of(id)));
  }

  /// Canonical semantic overlay shared by publishers and producers.
  public DocumentStore documents() {
    return documents;
  }

  public UUID serverInstance() {
    return serverInstance;
  }

  /// Registers one derived-context publisher, replacing the previous one.
  public void onInvalidation(Consumer<Set<ProjectResolver.ProjectId>> listener) {
    invalidated = Objects.requireNonNull(listener);
  }

  /// Adds a root under its canonical directory identity.
  public void addRoot(URI id, SourceRepository repository) {
    Set<ProjectResolver.ProjectId> affected;
    synchronized (this) {
      checkOpen();
      // Canonicalizing before the duplicate check makes two spellings of the same directory
      // collide.
      id = SourceUris.directoryIdentity(id);
      if (roots.containsKey(id)) {
        throw new IllegalArgumentException("ROOT_ALREADY_REGISTERED");
      }
      // At most 16 roots can be registered.
      if (roots.size() >= 16) {
        throw new IllegalStateException("WORKSPACE_ROOT_LIMIT");
      }
      var root = new RootState(id, Objects.requireNonNull(repository));
      root.configurationGeneration = ++clock;
      root.ownerGeneration = ++clock;
      roots.put(id, root);
      // A new root may be nested inside an existing one and so change that root's excluded roots.
      // invalidateOwnership therefore bumps the configuration generation of every root and the
      // generation of every cached project, in any root.
      affected = invalidateOwnership();
    }
    invalidated.accept(affected);
  }

  /// Removes a root and every cached project belonging to it.
  public void removeRoot(URI id) {
    var affected = new LinkedHashSet<ProjectResolver.ProjectId>();
    synchronized (this) {
      id = SourceUris.directoryIdentity(id);
      // An unknown root returns without any notification; after close the map is empty, so every
      // call ends here.
      if (roots.remove(id) == null) {
        return;
      }
      var removed = id;
      // Drops the cached projects of the removed root. Those ids, plus every remaining project
      // bumped by invalidateOwnership, are reported together.
      projects
          .entrySet()
          .removeIf(
              entry -> {
                if (entry.getKey().workspaceRoot().equals(removed)) {
                  affected.add(entry.getKey());
                  return true;
                }
                return false;
              });
      affected.addAll(invalidateOwnership());
    }
    invalidated.accept(Set.copyOf(affected));
  }

  /// Atomically replaces one root's language and semantic options.
  public void updateConfiguration(URI id, Configuration configuration) {
    var affected = new LinkedHashSet<ProjectResolver.ProjectId>();
    synchronized (this) {
      checkOpen();
      var root = requireRoot(id);
      // The new configuration generation fails sameGeneration for every capture of this root; the
      // root's projects also get new generations and are reported.
      root.configuration = Objects.requireNonNull(configuration);
      root.configurationGeneration = ++clock;
      for (var project : projects.values()) {
        if (project.id.workspaceRoot().equals(root.id)) {
          project.generation = ++clock;
          affected.add(project.id);
        }
      }
    }
    invalidated.accept(Set.copyOf(affected));
  }

  /// Explicitly authorizes one root-local file or no-authority in-memory source as a project entry.
  public void registerEntry(URI rootId, URI entry, boolean singleJob) {
    Set<ProjectResolver.ProjectId> affected;
    synchronized (this) {
      checkOpen();
      var root = requireRoot(rootId);
      entry = DocumentStore.identity(entry);
      // The entry is passed as the active document, so an in-memory source with scheme "untitled"
      // or "memory" is permitted through the policy's memory set.
      if (!policy(root, entry).permits(entry)) {
        throw new IllegalArgumentException("SOURCE_OUTSIDE_POLICY");
      }
      if (root.explicitEntries.size() >= 64) {
        throw new IllegalArgumentException("ENTRY_REGISTRATION_LIMIT");
      }
      // Adding an equal registration again changes nothing and sends no notification.
      if (!root.explicitEntries.add(
          new SourceOwnershipIndex.EntryRegistration(entry, singleJob))) {
        return;
      }
      // The epoch bump makes in-flight captures of this root stale. Clearing the fingerprint stops
      // the next capture from comparing against ownership recorded before the registration.
      root.sourceEpoch++;
      root.ownerGeneration = ++clock;
      root.ownerFingerprint = null;
      affected = new LinkedHashSet<>();
      for (var project : projects.values()) {
        if (project.id.workspaceRoot().equals(root.id)) {
          project.generation = ++clock;
          affected.add(project.id);
        }
      }
    }
    invalidated.accept(Set.copyOf(affected));
  }

  /// Whether an explicit source registration owns the document.
  public synchronized boolean isRegisteredEntry(URI source) {
    var id = DocumentStore.identity(source);
    return roots.values().stream()
        .anyMatch(root -> root.explicitEntries.stream().anyMatch(entry -> entry.documentId().equals(id)));
  }

  /// Invalidates every context sharing the immutable catalog.
  public void onCatalogChanged() {
    Set<ProjectResolver.ProjectId> affected;
    synchronized (this) {
      checkOpen();
      // Every cached project shares the one catalog, so all of them, in all roots, get new
      // generations.
      affected = new LinkedHashSet<>(projects.keySet());
      for (var project : projects.values()) {
        project.generation = ++clock;
      }
    }
    invalidated.accept(Set.copyOf(affected));
  }

  /// Conservatively invalidates known projects reachable from ordinary include evidence.
  public void onSourcesChanged(Set<URI> changed) {
    var affected = new LinkedHashSet<ProjectResolver.ProjectId>();
    synchronized (this) {
      // Once closed, changes are ignored rather than rejected, unlike the methods that call
      // checkOpen.
      if (closed) {
        return;
      }
      for (var root : roots.values()) {
        // No active document is given, so the policy permits no in-memory sources; the
        // project-document check below covers those.
        var policy = policy(root, null);
        var relevant =
            changed.stream()
                .map(DocumentStore::identity)
                .filter(
                    id ->
                        policy.permits(id)
                            || projects.values().stream()
                                .anyMatch(
                                    project ->
                                        project.id.workspaceRoot().equals(root.id)
                                            && project.request.documentId().equals(id)))
                .toList();
        if (relevant.isEmpty()) {
          continue;
        }
        // Bumped even when no cached project is affected below, so any capture of this root that
        // is still running fails its epoch check.
        root.sourceEpoch++;
        var entryChanged =
            relevant.stream()
                .anyMatch(
                    id ->
                        conventionalEntry(id)
                            || root.explicitEntries.stream().anyMatch(entry -> entry.documentId().equals(id)));
        var ownershipAffected =
            entryChanged
                || projects.values().stream()
                    .anyMatch(
                        project ->
                            project.id.workspaceRoot().equals(root.id)
                                && (project.dependencies.isEmpty()
                                    || relevant.stream()
                                        .anyMatch(
                                            id ->
                                                project.dependencies.contains(id)
                                                    || project.request.documentId().equals(id))));
        if (!ownershipAffected) {
          continue;
        }
        root.ownerGeneration = ++clock;
        // Cleared so that the next capture sets a new baseline instead of comparing against stale
        // evidence.
        root.ownerFingerprint = null;
        for (var project : projects.values()) {
          if (project.id.workspaceRoot().equals(root.id)
              && (entryChanged
                  || project.dependencies.isEmpty()
                  || relevant.stream()
                      .anyMatch(
                          id -> project.dependencies.contains(id) || project.request.documentId().equals(id)))) {
            project.generation = ++clock;
            affected.add(project.id);
          }
        }
      }
    }
    invalidated.accept(Set.copyOf(affected));
  }

  /// Captures and caches the immediately owning project.
  public WorkspaceCapture capture(ProjectResolver.ProjectRequest original, CancellationToken cancellation) {
    return capture(original, false, cancellation);
  }

  /// Captures a source together with one owning project, preferring a conventional entry of the
  /// root and then an explicitly registered entry. Without any owner the source stays syntax-only.
  public WorkspaceCapture captureSource(ProjectResolver.ProjectRequest original, CancellationToken cancellation) {
    return capture(original, true, cancellation);
  }

  /**
   * Runs in three phases: copy root state under the lock, resolve and read sources without it,
   * then lock again to confirm the root, configuration, epoch and catalog are unchanged before
   * caching. Every stale outcome throws CancellationException("STALE_CAPTURE").
   */
  private WorkspaceCapture capture(
      ProjectResolver.ProjectRequest original,
      boolean sourceQuery,
      CancellationToken cancellation) {
    RootState root;
    long rootGeneration;
    long sourceEpoch;
    Set<SourceOwnershipIndex.EntryRegistration> explicitEntries;
    Configuration configuration;
    SourceRepository.ReadPolicy policy;
    CatalogRepository.CatalogSnapshot catalog;
    // The RootState object itself is kept so that the later identity check catches a root that was
    // removed and added again.
    synchronized (this) {
      checkOpen();
      root = requireRoot(original.workspaceRoot());
      rootGeneration = root.configurationGeneration;
      sourceEpoch = root.sourceEpoch;
      explicitEntries = Set.copyOf(root.explicitEntries);
      configuration = root.configuration;
      policy =
          policy(root, original.documentId());
      catalog = catalogs.snapshot();
    }
    // Rebuilt with the canonical root id and the policy's excluded roots, replacing any values the
    // caller supplied.
    var request =
        new ProjectResolver.ProjectRequest(
            root.id,
            original.documentId(),
            original.singleJob(),
            policy.excludedRoots(),
            original.requestedSources());
    var overlay = documents.capture();
    var view = new SourceView(root.repository, policy, overlay);
    var resolutionRequest = request;
    // The source is neither a conventional entry nor registered, so an owner is looked for. A
    // root-level settings.gretl sorts first, other settings files before job.groovy files, then
    // URIs sort by text. If none is found, the first registered entry by URI text is used. With
    // no owner at all the source is parsed alone.
    if (sourceQuery
        && !conventionalEntry(request.documentId())
        && explicitEntries.stream().noneMatch(entry -> entry.documentId().equals(request.documentId()))) {
      var listing =
          view.listProjectEntries(root.id, SourceRepository.ScanBudget.defaults(), cancellation);
      var anchor =
          listing.entries().stream()
              .filter(WorkspaceManager::conventionalEntry)
              .sorted(
                  Comparator.comparing((URI id) -> !id.equals(SourceUris.child(root.id, "settings.gretl")))
                      .thenComparing(id -> !id.getPath().endsWith("/settings.gretl"))
                      .thenComparing(URI::toString))
              .findFirst();
      if (anchor.isPresent()) {
        resolutionRequest =
            new ProjectResolver.ProjectRequest(
                root.id, anchor.get(), false, policy.excludedRoots(), request.requestedSources());
      } else if (!explicitEntries.isEmpty()) {
        var registration =
            explicitEntries.stream()
                .sorted(Comparator.comparing(entry -> entry.documentId().toString()))
                .findFirst()
                .orElseThrow();
        resolutionRequest =
            new ProjectResolver.ProjectRequest(
                root.id,
                registration.documentId(),
                registration.singleJob(),
                policy.excludedRoots(),
                request.requestedSources());
      } else {
        resolutionRequest = null;
      }
    } else if (sourceQuery
        && explicitEntries.stream()
            .anyMatch(
                entry -> entry.documentId().equals(request.documentId()) && entry.singleJob())) {
      resolutionRequest =
          new ProjectResolver.ProjectRequest(
              root.id, request.documentId(), true, policy.excludedRoots(), request.requestedSources());
    }
    // Without an owner, the source is parsed alone by the static syntaxOnly.
    var active =
        resolutionRequest == null
            ? syntaxOnly(request, view, cancellation)
            : new ProjectResolver().resolve(resolutionRequest, view, cancellation);
    // Reading the queried source records its version in the view, so the frozen snapshot and
    // sourcesCurrent also cover it when owner resolution did not read it.
    if (sourceQuery) {
      view.read(original.documentId(), cancellation);
    }
    // Ownership is computed for the original document, not for the chosen owner anchor.
    var acquiredOwnership =
        new SourceOwnershipIndex()
            .captureOwners(request, active, view, explicitEntries, sourceEpoch, cancellation);
    var resolved = active.withSources(view.freeze());
    // Checks disk state outside the lock, before the second locked phase.
    if (!sourcesCurrent(resolved.sources(), policy, root.repository, cancellation)) {
      throw new CancellationException("STALE_CAPTURE");
    }
    // A one-element array because the lambda passed to ifUnchanged cannot assign a local variable.
    WorkspaceCapture[] captured = new WorkspaceCapture[1];
    var evicted = new LinkedHashSet<ProjectResolver.ProjectId>();
    boolean currentSources;
    synchronized (this) {
      checkOpen();
      // An identity check, not equals, because a root that was removed and added again is a new
      // RootState.
      if (roots.get(root.id) != root
          || root.configurationGeneration != rootGeneration
          || root.sourceEpoch != sourceEpoch
          || catalogs.snapshot().generation() != catalog.generation()) {
        throw new CancellationException("STALE_CAPTURE");
      }
      var fingerprint = ownershipFingerprint(acquiredOwnership, resolved.sources());
      // Changed ownership evidence gives the root a new owner generation and bumps every one of
      // its projects, which are reported as evicted.
      if (root.ownerFingerprint != null && !root.ownerFingerprint.equals(fingerprint)) {
        root.ownerGeneration = ++clock;
        for (var project : projects.values()) {
          if (project.id.workspaceRoot().equals(root.id)) {
            project.generation = ++clock;
            evicted.add(project.id);
          }
        }
      }
      root.ownerFingerprint = fingerprint;
      // The ownership is stamped with the root's current owner generation, which sameGeneration
      // later compares.
      var ownership = acquiredOwnership.withGeneration(root.ownerGeneration);
      // The capture is created and cached only inside this callback. If the store reports changed
      // buffers, captured[0] stays null and the STALE_CAPTURE below is thrown.
      currentSources =
          documents.ifUnchanged(
              resolved.sources().buffers(),
              id -> policy.permits(id) && resolved.sources().versions().containsKey(id),
              () -> {
                var canonicalRequest =
                    new ProjectResolver.ProjectRequest(
                        root.id,
                        resolved.id().anchor(),
                        resolved.id().singleJob(),
                        policy.excludedRoots(),
                        request.requestedSources());
                // Keyed by the resolved project id, which can differ from the queried document
                // when an owner anchor was chosen. An existing state keeps its generation; a new
                // one gets a fresh clock value.
                var state =
                    projects.computeIfAbsent(
                        resolved.id(), id -> new ProjectState(id, canonicalRequest, ++clock));
                state.request = canonicalRequest;
                state.sourceQuery = sourceQuery;
                state.dependencies = Set.copyOf(resolved.sources().versions().keySet());
                captured[0] =
                    new WorkspaceCapture(
                        serverInstance,
                        state.generation,
                        rootGeneration,
                        digest(configuration, policy),
                        configuration,
                        catalog,
                        resolved,
                        policy,
                        ownership);
                // computeIfAbsent has just moved this project to the end, so eviction removes the
                // least recently used other entries.
                while (projects.size() > 64) {
                  var oldest = projects.keySet().iterator().next();
                  projects.remove(oldest);
                  evicted.add(oldest);
                }
              });
    }
    // Projects given new generations are reported even when the capture itself is stale.
    if (!evicted.isEmpty()) {
      invalidated.accept(Set.copyOf(evicted));
    }
    if (!currentSources) {
      throw new CancellationException("STALE_CAPTURE");
    }
    return captured[0];
  }

  /// Selects a known owning context that contains the captured source snapshot.
  public WorkspaceCapture inContext(WorkspaceCapture capture, ProjectResolver.ProjectId id) {
    var evicted = new LinkedHashSet<ProjectResolver.ProjectId>();
    WorkspaceCapture selected;
    synchronized (this) {
      if (!sameGeneration(capture)) {
        throw new CancellationException("STALE_CAPTURE");
      }
      var project = capture.ownership().projects().get(id);
      if (project == null) {
        throw new IllegalArgumentException("SOURCE_CONTEXT_UNKNOWN");
      }
      var request =
          new ProjectResolver.ProjectRequest(
              id.workspaceRoot(), id.anchor(), id.singleJob(), capture.readPolicy().excludedRoots());
      // An existing state keeps its generation, so the result is current only while that project's
      // generation is unchanged.
      var state = projects.computeIfAbsent(id, key -> new ProjectState(key, request, ++clock));
      state.sourceQuery = true;
      state.dependencies = Set.copyOf(capture.project().sources().versions().keySet());
      selected =
          new WorkspaceCapture(
              capture.serverInstance(),
              state.generation,
              capture.rootConfigurationGeneration(),
              capture.configurationDigest(),
              capture.configuration(),
              capture.catalog(),
              project.withSources(capture.project().sources()),
              capture.readPolicy(),
              capture.ownership());
      while (projects.size() > 64) {
        var oldest = projects.keySet().iterator().next();
        projects.remove(oldest);
        evicted.add(oldest);
      }
    }
    if (!evicted.isEmpty()) {
      invalidated.accept(Set.copyOf(evicted));
    }
    return selected;
  }

  /// Creates a fresh immutable syntax-only branch, then caches it as a source snapshot.
  public WorkspaceCapture syntaxOnly(
      WorkspaceCapture capture, URI source, CancellationToken cancellation) {
    // The frozen sources act as the repository, so only already captured data is visible.
    var original = capture.project().sources();
    var view =
        new SourceView(
            original,
            capture.readPolicy(),
            new DocumentStore.BufferCapture(0L, original.buffers()));
    var request =
        new ProjectResolver.ProjectRequest(
            capture.project().id().workspaceRoot(), source, false, capture.readPolicy().excludedRoots());
    // Parsing uses only the buffers already captured, under buffer revision zero, and does not read
    // the disk again.
    var project = syntaxOnly(request, view, cancellation).withSources(original);
    synchronized (this) {
      var state =
          projects.computeIfAbsent(project.id(), id -> new ProjectState(id, request, ++clock));
      state.sourceQuery = true;
      state.dependencies = Set.copyOf(original.versions().keySet());
      return new WorkspaceCapture(
          capture.serverInstance(),
          state.generation,
          capture.rootConfigurationGeneration(),
          capture.configurationDigest(),
          capture.configuration(),
          capture.catalog(),
          project,
          capture.readPolicy(),
          capture.ownership());
    }
  }

  /**
   * The project is anchored at the document itself and its directory is the document's parent.
   * An unreadable source gives an empty document map instead of an error.
   */
  private static ProjectResolver.ResolvedProject syntaxOnly(
      ProjectResolver.ProjectRequest request,
      SourceView view,
      CancellationToken cancellation) {
    var read = view.read(request.documentId(), cancellation);
    var documents = new LinkedHashMap<URI, SyntaxModel.ParsedDocument>();
    read.source().ifPresent(source -> documents.put(request.documentId(), new GretlDocumentParser().parse(source)));
    return new ProjectResolver.ResolvedProject(
        new ProjectResolver.ProjectId(request.workspaceRoot(), request.documentId()),
        SourceUris.parent(request.documentId()),
        null,
        false,
        List.of(),
        List.of(),
        List.of(),
        documents,
        view.freeze(),
        false,
        null,
        IncludeModel.IncludeClosure.empty());
  }

  /**
   * Requires the slash, so /w/a/job.groovy matches but /w/a/myjob.groovy does not. URIs without a
   * path, such as opaque ones, never match.
   */
  private static boolean conventionalEntry(URI id) {
    return id.getPath() != null
        && (id.getPath().endsWith("/job.groovy") || id.getPath().endsWith("/settings.gretl"));
  }

  /// Recaptures the exact source-composition rule of a known project.
  public WorkspaceCapture capture(
      ProjectResolver.ProjectId id, CancellationToken cancellation) {
    ProjectResolver.ProjectRequest request;
    boolean sourceQuery;
    synchronized (this) {
      checkOpen();
      var project = Objects.requireNonNull(projects.get(id), "PROJECT_NOT_CAPTURED");
      request = project.request;
      sourceQuery = project.sourceQuery;
    }
    return capture(request, sourceQuery, cancellation);
  }

  /// Verifies disk, buffer incarnation, root configuration, exact catalog, and identity.
  public boolean isCurrent(WorkspaceCapture capture, CancellationToken cancellation) {
    RootState root;
    synchronized (this) {
      if (!sameGeneration(capture)) {
        return false;
      }
      root = roots.get(capture.project().id().workspaceRoot());
    }
    if (!sourcesCurrent(capture.project().sources(), capture.readPolicy(), root.repository, cancellation)) {
      return false;
    }
    synchronized (this) {
      return sameGeneration(capture)
          && documents.ifUnchanged(
              capture.project().sources().buffers(),
              id -> capture.readPolicy().permits(id) && capture.project().sources().versions().containsKey(id),
              () -> {});
    }
  }

  /// Runs publication only after the current capture survives buffer-publication serialization.
  public boolean publishIfCurrent(
      WorkspaceCapture capture, Runnable publish, CancellationToken cancellation) {
    if (!isCurrent(capture, cancellation)) {
      return false;
    }
    synchronized (this) {
      return sameGeneration(capture)
          && documents.ifUnchanged(
              capture.project().sources().buffers(),
              id -> capture.readPolicy().permits(id) && capture.project().sources().versions().containsKey(id),
              publish);
    }
  }

  /// Semantic-generation guard for an unchanged capture.
  public synchronized boolean sameGeneration(WorkspaceCapture capture) {
    if (closed || !serverInstance.equals(capture.serverInstance())) {
      return false;
    }
    var root = roots.get(capture.project().id().workspaceRoot());
    var project = projects.get(capture.project().id());
    return root != null
        && project != null
        && project.generation == capture.generation()
        && root.configurationGeneration == capture.rootConfigurationGeneration()
        && (capture.ownership().generation() < 0
            || root.ownerGeneration == capture.ownership().generation())
        && catalogs.snapshot().generation() == capture.catalog().generation()
        && digest(root.configuration, policy(root, project.request.documentId())).equals(
            capture.configurationDigest())
        && documents.ifUnchanged(
            capture.project().sources().buffers(),
            id -> capture.readPolicy().permits(id) && capture.project().sources().versions().containsKey(id),
            () -> {});
  }

  /// Whether a project currently has cached evidence.
  public synchronized boolean containsProject(ProjectResolver.ProjectId id) {
    return !closed && projects.containsKey(id);
  }

  /// Whether a project recaptured during its request still owns the current cache entry.
  public synchronized boolean isProjectGenerationCurrent(
      ProjectResolver.ProjectId id, long generation) {
    // Returns false for an evicted project even when the generation matches.
    var state = projects.get(id);
    return !closed && state != null && state.generation == generation;
  }

  /// Whether the canonical identity is a registered workspace root.
  public synchronized boolean containsRoot(URI id) {
    return !closed && roots.containsKey(SourceUris.directoryIdentity(id));
  }

  /**
   * Builds a fresh view over the repository and the current buffers. Each recorded source must
   * still have the same stamp and buffer incarnation; an unavailable source (null stamp) must also
   * keep the same unavailable code. Recorded entry listings, include-path listings and traversal
   * checks are then repeated and compared with equals. The first mismatch returns false.
   */
  private boolean sourcesCurrent(
      SourceView.SnapshotSources expected,
      SourceRepository.ReadPolicy policy,
      SourceRepository repository,
      CancellationToken cancellation) {
    var current = new SourceView(repository, policy, documents.capture());
    for (var entry : expected.versions().entrySet()) {
      cancellation.check();
      current.read(entry.getKey(), cancellation);
      var actual = current.version(entry.getKey());
      var previous = entry.getValue();
      if (actual == null
          || !Objects.equals(previous.stamp(), actual.stamp())
          || !Objects.equals(previous.bufferIncarnation(), actual.bufferIncarnation())) {
        return false;
      }
      if (previous.stamp() == null
          && !Objects.equals(previous.unavailableCode(), actual.unavailableCode())) {
        return false;
      }
    }
    for (var expectedListing : expected.listings().entrySet()) {
      if (!expectedListing
          .getValue()
          .equals(current.listProjectEntries(
              expectedListing.getKey().root(), expectedListing.getKey().budget(), cancellation))) {
        return false;
      }
    }
    for (var expectedListing : expected.pathListings().entrySet()) {
      if (!expectedListing
          .getValue()
          .equals(current.listIncludePaths(expectedListing.getKey(), cancellation))) {
        return false;
      }
    }
    for (var expectedTraversal : expected.traversals().entrySet()) {
      if (!expectedTraversal
          .getValue()
          .equals(current.checkIncludeTraversal(expectedTraversal.getKey(), cancellation))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Roots nested inside this root are excluded from it. Example: with roots /w and /w/sub, the
   * policy for /w excludes /w/sub and the policy for /w/sub excludes nothing. Only an active
   * document whose scheme is "untitled" or "memory" is added to the memory set.
   */
  private SourceRepository.ReadPolicy policy(RootState root, URI active) {
    var excluded =
        roots.keySet().stream()
            .filter(id -> !id.equals(root.id) && SourceUris.contains(root.id, id))
            .toList();
    var memory = active != null && Set.of("untitled", "memory").contains(active.getScheme());
    return new SourceRepository.ReadPolicy(
        root.id, 1024 * 1024, true, excluded, memory ? Set.of(active) : Set.of());
  }

  /**
   * Bumps configuration generations and project generations but leaves owner generations and
   * fingerprints unchanged.
   */
  private Set<ProjectResolver.ProjectId> invalidateOwnership() {
    var ids = new LinkedHashSet<ProjectResolver.ProjectId>();
    for (var root : roots.values()) {
      root.configurationGeneration = ++clock;
    }
    for (var project : projects.values()) {
      project.generation = ++clock;
      ids.add(project.id);
    }
    return Set.copyOf(ids);
  }

  private RootState requireRoot(URI id) {
    var root = roots.get(SourceUris.directoryIdentity(id));
    if (root == null) {
      throw new IllegalArgumentException("WORKSPACE_ROOT_NOT_REGISTERED");
    }
    return root;
  }

  /**
   * Hashes the completeness flag, the sorted application ids, the versions of sources that either
   * have applications or are a project's settings file, and the inventory. Sorting keeps the
   * fingerprint independent of map order.
   */
  private static String ownershipFingerprint(
      SourceOwnershipIndex.OwnershipSnapshot ownership, SourceView.SnapshotSources sources) {
    var text = new StringBuilder(Boolean.toString(ownership.complete()));
    ownership
        .applications()
        .values()
        .stream()
        .flatMap(Collection::stream)
        .map(application -> application.id().toString())
        .sorted()
        .forEach(value -> append(text, value));
    sources
        .versions()
        .entrySet()
        .stream()
        .filter(
            entry ->
                ownership.applications().containsKey(entry.getKey())
                    || ownership
                        .projects()
                        .values()
                        .stream()
                        .anyMatch(project -> entry.getKey().equals(project.settingsId())))
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry -> {
              append(text, entry.getKey().toString());
              append(text, entry.getValue().toString());
            });
    append(text, ownership.inventory().toString());
    return CatalogJsonCodec.hash(
        text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Options pass through a TreeMap so their order does not matter. Example: language "en" with
   * options {b=2, a=1} and no excluded roots hashes the text "2:en1:a1:11:b1:2".
   */
  private static String digest(
      Configuration configuration, SourceRepository.ReadPolicy policy) {
    var text = new StringBuilder();
    append(text, configuration.language());
    new TreeMap<>(configuration.options())
        .forEach((key, value) -> {
          append(text, key);
          append(text, value);
        });
    policy.excludedRoots().stream().map(URI::toString).sorted().forEach(value -> append(text, value));
    return CatalogJsonCodec.hash(
        text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The length prefix keeps concatenations unambiguous: ("ab","c") gives "2:ab1:c" while
   * ("a","bc") gives "1:a2:bc".
   */
  private static void append(StringBuilder text, String value) {
    text.append(value.length()).append(':').append(value);
  }

  private void checkOpen() {
    if (closed) {
      throw new IllegalStateException("WORKSPACE_CLOSED");
    }
  }

  /**
   * Later calls return immediately. Project ids are copied before the cache is cleared so that
   * they can still be reported. The store hook is detached and every document in the store's
   * current capture is closed outside the lock, and the listener is then replaced by a no-op.
   */
  @Override
  public void close() {
    Set<ProjectResolver.ProjectId> affected;
    synchronized (this) {
      if (closed) {
        return;
      }
      affected = Set.copyOf(projects.keySet());
      closed = true;
      projects.clear();
      roots.clear();
    }
    documents.onChange(id -> {});
    for (var id : documents.capture().documents().keySet()) {
      documents.close(id);
    }
    invalidated.accept(affected);
    invalidated = ids -> {};
  }
}
