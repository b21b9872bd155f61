/*
 * Holds the text of open documents under canonical URIs, within limits on document count,
 * per-document length and total UTF-16 length. open, applyChanges and close each bump a store-wide
 * revision under the monitor and notify the change listener after releasing it. capture returns an
 * immutable copy together with that revision. ifUnchanged runs a publish callback only while the
 * relevant documents still equal an expected map, and it runs the callback inside the monitor so
 * no edit can interleave.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.source.LineIndex;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextPosition;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Open document buffers; the incarnation tells apart documents reopened under the same URI. */
public final class DocumentStore {
  private final Map<URI, OpenDocument> open = new LinkedHashMap<>();
  private final int maximumDocuments, maximumUtf16Length, maximumTotalUtf16;
  /**
   * Bumped by every open, change and successful close. open also uses it as the incarnation, for
   * example open gives 1, close 2, and a reopen 3, so the reopened document never equals the
   * earlier record.
   */
  private long revision;
  /**
   * Volatile because it can be replaced from another thread; it is invoked outside the monitor.
   */
  private volatile Consumer<URI> changed = id -> {};

  public DocumentStore() { this(64, 1024 * 1024); }

  public DocumentStore(int maximumDocuments, int maximumUtf16Length) {
    // The total defaults to min(8 Mi, documents × length), computed in long. The defaults give 64
    // × 1 Mi, which caps at 8 Mi.
    this(maximumDocuments, maximumUtf16Length,
        (int) Math.min(8L * 1024 * 1024, (long) maximumDocuments * maximumUtf16Length));
  }

  public DocumentStore(int maximumDocuments, int maximumUtf16Length, int maximumTotalUtf16) {
    // The total must fit at least one maximal document and stays at most 32 Mi characters.
    if (maximumDocuments < 1 || maximumDocuments > 512
        || maximumUtf16Length < 1 || maximumUtf16Length > 4 * 1024 * 1024
        || maximumTotalUtf16 < maximumUtf16Length
        || maximumTotalUtf16 > 32 * 1024 * 1024) {
      throw new IllegalArgumentException("Invalid buffer budget");
    }
    this.maximumDocuments = maximumDocuments;
    this.maximumUtf16Length = maximumUtf16Length;
    this.maximumTotalUtf16 = maximumTotalUtf16;
  }

  /** Sets the listener notified after a document was opened, changed or closed. */
  void onChange(Consumer<URI> listener) { changed = Objects.requireNonNull(listener); }

  public record OpenDocument(String languageId, long incarnation, SourceText source) {}
  public record BufferCapture(long revision, Map<URI, OpenDocument> documents) {
    public BufferCapture { documents = Map.copyOf(documents); }
  }
  public record TextChange(TextPosition start, TextPosition end, String text) {
    public TextChange {
      Objects.requireNonNull(text);
      // Both bounds null means full replacement; one null bound is rejected.
      if ((start == null) != (end == null)) throw new IllegalArgumentException("Incomplete change range");
    }
    public static TextChange full(String text) { return new TextChange(null, null, text); }
  }

  public void open(URI id, String languageId, int version, String text) {
    open(id, languageId, version, text, true);
  }

  public void open(URI id, String languageId, int version, String text, boolean editable) {
    id = identity(id);
    // Checked before locking; the total check needs the lock because it sums every open buffer.
    checkSize(text);
    synchronized (this) {
      if (open.containsKey(id)) throw new IllegalArgumentException("DOCUMENT_ALREADY_OPEN");
      if (open.size() >= maximumDocuments) throw new IllegalStateException("DOCUMENT_LIMIT");
      if (totalLength() + text.length() > maximumTotalUtf16) {
        throw new IllegalStateException("BUFFER_TOTAL_LIMIT");
      }
      open.put(id, new OpenDocument(Objects.requireNonNull(languageId), ++revision,
          new SourceText(id, text, version, "BUFFER", editable)));
    }
    changed.accept(id);
  }

