/*
 * Defines a read-only contract for reading sources and listing workspace entries, plus the value
 * records that bound and report those operations. ReadPolicy decides which URIs may be read:
 * explicitly allowed in-memory buffers, or paths under a root and outside every excluded root.
 * ScanBudget limits listings, and reads and listings report issues as values. Implementations
 * supply read and the unfiltered listProjectEntries. Default methods build a policy-filtered
 * listing and the current stamp, and give conservative answers for include path listing and
 * include traversal checks.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Bounded non-mutating source repository. */
public interface SourceRepository {
    record ReadPolicy(URI root, int maximumBytes, boolean editable, List<URI> excludedRoots,
                      Set<URI> explicitBuffers) {
        public ReadPolicy(URI root, int maximumBytes, boolean editable, List<URI> excludedRoots) {
            this(root, maximumBytes, editable, excludedRoots, Set.of());
        }
        public ReadPolicy(URI root, int maximumBytes, boolean editable) {
            this(root, maximumBytes, editable, List.of(), Set.of());
        }
        public ReadPolicy {
            // Root and excluded roots are stored as directory identities, so "/w/" and "/w"
            // compare the same.
            root = SourceUris.directoryIdentity(Objects.requireNonNull(root));
            // The byte budget must lie between 1 and 16 MiB (16777216 bytes).
            if (maximumBytes < 1 || maximumBytes > 16 * 1024 * 1024) {
                throw new IllegalArgumentException("Invalid read budget");
            }
            excludedRoots = excludedRoots.stream().map(SourceUris::directoryIdentity).toList();
            // The copy rejects null elements and detaches the set from the caller's.
            explicitBuffers = Set.copyOf(explicitBuffers);
            // Only a bounded number of in-memory buffers may be permitted explicitly.
            if (explicitBuffers.size() > 64 || explicitBuffers.stream().anyMatch(id -> !Set.of("untitled", "memory").contains(id.getScheme()))) {
                throw new IllegalArgumentException("Explicit buffers must be bounded non-file documents");
            }
        }

        public boolean permits(URI id) {
            // Explicit buffers are allowed regardless of root and exclusions.
            if (explicitBuffers.contains(id)) return true;
            return contained(root, id)
                && excludedRoots.stream().noneMatch(excluded -> contained(excluded, id));
        }

        private static boolean contained(URI root, URI id) {
            // Scheme is compared case-insensitively and authority exactly; a URI without a path is
            // never contained.
            if (root.getScheme() == null || !root.getScheme().equalsIgnoreCase(id.getScheme())
                || !Objects.equals(root.getAuthority(), id.getAuthority())
                || root.getPath() == null || id.getPath() == null) return false;
            // Path-boundary prefix check on the normalized paths.
            try {
                // Normalizing removes "." and ".." segments, so "/w/a/../b/x" is judged as
                // "/w/b/x". The appended slash keeps "/w/ab/x" out of root "/w/a", and it also
                // keeps the root path itself from counting as contained.
                String base = new URI(null, null, root.getPath(), null).normalize().getPath();
                if (!base.endsWith("/")) {
                    base += "/";
                }
                String value = new URI(null, null, id.getPath(), null).normalize().getPath();
                return value.startsWith(base);
            } catch (URISyntaxException ignored) {
                // A path that cannot form a URI is treated as outside.
                return false;
            }
        }
    }

    record ScanBudget(int maximumEntries, int maximumDepth, int maximumVisitedEntries) {
        /**
         * Entries must be 1 to 4096 and depth 1 to 64. Visited entries must be at least the entry
         * cap and at most 65536; the defaults 512, 32 and 4096 satisfy all of these.
         */
        public ScanBudget {
            if (maximumEntries < 1 || maximumEntries > 4096 || maximumDepth < 1
                    || maximumDepth > 64 || maximumVisitedEntries < maximumEntries
                    || maximumVisitedEntries > 65536) {
                throw new IllegalArgumentException("Invalid scan budget");
            }
        }
        public static ScanBudget defaults() { return new ScanBudget(512, 32, 4096); }
    }

    record SourceIssue(String code, URI documentId) {}

    record SourceRead(Optional<SourceText> source, List<SourceIssue> issues) {
        public SourceRead {
            // Absence is an empty Optional, never null; unavailable reads carry an issue instead.
            source = Objects.requireNonNull(source);
            issues = List.copyOf(issues);
        }
        public static SourceRead found(SourceText source) {
            return new SourceRead(Optional.of(source), List.of());
        }
        public static SourceRead unavailable(String code, URI id) {
            return new SourceRead(Optional.empty(), List.of(new SourceIssue(code, id)));
        }
    }

    record SourceListing(List<URI> entries, List<SourceIssue> issues, boolean complete) {
        public SourceListing {
            entries = List.copyOf(entries);
            issues = List.copyOf(issues);
        }
    }

    /** Include path completion entries. */
    record PathEntry(URI documentId, boolean directory) {}
    record PathListing(List<PathEntry> entries, List<SourceIssue> issues, boolean complete) {
        public PathListing {
            entries = List.copyOf(entries);
            issues = List.copyOf(issues);
        }
    }
    default PathListing listIncludePaths(URI directory, ReadPolicy policy,
            CancellationToken cancellation) {
        // Cancellation is checked before anything is reported. The result is marked incomplete, so
        // callers cannot mistake it for an empty directory.
        cancellation.check();
        return new PathListing(List.of(), List.of(new SourceIssue("SOURCE_PATH_LISTING_UNSUPPORTED", directory)), false);
    }


    /** An include literal of a caller, resolved against a definition root. */
    record IncludeTraversal(URI caller, String literal, URI definitionRoot) {
        public IncludeTraversal {
            caller = DocumentStore.identity(caller);
            definitionRoot = SourceUris.directoryIdentity(definitionRoot);
            Objects.requireNonNull(literal);
        }
    }

    /**
     * Issues for a traversal. The default reports any literal with a parent segment as
     * unsupported.
     */
    default List<SourceIssue> checkIncludeTraversal(IncludeTraversal traversal, ReadPolicy policy,
            CancellationToken cancellation) {
        cancellation.check();
        // A limit of -1 keeps trailing empty segments, and ".." matches only as a whole segment.
        // So "a/../b" and "../x" are flagged, but "a/..b" is not.
        return Arrays.asList(traversal.literal().split("/", -1)).contains("..")
                ? List.of(new SourceIssue("SOURCE_TRAVERSAL_UNSUPPORTED", traversal.caller()))
                : List.of();
    }

    SourceRead read(URI id, ReadPolicy policy, CancellationToken cancellation);

    SourceListing listProjectEntries(URI root, ScanBudget budget, CancellationToken cancellation);

    /** The listing filtered by the given read policy. */
    default SourceListing listProjectEntries(URI root, ScanBudget budget, ReadPolicy policy,
            CancellationToken cancellation) {
        var listing = listProjectEntries(root, budget, cancellation);
        // Issues and the complete flag come from the unfiltered listing, so entries dropped by the
        // policy do not mark the listing incomplete.
        return new SourceListing(listing.entries().stream().filter(policy::permits).toList(),
            listing.issues(), listing.complete());
    }

    default Optional<SourceText.SourceStamp> currentStamp(URI id, ReadPolicy policy,
            CancellationToken cancellation) {
        // Reads the full source only to take its stamp; an unavailable source yields an empty
        // Optional.
        return read(id, policy, cancellation).source().map(SourceText::stamp);
    }
}
