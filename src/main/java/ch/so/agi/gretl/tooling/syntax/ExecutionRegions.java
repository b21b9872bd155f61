package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.source.TextSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Source regions that run only conditionally, such as branches, loop bodies and closures. */
public final class ExecutionRegions {
  private ExecutionRegions() {}

  /**
   * Sorts the regions by start and merges overlapping or touching ones, which also drops regions
   * nested in others. The result is unmodifiable, and normalizing it again gives an equal list.
   */
  public static List<TextSpan> normalize(List<TextSpan> regions) {
    var sorted = new ArrayList<>(regions);
    // Sorting by start alone is enough, because merging keeps the larger end whatever the order of
    // ties.
    sorted.sort(Comparator.comparingInt(TextSpan::startUtf16));
    var merged = new ArrayList<TextSpan>();
    for (TextSpan region : sorted) {
      TextSpan last = merged.isEmpty() ? null : merged.getLast();
      // Using <= also merges touching regions. Example: 0..5 and 5..9 become 0..9. A nested region
      // only raises the end to the maximum, so it disappears.
      if (last != null && region.startUtf16() <= last.endUtf16()) {
        merged.set(merged.size() - 1,
            new TextSpan(last.startUtf16(), Math.max(last.endUtf16(), region.endUtf16())));
      } else {
        merged.add(region);
      }
    }
    return List.copyOf(merged);
  }

  /** True when the span lies inside one region, both ends inclusive; expects normalized regions. */
  public static boolean contains(List<TextSpan> regions, TextSpan span) {
    // Unmerged touching regions 0..5 and 5..9 would not contain 3..7. After normalizing, 0..9
    // does.
    return regions.stream().anyMatch(region -> region.contains(span));
  }
}