  public void applyChanges(URI id, int version, List<TextChange> changes) {
    id = identity(id);
    Objects.requireNonNull(changes);
    synchronized (this) {
      var previous = Objects.requireNonNull(open.get(id), "DOCUMENT_NOT_OPEN");
      // Versions must strictly increase, so resending the same version is rejected.
      if (version <= previous.source().stamp().bufferVersion()) {
        throw new IllegalArgumentException("STALE_DOCUMENT_VERSION");
      }
      var text = previous.source().text();
      // Changes apply in order, each against the text left by the previous one.
      for (var change : changes) {
        if (change.start() == null) { text = change.text(); }
        else {
          validPosition(change.start());
          validPosition(change.end());
          // The index is rebuilt per change because each change is resolved against the text left
          // by the previous one.
          var index = new LineIndex(text);
          int start = index.offsetAt(change.start()), end = index.offsetAt(change.end());
          if (end < start) throw new IllegalArgumentException("Reversed change range");
          // The size is computed before building the string. Example: a 10-char text with range
          // 3..5 replaced by "abcd" gives 10 − 2 + 4 = 12.
          long size = (long) text.length() - (end - start) + change.text().length();
          if (size > maximumUtf16Length) throw new IllegalArgumentException("DOCUMENT_SIZE_LIMIT");
          text = text.substring(0, start) + change.text() + text.substring(end);
        }
        checkSize(text);
      }
      // Any throw in this method leaves the stored document untouched, because the text is only
      // held locally until the put.
      if (totalLength() - previous.source().text().length() + text.length() > maximumTotalUtf16) {
        throw new IllegalStateException("BUFFER_TOTAL_LIMIT");
      }
      var next = new SourceText(id, text, version, "BUFFER", previous.source().stamp().editable());
      // Keeps the language and incarnation; only the text and version change.
      open.put(id, new OpenDocument(previous.languageId(), previous.incarnation(), next));
      ++revision;
    }
    changed.accept(id);
  }

  public void close(URI id) {
    id = identity(id);
    boolean removed;
    synchronized (this) {
      // Closing a document that is not open bumps no revision and notifies nobody.
      removed = open.remove(id) != null;
      if (removed) ++revision;
    }
    if (removed) changed.accept(id);
  }

  public synchronized Optional<OpenDocument> get(URI id) {
    return Optional.ofNullable(open.get(identity(id)));
  }

  public synchronized BufferCapture capture() { return new BufferCapture(revision, open); }
  public synchronized int size() { return open.size(); }

  /**
   * Map.equals ignores order, so only the filtered contents must match. open, applyChanges and
   * close block until publish returns.
   */
  synchronized boolean ifUnchanged(Map<URI, OpenDocument> expected,
                                   Predicate<URI> relevant,
                                   Runnable publish) {
    var actual = new LinkedHashMap<URI, OpenDocument>();
    open.forEach((id, value) -> { if (relevant.test(id)) actual.put(id, value); });
    if (!actual.equals(expected)) return false;
    publish.run();
    return true;
  }

  private void checkSize(String text) {
    Objects.requireNonNull(text);
    if (text.length() > maximumUtf16Length) throw new IllegalArgumentException("DOCUMENT_SIZE_LIMIT");
  }

  private long totalLength() {
    long total = 0;
    for (var document : open.values()) total += document.source().text().length();
    return total;
  }

  /**
   * Only negative values are rejected here.
   */
  private static void validPosition(TextPosition p) {
    if (p.line() < 0 || p.character() < 0) throw new IllegalArgumentException("Negative change position");
  }

  public static URI fileUri(Path path) {
    String value = path.toAbsolutePath().normalize().toString()
        .replace(File.separatorChar, '/');
    // Paths with a drive letter, such as C:/x, gain a leading slash to form a valid hierarchical
    // path.
    if (!value.startsWith("/")) value = "/" + value;
    try { return new URI("file", null, value, null); }
    catch (URISyntaxException invalid) {
      throw new IllegalArgumentException("Invalid source path", invalid);
    }
  }

  /**
   * Canonical document and root identity. Local file URIs compare by normalized path;
   * file URIs with an authority, a query or no path are rejected.
   */
  public static URI identity(URI id) {
    Objects.requireNonNull(id);
    if (!id.isAbsolute() || id.getFragment() != null) {
      throw new IllegalArgumentException("Absolute document URI without fragment required");
    }
    // Non-file schemes are only normalized.
    if (!"file".equalsIgnoreCase(id.getScheme())) return id.normalize();
    if (id.getAuthority() != null || id.getQuery() != null || id.getPath() == null) {
      throw new IllegalArgumentException("Local file URI required");
    }
    try {
      // Rebuilding drops an empty authority, and normalize removes dot segments, so file:/a/b/../c
      // becomes file:/a/c.
      return new URI("file", null, id.getPath(), null).normalize();
    } catch (URISyntaxException invalid) {
      throw new IllegalArgumentException("Invalid file URI", invalid);
    }
  }
}
