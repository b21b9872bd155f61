/*
 * Immutable data model of an operation catalog: versions, content id, producers, operations with
 * their inputs and outputs, default values and value shapes. Compact constructors copy each list
 * and map into an unmodifiable copy, so a null collection or a null element throws
 * NullPointerException. Some string fields are also required to be non-null. Semantic rules such
 * as uniqueness and kind arity are left to the codec's validate.
 */
package ch.so.agi.gretl.tooling.catalog;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Only runtimeVersion, dslVersion, catalogId and coverage are null-checked here; other strings may
 * be null and are checked by validate.
 */
public record OperationCatalog(
    int schemaVersion,
    String runtimeVersion,
    String dslVersion,
    String catalogId,
    List<String> producers,
    List<OperationDescriptor> operations,
    String coverage) {
  public OperationCatalog {
    producers = List.copyOf(producers);
    operations = List.copyOf(operations);
    Objects.requireNonNull(runtimeVersion);
    Objects.requireNonNull(dslVersion);
    Objects.requireNonNull(catalogId);
    Objects.requireNonNull(coverage);
  }

  public record OperationDescriptor(
      String operationId,
      String symbol,
      String description,
      String origin,
      List<InputDescriptor> inputs,
      List<OutputDescriptor> outputs,
      String example,
      boolean voidResult) {
    public OperationDescriptor {
      inputs = List.copyOf(inputs);
      outputs = List.copyOf(outputs);
    }
  }

  public record InputDescriptor(
      String name,
      String description,
      boolean required,
      boolean hasDefault,
      DataValue defaultValue,
      List<String> allowedValues,
      String example,
      ValueShape shape,
      String pathRole,
      boolean sensitive,
      Map<String, String> hints) {
    public InputDescriptor {
      allowedValues = List.copyOf(allowedValues);
      hints = Map.copyOf(hints);
    }
  }

  public record OutputDescriptor(
      String name, String description, ValueShape shape, boolean nullable) {}

  /**
   * A tree of default values tagged by kind. Scalars are kept as text, while List values use items
   * and Map values use entries.
   */
  public record DataValue(
      String kind,
      String scalar,
      List<DataValue> items,
      Map<String, DataValue> entries) {
    public DataValue {
      Objects.requireNonNull(kind);
      items = List.copyOf(items);
      entries = Map.copyOf(entries);
    }
  }

  /**
   * Describes a value's type: kind is the category that validate checks against its arity table,
   * and runtimeType is free text that must not be blank.
   */
  public record ValueShape(
      String kind, String runtimeType, List<ValueShape> children) {
    public ValueShape {
      Objects.requireNonNull(kind);
      Objects.requireNonNull(runtimeType);
      children = List.copyOf(children);
    }

    /**
     * Maps a lowercase type name to a kind and keeps the raw name as runtimeType; any unrecognized
     * name becomes Opaque. List and map types get one or two opaque children, matching the arity
     * that validate expects. A null type throws from the switch.
     */
    public static ValueShape fromMetadata(String type) {
      var kind =
          switch (type) {
            case "text" -> "Text";
            case "boolean" -> "Boolean";
            case "integer" -> "Integer";
            case "decimal" -> "Decimal";
            case "path" -> "Path";
            case "list" -> "ListOf";
            case "map" -> "MapOf";
            default -> "Opaque";
          };
      return new ValueShape(
          kind,
          type,
          type.equals("list")
              ? List.of(opaque())
              : type.equals("map") ? List.of(opaque(), opaque()) : List.of());
    }

    /**
     * Placeholder child with runtimeType "unknown", used where the element types of a list or map
     * are not known.
     */
    private static ValueShape opaque() {
      return new ValueShape("Opaque", "unknown", List.of());
    }
  }
}
