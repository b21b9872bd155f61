package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/// One analysis generation's exact document set.
///
/// The snapshot owns only used buffers, bounded disk facts and every requested fact that could
/// change the result. Later disk or buffer bytes, stamps and ordering never enter this view.
public final class SourceView {
    /// Exact identity and budgets for one project listing scan.
    ///
    /// @param root project directory
    /// @param budget listing budget
    public record ListingKey(URI root, SourceRepository.ScanBudget budget) {
        /// Canonicalizes the root.
        public ListingKey {
            // Normalizing here makes two spellings of one directory produce equal keys, so they
            // share one listing cache slot and one snapshot entry.
            root = SourceUris.directoryIdentity(root);
        }
    }

    /// Source and overlay identity used when freezing one open-session generation.
    ///
    /// @param stamp read stamp, absent when unavailable
    /// @param bufferIncarnation committed overlay generation in this snapshot
    /// @param unavailableCode code of the first read issue when unavailable, otherwise null
    public record SourceVersion(SourceText.SourceStamp stamp, Long bufferIncarnation, String unavailableCode) {
    }

    /// Immutable source data used by a worker generation.
    ///
    /// @param reads captured hits and misses
    /// @param versions exact captured version identity, keyed by document id
    /// @param buffers exact captured open buffers shadowing disk
    /// @param limited true when one of the caps stopped capture
    /// @param traversals captured include-topology traversal results
    /// @param listings captured project listings
    /// @param pathListings captured bounded include-suggestion directory listings
    public record SnapshotSources(Map<URI, SourceRepository.SourceRead> reads,
                                  Map<URI, SourceVersion> versions,
                                  Map<URI, DocumentStore.OpenDocument> buffers,
                                  boolean limited,
                                  Map<SourceRepository.IncludeTraversal, List<SourceRepository.SourceIssue>> traversals,
                                  Map<ListingKey, SourceRepository.SourceListing> listings,
                                  Map<URI, SourceRepository.PathListing> pathListings)
            implements SourceRepository {
        /// Copies all maps.
        public SnapshotSources {
            // Defensive immutable copies mean later writes to the live SourceView maps never reach
            // a frozen snapshot; Map.copyOf also rejects null keys or values.
            reads = Map.copyOf(reads);
            versions = Map.copyOf(versions);
            buffers = Map.copyOf(buffers);
            traversals = Map.copyOf(traversals);
            listings = Map.copyOf(listings);
            pathListings = Map.copyOf(pathListings);
        }

        /// Creates a snapshot without captured include-path listings.
        ///
        /// @param reads captured source reads
        /// @param versions exact source versions
        /// @param buffers captured overlay generations
        /// @param limited whether any cap stopped capture
        /// @param traversals captured traversal results
        /// @param listings captured project listings
        public SnapshotSources(Map<URI, SourceRepository.SourceRead> reads,
                               Map<URI, SourceVersion> versions,
                               Map<URI, DocumentStore.OpenDocument> buffers,
                               boolean limited,
                               Map<SourceRepository.IncludeTraversal, List<SourceRepository.SourceIssue>> traversals,
                               Map<ListingKey, SourceRepository.SourceListing> listings) {
            this(reads, versions, buffers, limited, traversals, listings, Map.of());
        }

        /// Returns only a path listing captured before analysis started.
        ///
        /// @param directory directory URI
        /// @param policy exact request policy
        /// @param cancellation cancellation token
        /// @return that captured listing or one typed incomplete result; never reads disk
        @Override
        public SourceRepository.PathListing listIncludePaths(URI directory,
                                                             SourceRepository.ReadPolicy policy,
                                                             CancellationToken cancellation) {
            // Cancellation is checked before the lookup, so a cancelled worker stops even on
            // captured hits.
            cancellation.check();
            // The lookup key is normalized the same way the live view stores it, so any spelling
            // of a captured directory hits; an uncaptured one reports complete=false instead of
            // reading disk.
            return pathListings.getOrDefault(SourceUris.directoryIdentity(directory),
                    new SourceRepository.PathListing(List.of(), List.of(new SourceRepository.SourceIssue(
                            "SOURCE_PATH_LISTING_NOT_CAPTURED", directory)), false));
        }

        /// Returns only bytes captured before analysis started.
        ///
        /// @param id content-backed source URI
        /// @param policy exact worker's policy
        /// @return captured hit or typed miss; never reads disk
        @Override
        public SourceRepository.SourceRead read(URI id, SourceRepository.ReadPolicy policy, CancellationToken cancellation) {
            // Policy is checked after identity normalization and before the lookup, so a captured
            // read is still refused when this caller's policy does not cover it.
            cancellation.check();
            id = DocumentStore.identity(id);
            if (!policy.permits(id)) {
                return SourceRepository.SourceRead.unavailable("SOURCE_OUTSIDE_POLICY", id);
            }
            return reads.getOrDefault(id, SourceRepository.SourceRead.unavailable("SOURCE_NOT_CAPTURED", id));
        }

        /// Returns topology decisions captured before analysis started.
        ///
        /// @param traversal include topology request
        /// @param policy exact request policy
        /// @param cancellation cancellation token
        /// @return that snapshot's issue list
        @Override
        public List<SourceRepository.SourceIssue> checkIncludeTraversal(SourceRepository.IncludeTraversal traversal,
                                                                        SourceRepository.ReadPolicy policy,
                                                                        CancellationToken cancellation) {
            cancellation.check();
            // Traversal records are matched by value, so the caller must rebuild the same caller,
            // path and root that were captured.
            return traversals.getOrDefault(traversal,
                    List.of(new SourceRepository.SourceIssue("SOURCE_NOT_CAPTURED", traversal.caller())));
        }

        /// Returns only project listing captured before analysis.
        ///
        /// @param root project root
        /// @param budget requested budget
        /// @param cancellation cancellation token
        /// @return captured listing or one typed incomplete result
        @Override
        public SourceRepository.SourceListing listProjectEntries(URI root,
                                                                 SourceRepository.ScanBudget budget,
                                                                 CancellationToken cancellation) {
            cancellation.check();
            // Building a ListingKey canonicalizes the root, so it matches entries captured under
            // another spelling of the same directory.
            return listings.getOrDefault(new ListingKey(root, budget), new SourceRepository.SourceListing(
                    List.of(), List.of(new SourceRepository.SourceIssue("SOURCE_LISTING_NOT_CAPTURED", root)), false));
        }

        /// Returns captured readable source text.
        ///
        /// @return copied text accepted during capture
        public Map<URI, SourceText> texts() {
            LinkedHashMap<URI, SourceText> result = new LinkedHashMap<>();
            // Only hits enter the map; misses and limit results carry no text and are left out.
            // Insertion order follows capture order.
            reads.forEach((id, read) -> read.source().ifPresent(source -> result.put(id, source)));
            return Collections.unmodifiableMap(result);
        }
    }

