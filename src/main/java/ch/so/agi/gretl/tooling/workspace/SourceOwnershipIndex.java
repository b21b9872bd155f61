/*
 * Builds an immutable map of which project applications own each workspace source. It does this by
 * resolving every settings and job entry the repository lists, plus explicitly registered entries.
 * captureOwners seeds the result with the active project and resolves each candidate not yet
 * covered through ProjectResolver. Every resolve call gets the same parsed-document map, seeded
 * from the active project's documents. It then inverts the projects' include closures into a
 * per-source list of applications. domainComplete records that discovery was not truncated, while
 * complete also needs every project and its include sources to be complete; exclusive uses both
 * flags to decide whether a source has a single owner.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Synchronous immutable ownership snapshot of workspace sources. */
public final class SourceOwnershipIndex {
    public record EntryRegistration(URI documentId, boolean singleJob) {
        /**
         * Normalizing the id here makes record equality compare identities, so the same document
         * registered twice collapses into one element of the candidate set.
         */
        public EntryRegistration { documentId = DocumentStore.identity(documentId); }
    }

    public record OwnershipSnapshot(Map<URI, List<IncludeModel.SourceApplication>> applications,
        Map<ProjectResolver.ProjectId, ProjectResolver.ResolvedProject> projects,
        SourceRepository.SourceListing inventory, long generation, boolean complete, boolean domainComplete) {
        public OwnershipSnapshot(Map<URI, List<IncludeModel.SourceApplication>> applications,
            Map<ProjectResolver.ProjectId, ProjectResolver.ResolvedProject> projects,
            SourceRepository.SourceListing inventory, long generation, boolean complete) {
            // Uses one flag for both completeness values.
            this(applications, projects, inventory, generation, complete, complete);
        }
        public OwnershipSnapshot {
            // Copies each list and then the map, so later changes to the caller's collections
            // cannot reach the snapshot; the copies reject null keys, values and elements.
            var copy = new LinkedHashMap<URI, List<IncludeModel.SourceApplication>>();
            applications.forEach((source, values) -> copy.put(source, List.copyOf(values)));
            applications = Map.copyOf(copy);
            projects = Map.copyOf(projects);
            Objects.requireNonNull(inventory);
        }
        /**
         * A generation of -1 and both flags false make exclusive answer false for every source.
         */
        public static OwnershipSnapshot unknown() {
            return new OwnershipSnapshot(Map.of(), Map.of(), new SourceRepository.SourceListing(List.of(),
                List.of(), false), -1, false, false);
        }
        public OwnershipSnapshot withGeneration(long value) {
            return new OwnershipSnapshot(applications, projects, inventory, value, complete, domainComplete);
        }
        public List<IncludeModel.SourceApplication> contexts(URI source) {
            // Normalizes the lookup key so callers may pass raw URIs; an unknown source yields an
            // empty list.
            return applications.getOrDefault(DocumentStore.identity(source), List.of());
        }
        public boolean exclusive(URI source) {
            source = DocumentStore.identity(source);
            var contexts = contexts(source);
            // A single owner counts only when discovery was not truncated. If every project is
            // complete, that is enough; otherwise the owner must be an entry and pass the project
            // checks below.
            if (!domainComplete || contexts.size() != 1) return false;
            if (complete) return true;
            if (contexts.getFirst().role() != IncludeModel.SourceRole.ENTRY) return false;
            for (var project : projects.values()) {
                // A fully known project already contributed all its applications, so it cannot
                // hide another owner.
                if (project.complete() && project.includeClosure().sourcesComplete()) continue;
                // An incomplete project may own sources under its directory through applications
                // it failed to collect, unless the source is one of its listed jobs.
                if (source.equals(project.settingsId())
                    || !SourceUris.contains(project.directory(), source)) continue;
                boolean entry = false;
                for (var job : project.jobs()) if (job.documentId().equals(source)) entry = true;
                if (!entry) return false;
            }
            return true;
        }
    }

