package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.syntax.IncludeCompletionSite;
import ch.so.agi.gretl.tooling.workspace.SourceRepository;
import ch.so.agi.gretl.tooling.workspace.SourceUris;

import java.util.ArrayList;
import java.util.List;

/// Include path completion, answered only from the directory listings that ProjectResolver
/// captured into the snapshot; it never reads disk.
final class IncludePathQueries {
    /// @param incomplete true when the listing was truncated or not captured
    record Completion(List<QueryResults.CompletionProposal> proposals, boolean incomplete) {
        Completion {
            proposals = List.copyOf(proposals);
        }
    }

    Completion complete(QueryContext context) {
        // An empty answer that is not flagged incomplete.
        var none = new Completion(List.of(), false);
        var document = context.document().orElse(null);
        if (document == null) return none;
        int caret = context.offsetUtf16();
        var site = IncludeCompletionSite.in(document).stream()
                .filter(candidate -> candidate.literal().content().contains(new TextSpan(caret, caret)))
                .findFirst().orElse(null);
        if (site == null) return none;
        // The typed text splits into the directory listed so far and the name being typed. The
        // directory is one of the prefixes ProjectResolver preloaded for this value.
        String typed = CompletionQueries.typed(site.value(), site.literal(), caret);
        // Everything through the last '/', e.g. typed "lib/db/im" gives prefix "lib/db/" and name
        // "im"; without a slash the prefix is empty.
        String prefix = typed.substring(0, typed.lastIndexOf('/') + 1);
        String name = typed.substring(prefix.length());
        // The same refusals as the preload, before any URI is built.
        if (prefix.startsWith("/") || prefix.indexOf(':') >= 0 || prefix.indexOf('\\') >= 0
                || prefix.codePoints().anyMatch(Character::isISOControl)) return none;
        var capture = context.snapshot().analysis().capture();
        var project = capture.project();
        var policy = capture.readPolicy();
        var directory = SourceUris.child(SourceUris.parent(context.documentId()), prefix);
        // The listed directory must be the project directory or lie inside it.
        if (!directory.equals(SourceUris.directoryIdentity(project.directory()))
                && !SourceUris.contains(project.directory(), directory)) return none;
        // The read policy must permit the directory unless it is the policy root itself.
        if (!directory.equals(SourceUris.directoryIdentity(policy.root())) && !policy.permits(directory)) return none;
        // The traversal record must equal the preloaded one to be found in the snapshot.
        var issues = project.sources().checkIncludeTraversal(new SourceRepository.IncludeTraversal(
                context.documentId(), prefix + "__completion__.groovy", project.directory()), policy, CancellationToken.NONE);
        if (!issues.isEmpty()) {
            // Only an uncaptured source marks the answer incomplete; other issues give a plain
            // empty answer.
            return new Completion(List.of(), issues.stream().anyMatch(i -> i.code().equals("SOURCE_NOT_CAPTURED")));
        }
        var listing = project.sources().listIncludePaths(directory, policy, CancellationToken.NONE);
        var proposals = new ArrayList<QueryResults.CompletionProposal>();
        for (var entry : listing.entries()) {
            String path = entry.documentId().getPath();
            // Directory URIs end in '/', which would otherwise leave an empty last segment.
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String label = path.substring(path.lastIndexOf('/') + 1) + (entry.directory() ? "/" : "");
            // Including the document itself or a job file would be refused as a cycle or as
            // another job's context.
            if (!label.startsWith(name) || !entry.directory() && (!label.endsWith(".groovy")
                    || entry.documentId().equals(context.documentId())
                    || project.jobs().stream().anyMatch(job -> job.documentId().equals(entry.documentId())))) continue;
            // The full path is inserted because the replace span covers the whole literal content.
            String insert = CompletionQueries.escape(prefix + label, site.literal().quotes());
            if (insert == null) continue;
            proposals.add(new QueryResults.CompletionProposal(label, entry.directory() ? "FOLDER" : "FILE",
                    prefix + label, null, new SemanticModel.Anchor(context.documentId(), site.literal().content()),
                    insert));
        }
        // Incomplete when the listing was truncated.
        return new Completion(proposals, !listing.complete());
    }
}