    private final SourceRepository disk;
    private final SourceRepository.ReadPolicy policy;
    private final Map<URI, DocumentStore.OpenDocument> buffers;
    private final Map<URI, SourceRepository.SourceRead> reads = new LinkedHashMap<>();
    private final Map<URI, SourceVersion> versions = new LinkedHashMap<>();
    private final Map<ListingKey, SourceRepository.SourceListing> listings = new LinkedHashMap<>();
    private final Map<SourceRepository.IncludeTraversal, List<SourceRepository.SourceIssue>> traversals =
            new LinkedHashMap<>();
    private final Map<URI, SourceRepository.PathListing> pathListings = new LinkedHashMap<>();
    /**
     * Source count cap: the 512 default allows at most 512 distinct ids per generation, cached
     * misses included.
     */
    private final int maximumSources;
    /**
     * UTF-16 code units summed over all captured hit texts; 4 * 1024 * 1024 by default.
     */
    private final int maximumTotalUtf16;
    /**
     * Only grows by accepted text lengths, so it never exceeds maximumTotalUtf16.
     */
    private int usedUtf16;
    /**
     * Set once any cap refuses a request and never cleared; freeze copies it so the result is
     * marked incomplete.
     */
    private boolean limited;

    /// Creates a generation view with explicit policy and default capture budgets.
    ///
    /// @param disk source reader
    /// @param policy exact ordinary policy; buffer identities enter as explicit overlay targets
    /// @param overlay exact committed buffer generations visible to this view
    public SourceView(SourceRepository disk, SourceRepository.ReadPolicy policy, DocumentStore.BufferCapture overlay) {
        // Defaults: 512 sources and 4 MiB of UTF-16 text, both inside the range the main
        // constructor accepts.
        this(disk, policy, overlay, 512, 4 * 1024 * 1024);
    }

    public SourceView(SourceRepository disk, SourceRepository.ReadPolicy policy, DocumentStore.BufferCapture overlay,
               int maximumSources, int maximumTotalUtf16) {
        this.disk = Objects.requireNonNull(disk);
        this.policy = Objects.requireNonNull(policy);
        this.buffers = overlay.documents();
        // Accepted ranges are 1..4096 sources and 1..32 MiB of UTF-16 units; anything outside is
        // refused before any read.
        if (maximumSources < 1 || maximumSources > 4096 || maximumTotalUtf16 < 1
                || maximumTotalUtf16 > 32 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid capture budget");
        }
        this.maximumSources = maximumSources;
        this.maximumTotalUtf16 = maximumTotalUtf16;
    }

