/*
 * Finds the value expressions that name SQL files in the field assignments of the
 * `DuckDbSqlExecutor` and `Db2Db` operations; any other operation yields none.
 */
package ch.so.agi.gretl.tooling.syntax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SqlSourceSyntax {
  private SqlSourceSyntax() {}

  public static boolean templated(String operation) {
    return Set.of("DuckDbSqlExecutor", "Db2Db").contains(operation);
  }

  public static Map<String, SyntaxModel.ValueExpression> assignments(
      List<SyntaxModel.FieldAssignment> fields) {
    // When a name is assigned twice, the later value wins but keeps the position of the first
    // assignment.
    var result = new LinkedHashMap<String, SyntaxModel.ValueExpression>();
    for (var field : fields) {
      result.put(field.name(), field.value());
    }
    return result;
  }

  public static List<SyntaxModel.ValueExpression> files(
      String operation, List<SyntaxModel.FieldAssignment> fields) {
    var values = assignments(fields);
    if (operation.equals("DuckDbSqlExecutor")) {
      return items(values.get("sqlFiles"));
    }
    if (!operation.equals("Db2Db")) {
      return List.of();
    }
    var result = new ArrayList<SyntaxModel.ValueExpression>();
    // Map entries contribute their `sqlFile` value, maps without that key contribute nothing, and
    // any non-map item is passed through as it is.
    for (var transfer : items(values.get("transfers"))) {
      if (transfer instanceof SyntaxModel.MapValue descriptor) {
        SyntaxModel.ValueExpression file = null;
        for (var entry : descriptor.entries()) {
          if (entry.key() instanceof SyntaxModel.LiteralValue key
              && "sqlFile".equals(key.value())) {
            // A repeated key keeps its last value.
            file = entry.value();
          }
        }
        if (file != null) {
          result.add(file);
        }
      } else {
        result.add(transfer);
      }
    }
    return List.copyOf(result);
  }

  /**
   * A missing value gives an empty list, a list gives its items, and a single value such as
   * `sqlFiles = 'a.sql'` gives a one-element list.
   */
  private static List<SyntaxModel.ValueExpression> items(SyntaxModel.ValueExpression value) {
    return value == null
        ? List.of()
        : value instanceof SyntaxModel.ListValue list ? list.items() : List.of(value);
  }
}
