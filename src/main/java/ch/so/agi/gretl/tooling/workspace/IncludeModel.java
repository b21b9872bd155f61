/*
 * Records that describe how entry files and their Groovy includes form applications: each entry
 * application, the include edges from one source to another, and the declarations each source
 * registers, gathered into a closure. The record constructors normalize document URIs through
 * DocumentStore.identity and copy their lists, so equality compares canonical identities.
 * localClosure builds one ENTRY application per job without resolving any includes. It gathers the
 * registration events from RegistrationSequence and reports whether the sources are complete and
 * whether the registration order is proven.
 */
package ch.so.agi.gretl.tooling.workspace;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.syntax.RegistrationSequence;
import ch.so.agi.gretl.tooling.syntax.SyntaxModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Application-scoped include topology for entry files and their Groovy includes. */
public final class IncludeModel {

  private IncludeModel() {}

  /** Whether a file starts or merely participates in a source application. */
  public enum SourceRole {
    ENTRY,
    FRAGMENT
  }

  /** Source coordinate of an include site. Its offset is in UTF-16 units. */
  public record IncludeSiteId(URI sourceDocument, int startUtf16) {
    /**
     * Normalizes the document identity and rejects a negative offset.
     */
    public IncludeSiteId {
      sourceDocument = DocumentStore.identity(sourceDocument);
      if (startUtf16 < 0) throw new IllegalArgumentException("Negative include offset");
    }
  }

  /** Identity of one source within one entry application. */
  public record ApplicationId(
      ProjectResolver.ProjectId project,
      URI entryDocument,
      String ownerScope,
      URI sourceDocument) {
    /**
     * Project and owner scope are required, and both documents are normalized so that two ids for
     * the same files compare equal.
     */
    public ApplicationId {
      Objects.requireNonNull(project);
      Objects.requireNonNull(ownerScope);
      entryDocument = DocumentStore.identity(entryDocument);
      sourceDocument = DocumentStore.identity(sourceDocument);
    }
  }

  /** One source in one application. resourceBase is normalized to a directory when present. */
  public record SourceApplication(
      ApplicationId id, URI resourceBase, SourceRole role, List<IncludeSiteId> includeChain) {
    /**
     * resourceBase may be null. List.copyOf rejects a null chain or null elements, and it makes
     * the stored chain unmodifiable.
     */
    public SourceApplication {
      Objects.requireNonNull(id);
      Objects.requireNonNull(role);
      resourceBase = resourceBase == null ? null : SourceUris.directoryIdentity(resourceBase);
      includeChain = List.copyOf(includeChain);
    }
  }

  public enum IncludeResolution {
    RESOLVED,
    UNAVAILABLE,
    INVALID,
    CYCLE,
    DUPLICATE,
    LIMITED
  }

  /** Directed include edge. A resolved target stays in the caller's application context. */
  public record IncludeLink(
      ApplicationId caller,
      IncludeSiteId site,
      URI targetDocument,
      SourceApplication target,
      IncludeResolution resolution) {
    /**
     * The include site must lie in the caller's document. When a target is present, it must share
     * the caller's project, entry and owner scope and name targetDocument as its source.
     * Unresolved links may carry a null target.
     */
    public IncludeLink {
      Objects.requireNonNull(caller);
      Objects.requireNonNull(site);
      Objects.requireNonNull(resolution);
      if (!site.sourceDocument().equals(caller.sourceDocument()))
        throw new IllegalArgumentException("Include site outside caller");
      if (target != null
          && (!target.id().project().equals(caller.project())
              || !target.id().entryDocument().equals(caller.entryDocument())
              || !target.id().ownerScope().equals(caller.ownerScope())
              || !target.id().sourceDocument().equals(targetDocument))) {
        throw new IllegalArgumentException("Include target changed application context");
      }
    }
  }

  /** Declaration registered by one source application. */
  public record RegistrationEvent(
      SourceApplication application, SyntaxModel.Declaration declaration) {
    public RegistrationEvent {
      Objects.requireNonNull(application);
      Objects.requireNonNull(declaration);
    }
  }

  /** Local include topology with source completeness and registration order flags. */
  public record IncludeClosure(
      List<SourceApplication> applications,
      List<IncludeLink> links,
      List<RegistrationEvent> registrationOrder,
      boolean sourcesComplete,
      boolean orderProven) {
    public IncludeClosure {
      applications = List.copyOf(applications);
      links = List.copyOf(links);
      registrationOrder = List.copyOf(registrationOrder);
    }

    /**
     * With nothing included, nothing can be missing or unordered, so both flags start out true.
     */
    public static IncludeClosure empty() {
      return new IncludeClosure(List.of(), List.of(), List.of(), true, true);
    }

    public boolean hasIncludes() {
      return !links.isEmpty();
    }
  }

  /**
   * Every job becomes an ENTRY application whose entry and source documents are the same file and
   * whose resource base is that file's parent directory. The returned closure never contains
   * links.
   */
  static IncludeClosure localClosure(
      ProjectResolver.ProjectId project,
      List<ProjectResolver.JobSource> jobs,
      Map<URI, SyntaxModel.ParsedDocument> documents) {
    var applications = new ArrayList<SourceApplication>();
    var events = new ArrayList<RegistrationEvent>();
    var complete = true;
    var order = true;
    for (var job : jobs) {
      var application =
          new SourceApplication(
              new ApplicationId(
                  project, job.documentId(), job.scope().canonical(), job.documentId()),
              SourceUris.parent(job.documentId()),
              SourceRole.ENTRY,
              List.of());
      applications.add(application);
      var document = documents.get(job.documentId());
      // Completeness is lost if any job's document was not parsed or contains any include
      // directive, since includes are not followed here.
      complete &= document != null && document.includes().directives().isEmpty();
      var expansion =
          RegistrationSequence.expand(application, documents, List.of(), CancellationToken.NONE);
      events.addAll(expansion.registrations());
      order &= expansion.orderProven();
    }
    return new IncludeClosure(applications, List.of(), events, complete, order);
  }
}