    /// Cancellable consistent read.
    ///
    /// @param id source URI
    /// @param cancellation cancellation token
    /// @return cached, exact overlay generation or disk results
    public SourceRepository.SourceRead read(URI id, CancellationToken cancellation) {
        cancellation.check();
        id = DocumentStore.identity(id);
        // Repeat reads return the first answer, misses included, so one generation never sees two
        // versions of one file.
        SourceRepository.SourceRead cached = reads.get(id);
        if (cached != null) {
            return cached;
        }
        // The count includes cached misses, so after maximumSources distinct ids every new id is refused
        // without being cached; it can be retried later with the same result.
        if (reads.size() >= maximumSources) {
            limited = true;
            return SourceRepository.SourceRead.unavailable("SOURCE_CAPTURE_LIMIT", id);
        }
        // settings.gretl files are capped at 256 KiB or the policy limit, whichever is smaller;
        // with a 1 MiB policy the cap is 262144 bytes.
        int byteLimit = id.getPath() != null && id.getPath().endsWith("/settings.gretl")
                ? Math.min(policy.maximumBytes(), 256 * 1024) : policy.maximumBytes();
        SourceRepository.ReadPolicy perFile = new SourceRepository.ReadPolicy(policy.root(), byteLimit,
                policy.editable(), policy.excludedRoots(), policy.explicitBuffers());
        DocumentStore.OpenDocument buffer = buffers.get(id);
        SourceRepository.SourceRead result;
        // When the policy refuses an id, the buffer is dropped so that no overlay incarnation is
        // recorded for it.
        if (!perFile.permits(id)) {
            result = SourceRepository.SourceRead.unavailable("SOURCE_OUTSIDE_POLICY", id);
            buffer = null;
        } else if (buffer != null) {
            // Buffers are held to the same byte limit as disk reads, measured as UTF-8: a
            // 100-character text of two-byte letters counts 200 bytes.
            result = buffer.source().text().getBytes(StandardCharsets.UTF_8).length > byteLimit
                    ? SourceRepository.SourceRead.unavailable("SOURCE_SIZE_LIMIT", id)
                    : SourceRepository.SourceRead.found(buffer.source());
        } else {
            result = disk.read(id, perFile, cancellation);
        }
        SourceText text = result.source().orElse(null);
        SourceText.SourceStamp stamp = text == null
                ? (buffer == null ? null : buffer.source().stamp()) : text.stamp();
        if (text != null) {
            // The sum is widened to long so it cannot overflow int. A text that would pass the
            // total is replaced by a limit miss and adds nothing.
            if ((long) usedUtf16 + text.text().length() > maximumTotalUtf16) {
                limited = true;
                result = SourceRepository.SourceRead.unavailable("SOURCE_CAPTURE_LIMIT", id);
            } else {
                usedUtf16 += text.text().length();
            }
        }
        // The final result is cached even when it is a miss, so repeat calls stay stable for this
        // generation.
        reads.put(id, result);
        versions.put(id, new SourceVersion(stamp, buffer == null ? null : buffer.incarnation(),
                result.source().isEmpty() ? result.issues().getFirst().code() : null));
        return result;
    }

    /// Cancellable, bounded project entry listing. Open buffer state is applied before the cache
    /// entry becomes immutable, and two root spellings for one directory share one capture slot.
    ///
    /// @param root project root directory
    /// @param budget requested budget
    /// @param cancellation cancellation token
    /// @return cached listing for this exact request
    public SourceRepository.SourceListing listProjectEntries(URI root, SourceRepository.ScanBudget budget,
                                                             CancellationToken cancellation) {
        cancellation.check();
        ListingKey key = new ListingKey(root, budget);
        SourceRepository.SourceListing cached = listings.get(key);
        if (cached != null) {
            return cached;
        }
        // At most 32 distinct listing requests per generation; the refusal is not cached.
        if (listings.size() >= 32) {
            limited = true;
            return new SourceRepository.SourceListing(List.of(),
                    List.of(new SourceRepository.SourceIssue("SOURCE_SCAN_LIMIT", root)), false);
        }
        SourceRepository.SourceListing listing = disk.listProjectEntries(root, budget, policy, cancellation);
        // TreeSet sorting gives a deterministic order and removes duplicates between disk entries
        // and buffer ids.
        TreeSet<URI> entries = new TreeSet<>();
        listing.entries().stream()
                .filter(policy::permits)
                .filter(id -> id.getPath() != null && (id.getPath().endsWith("/job.groovy")
                        || id.getPath().endsWith("/settings.gretl")))
                .forEach(entries::add);
        // Open buffers that match the project entry names are added even if they are not on disk,
        // so unsaved new files still appear.
        buffers.keySet().stream()
                .filter(policy::permits)
                .filter(id -> id.getPath() != null && (id.getPath().endsWith("/job.groovy") || id.getPath().endsWith("/settings.gretl")))
                .forEach(entries::add);
        // The listing is complete only if the disk scan was complete and the merged set fits
        // within the budget after trimming.
        boolean complete = listing.complete() && entries.size() <= budget.maximumEntries();
        SourceRepository.SourceListing result = new SourceRepository.SourceListing(
                entries.stream().limit(budget.maximumEntries()).toList(), listing.issues(), complete);
        listings.put(key, result);
        return result;
    }