    public OwnershipSnapshot captureOwners(ProjectResolver.ProjectRequest activeRequest,
            ProjectResolver.ResolvedProject active, SourceView view,
            Set<EntryRegistration> explicitEntries, long generation, CancellationToken cancellation) {
        // This overload is not policy-filtered; the policy is applied per candidate in the loop.
        var listing = view.listProjectEntries(activeRequest.workspaceRoot(),
            SourceRepository.ScanBudget.defaults(), cancellation);
        var projects = new LinkedHashMap<ProjectResolver.ProjectId, ProjectResolver.ResolvedProject>();
        // The active project is kept only if it has applications or runs in project mode.
        if (!active.includeClosure().applications().isEmpty() || active.projectMode()) {
            projects.put(active.id(), active);
        }
        var parsed = new LinkedHashMap<URI, SyntaxModel.ParsedDocument>(active.documents());
        var candidates = new LinkedHashSet<EntryRegistration>();
        // Settings files sort before job files, then by URI text; for "/a/job.groovy" and
        // "/b/settings.gretl" the settings file comes first. A project resolved from settings can
        // then cover its job files, which the covered check skips.
        listing.entries().stream().filter(id -> id.getPath() != null
                && (id.getPath().endsWith("/settings.gretl") || id.getPath().endsWith("/job.groovy")))
            .sorted(Comparator.<URI, Boolean>comparing(id -> !id.getPath().endsWith("/settings.gretl"))
                .thenComparing(URI::toString)).forEach(id -> candidates.add(new EntryRegistration(id, false)));
        // Explicit entries follow the listed ones; an explicit entry equal to a listed one is not
        // added again.
        candidates.addAll(explicitEntries);
        // Keep ownership discovery bounded; a truncated discovery cannot prove exclusive ownership.
        final int maximumProjects = 128;
        final int maximumApplications = 4096;
        boolean complete = listing.complete();
        boolean domainComplete = listing.complete();
        // The count starts with the active project's applications even when that project was not
        // added above.
        int applicationCount = active.includeClosure().applications().size();
        for (var candidate : candidates) {
            cancellation.check();
            if (!view.policy().permits(candidate.documentId())) continue;
            // A candidate is covered by a project of the same single-job kind anchored at it or,
            // for a non-single-job candidate, by a project that lists it as a job.
            boolean covered = projects.values().stream().anyMatch(project ->
                project.id().singleJob() == candidate.singleJob()
                    && (project.id().anchor().equals(candidate.documentId())
                    || !candidate.singleJob() && project.jobs().stream()
                    .anyMatch(job -> job.documentId().equals(candidate.documentId()))));
            if (covered) continue;
            // Stops before resolving once the project cap is hit, marking the snapshot truncated.
            if (projects.size() >= maximumProjects) {
                complete = false;
                domainComplete = false;
                break;
            }
            var request = new ProjectResolver.ProjectRequest(activeRequest.workspaceRoot(),
                candidate.documentId(), candidate.singleJob(), activeRequest.excludedRoots());
            var resolved = new ProjectResolver().resolve(request, view, parsed, cancellation);
            // A candidate that resolves to a project already present is dropped without counting
            // its applications.
            if (projects.containsKey(resolved.id())) continue;
            // With 4000 applications counted, a project with 100 more gives 4100 > 4096, so it is
            // not added and discovery stops as truncated.
            if (applicationCount + resolved.includeClosure().applications().size() > maximumApplications) {
                complete = false;
                domainComplete = false;
                break;
            }
            applicationCount += resolved.includeClosure().applications().size();
            projects.put(resolved.id(), resolved);
        }
        var owners = new LinkedHashMap<URI, List<IncludeModel.SourceApplication>>();
        for (var project : projects.values()) {
            complete &= project.complete() && project.includeClosure().sourcesComplete();
            for (var application : project.includeClosure().applications()) {
                // Groups applications by the document they apply.
                owners.computeIfAbsent(application.id().sourceDocument(), ignored -> new ArrayList<>()).add(application);
            }
            if (project.settingsId() != null) {
                // Gives each settings document a synthesized entry application with path ":" so it
                // has an owner even when it is not among the closure applications.
                var settings = new IncludeModel.SourceApplication(new IncludeModel.ApplicationId(project.id(),
                    project.settingsId(), ":", project.settingsId()), project.directory(),
                    IncludeModel.SourceRole.ENTRY, List.of());
                owners.computeIfAbsent(project.settingsId(), ignored -> new ArrayList<>()).add(settings);
            }
        }
        // A prior enumeration limit invalidates the full ownership domain, not only a resolved
        // project that happened to be visible in this truncated page.
        domainComplete &= !view.freeze().limited();
        // The returned complete flag therefore implies domainComplete.
        complete &= domainComplete;
        return new OwnershipSnapshot(owners, projects, listing, generation, complete, domainComplete);
    }
}
