/*
 * Runs project analyses on a small fixed pool of daemon threads and publishes a result only while
 * it is still the newest for its project and the workspace still accepts it. submit keeps one
 * pending ticket per root, document and single-job key, replacing and cancelling any earlier one,
 * and hands back a future for the ticket's Outcome. A worker captures the workspace, claims the
 * project's newest sequence, cancels older tickets of that project, analyzes outside the lock, and
 * then publishes through workspace.publishIfCurrent. One lock guards the pending, newest, latest,
 * sequence and closed state, and the publisher runs while that lock is held.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/** Schedules, cancels and tracks project analysis and keeps the latest published results. */
public final class AnalysisScheduler<T> implements AutoCloseable {
  private final Object lock = new Object();
  private final WorkspaceManager workspace;
  private final Analyzer<T> analyzer;
  private final BiConsumer<WorkspaceManager.WorkspaceCapture, T> publisher;
  private final ThreadPoolExecutor executor;
  /**
   * Insertion-ordered; remove(key, ticket) is used throughout so a finishing or cancelled ticket
   * never drops the newer ticket that replaced it under the same key.
   */
  private final Map<Key, Ticket> pending = new LinkedHashMap<>();
  /**
   * Highest ticket sequence that has reached capture for each project; the default of 0 lets the
   * first ticket, sequence 1, pass.
   */
  private final Map<ProjectResolver.ProjectId, Long> newest = new HashMap<>();
  /**
   * The third argument selects access order, so get and put move an entry to the end and the
   * iterator's first key is the least recently used.
   */
  private final LinkedHashMap<ProjectResolver.ProjectId, Latest<T>> latest = new LinkedHashMap<>(16, .75f, true);
  private final int maximumSnapshots;
  private long sequence;
  private boolean closed;

  /** Analysis operation; publishing its result is left to the scheduler's publisher. */
  @FunctionalInterface public interface Analyzer<T> {
    T analyze(WorkspaceManager.WorkspaceCapture capture, CancellationToken cancellation);
  }

  public enum Status { PUBLISHED, STALE, CANCELLED, LIMIT, FAILED }

  public record Outcome<T>(Status status, WorkspaceManager.WorkspaceCapture capture, T value,
                           String problemCode) {}

  public record Latest<T>(WorkspaceManager.WorkspaceCapture capture, T value, boolean stale) {}

  public AnalysisScheduler(
      WorkspaceManager workspace,
      Analyzer<T> analyzer,
      BiConsumer<WorkspaceManager.WorkspaceCapture, T> publisher) {
    this(workspace, analyzer, publisher, 2, 16, 8);
  }