    /// Captures one source-relative include topology answer once per generation.
    ///
    /// @param traversal source-relative topology request
    /// @param cancellation cancellation token
    /// @return one immutable answer for the whole generation
    public List<SourceRepository.SourceIssue> checkIncludeTraversal(SourceRepository.IncludeTraversal traversal,
                                                                    CancellationToken cancellation) {
        cancellation.check();
        // At most 4096 distinct traversals; requests already captured still return their stored
        // answer after the cap.
        if (traversals.size() >= 4096 && !traversals.containsKey(traversal)) {
            limited = true;
            return List.of(new SourceRepository.SourceIssue("SOURCE_CAPTURE_LIMIT", traversal.caller()));
        }
        // List.copyOf freezes the disk answer so later callers and the snapshot share one value.
        return traversals.computeIfAbsent(traversal, ignored -> List.copyOf(
                disk.checkIncludeTraversal(traversal, policy, cancellation)));
    }

    /// Captures one bounded directory listing of include candidates. Open buffers are merged
    /// before the result becomes immutable.
    ///
    /// @param directory exact caller's base directory
    /// @param cancellation cancellation token
    /// @return cached listing
    public SourceRepository.PathListing listIncludePaths(URI directory,
                                                         CancellationToken cancellation) {
        cancellation.check();
        directory = SourceUris.directoryIdentity(directory);
        SourceRepository.PathListing cached = pathListings.get(directory);
        if (cached != null) {
            return cached;
        }
        // At most 64 directories; unlike other caps this refusal does not set limited.
        if (pathListings.size() >= 64) {
            return new SourceRepository.PathListing(List.of(),
                    List.of(new SourceRepository.SourceIssue("SOURCE_SCAN_LIMIT", directory)), false);
        }
        SourceRepository.PathListing listing = disk.listIncludePaths(directory, policy, cancellation);
        TreeMap<URI, SourceRepository.PathEntry> entries = new TreeMap<>();
        listing.entries().stream().filter(entry -> policy.permits(entry.documentId()))
                .forEach(entry -> entries.put(entry.documentId(), entry));
        for (URI buffer : buffers.keySet()) {
            // Only .groovy buffers whose normalized parent equals this directory are merged; they
            // overwrite a disk entry with the same id.
            if (policy.permits(buffer) && buffer.getPath() != null && buffer.getPath().endsWith(".groovy")
                    && Objects.equals(SourceUris.directoryIdentity(SourceUris.parent(buffer)), directory)) {
                entries.put(buffer, new SourceRepository.PathEntry(buffer, false));
            }
        }
        SourceRepository.PathListing result = new SourceRepository.PathListing(
                entries.values().stream().limit(512).toList(), listing.issues(), listing.complete() && entries.size() <= 512);
        pathListings.put(directory, result);
        return result;
    }

    /// Freezes sources already requested by the worker.
    ///
    /// @return immutable snapshot
    public SnapshotSources freeze() {
        LinkedHashMap<URI, DocumentStore.OpenDocument> used = new LinkedHashMap<>();
        // Only ids whose read used a buffer carry an incarnation, so only buffers that were
        // actually used enter the snapshot.
        versions.forEach((id, version) -> {
            if (version.bufferIncarnation() != null) {
                used.put(id, buffers.get(id));
            }
        });
        return new SnapshotSources(reads, versions, used, limited, traversals, listings, pathListings);
    }

    /// Exact policy used by this view.
    ///
    /// @return read policy
    public SourceRepository.ReadPolicy policy() {
        return policy;
    }

    /**
     * Normalizes the id so lookups agree with read's keys; returns null for ids never requested.
     */
    SourceVersion version(URI id) {
        return versions.get(DocumentStore.identity(id));
    }
}
