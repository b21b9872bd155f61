/*
 * Resolves which job scripts, settings file and other sources make up the project around one
 * document, and captures what was read into a frozen snapshot. resolve first searches upward from
 * the document for a settings.gretl within the workspace root. If it finds one, the settings'
 * includes name job.groovy files under its directory; if not, the document itself is the only job.
 * The job list then goes to the include resolver. After that, include-completion directories,
 * templated SQL files and requested sources are read through the same SourceView before it is
 * frozen. Most shortfalls become ProjectProblem entries and lower the complete flag instead of
 * failing the call.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.language.ProjectNameRules;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.EffectiveOptions;
import ch.so.agi.gretl.tooling.syntax.IncludeCompletionSite;
import ch.so.agi.gretl.tooling.syntax.SettingsDocumentParser;
import ch.so.agi.gretl.tooling.syntax.SqlSourceSyntax;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ProjectResolver {
    /**
     * Identifies a project by workspace root and anchor: the settings file when one was found,
     * otherwise the document. The compact constructor normalizes both URIs, so an id from either
     * constructor holds identities rather than raw request URIs.
     */
    public record ProjectId(URI workspaceRoot, URI anchor, boolean singleJob) {
        public ProjectId {
            workspaceRoot = SourceUris.directoryIdentity(workspaceRoot);
            anchor = DocumentStore.identity(anchor);
        }
        /**
         * Two-argument form, for a project that is not in single-job mode.
         */
        public ProjectId(URI root, URI anchor) { this(root, anchor, false); }
    }

    public record ProjectRequest(URI workspaceRoot, URI documentId, boolean singleJob,
            List<URI> excludedRoots, List<URI> requestedSources) {
        /**
         * Normalizes every URI, drops duplicate requested sources after normalization, and rejects
         * more than 32. For example, 40 requested URIs that collapse to 32 distinct identities
         * pass, while 33 distinct ones throw.
         */
        public ProjectRequest {
            workspaceRoot = SourceUris.directoryIdentity(workspaceRoot);
            documentId = DocumentStore.identity(documentId);
            excludedRoots = excludedRoots.stream().map(SourceUris::directoryIdentity).toList();
            requestedSources = requestedSources.stream().map(DocumentStore::identity).distinct().toList();
            if (requestedSources.size() > 32) throw new IllegalArgumentException("SOURCE_REQUEST_LIMIT");
        }
        public ProjectRequest(URI root, URI id, boolean singleJob, List<URI> excludedRoots) {
            this(root, id, singleJob, excludedRoots, List.of());
        }
        public ProjectRequest(URI root, URI id) { this(root, id, false, List.of(), List.of()); }
    }

    public record JobSource(ProjectNameRules scope, URI documentId) {}
    public record RelatedSource(URI documentId, TextSpan span) {}
    /**
     * The span is null for problems about a whole document. error is false for warning-level
     * problems such as limits.
     */
    public record ProjectProblem(String code, URI documentId, TextSpan span, boolean error,
            List<TextSpan> related, List<RelatedSource> relatedSources) {
        public ProjectProblem(String code, URI documentId, TextSpan span, boolean error, List<TextSpan> related) {
            this(code, documentId, span, error, related, List.of());
        }
        /**
         * List.copyOf throws NullPointerException on a null list or element, so callers pass
         * List.of() when nothing is related.
         */
        public ProjectProblem { related = List.copyOf(related); relatedSources = List.copyOf(relatedSources); }
    }
    public record ResolvedProject(ProjectId id, URI directory, URI settingsId, boolean projectMode,
            List<JobSource> jobs, List<SettingsDocumentParser.SettingName> defaultTargets,
            List<ProjectProblem> problems, Map<URI, SyntaxModel.ParsedDocument> documents,
            SourceView.SnapshotSources sources, boolean complete,
            SettingsDocumentParser.SettingsDocument settings,
            IncludeModel.IncludeClosure includeClosure) {
        /**
         * The shorter forms leave settings null and derive the include closure locally from jobs
         * and documents.
         */
        public ResolvedProject(ProjectId id, URI directory, URI settingsId, boolean projectMode,
                List<JobSource> jobs, List<SettingsDocumentParser.SettingName> defaultTargets,
                List<ProjectProblem> problems, Map<URI, SyntaxModel.ParsedDocument> documents,
                SourceView.SnapshotSources sources, boolean complete) {
            this(id, directory, settingsId, projectMode, jobs, defaultTargets, problems, documents, sources, complete,
                    null, IncludeModel.localClosure(id, jobs, documents));
        }
        public ResolvedProject(ProjectId id, URI directory, URI settingsId, boolean projectMode,
                List<JobSource> jobs, List<SettingsDocumentParser.SettingName> defaultTargets,
                List<ProjectProblem> problems, Map<URI, SyntaxModel.ParsedDocument> documents,
                SourceView.SnapshotSources sources, boolean complete,
                SettingsDocumentParser.SettingsDocument settings) {
            this(id, directory, settingsId, projectMode, jobs, defaultTargets, problems, documents, sources,
                    complete, settings, IncludeModel.localClosure(id, jobs, documents));
        }
        /**
         * Jobs, targets, problems and documents become unmodifiable copies; the snapshot, settings
         * and closure are stored as given.
         */
        public ResolvedProject {
            jobs = List.copyOf(jobs); defaultTargets = List.copyOf(defaultTargets);
            problems = List.copyOf(problems); documents = Map.copyOf(documents);
        }
        /**
         * Only the snapshot is replaced; the include closure is carried over, not recomputed from
         * the new sources.
         */
        public ResolvedProject withSources(SourceView.SnapshotSources captured) {
            return new ResolvedProject(id, directory, settingsId, projectMode, jobs, defaultTargets,
                    problems, documents, captured, complete, settings, includeClosure);
        }
    }

    /**
     * A document with the untitled or memory scheme is passed as the only explicit source in the
     * read policy. Any other scheme gets an empty explicit set.
     */
    public ResolvedProject resolve(ProjectRequest request, SourceRepository repository,
            DocumentStore.BufferCapture overlay, CancellationToken cancellation) {
        Set<URI> explicit = Set.of("untitled", "memory").contains(request.documentId().getScheme())
                ? Set.of(request.documentId()) : Set.of();
        SourceRepository.ReadPolicy policy = new SourceRepository.ReadPolicy(request.workspaceRoot(),
                1024 * 1024, true, request.excludedRoots(), explicit);
        SourceView view = new SourceView(repository, policy, overlay);
        return resolve(request, view, cancellation);
    }

    /**
     * Starts with a fresh insertion-ordered document map, which is handed to the include resolver
     * and later read for parsed documents.
     */
    public ResolvedProject resolve(ProjectRequest request, SourceView view, CancellationToken cancellation) {
        return resolve(request, view, new LinkedHashMap<>(), cancellation);
    }

    ResolvedProject resolve(ProjectRequest request, SourceView view,
            Map<URI, SyntaxModel.ParsedDocument> documents, CancellationToken cancellation) {
        var problems = new ArrayList<ProjectProblem>();
        URI settings = null;
        // dir starts at the document's parent and is reused as the loop cursor, so after the loop
        // it points at the first directory not probed.
        URI dir = SourceUris.parent(request.documentId());
        boolean lookupLimited = false;
        // Single-job requests and URIs without a path skip settings discovery, leaving the
        // document as its own project.
        if (!request.singleJob() && request.documentId().getPath() != null) {
            // A settings document requested directly is its own anchor, with no probing.
            if (request.documentId().getPath().endsWith("/settings.gretl")) settings = request.documentId();
            else {
                int depth;
                // Walks up at most 32 directories and never above the workspace root.
                for (depth = 0; dir != null && depth < 32 && within(request.workspaceRoot(), dir);
                        depth++, dir = SourceUris.parent(dir)) {
                    cancellation.check();
                    URI probe = SourceUris.child(dir, "settings.gretl");
                    SourceRepository.SourceRead read = view.read(probe, cancellation);
                    // A settings file that exists, or that fails for any reason other than being
                    // missing, anchors the project. An unreadable settings file is therefore
                    // reported later instead of being passed over in favour of an outer one.
                    if (read.source().isPresent() || read.issues().stream().anyMatch(
                            i -> !i.code().equals("SOURCE_MISSING"))) { settings = probe; break; }
                    // Stops right after probing the workspace root itself.
                    if (sameDirectory(dir, request.workspaceRoot())) break;
                }
                // Reached only without a break after 32 probes. Example: a document 40 directories
                // below the root probes 32 ancestors and leaves dir still inside the root, so the
                // lookup is reported as limited at warning level.
                if (settings == null && depth >= 32 && dir != null && within(request.workspaceRoot(), dir)) {
                    lookupLimited = true;
                    problems.add(new ProjectProblem("PROJECT_DEPTH_LIMIT", request.documentId(), null, false, List.of()));
                }
            }
        }
        var jobs = new ArrayList<JobSource>();
        var defaults = new ArrayList<SettingsDocumentParser.SettingName>();
        // complete starts false when the upward search was cut short, and from here on it is only
        // ever lowered.
        boolean complete = !lookupLimited;
        SettingsDocumentParser.SettingsDocument settingsDocument = null;
        // The project directory is the settings file's directory, or else the document's own
        // directory. The workspace root is the fallback when the URI has no parent.
        URI projectDirectory = settings == null ? SourceUris.parent(request.documentId()) : SourceUris.parent(settings);
        if (projectDirectory == null) projectDirectory = request.workspaceRoot();
        if (settings != null) {
            SourceRepository.SourceRead read = view.read(settings, cancellation);
            // The settings file is a required entry, so a plain miss becomes the error
            // PROJECT_ENTRY_MISSING.
            if (read.source().isEmpty()) { sourceProblem(settings, read, true, problems); complete = false; }
            else {
                SettingsDocumentParser.SettingsDocument parsed =
                        new SettingsDocumentParser().parse(read.source().orElseThrow(), cancellation);
                settingsDocument = parsed;
                defaults.addAll(parsed.defaults());
                complete &= parsed.complete();
                // Parser problems are re-anchored to the settings URI. Codes ending in LIMIT stay
                // warnings; all others become errors.
                for (var p : parsed.problems()) problems.add(new ProjectProblem(
                        p.code(), settings, p.span(), !p.code().endsWith("LIMIT"), p.related()));
                // A job.groovy beside settings.gretl is the root job. Its absence is normal, but
                // any other read issue is reported as a warning and marks the result incomplete.
                URI rootJob = SourceUris.child(projectDirectory, "job.groovy");
                SourceRepository.SourceRead rootRead = view.read(rootJob, cancellation);
                if (rootRead.source().isPresent()) jobs.add(new JobSource(ProjectNameRules.root(), rootJob));
                else if (rootRead.issues().stream().anyMatch(i -> !i.code().equals("SOURCE_MISSING"))) {
                    sourceProblem(rootJob, rootRead, false, problems); complete = false;
                }
                for (SettingsDocumentParser.SettingName include : parsed.includes()) {
                    cancellation.check();
                    // Example: an include whose scope has segments a and b maps to a/b/job.groovy
                    // under the project directory.
                    ProjectNameRules scope = ProjectNameRules.parseQualified(include.canonical());
                    URI file = SourceUris.child(projectDirectory, String.join("/", scope.segments()) + "/job.groovy");
                    // Includes with more than 32 segments are skipped with a warning before any
                    // read.
                    if (scope.segments().size() > 32) {
                        problems.add(new ProjectProblem("PROJECT_DEPTH_LIMIT", settings,
                                include.literal().token(), false, List.of()));
                        complete = false;
                        continue;
                    }
                    boolean ambiguous = false;
                    // Each directory between the job file and the project directory, excluding the
                    // project directory, is checked for its own settings.gretl; for a/b this
                    // probes a/b and then a. A settings file there, or one that cannot be read
                    // cleanly, makes ownership of the job ambiguous, so the include is not loaded.
                    URI ancestor = SourceUris.parent(file);
                    for (int depth = 0; ancestor != null && !sameDirectory(ancestor, projectDirectory) && depth < 32;
                            depth++, ancestor = SourceUris.parent(ancestor)) {
                        SourceRepository.SourceRead nested = view.read(
                                SourceUris.child(ancestor, "settings.gretl"), cancellation);
                        if (nested.source().isPresent()) { ambiguous = true; break; }
                        if (nested.issues().stream().anyMatch(i -> !i.code().equals("SOURCE_MISSING"))) {
                            sourceProblem(SourceUris.child(ancestor, "settings.gretl"), nested, false, problems);
                            ambiguous = true; break;
                        }
                    }
                    if (ambiguous) {
                        problems.add(new ProjectProblem("PROJECT_OWNERSHIP_AMBIGUOUS", settings,
                                include.literal().token(), false, List.of()));
                        complete = false;
                    } else {
                        // A missing included job is required and is reported on the settings file
                        // at the include's token.
                        SourceRepository.SourceRead entry = view.read(file, cancellation);
                        if (entry.source().isPresent()) jobs.add(new JobSource(scope, file));
                        else { sourceProblem(settings, include.literal().token(), entry, true, problems); complete = false; }
                    }
                }
                // A settings file that yields no jobs is an error only if nothing had already made
                // the result incomplete; otherwise it is a warning alongside the earlier problems.
                if (jobs.isEmpty()) {
                    problems.add(new ProjectProblem("PROJECT_EMPTY", settings, null, complete, List.of()));
                    complete = false;
                }
            }
        } else {
            // Without settings, the document itself is the single root job and must be readable.
            SourceRepository.SourceRead read = view.read(request.documentId(), cancellation);
            if (read.source().isPresent()) jobs.add(new JobSource(ProjectNameRules.root(), request.documentId()));
            else { sourceProblem(request.documentId(), read, true, problems); complete = false; }
        }
        ProjectId projectId = new ProjectId(request.workspaceRoot(),
                settings == null ? request.documentId() : settings, request.singleJob());
        // The include resolver is handed the same documents map and problems list that end up in
        // the result.
        IncludeModel.IncludeClosure closure = new ToolingIncludeResolver(
                projectId, projectDirectory, jobs, view, documents, problems, cancellation).resolve();
        complete &= closure.sourcesComplete();
        for (IncludeModel.SourceApplication application : closure.applications()) {
            // Applications whose source document was not parsed are skipped.
            SyntaxModel.ParsedDocument parsed = documents.get(application.id().sourceDocument());
            if (parsed == null) continue;
            for (IncludeCompletionSite site : IncludeCompletionSite.in(parsed)) {
                // Candidate directories for include completion are the empty prefix plus every
                // prefix ending in a slash, capped at 16 entries. For the value "a/b/c" this
                // yields "", "a/" and "a/b/".
                var prefixes = new LinkedHashSet<String>();
                prefixes.add("");
                String value = site.value();
                for (int at = 0; at < value.length() && prefixes.size() < 16; at++) {
                    if (value.charAt(at) == '/') prefixes.add(value.substring(0, at + 1));
                }
                for (String prefix : prefixes) {
                    // A prefix that cannot form a URI throws IllegalArgumentException and is
                    // skipped.
                    try {
                        // Absolute prefixes, and prefixes with a colon, backslash or control
                        // character, are not listed.
                        if (prefix.startsWith("/") || prefix.indexOf(':') >= 0 || prefix.indexOf('\\') >= 0
                                || prefix.codePoints().anyMatch(Character::isISOControl)) continue;
                        // The candidate is resolved against the including document's directory. It
                        // must be the project directory or lie inside it, and it must be the
                        // policy root or a directory the read policy permits.
                        URI directory = SourceUris.child(SourceUris.parent(application.id().sourceDocument()), prefix);
                        if (!directory.equals(SourceUris.directoryIdentity(projectDirectory))
                                && !SourceUris.contains(projectDirectory, directory)) continue;
                        if (!directory.equals(SourceUris.directoryIdentity(view.policy().root()))
                                && !view.policy().permits(directory)) continue;
                        // A probe file name under the prefix is run through the include traversal
                        // check, and any finding rejects the directory.
                        if (!view.checkIncludeTraversal(new SourceRepository.IncludeTraversal(
                                application.id().sourceDocument(), prefix + "__completion__.groovy", projectDirectory),
                                cancellation).isEmpty()) continue;
                        // The listing happens before the view is frozen below.
                        view.listIncludePaths(directory, cancellation);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            // SQL files referenced by each declaration, and by each inner invocation that
            // EffectiveOptions marks active, are read against the application's resource base.
            for (SyntaxModel.Declaration declaration : parsed.declarations()) {
                acquireSqlFiles(declaration.operation(), declaration.fields(), application.resourceBase(),
                        view, cancellation);
                for (SyntaxModel.InnerInvocation inner : declaration.invocations()) {
                    if (EffectiveOptions.of(declaration).active(inner.span())) acquireSqlFiles(
                            inner.operation(), inner.fields(), application.resourceBase(), view, cancellation);
                }
            }
        }
        // Requested extra sources are read last; their read results are not inspected here.
        for (URI requested : request.requestedSources()) view.read(requested, cancellation);
        // Freezing ends reading through this view. A limited snapshot marks the result incomplete
        // with a warning.
        SourceView.SnapshotSources snapshot = view.freeze();
        if (snapshot.limited()) {
            complete = false;
            problems.add(new ProjectProblem("PROJECT_CAPTURE_LIMIT", request.documentId(), null, false, List.of()));
        }
        // projectMode is true exactly when a settings file anchors the project.
        return new ResolvedProject(projectId, projectDirectory, settings, settings != null, jobs, defaults,
                problems, documents, snapshot, complete, settingsDocument, closure);
    }

    /**
     * Acts only for a templated SQL operation and takes only file(...) calls with a single string
     * literal argument, such as file("x.sql"). Other argument shapes are ignored, and a null
     * resource or an invalid relative path is skipped silently.
     */
    private static void acquireSqlFiles(SyntaxModel.ValueExpression operation,
            List<SyntaxModel.FieldAssignment> fields, URI resourceBase,
            SourceView view, CancellationToken cancellation) {
        if (!(operation instanceof SyntaxModel.NameValue name) || !SqlSourceSyntax.templated(name.name())) return;
        for (SyntaxModel.ValueExpression value : SqlSourceSyntax.files(name.name(), fields)) {
            if (value instanceof SyntaxModel.CallValue call && call.name().equals("file")
                    && call.arguments().size() == 1
                    && call.arguments().getFirst() instanceof SyntaxModel.LiteralValue literal
                    && literal.value() instanceof String relative) {
                try {
                    URI resource = SourceUris.resource(resourceBase, relative);
                    if (resource != null) view.read(resource, cancellation);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * True for the root itself or for any directory that SourceUris.contains places under it.
     */
    private static boolean within(URI root, URI directory) {
        return sameDirectory(root, directory) || SourceUris.contains(root, directory);
    }

    /**
     * Compares scheme, authority and path, ignoring one trailing slash, so file:/w/a/ matches
     * file:/w/a. URIs without a path never match.
     */
    private static boolean sameDirectory(URI a, URI b) {
        String left = a.getPath(); String right = b.getPath();
        return Objects.equals(a.getScheme(), b.getScheme()) && Objects.equals(a.getAuthority(), b.getAuthority())
                && left != null && right != null && strip(left).equals(strip(right));
    }

    private static String strip(String path) { return path.endsWith("/") ? path.substring(0, path.length() - 1) : path; }

    /**
     * Variant without a span, for problems about a whole document.
     */
    private static void sourceProblem(URI id, SourceRepository.SourceRead read, boolean required,
            List<ProjectProblem> problems) {
        sourceProblem(id, null, read, required, problems);
    }

    /**
     * The first read issue decides the code, with SOURCE_UNAVAILABLE when there is none. Only a
     * required source that is plainly missing becomes the error PROJECT_ENTRY_MISSING; every other
     * case is the warning PROJECT_SOURCE_NOT_INSPECTED.
     */
    private static void sourceProblem(URI id, TextSpan span, SourceRepository.SourceRead read, boolean required,
            List<ProjectProblem> problems) {
        String code = read.issues().isEmpty() ? "SOURCE_UNAVAILABLE" : read.issues().getFirst().code();
        problems.add(new ProjectProblem(required && code.equals("SOURCE_MISSING") ? "PROJECT_ENTRY_MISSING"
                : "PROJECT_SOURCE_NOT_INSPECTED", id, span, required && code.equals("SOURCE_MISSING"), List.of()));
    }
}