  public AnalysisScheduler(
      WorkspaceManager workspace,
      Analyzer<T> analyzer,
      BiConsumer<WorkspaceManager.WorkspaceCapture, T> publisher,
      int workers,
      int queueSize,
      int maximumSnapshots) {
    this.workspace = Objects.requireNonNull(workspace);
    this.analyzer = Objects.requireNonNull(analyzer);
    this.publisher = Objects.requireNonNull(publisher);
    // Workers may be 1–4, the queue 1–64 and the snapshots 1–16; the short constructor uses 2, 16
    // and 8.
    if (workers < 1
        || workers > 4
        || queueSize < 1
        || queueSize > 64
        || maximumSnapshots < 1
        || maximumSnapshots > 16) {
      throw new IllegalArgumentException("Invalid analysis budget");
    }
    this.maximumSnapshots = maximumSnapshots;
    var ids = new AtomicInteger();
    // With AbortPolicy and a bounded queue, execute throws once every worker is busy and the queue
    // is full. With 2 workers and 16 slots, the 19th concurrent ticket gets LIMIT.
    this.executor =
        new ThreadPoolExecutor(
            workers,
            workers,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queueSize),
            runnable -> {
              var thread = new Thread(runnable, "gretl-analysis-" + workspace.serverInstance()
                  + "-" + ids.incrementAndGet());
              thread.setDaemon(true);
              return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    // close later replaces this callback with a no-op.
    workspace.onInvalidation(this::invalidated);
  }

  public CompletableFuture<Outcome<T>> submit(ProjectResolver.ProjectRequest request) {
    synchronized (lock) {
      if (closed) throw new IllegalStateException("ANALYSIS_CLOSED");
      var key = new Key(request.workspaceRoot(), request.documentId(), request.singleJob());
      var old = pending.get(key);
      if (old != null) cancel(old);
      var ticket = new Ticket(key, request, ++sequence);
      // The task is stored on the ticket before execute so that cancel, holding the same lock, can
      // interrupt it or take it out of the queue.
      ticket.future = new FutureTask<>(() -> { run(ticket); return null; });
      pending.put(key, ticket);
      try { executor.execute(ticket.future); }
      catch (RejectedExecutionException full) {
        pending.remove(key, ticket);
        ticket.result.complete(new Outcome<>(Status.LIMIT, null, null, "ANALYSIS_QUEUE_LIMIT"));
      }
      return ticket.result;
    }
  }

  private void run(Ticket ticket) {
    WorkspaceManager.WorkspaceCapture capture = null;
    // cancel(true) interrupts the worker, so either the flag or the interrupt stops the analysis
    // at its next check.
    CancellationToken cancellation =
        () -> ticket.cancelled.get() || Thread.currentThread().isInterrupted();
    try {
      cancellation.check();
      capture = workspace.capture(ticket.request, cancellation);
      // project stays null until capture succeeds, so project-based cancellation cannot match a
      // ticket that has not captured yet.
      ticket.project = capture.project().id();
      synchronized (lock) {
        // A later ticket for the same project may capture first. Example: ticket 5 sets newest to
        // 5, then ticket 3 finds 5 > 3 and ends STALE, because its cancelled flag is still false.
        if (closed || newest.getOrDefault(ticket.project, 0L) > ticket.sequence) {
          throw new CancellationException("Superseded project analysis");
        }
        newest.put(ticket.project, ticket.sequence);
        // The copy is needed because cancel removes entries from pending during the loop.
        for (var other : List.copyOf(pending.values())) {
          if (other != ticket && ticket.project.equals(other.project)
              && other.sequence < ticket.sequence) {
            cancel(other);
          }
        }
      }
      // Analysis runs outside the lock so that submissions and cancellations are not blocked
      // meanwhile.
      var value = analyzer.analyze(capture, cancellation);
      cancellation.check();
      var resultCapture = capture;
      var accepted = new boolean[] {false};
      var current = workspace.publishIfCurrent(
          capture,
          () -> {
            synchronized (lock) {
              // Rechecked under the lock because a newer ticket may have claimed the project, or a
              // cancel may have happened, while analysis ran.
              if (closed || ticket.cancelled.get()
                  || newest.getOrDefault(ticket.project, 0L) != ticket.sequence) {
                return;
              }
              publisher.accept(resultCapture, value);
              latest.put(ticket.project, new Latest<>(resultCapture, value, false));
              // Example: with 8 snapshots, publishing a ninth project evicts the least recently
              // read or published one.
              while (latest.size() > maximumSnapshots) {
                latest.remove(latest.keySet().iterator().next());
              }
              accepted[0] = true;
            }
          },
          cancellation);
      // PUBLISHED needs both the workspace's answer and the callback's acceptance; otherwise
      // STALE, with the capture kept.
      ticket.result.complete(new Outcome<>(
          current && accepted[0] ? Status.PUBLISHED : Status.STALE,
          capture,
          current && accepted[0] ? value : null,
          current && accepted[0] ? null : "STALE_ANALYSIS"));
    } catch (CancellationException cancelled) {
      // If cancel already completed the future with CANCELLED, this complete has no effect; an
      // interrupt without the flag, or supersession, ends as STALE.
      ticket.result.complete(new Outcome<>(
          ticket.cancelled.get() ? Status.CANCELLED : Status.STALE, capture, null,
          "ANALYSIS_CANCELLED"));
    } catch (RuntimeException failed) {
      // Only the code reaches the caller; the exception itself is discarded.
      ticket.result.complete(new Outcome<>(Status.FAILED, capture, null, "ANALYSIS_FAILED"));
    } finally {
      synchronized (lock) { pending.remove(ticket.key, ticket); }
    }
  }

  public Optional<Latest<T>> latest(ProjectResolver.ProjectId id) {
    Latest<T> result;
    // Read under the lock because get on an access-ordered map reorders it.
    synchronized (lock) { result = latest.get(id); }
    // Stored snapshots always hold stale false; staleness is recomputed from the workspace on
    // every call.
    return result == null ? Optional.empty() : Optional.of(new Latest<>(
        result.capture(), result.value(), !workspace.sameGeneration(result.capture())));
  }

  /** Cancels pending analysis of the project and drops its cached results once it no longer exists. */
  public void cancelProject(ProjectResolver.ProjectId id) {
    boolean exists = workspace.containsProject(id);
    synchronized (lock) {
      for (var ticket : List.copyOf(pending.values())) {
        if (id.equals(ticket.project)) cancel(ticket);
      }
      if (!exists) {
        latest.remove(id);
        newest.remove(id);
      }
    }
  }

  /**
   * Snapshots state under the lock, then queries the workspace outside it. A ticket is cancelled
   * if its root is gone or its resolved project was invalidated; cached entries are dropped for
   * projects that no longer exist.
   */
  private void invalidated(Set<ProjectResolver.ProjectId> ids) {
    List<Ticket> tickets;
    List<ProjectResolver.ProjectId> cached;
    synchronized (lock) {
      tickets = List.copyOf(pending.values());
      cached = List.copyOf(newest.keySet());
    }
    for (var ticket : tickets) {
      boolean rootExists = workspace.containsRoot(ticket.request.workspaceRoot());
      if (rootExists && (ticket.project == null || !ids.contains(ticket.project))) continue;
      synchronized (lock) { cancel(ticket); }
    }
    for (var id : cached) {
      if (!workspace.containsProject(id)) {
        synchronized (lock) {
          latest.remove(id);
          newest.remove(id);
        }
      }
    }
  }

  /**
   * Callers hold the lock. The flag is set first so the token reports cancellation even before the
   * interrupt lands; executor.remove drops a task that is still queued.
   */
  private void cancel(Ticket ticket) {
    ticket.cancelled.set(true);
    ticket.future.cancel(true);
    executor.remove(ticket.future);
    pending.remove(ticket.key, ticket);
    ticket.result.complete(new Outcome<>(Status.CANCELLED, null, null, "ANALYSIS_CANCELLED"));
  }

  public int pendingCount() { synchronized (lock) { return pending.size(); } }
  public boolean isTerminated() { return executor.isTerminated(); }

  /**
   * Safe to repeat; afterwards submit throws. Waits up to 5 seconds for the workers and throws if
   * they do not stop or the wait is interrupted, restoring the interrupt flag in that case.
   */
  @Override public void close() {
    synchronized (lock) {
      if (closed) return;
      closed = true;
      for (var ticket : List.copyOf(pending.values())) cancel(ticket);
      latest.clear();
      newest.clear();
    }
    workspace.onInvalidation(ids -> { });
    executor.shutdownNow();
    try {
      if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
        throw new IllegalStateException("ANALYSIS_SHUTDOWN_TIMEOUT");
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("ANALYSIS_SHUTDOWN_INTERRUPTED", interrupted);
    }
  }

  private record Key(URI root, URI document, boolean singleJob) {}

  private final class Ticket {
    final Key key;
    final ProjectResolver.ProjectRequest request;
    final long sequence;
    final AtomicBoolean cancelled = new AtomicBoolean();
    final CompletableFuture<Outcome<T>> result = new CompletableFuture<>();
    /**
     * Volatile because a worker writes it while invalidated reads it without the lock.
     */
    volatile ProjectResolver.ProjectId project;
    FutureTask<Void> future;

    Ticket(Key key, ProjectResolver.ProjectRequest request, long sequence) {
      this.key = key;
      this.request = request;
      this.sequence = sequence;
    }
  }
}
