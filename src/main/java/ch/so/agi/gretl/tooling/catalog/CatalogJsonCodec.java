/*
 * Encodes operation catalogs to JSON bytes, computes a SHA-256 digest over that encoding, and
 * decodes and validates incoming bytes back into a catalog with a load state. The mapper is
 * strict: duplicate keys, unknown or missing properties, trailing tokens, scalar coercion and null
 * primitives all fail parsing, and map entries are written sorted by key so map iteration order
 * does not change the bytes. digest hashes the encoding with catalogId blanked, identify stores
 * that digest as catalogId, and decode recomputes and compares it after validate. As a result, a
 * catalog passed through identify survives encodeCanonical followed by decode. Validation problems
 * are collected as string codes rather than thrown.
 */
package ch.so.agi.gretl.tooling.catalog;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CatalogJsonCodec {
  /**
   * Limit of 8 MiB (8,388,608 bytes); decode rejects input that is larger or empty with
   * CATALOG_SIZE before any parsing.
   */
  public static final int MAX_BYTES = 8 * 1024 * 1024;
  /**
   * Parse limits are a nesting depth of 64 and strings of at most 1,000,000 characters; exceeding
   * either makes readValue throw, which decode reports as CATALOG_SCHEMA.
   */
  private final ObjectMapper mapper =
      new ObjectMapper(
              JsonFactory.builder()
                  .streamReadConstraints(
                      StreamReadConstraints.builder()
                          .maxNestingDepth(64)
                          .maxStringLength(1_000_000)
                          .build())
                  .build())
          .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
          .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
          .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
          .enable(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES)
          .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
          .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
          .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

  /**
   * decode returns UNAVAILABLE only for null bytes and INCOMPATIBLE for any size, parse,
   * validation or digest problem; a valid catalog gets AVAILABLE or PARTIAL from its coverage
   * field.
   */
  public enum State {
    AVAILABLE,
    PARTIAL,
    UNAVAILABLE,
    INCOMPATIBLE
  }

  public record CatalogLoadResult(
      State state, Optional<OperationCatalog> catalog, List<String> problems) {
    /**
     * A null catalog Optional or a null problems list throws, and List.copyOf also rejects null
     * problem entries.
     */
    public CatalogLoadResult {
      catalog = Objects.requireNonNull(catalog);
      problems = List.copyOf(problems);
    }
  }

  public byte[] encodeCanonical(OperationCatalog catalog) {
    try {
      return mapper.writeValueAsBytes(catalog);
    } catch (IOException e) {
      throw new IllegalArgumentException("Catalog serialization failed", e);
    }
  }

  /**
   * Because catalogId is blanked before hashing, the digest never depends on the id it is later
   * stored in, so identify and decode compute the same value for the same content.
   */
  public String digest(OperationCatalog catalog) {
    // Hash over the canonical encoding with an empty catalogId
    var withoutIdentity =
        new OperationCatalog(
            catalog.schemaVersion(),
            catalog.runtimeVersion(),
            catalog.dslVersion(),
            "",
            catalog.producers(),
            catalog.operations(),
            catalog.coverage());
    return hash(encodeCanonical(withoutIdentity));
  }

  /**
   * Returns the lowercase hex form of the SHA-256 hash, which is always 64 characters long.
   */
  public static String hash(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns a copy whose catalogId is the content digest; any incoming catalogId is ignored
   * because digest blanks it.
   */
  public OperationCatalog identify(OperationCatalog c) {
    return new OperationCatalog(
        c.schemaVersion(),
        c.runtimeVersion(),
        c.dslVersion(),
        digest(c),
        c.producers(),
        c.operations(),
        c.coverage());
  }

  /**
   * Checks run in this order: null, then size, then parse, then validate, then self-digest, then
   * expected identity. All validation and digest problems are reported together, and any of them
   * withholds the catalog.
   */
  public CatalogLoadResult decode(byte[] bytes, String expectedDigest) {
    if (bytes == null) {
      return failure(State.UNAVAILABLE, "CATALOG_MISSING");
    }
    if (bytes.length == 0 || bytes.length > MAX_BYTES) {
      return failure(State.INCOMPATIBLE, "CATALOG_SIZE");
    }
    try {
      var c = mapper.readValue(bytes, OperationCatalog.class);
      var problems = new ArrayList<>(validate(c));
      // A catalog whose stored id does not match its own content digest is rejected even when no
      // expectedDigest is given; a null expectedDigest skips only the second check.
      if (!digest(c).equals(c.catalogId())) {
        problems.add("CATALOG_DIGEST");
      }
      if (expectedDigest != null && !expectedDigest.equals(c.catalogId())) {
        problems.add("CATALOG_IDENTITY");
      }
      if (!problems.isEmpty()) {
        return new CatalogLoadResult(State.INCOMPATIBLE, Optional.empty(), problems);
      }
      return new CatalogLoadResult(
          c.coverage().equals("COMPLETE") ? State.AVAILABLE : State.PARTIAL,
          Optional.of(c),
          List.of());
    } catch (IOException | IllegalArgumentException | NullPointerException e) {
      return failure(State.INCOMPATIBLE, "CATALOG_SCHEMA");
    }
  }

  private CatalogLoadResult failure(State state, String code) {
    return new CatalogLoadResult(state, Optional.empty(), List.of(code));
  }

  /**
   * Returns an immutable list that is empty when the catalog is valid. Per-operation codes carry
   * the operation id, so a duplicate id "x" yields "operations.x.id", and a null id appears as
   * "operations.null.id".
   */
  public List<String> validate(OperationCatalog c) {
    var e = new ArrayList<String>();
    if (c.schemaVersion() != 1) e.add("schemaVersion");
    if (c.runtimeVersion().isBlank() || c.dslVersion().isBlank()) e.add("version");
    if (!Set.of("COMPLETE", "PARTIAL").contains(c.coverage())) e.add("coverage");
    // Duplicate producer names are detected by comparing the list size with the size of its set.
    if (new HashSet<>(c.producers()).size() != c.producers().size()) e.add("producers");
    // A catalog must hold between 1 and 10,000 operations.
    if (c.operations().isEmpty() || c.operations().size() > 10_000) e.add("operations.size");
    var ids = new HashSet<String>();
    var symbols = new HashSet<String>();
    for (var op : c.operations()) {
      var p = "operations." + op.operationId();
      // ids and symbols must each be unique across all operations of the catalog, not only within
      // one operation.
      if (!text(op.operationId()) || !ids.add(op.operationId())) e.add(p + ".id");
      if (!text(op.symbol()) || !symbols.add(op.symbol())) e.add(p + ".symbol");
      // An operation's origin must be one of the catalog's declared producers.
      if (!text(op.description())
          || !text(op.example())
          || op.origin() == null
          || !c.producers().contains(op.origin())) e.add(p + ".metadata");
      if (op.voidResult() && !op.outputs().isEmpty()) e.add(p + ".voidResult");
      var names = new HashSet<String>();
      for (var f : op.inputs()) {
        if (!text(f.name()) || !names.add(f.name()) || !text(f.description()) || !text(f.example()))
          e.add(p + ".input");
        // The hasDefault flag must agree with whether a defaultValue is present.
        if (f.hasDefault() != (f.defaultValue() != null)) e.add(p + ".default");
        if (new HashSet<>(f.allowedValues()).size() != f.allowedValues().size())
          e.add(p + ".allowedValues");
        shape(f.shape(), e, p, 0);
        if (f.defaultValue() != null) value(f.defaultValue(), e, p, 0);
        if (f.pathRole() != null
            && !Set.of("JOB_RESOURCE", "OUTPUT", "WORK", "EXTERNAL").contains(f.pathRole()))
          e.add(p + ".pathRole");
      }
      // Output names are checked for uniqueness separately from input names, so an input and an
      // output may share a name.
      names.clear();
      for (var f : op.outputs()) {
        if (!text(f.name()) || !names.add(f.name()) || !text(f.description()))
          e.add(p + ".output");
        shape(f.shape(), e, p, 0);
      }
    }
    return List.copyOf(e);
  }

  private static boolean text(String s) {
    return s != null && !s.isBlank();
  }

  private static void shape(
      OperationCatalog.ValueShape s, List<String> e, String p, int depth) {
    // A null shape, or a shape nested more than 16 levels deep, is recorded and not descended
    // further.
    if (s == null || depth > 16) {
      e.add(p + ".shape");
      return;
    }
    // Number of child shapes each kind must have
    var arity =
        Map.of(
            "Text", 0,
            "Boolean", 0,
            "Integer", 0,
            "Decimal", 0,
            "Path", 0,
            "Opaque", 0,
            "ListOf", 1,
            "MapOf", 2);
    // For example, a ListOf shape with one child passes, while a MapOf shape with one child adds
    // ".shape". Children are still visited after a mismatch, so one bad shape can add several
    // codes.
    if (!text(s.runtimeType())
        || !arity.containsKey(s.kind())
        || arity.get(s.kind()) != s.children().size()) e.add(p + ".shape");
    for (var c : s.children()) shape(c, e, p, depth + 1);
  }

  private static void value(
      OperationCatalog.DataValue v, List<String> e, String p, int depth) {
    // Unknown kinds and nesting deeper than 16 stop the check for this value.
    if (depth > 16
        || !Set.of("Null", "Text", "Boolean", "Integer", "Decimal", "Path", "Enum", "Uri",
                "Duration", "List", "Map")
            .contains(v.kind())) {
      e.add(p + ".value");
      return;
    }
    boolean aggregate = v.kind().equals("List") || v.kind().equals("Map");
    // List, Map and Null values must have no scalar; every other kind needs a scalar and must have
    // no items or entries.
    if (aggregate || v.kind().equals("Null")) {
      if (v.scalar() != null) e.add(p + ".scalar");
    } else if (v.scalar() == null || !v.items().isEmpty() || !v.entries().isEmpty())
      e.add(p + ".scalar");
    if (!v.kind().equals("List") && !v.items().isEmpty()) e.add(p + ".items");
    if (!v.kind().equals("Map") && !v.entries().isEmpty()) e.add(p + ".entries");
    // Only plain signed digits are accepted, so "+42" passes while "4.0" and "1e3" fail.
    if (v.kind().equals("Integer") && (v.scalar() == null || !v.scalar().matches("[+-]?[0-9]+")))
      e.add(p + ".integer");
    if (v.kind().equals("Boolean") && !Set.of("true", "false").contains(
        v.scalar() == null ? "" : v.scalar())) e.add(p + ".boolean");
    // A kind is Decimal when BigDecimal parses its scalar, so "1.5e3" is accepted. A null scalar
    // throws inside the try and is recorded as ".decimal", in addition to ".scalar".
    if (v.kind().equals("Decimal")) {
      try {
        new BigDecimal(v.scalar());
      } catch (RuntimeException ex) {
        e.add(p + ".decimal");
      }
    }
    // Items and map values are checked recursively one level deeper; map keys are not checked.
    for (var item : v.items()) value(item, e, p, depth + 1);
    for (var item : v.entries().values()) value(item, e, p, depth + 1);
  }
}
