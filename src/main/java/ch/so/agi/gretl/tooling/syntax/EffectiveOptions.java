package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header options of a declaration as Groovy evaluates its named arguments: keyed by text, in
 * source order, and when a key appears twice the later entry replaces the earlier one.
 */
public final class EffectiveOptions {
  private final Map<String, SyntaxModel.MapEntry> entries;
  private final boolean complete;
  /** Closure values of replaced entries: the closure is created but never called. */
  private final List<TextSpan> switchedOff;

  private EffectiveOptions(
      Map<String, SyntaxModel.MapEntry> entries, boolean complete, List<TextSpan> switchedOff) {
    this.entries = entries;
    this.complete = complete;
    this.switchedOff = switchedOff;
  }

  public static EffectiveOptions of(SyntaxModel.Declaration declaration) {
    var entries = new LinkedHashMap<String, SyntaxModel.MapEntry>();
    var switchedOff = new ArrayList<TextSpan>();
    boolean complete = true;
    // Options come in source order, so a later duplicate key wins.
    for (SyntaxModel.MapEntry entry : declaration.options()) {
      // A key that is not a string literal (a variable, an interpolated string, a spread map) may
      // be any option, even one that replaces an entry listed here.
      if (!(entry.key() instanceof SyntaxModel.LiteralValue key && key.value() instanceof String text)) {
        complete = false;
        // Such an entry is left out of the map. The map holds string-literal keys only.
        continue;
      }
      // Like a LinkedHashMap in Groovy, a replaced key keeps its first position.
      var replaced = entries.put(text, entry);
      // Only a replaced closure is switched off. Any other replaced value has already been
      // evaluated.
      if (replaced != null
          && replaced.value() instanceof SyntaxModel.OpaqueExpression value
          && value.reason().equals("CLOSURE")) {
        // When a key repeats several times, every replaced closure is recorded and only the last
        // entry's closure stays live.
        switchedOff.add(value.span());
      }
    }
    return new EffectiveOptions(
        Collections.unmodifiableMap(entries), complete, List.copyOf(switchedOff));
  }

  /** The winning entry for each string key, in the order the keys first appear. */
  public Map<String, SyntaxModel.MapEntry> entries() {
    return entries;
  }

  /** False when some key is not a string literal, so the options are not known statically. */
  public boolean complete() {
    return complete;
  }

  /**
   * False only for source inside the closure value of an entry that a later entry with the same
   * key replaced; any other value is still evaluated, so it counts as active.
   */
  public boolean active(TextSpan span) {
    // Containment is inclusive, so the closure itself and empty spans at its edges count as
    // switched off. Example: closure 10..20 switches off 20..20.
    return switchedOff.stream().noneMatch(region -> region.contains(span));
  }
}
