/*
 * Builds the include closure for one project by walking apply directives depth-first from every
 * job source, reading each document through the shared SourceView and parsing each URI at most
 * once into the shared documents map. Each visit records its application, adds one link per
 * directive and recurses into resolved fragments, while the applications, links, visited and
 * active collections and the complete flag accumulate across all entries. After the walk, each
 * entry is expanded into registration events, and the closure carries both a completeness flag and
 * an order flag. State is never reset, so one instance serves one resolve call.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.syntax.ApplyAstInspector;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.ParserCoordinateMapper;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.GretlDocumentParser;
import ch.so.agi.gretl.tooling.syntax.ParseOptions;
import ch.so.agi.gretl.tooling.syntax.RegistrationSequence;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Bounded source-relative include inspector that continues into fragment bodies.
///
/// Cycles are detected against the applications currently on the stack, so diamonds are
/// duplicates rather than cycles. Stop causes are reported as problems and as one
/// complete/incomplete closure flag.
final class ToolingIncludeResolver {
    private final ProjectResolver.ProjectId project;
    private final URI definitionRoot;
    private final List<ProjectResolver.JobSource> jobs;
    private final SourceView view;
    private final Map<URI, SyntaxModel.ParsedDocument> documents;
    private final List<ProjectResolver.ProjectProblem> problems;
    private final CancellationToken cancellation;

    private final List<IncludeModel.SourceApplication> applications = new ArrayList<>();
    private final List<IncludeModel.IncludeLink> links = new ArrayList<>();
    /**
     * Every application ever entered, so a second path to the same fragment is reported as a
     * duplicate.
     */
    private final Set<IncludeModel.ApplicationId> visited = new HashSet<>();
    /**
     * Only the applications on the current recursion path; hitting one of these again is a cycle.
     */
    private final Set<IncludeModel.ApplicationId> active = new HashSet<>();
    /**
     * Cleared by any stop cause (limit, unreadable source, parse or path problem) and never set
     * back to true.
     */
    private boolean complete = true;

    ToolingIncludeResolver(ProjectResolver.ProjectId project, URI definitionRoot,
                           List<ProjectResolver.JobSource> jobs, SourceView view,
                           Map<URI, SyntaxModel.ParsedDocument> documents,
                           List<ProjectResolver.ProjectProblem> problems, CancellationToken cancellation) {
        this.project = project;
        // Canonical form, so the containment check in target and the traversal requests compare
        // against one spelling of the root.
        this.definitionRoot = SourceUris.directoryIdentity(definitionRoot);
        this.jobs = jobs;
        this.view = view;
        this.documents = documents;
        this.problems = problems;
        this.cancellation = cancellation;
    }

    IncludeModel.IncludeClosure resolve() {
        List<IncludeModel.SourceApplication> entries = new ArrayList<>();
        for (ProjectResolver.JobSource job : jobs) {
            // An entry application is its own source and entry document, uses the job's parent
            // directory as resource base and has an empty include chain.
            IncludeModel.SourceApplication entry = new IncludeModel.SourceApplication(
                    new IncludeModel.ApplicationId(project, job.documentId(), job.scope().canonical(),
                            job.documentId()), SourceUris.parent(job.documentId()),
                    IncludeModel.SourceRole.ENTRY, List.of());
            entries.add(entry);
            visit(entry, 0);
        }
        List<IncludeModel.RegistrationEvent> registrations = new ArrayList<>();
        boolean order = true;
        for (IncludeModel.SourceApplication entry : entries) {
            RegistrationSequence.Expansion expansion = RegistrationSequence.expand(
                    entry, documents, links, cancellation);
            registrations.addAll(expansion.registrations());
            // Order counts as proven only if every entry's expansion proves it.
            order &= expansion.orderProven();
        }
        // Completeness is also lost when the view hit any capture cap, even one no include caused.
        // Proven order additionally requires a complete walk.
        return new IncludeModel.IncludeClosure(applications, links, registrations,
                complete && !view.freeze().limited(), order && complete);
    }

    private void visit(IncludeModel.SourceApplication application, int depth) {
        cancellation.check();
        IncludeModel.ApplicationId id = application.id();
        // Checked before the application is recorded, so an application beyond depth 63 or the
        // 4096th record is left out entirely.
        if (depth >= 64 || applications.size() >= 4096) {
            complete = false;
            return;
        }
        // Recorded before reading, so an unreadable application still appears in the closure and
        // still counts as visited.
        applications.add(application);
        visited.add(id);
        active.add(id);
        SourceRepository.SourceRead read = view.read(id.sourceDocument(), cancellation);
        if (read.source().isEmpty()) {
            complete = false;
            // Leaving the active set on early return keeps later sibling directives from
            // misreporting this id as a cycle.
            active.remove(id);
            return;
        }
        // Keyed by document URI, so a fragment reached under several entries is parsed only once,
        // always as the JOB kind.
        SyntaxModel.ParsedDocument doc = documents.computeIfAbsent(id.sourceDocument(),
                uri -> new GretlDocumentParser().parse(read.source().orElseThrow(),
                        SyntaxModel.DocumentKind.JOB, ParseOptions.DEFAULT, cancellation));
        if (!doc.problems().isEmpty() || doc.coverage().syntax() != SyntaxModel.Completeness.COMPLETE) {
            complete = false;
        }
        if (application.role() == IncludeModel.SourceRole.FRAGMENT) {
            for (SyntaxModel.SyntaxProblem p : doc.problems()) {
                problem(p.code(), id.sourceDocument(), p.span(), null, application.includeChain());
            }
            for (ApplyAstInspector.Problem p : doc.includes().fragmentProblems()) {
                ParserCoordinateMapper mapper = new ParserCoordinateMapper(doc.source());
                // Converts the inspector's line and column to a parser offset and reports a
                // zero-width span there.
                int start = mapper.parserOffset(p.line(), p.column());
                problem(p.code(), id.sourceDocument(), new TextSpan(start, start), null, application.includeChain());
                complete = false;
            }
        }
        for (ApplyAstInspector.Directive directive : doc.includes().directives()) {
            cancellation.check();
            IncludeModel.IncludeSiteId site = new IncludeModel.IncludeSiteId(
                    id.sourceDocument(), directive.start());
            List<IncludeModel.IncludeSiteId> chain = new ArrayList<>(application.includeChain());
            chain.add(site);
            URI target = null;
            IncludeModel.SourceApplication child = null;
            IncludeModel.IncludeResolution resolution = IncludeModel.IncludeResolution.INVALID;
            String failure = null;
            try {
                // May throw IllegalArgumentException. The catch below then reports
                // APPLY_PATH_UNSAFE with target still null.
                target = target(id.sourceDocument(), directive.from());
                SourceRepository.IncludeTraversal traversal = new SourceRepository.IncludeTraversal(
                        id.sourceDocument(), directive.from(), definitionRoot);
                List<SourceRepository.SourceIssue> issues = view.checkIncludeTraversal(traversal, cancellation);
                // An issue list made only of SOURCE_MISSING is tolerated here, so the later read
                // reports it as APPLY_NOT_FOUND. Any unsupported traversal means not inspected,
                // and any other issue means unsafe.
                if (!issues.isEmpty() && !issues.stream().allMatch(i -> i.code().equals("SOURCE_MISSING"))) {
                    failure = issues.stream()
                            .anyMatch(i -> i.code().equals("SOURCE_TRAVERSAL_UNSUPPORTED"))
                            ? "APPLY_SOURCE_NOT_INSPECTED" : "APPLY_PATH_UNSAFE";
                }
                if (failure == null) {
                    // The child keeps the entry document and owner scope, so one fragment applied
                    // from two entries is two distinct applications.
                    IncludeModel.ApplicationId childId = new IncludeModel.ApplicationId(project,
                            id.entryDocument(), id.ownerScope(), target);
                    // The resource base is inherited rather than taken from the fragment's folder,
                    // so nested fragments keep the entry's base.
                    child = new IncludeModel.SourceApplication(childId, application.resourceBase(),
                            IncludeModel.SourceRole.FRAGMENT, chain);
                    if (active.contains(childId)) {
                        failure = "APPLY_CYCLE";
                        resolution = IncludeModel.IncludeResolution.CYCLE;
                    } else if (visited.contains(childId)) {
                        failure = "APPLY_DUPLICATE";
                        resolution = IncludeModel.IncludeResolution.DUPLICATE;
                    } else if (jobs.stream().anyMatch(j -> j.documentId().equals(childId.sourceDocument()))) {
                        failure = "APPLY_CONTEXT";
                    } else if (depth + 1 >= 64 || applications.size() >= 4096) {
                        failure = "APPLY_LIMIT";
                        resolution = IncludeModel.IncludeResolution.LIMITED;
                    } else {
                        SourceRepository.SourceRead childRead = view.read(target, cancellation);
                        if (childRead.source().isEmpty()) {
                            resolution = IncludeModel.IncludeResolution.UNAVAILABLE;
                            // APPLY_NOT_FOUND only when every issue is SOURCE_MISSING. A
                            // capture-limit miss, for example, becomes APPLY_SOURCE_NOT_INSPECTED.
                            failure = childRead.issues().stream().allMatch(
                                    i -> i.code().equals("SOURCE_MISSING"))
                                    ? "APPLY_NOT_FOUND" : "APPLY_SOURCE_NOT_INSPECTED";
                        } else {
                            resolution = IncludeModel.IncludeResolution.RESOLVED;
                        }
                    }
                }
            } catch (IllegalArgumentException unsafe) {
                failure = "APPLY_PATH_UNSAFE";
            }
            // Every directive gets a link, including failed ones. The child is null when the path
            // check failed before it was built.
            links.add(new IncludeModel.IncludeLink(id, site, target, child, resolution));
            if (failure != null) {
                complete = false;
                problem(failure, id.sourceDocument(), new TextSpan(
                        directive.literalStart(), directive.literalEnd()), target,
                        application.includeChain());
                continue;
            }
            visit(child, depth + 1);
        }
        // Other include-inspection problems only mark the closure incomplete and are not reported
        // as problems here.
        if (!doc.includes().problems().isEmpty()) {
            complete = false;
        }
        active.remove(id);
    }

    /**
     * Rejects non-file callers and blank, absolute, backslash, colon, control-character or
     * glob-character paths. It then joins the path to the caller's directory and requires a
     * .groovy file inside the definition root that the view's policy permits.
     */
    private URI target(URI caller, String from) {
        if (!"file".equals(caller.getScheme()) || from.isBlank()
                || from.indexOf('\\') >= 0 || from.indexOf(':') >= 0 || from.startsWith("/")
                || from.codePoints().anyMatch(Character::isISOControl)
                || from.chars().anyMatch(c -> "*?[]{}".indexOf(c) >= 0)) {
            throw new IllegalArgumentException("APPLY_PATH_UNSAFE");
        }
        URI uri = SourceUris.child(SourceUris.parent(caller), from);
        if (!uri.getPath().endsWith(".groovy") || !SourceUris.contains(definitionRoot, uri)
                || !view.policy().permits(uri)) {
            throw new IllegalArgumentException("APPLY_PATH_UNSAFE");
        }
        return uri;
    }

    /**
     * The related sources list the target first, then each site of the include chain as a
     * zero-width span, skipping the site at the problem's own location. The boolean flag is false
     * only for APPLY_LIMIT and APPLY_SOURCE_NOT_INSPECTED.
     */
    private void problem(String code, URI document, TextSpan span, URI target,
                         List<IncludeModel.IncludeSiteId> chain) {
        List<ProjectResolver.RelatedSource> related = new ArrayList<>();
        if (target != null) {
            related.add(new ProjectResolver.RelatedSource(target, null));
        }
        for (IncludeModel.IncludeSiteId site : chain) {
            if (site.sourceDocument().equals(document)
                    && span != null && site.startUtf16() == span.startUtf16()) {
                continue;
            }
            related.add(new ProjectResolver.RelatedSource(site.sourceDocument(),
                    new TextSpan(site.startUtf16(), site.startUtf16())));
        }
        problems.add(new ProjectResolver.ProjectProblem(code, document, span,
                !code.equals("APPLY_LIMIT") && !code.equals("APPLY_SOURCE_NOT_INSPECTED"),
                List.of(), related));
    }
}
