package ch.so.agi.gretl.tooling.source;

import java.net.URI;
import java.util.Objects;

/**
 * The exact text of one version of a document, BOM included, so that every UTF-16 offset indexes
 * straight into {@link #text()}.
 */
public final class SourceText {

  /**
   * Identifies one version of one document. Equal stamps mean the same content: buffers by their
   * version, disk texts by their fingerprint. The text itself is not part of it.
   */
  public record SourceStamp(
      URI documentId, Integer bufferVersion, String origin, boolean editable, String diskFingerprint) {}

  private final String text;
  private final SourceStamp stamp;
  /**
   * Built lazily under the lock of lines(). It is not part of equality.
   */
  private LineIndex lines;

  /** An open buffer (or any text without a disk fingerprint). */
  public SourceText(URI documentId, String text, Integer bufferVersion, String origin, boolean editable) {
    this(documentId, text, bufferVersion, origin, editable, null);
  }

  public SourceText(
      URI documentId,
      String text,
      Integer bufferVersion,
      String origin,
      boolean editable,
      String diskFingerprint) {
    this.text = Objects.requireNonNull(text);
    this.stamp = new SourceStamp(
        Objects.requireNonNull(documentId), bufferVersion, origin, editable, diskFingerprint);
  }

  public String text() {
    return text;
  }

  public SourceStamp stamp() {
    return stamp;
  }

  public boolean hasBom() {
    // The empty check keeps charAt(0) in range.
    return !text.isEmpty() && text.charAt(0) == '\uFEFF';
  }

  /** Editor line index over the text, built on first use. */
  public synchronized LineIndex lines() {
    if (lines == null) lines = new LineIndex(text);
    return lines;
  }

  @Override
  public boolean equals(Object other) {
    // The stamp does not hold the text, so the text is compared too. Two texts under an equal
    // stamp stay distinct.
    return other instanceof SourceText that && stamp.equals(that.stamp) && text.equals(that.text);
  }

  @Override
  public int hashCode() {
    return Objects.hash(stamp, text);
  }

  @Override
  public String toString() {
    return "SourceText[" + stamp + ", length=" + text.length() + "]";
  }
}
