/*
 * Orders a parsed document's declarations and include directives by start offset, judges whether
 * its registration and reference coverage stays complete once includes are counted, and flattens
 * registrations across included applications. `local` yields the ordered event list that the
 * private `expand` replays for each application. Each include event is looked up in a per-caller
 * map keyed by its site offset, and resolved targets are entered recursively. Declarations are
 * appended to one shared output list in source order, and a single `active` set shared by the
 * whole walk stops any application from being expanded twice.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.syntax.ApplyAstInspector;
import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RegistrationSequence {
  private RegistrationSequence() {}

  /**
   * Both event kinds expose a UTF-16 start offset, which is the only key used to order them.
   */
  public sealed interface Event permits DeclarationEvent, IncludeEvent {
    int startUtf16();
  }

  public record DeclarationEvent(SyntaxModel.Declaration declaration) implements Event {
    @Override
    public int startUtf16() {
      return declaration.statementSpan().startUtf16();
    }
  }

  public record IncludeEvent(ApplyAstInspector.Directive directive) implements Event {
    @Override
    public int startUtf16() {
      return directive.start();
    }
  }

  /**
   * `List.sort` is stable, so at equal offsets declarations stay ahead of includes because they
   * are added first; a declaration at 10 and an include at 4 come out as include, declaration.
   */
  public static List<Event> local(SyntaxModel.ParsedDocument document) {
    var events = new ArrayList<Event>();
    document.declarations().forEach(declaration -> events.add(new DeclarationEvent(declaration)));
    document.includes().directives().forEach(directive -> events.add(new IncludeEvent(directive)));
    events.sort(Comparator.comparingInt(Event::startUtf16));
    return List.copyOf(events);
  }

  public static SyntaxModel.Coverage coverage(
      SyntaxModel.ParsedDocument document,
      IncludeModel.SourceApplication application,
      IncludeModel.IncludeClosure closure) {
    // A document without include directives keeps its own coverage unchanged.
    if (document.includes().directives().isEmpty()) {
      return document.coverage();
    }
    boolean syntax = document.problems().isEmpty()
        && document.coverage().syntax() == SyntaxModel.Completeness.COMPLETE;
    // Registrations are complete only when syntax is complete with no problems, top-level control
    // flow is certain, every opaque statement that may register is resolved, and every declaration
    // other than DEFAULTS or INCLUDE has a name.
    boolean registrations = syntax
        && !document.includes().topLevelControlFlowUncertain()
        && document.opaque().stream()
            .noneMatch(statement -> statement.mayRegisterDeclarations()
                && !resolved(statement, application, closure))
        && document.declarations().stream()
            .noneMatch(declaration -> declaration.name() == null
                && declaration.kind() != SyntaxModel.DeclarationKind.DEFAULTS
                && declaration.kind() != SyntaxModel.DeclarationKind.INCLUDE);
    // Reference completeness also requires registration completeness, so a partial registration
    // result forces references to PARTIAL.
    boolean references = registrations
        && document.declarations().stream()
            .allMatch(declaration -> declaration.coverage().references() == SyntaxModel.Completeness.COMPLETE);
    return new SyntaxModel.Coverage(
        registrations ? SyntaxModel.Completeness.COMPLETE : SyntaxModel.Completeness.PARTIAL,
        references ? SyntaxModel.Completeness.COMPLETE : SyntaxModel.Completeness.PARTIAL,
        document.coverage().fieldAssignments(),
        document.coverage().syntax());
  }

  /**
   * Only statements whose reason is UNRESOLVED_INCLUDE can count as resolved, and only when the
   * closure holds a RESOLVED link from this application whose site starts at the same offset as
   * the statement.
   */
  public static boolean resolved(
      SyntaxModel.OpaqueStatement statement,
      IncludeModel.SourceApplication application,
      IncludeModel.IncludeClosure closure) {
    return statement.reason().equals("UNRESOLVED_INCLUDE")
        && closure.links().stream()
            .anyMatch(link -> link.caller().equals(application.id())
                && link.site().startUtf16() == statement.span().startUtf16()
                && link.resolution() == IncludeModel.IncludeResolution.RESOLVED);
  }

  /**
   * `orderProven` is false as soon as any part of the walk was cut short or unresolved.
   */
  public record Expansion(List<IncludeModel.RegistrationEvent> registrations, boolean orderProven) {
    public Expansion {
      registrations = List.copyOf(registrations);
    }
  }

  public static Expansion expand(
      IncludeModel.SourceApplication entry,
      Map<URI, SyntaxModel.ParsedDocument> sources,
      List<IncludeModel.IncludeLink> links,
      CancellationToken cancellation) {
    // Index of caller application to site offset to link; two links from one caller at the same
    // offset are rejected rather than one silently replacing the other.
    var linkBySite = new HashMap<IncludeModel.ApplicationId, Map<Integer, IncludeModel.IncludeLink>>();
    for (var link : links) {
      var previous = linkBySite.computeIfAbsent(link.caller(), ignored -> new HashMap<>())
          .put(link.site().startUtf16(), link);
      if (previous != null) {
        throw new IllegalArgumentException("Duplicate include site in application");
      }
    }
    var output = new ArrayList<IncludeModel.RegistrationEvent>();
    var active = new HashSet<IncludeModel.ApplicationId>();
    var complete = expand(
        entry,
        sources,
        linkBySite,
        cancellation,
        active,
        output,
        0);
    return new Expansion(output, complete);
  }

  /**
   * Returns whether this application and everything it includes was expanded completely. The walk
   * stops at depth 64 or 4096 active applications. Because entries are never removed from
   * `active`, an application reached a second time by another path returns false and adds nothing.
   */
  private static boolean expand(
      IncludeModel.SourceApplication application,
      Map<URI, SyntaxModel.ParsedDocument> sources,
      Map<IncludeModel.ApplicationId, Map<Integer, IncludeModel.IncludeLink>> links,
      CancellationToken cancellation,
      Set<IncludeModel.ApplicationId> active,
      List<IncludeModel.RegistrationEvent> output,
      int depth) {
    cancellation.check();
    if (depth >= 64 || active.size() >= 4096 || !active.add(application.id())) {
      return false;
    }
    // A source document missing from `sources` makes this branch incomplete and contributes no
    // registrations.
    var document = sources.get(application.id().sourceDocument());
    if (document == null) {
      return false;
    }
    // UNRESOLVED_INCLUDE statements are left out here because the include events below decide on
    // them through the link index.
    boolean complete = document.problems().isEmpty()
        && !document.includes().topLevelControlFlowUncertain()
        && document.coverage().syntax() == SyntaxModel.Completeness.COMPLETE
        && document.opaque().stream().noneMatch(statement -> statement.mayRegisterDeclarations()
            && !statement.reason().equals("UNRESOLVED_INCLUDE"));
    for (var event : local(document)) {
      cancellation.check();
      if (event instanceof DeclarationEvent declaration) {
        output.add(new IncludeModel.RegistrationEvent(
            application,
            declaration.declaration()));
      } else if (event instanceof IncludeEvent include) {
        // The lookup key is the directive start, so it must equal the link's `site().startUtf16()`
        // exactly.
        var link = links.getOrDefault(application.id(), Map.of())
            .get(include.startUtf16());
        if (link == null || link.resolution() != IncludeModel.IncludeResolution.RESOLVED
            || link.target() == null) {
          complete = false;
        } else {
          // `&=` does not short-circuit, so a resolved target is still expanded and its
          // declarations still emitted after this application has already been marked incomplete.
          complete &= expand(
              link.target(),
              sources,
              links,
              cancellation,
              active,
              output,
              depth + 1);
        }
      }
    }
    return complete;
  }
}
