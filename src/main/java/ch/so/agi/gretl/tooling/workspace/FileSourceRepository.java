/*
 * Serves source reads, include-path checks and listings, and project entry scans from a single
 * source root directory that is pinned when the repository is built. The constructor records the
 * root's URI identity, its normalized path, its real path and its file key. Each public operation
 * then opens a fresh root handle through openPinnedRoot and walks down with SecureDirectoryStream
 * handles, one name at a time, never following links. Failures come back as status codes in the
 * result rather than as exceptions; only cancellation is rethrown. scan recurses for project
 * listings and shares its counters through single-element arrays.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.catalog.CatalogJsonCodec;
import ch.so.agi.gretl.tooling.source.SourceText;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Disk repository pinned to one source root directory. */
public final class FileSourceRepository implements SourceRepository {

  /**
   * Directory identity of the root; each policy root must reduce to this same identity before a
   * read or listing proceeds.
   */
  private final URI rootId;
  private final Path logicalRoot;
  private final Path physicalRoot;
  /**
   * File key of the real root; openPinnedRoot compares it so that a different directory swapped in
   * at the same path is refused.
   */
  private final Object rootKey;

  /**
   * Rejects a root that is a symbolic link or not a directory, and one whose real path has more
   * than 256 name elements.
   */
  public FileSourceRepository(URI root) throws IOException {
    rootId = SourceUris.directoryIdentity(root);
    logicalRoot = localPath(rootId);
    if (Files.isSymbolicLink(logicalRoot)
        || !Files.isDirectory(logicalRoot, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("SOURCE_ROOT_UNSAFE");
    }
    physicalRoot = logicalRoot.toRealPath();
    if (physicalRoot.getNameCount() > 256) throw new IOException("SOURCE_ROOT_DEPTH_LIMIT");
    rootKey =
        Files.readAttributes(
                physicalRoot, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
            .fileKey();
    // Without a file key there is no way to tell a replaced root apart, so the repository refuses
    // to exist.
    if (rootKey == null) throw new IOException("SOURCE_ROOT_IDENTITY_UNAVAILABLE");
  }

  @Override
  public SourceRead read(URI id, ReadPolicy policy, CancellationToken cancellation) {
    try {
      id = DocumentStore.identity(id);
      cancellation.check();
      var file = localPath(id);
      if (!SourceUris.directoryIdentity(policy.root()).equals(rootId)
          || !policy.permits(id)
          || !file.startsWith(logicalRoot)) {
        return SourceRead.unavailable("SOURCE_OUTSIDE_POLICY", id);
      }
      var relative = logicalRoot.relativize(file);
      // An empty relative path means the id names the root directory itself, which is never
      // readable as text.
      if (relative.toString().isEmpty()) return SourceRead.unavailable("SOURCE_NOT_REGULAR", id);
      if (relative.getNameCount() > 256) return SourceRead.unavailable("SOURCE_PATH_LIMIT", id);
      try (var root = openPinnedRoot()) {
        SecureDirectoryStream<Path> current = root;
        // The pinned root is closed by the enclosing try-with-resources, so only the nested
        // handles opened here are closed here.
        var ownsCurrent = false;
        try {
          // Opens every segment except the last. For example, "a/b/job.groovy" opens a and then b,
          // and job.groovy is then read through the handle for b.
          for (var i = 0; i < relative.getNameCount() - 1; i++) {
            cancellation.check();
            var next = current.newDirectoryStream(relative.getName(i), LinkOption.NOFOLLOW_LINKS);
            if (ownsCurrent) current.close();
            current = next;
            ownsCurrent = true;
          }
          var name = relative.getFileName();
          var attributes =
              current.getFileAttributeView(
                  name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
          var before = attributes.readAttributes();
          if (!before.isRegularFile() || before.isSymbolicLink()) {
            return SourceRead.unavailable("SOURCE_NOT_REGULAR", id);
          }
          if (before.size() > policy.maximumBytes()) {
            return SourceRead.unavailable("SOURCE_SIZE_LIMIT", id);
          }
          final byte[] bytes;
          try (var input =
              Channels.newInputStream(
                  current.newByteChannel(
                      name, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)))) {
            // Reading one byte past the limit reveals a file that grew after the size check. With
            // a limit of 1000 and a file that has grown to 1500 bytes, 1001 bytes are read and the
            // read is rejected.
            bytes = input.readNBytes(policy.maximumBytes() + 1);
          }
          cancellation.check();
          if (bytes.length > policy.maximumBytes()) {
            return SourceRead.unavailable("SOURCE_SIZE_LIMIT", id);
          }
          // If the key, size or modification time differs from the first attribute read, the file
          // was replaced or written while it was being read.
          var after = attributes.readAttributes();
          if (!Objects.equals(before.fileKey(), after.fileKey())
              || before.size() != after.size()
              || !before.lastModifiedTime().equals(after.lastModifiedTime())
              || !after.isRegularFile()) {
            return SourceRead.unavailable("SOURCE_CHANGED_DURING_READ", id);
          }
          // REPORT makes invalid UTF-8 throw CharacterCodingException, which becomes
          // SOURCE_ENCODING instead of silently substituted characters.
          var text =
              StandardCharsets.UTF_8
                  .newDecoder()
                  .onMalformedInput(CodingErrorAction.REPORT)
                  .onUnmappableCharacter(CodingErrorAction.REPORT)
                  .decode(ByteBuffer.wrap(bytes))
                  .toString();
          // Disk stamp made from the file key, size, modification time and a hash of the exact
          // bytes that were decoded.
          var disk =
              after.fileKey()
                  + "|"
                  + after.size()
                  + "|"
                  + after.lastModifiedTime()
                  + "|"
                  + CatalogJsonCodec.hash(bytes);
          return SourceRead.found(
              new SourceText(id, text, null, "DISK", policy.editable(), disk));
        } finally {
          if (ownsCurrent) current.close();
        }
      }
    } catch (CancellationException cancelled) {
      throw cancelled;
    } catch (CharacterCodingException invalid) {
      return SourceRead.unavailable("SOURCE_ENCODING", id);
    } catch (NoSuchFileException missing) {
      return SourceRead.unavailable("SOURCE_MISSING", id);
    } catch (UnsupportedOperationException unsupported) {
      return SourceRead.unavailable("SOURCE_READ_POLICY_UNSUPPORTED", id);
    } catch (IOException | IllegalArgumentException failure) {
      return SourceRead.unavailable("SOURCE_UNSAFE_OR_UNREADABLE", id);
    }
  }

  @Override
  public List<SourceIssue> checkIncludeTraversal(
      IncludeTraversal traversal, ReadPolicy policy, CancellationToken cancellation) {
    var opened = new ArrayList<SecureDirectoryStream<Path>>();
    try {
      if (!policy.permits(traversal.caller())
          || (!policy.permits(traversal.definitionRoot())
              && !SourceUris.directoryIdentity(policy.root()).equals(traversal.definitionRoot()))) {
        return List.of(new SourceIssue("SOURCE_OUTSIDE_POLICY", traversal.caller()));
      }
      var caller = localPath(traversal.caller());
      // resolve does not normalize, so any ".." from the literal stays in place for the loop to
      // process.
      var relative = logicalRoot.relativize(caller.getParent()).resolve(traversal.literal());
      opened.add(openPinnedRoot());
      for (var i = 0; i < relative.getNameCount() - 1; i++) {
        cancellation.check();
        var segment = relative.getName(i);
        var name = segment.toString();
        if (name.equals(".")) continue;
        if (name.equals("..")) {
          if (opened.size() == 1) throw new IOException("Outside pinned root");
          opened.remove(opened.size() - 1).close();
        } else {
          opened.add(opened.getLast().newDirectoryStream(segment, LinkOption.NOFOLLOW_LINKS));
        }
      }
      return List.of();
    } catch (CancellationException cancelled) {
      throw cancelled;
    } catch (NoSuchFileException missing) {
      return List.of(new SourceIssue("SOURCE_MISSING", traversal.caller()));
    } catch (IOException | UnsupportedOperationException | IllegalArgumentException unsafe) {
      return List.of(new SourceIssue("SOURCE_UNSAFE_OR_UNREADABLE", traversal.caller()));
    } finally {
      // Closes every handle still on the stack, innermost first. Handles already popped have been
      // closed and removed. Close errors are ignored so that the result stands.
      for (var i = opened.size() - 1; i >= 0; i--) {
        try {
          opened.get(i).close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  @Override
  public PathListing listIncludePaths(
      URI directory, ReadPolicy policy, CancellationToken cancellation) {
    var entries = new ArrayList<PathEntry>();
    var opened = new ArrayList<SecureDirectoryStream<Path>>();
    try {
      directory = SourceUris.directoryIdentity(directory);
      var target = localPath(directory);
      if (!SourceUris.directoryIdentity(policy.root()).equals(rootId)
          || !target.startsWith(logicalRoot)
          || (!directory.equals(rootId) && !policy.permits(directory))) {
        return new PathListing(
            List.of(), List.of(new SourceIssue("SOURCE_OUTSIDE_POLICY", directory)), false);
      }
      var relative = logicalRoot.relativize(target);
      if (relative.getNameCount() > 64) {
        return new PathListing(
            List.of(), List.of(new SourceIssue("SOURCE_PATH_LIMIT", directory)), false);
      }
      opened.add(openPinnedRoot());
      // For the root itself the relative path is a single empty name; skipping it avoids opening
      // "" as a directory.
      for (var segment : relative) {
        if (!segment.toString().isEmpty())
          opened.add(opened.getLast().newDirectoryStream(segment, LinkOption.NOFOLLOW_LINKS));
      }
      var visited = 0;
      for (var path : opened.getLast()) {
        cancellation.check();
        // Every directory entry counts toward the 4096 limit, even ones filtered out below.
        // Reaching either limit returns the entries gathered so far, marked incomplete.
        if (++visited > 4_096 || entries.size() >= 512) {
          return new PathListing(
              entries, List.of(new SourceIssue("SOURCE_SCAN_LIMIT", directory)), false);
        }
        var name = path.getFileName();
        var label = name.toString();
        // Hidden names, build output directories, and names containing ':', '\\', control
        // characters or glob metacharacters are never offered.
        if (label.startsWith(".")
            || Set.of("target", "node_modules", "dist").contains(label)
            || label.indexOf(':') >= 0
            || label.indexOf('\\') >= 0
            || label.codePoints().anyMatch(Character::isISOControl)
            || label.chars().anyMatch(c -> "*?[]{}".indexOf(c) >= 0)) {
          continue;
        }
        var id = DocumentStore.fileUri(target.resolve(name));
        if (!policy.permits(id)) continue;
        var attrs =
            opened
                .getLast()
                .getFileAttributeView(
                    name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                .readAttributes();
        if (attrs.isSymbolicLink()) continue;
        if (attrs.isDirectory() || (attrs.isRegularFile() && label.endsWith(".groovy"))) {
          entries.add(new PathEntry(id, attrs.isDirectory()));
        }
      }
      entries.sort(Comparator.comparing(entry -> entry.documentId().toString()));
      return new PathListing(entries, List.of(), true);
    } catch (CancellationException cancelled) {
      throw cancelled;
    } catch (IOException | UnsupportedOperationException | IllegalArgumentException failure) {
      return new PathListing(
          List.of(), List.of(new SourceIssue("SOURCE_PATH_LISTING_UNAVAILABLE", directory)), false);
    } finally {
      for (var i = opened.size() - 1; i >= 0; i--) {
        try {
          opened.get(i).close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  @Override
  public SourceListing listProjectEntries(
      URI root, ScanBudget budget, CancellationToken cancellation) {
    // Delegates with a policy built from the requested root.
    return listProjectEntries(root, budget, new ReadPolicy(root, 1, false), cancellation);
  }

  @Override
  public SourceListing listProjectEntries(
      URI root, ScanBudget budget, ReadPolicy policy, CancellationToken cancellation) {
    var entries = new ArrayList<URI>();
    var issues = new ArrayList<SourceIssue>();
    // Single-element arrays let the recursive scan calls share and update the visit count and the
    // limit flag.
    var visited = new int[] {0};
    var limited = new boolean[] {false};
    try {
      if (!SourceUris.directoryIdentity(root).equals(rootId)
          || !SourceUris.directoryIdentity(policy.root()).equals(rootId)) {
        return new SourceListing(
            List.of(), List.of(new SourceIssue("SOURCE_OUTSIDE_POLICY", root)), false);
      }
      try (var directory = openPinnedRoot()) {
        scan(
            directory,
            logicalRoot,
            0,
            budget,
            policy,
            cancellation,
            entries,
            issues,
            visited,
            limited);
      }
    } catch (CancellationException cancelled) {
      throw cancelled;
    } catch (IOException | UnsupportedOperationException failure) {
      issues.add(new SourceIssue("SOURCE_SCAN_UNAVAILABLE", root));
    }
    return new SourceListing(entries, issues, !limited[0] && issues.isEmpty());
  }

  /**
   * Reads all names in one directory first, counting them against the budget for the whole scan,
   * then sorts them so that the results come out in a fixed order. Any limit that is reached sets
   * limited; each caller checks the flag after recursing and stops as well.
   */
  private void scan(
      SecureDirectoryStream<Path> directory,
      Path logical,
      int depth,
      ScanBudget budget,
      ReadPolicy policy,
      CancellationToken cancellation,
      List<URI> entries,
      List<SourceIssue> issues,
      int[] visited,
      boolean[] limited)
      throws IOException {
    var names = new ArrayList<Path>();
    for (var entry : directory) {
      cancellation.check();
      if (++visited[0] > budget.maximumVisitedEntries()) {
        limit(issues, limited, logical);
        return;
      }
      names.add(entry.getFileName());
    }
    names.sort(Comparator.comparing(Path::toString));
    for (var name : names) {
      cancellation.check();
      var text = name.toString();
      if (text.startsWith(".") || Set.of("target", "node_modules", "dist").contains(text)) continue;
      var child = logical.resolve(name);
      var childId = DocumentStore.fileUri(child);
      // A child is skipped if it is an excluded root or lies inside one.
      if (policy.excludedRoots().stream()
          .anyMatch(
              excluded ->
                  SourceUris.directoryIdentity(excluded).equals(SourceUris.directoryIdentity(childId))
                      || SourceUris.contains(excluded, childId))) {
        continue;
      }
      var attributes =
          directory
              .getFileAttributeView(name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
              .readAttributes();
      if (attributes.isSymbolicLink()) {
        if (text.equals("job.groovy") || text.equals("settings.gretl")) {
          issues.add(
              new SourceIssue("SOURCE_UNSAFE_OR_UNREADABLE", DocumentStore.fileUri(child)));
        }
        continue;
      }
      if (attributes.isDirectory()) {
        // The root is scanned at depth 0. With a maximum depth of 2, subdirectories found at
        // depths 0 and 1 are entered, and one found at depth 2 ends the scan as limited.
        if (depth >= budget.maximumDepth()) {
          limit(issues, limited, child);
          return;
        }
        try (var nested = directory.newDirectoryStream(name, LinkOption.NOFOLLOW_LINKS)) {
          scan(
              nested,
              child,
              depth + 1,
              budget,
              policy,
              cancellation,
              entries,
              issues,
              visited,
              limited);
        }
        if (limited[0]) return;
      } else if (attributes.isRegularFile()
          && (text.equals("job.groovy") || text.equals("settings.gretl"))) {
        if (entries.size() >= budget.maximumEntries()) {
          limit(issues, limited, child);
          return;
        }
        entries.add(DocumentStore.fileUri(child));
      }
    }
  }

  private static void limit(List<SourceIssue> issues, boolean[] limited, Path at) {
    limited[0] = true;
    issues.add(new SourceIssue("SOURCE_SCAN_LIMIT", DocumentStore.fileUri(at)));
  }

  /**
   * Before handing out a root handle, confirms that the logical root is still not a link and still
   * resolves to the recorded real path. It then reopens the path from the filesystem root without
   * following links and checks the file key. The caller owns and must close the returned handle.
   * If the platform has no SecureDirectoryStream, it throws UnsupportedOperationException.
   */
  private SecureDirectoryStream<Path> openPinnedRoot() throws IOException {
    if (Files.isSymbolicLink(logicalRoot) || !logicalRoot.toRealPath().equals(physicalRoot)) {
      throw new IOException("SOURCE_ROOT_CHANGED");
    }
    var stream = Files.newDirectoryStream(physicalRoot.getRoot());
    if (stream instanceof SecureDirectoryStream<Path> secure) {
      SecureDirectoryStream<Path> current = secure;
      try {
        for (var segment : physicalRoot) {
          var next = current.newDirectoryStream(segment, LinkOption.NOFOLLOW_LINKS);
          // Each parent handle is closed as soon as its child is open, so only one handle is held
          // during the descent.
          current.close();
          current = next;
        }
        if (!Objects.equals(
            rootKey,
            current
                .getFileAttributeView(BasicFileAttributeView.class)
                .readAttributes()
                .fileKey())) {
          throw new IOException("SOURCE_ROOT_CHANGED");
        }
        return current;
      } catch (IOException | RuntimeException failure) {
        current.close();
        throw failure;
      }
    }
    stream.close();
    throw new UnsupportedOperationException("Secure directory handles required");
  }

  /**
   * Accepts only file URIs with no authority and no query. normalize removes ".." so that the
   * lexical startsWith checks against the root compare like paths.
   */
  private static Path localPath(URI id) {
    if (!"file".equalsIgnoreCase(id.getScheme())
        || id.getAuthority() != null
        || id.getQuery() != null) {
      throw new IllegalArgumentException("No network source URI");
    }
    return Path.of(id).toAbsolutePath().normalize();
  }
}
