/*
 * Holds the current catalog load result as a snapshot with a generation number, starting at
 * generation 0 with the UNAVAILABLE result of decoding null. Each bundled load and each successful
 * merge replaces the snapshot with generation + 1. All methods are synchronized, so readers always
 * see a whole snapshot.
 */
package ch.so.agi.gretl.tooling.catalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public final class CatalogRepository {
  private final CatalogJsonCodec codec = new CatalogJsonCodec();
  private CatalogSnapshot current = new CatalogSnapshot(0, codec.decode(null, null));

  public record CatalogSnapshot(long generation, CatalogJsonCodec.CatalogLoadResult result) {}

  public synchronized CatalogSnapshot loadBundled(
      byte[] canonicalBytes, String expectedIdentity) {
    // The generation increments even when decode fails, and the failed result replaces any earlier
    // catalog; later merges then throw CATALOG_UNAVAILABLE.
    current = new CatalogSnapshot(current.generation() + 1, codec.decode(canonicalBytes, expectedIdentity));
    return current;
  }

  /**
   * Adds descriptors to the current catalog, computes a new identity, and passes the result
   * through encode and decode so that it gets the same validation as a bundled catalog. If there
   * are problems, it throws and leaves the current snapshot unchanged.
   */
  public synchronized CatalogSnapshot mergeExplicitDescriptors(
      List<OperationCatalog.OperationDescriptor> descriptors) {
    var base =
        current
            .result()
            .catalog()
            .orElseThrow(() -> new IllegalStateException("CATALOG_UNAVAILABLE"));
    var ops = new ArrayList<>(base.operations());
    ops.addAll(descriptors);
    // Sorting by id and keeping producers in a TreeSet makes the merged digest independent of the
    // order of the input descriptors.
    // A null id or origin is left to the validation below, which rejects the merge.
    ops.sort(Comparator.comparing(OperationCatalog.OperationDescriptor::operationId,
        Comparator.nullsFirst(Comparator.naturalOrder())));
    var producers = new TreeSet<>(base.producers());
    descriptors.forEach(d -> { if (d.origin() != null) producers.add(d.origin()); });
    var merged =
        codec.identify(
            new OperationCatalog(
                1,
                base.runtimeVersion(),
                base.dslVersion(),
                "",
                List.copyOf(producers),
                ops,
                base.coverage()));
    // No expected identity is given here, so decode checks only that the new id matches the merged
    // content.
    var decoded = codec.decode(codec.encodeCanonical(merged), null);
    if (decoded.catalog().isEmpty()) {
      throw new IllegalArgumentException("Invalid descriptor merge: " + decoded.problems());
    }
    current = new CatalogSnapshot(current.generation() + 1, decoded);
    return current;
  }

  public synchronized CatalogSnapshot snapshot() {
    return current;
  }
}
