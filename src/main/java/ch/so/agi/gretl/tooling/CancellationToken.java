package ch.so.agi.gretl.tooling;

import java.util.concurrent.CancellationException;

/** Cooperative cancellation, polled by long-running work. */
@FunctionalInterface
public interface CancellationToken {

  /** A token that is never cancelled. */
  CancellationToken NONE = () -> false;

  boolean isCancelled();

  /** Throws when cancelled; callers tell cancellation and staleness apart by their own flags. */
  default void check() {
    // Unchecked, so it unwinds through any caller without a throws clause; the fixed message
    // carries no detail about who cancelled.
    if (isCancelled()) throw new CancellationException("CANCELLED");
  }
}
