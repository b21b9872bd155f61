/*
 * Runs the editor queries of LanguageQueries on one fixture project: completion, signature help,
 * hover, definitions, references, outline, links and folding. It also checks how a QueryContext
 * validates its offset, document and source application. In the fixture, a root job depends on
 * :staging:load, both jobs apply the fragment common.groovy, and the staging job holds the tasks
 * under query. Most queries are built by at(), which places the cursor at a text marker in the
 * staging job. text() maps each returned anchor back to its source text so results can be compared
 * as strings.
 */
package ch.so.agi.gretl.tooling.query;

import ch.so.agi.gretl.tooling.TestProject;
import ch.so.agi.gretl.tooling.semantic.AnalysisSnapshot;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.TextSpan;
import ch.so.agi.gretl.tooling.workspace.IncludeModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class QueryJobsTest {
    /**
     * Path of the staging job, which is the document most queries run in.
     */
    static final String JOB = "staging/job.groovy";
    /**
     * Holds the markers the tests look for: a block comment, a blank line inside check's body, a
     * result('load') lookup, an inner ctx.run in an action, and a one-line task with a line
     * comment.
     */
    static final String STAGING = """
            apply from: '../common.groovy'
            /*
             * Staging tasks.
             */
            task('load', DuckDbSqlExecutor) {
                sqlFiles = [file('x.sql')]
                sqlParameters = [year: parameter('year')]
            }
            task('check', DuckDbSqlExecutor, dependsOn: ['load']) {
                sqlFiles = [file('x.sql')]

                sqlParameters = [n: result('load')]
            }
            action('copy') {
                ctx.run(DuckDbSqlExecutor) {
                    sqlFiles = [file('x.sql')]
                }
            }
            task('one', DuckDbSqlExecutor) { sqlFiles = [file('x.sql')] } // one line
            """;

    final LanguageQueries queries = new LanguageQueries();

    static TestProject project(Path dir) {
        // Settings include the staging folder and default to ':publish'. The root job names the
        // staging task fully qualified, common.groovy declares the parameter year, and x.sql reads
        // ${year}.
        return new TestProject(dir, "settings.gretl", "include 'staging'\ndefaults ':publish'\n",
                "job.groovy", "apply from: 'common.groovy'\naction('publish', dependsOn: [':staging:load']) {\n}\n",
                "common.groovy", "parameter('year', type: 'text')\n",
                JOB, STAGING, "staging/x.sql", "select ${year}");
    }

    /**
     * The cursor sits shift characters past the marker in the staging job; for example, "'load'"
     * with shift 2 falls inside the name load.
     */
    static QueryContext at(TestProject project, AnalysisSnapshot snapshot, String marker, int shift) {
        return new QueryContext(snapshot, project.uri(JOB), project.offset(JOB, marker, shift));
    }

    /**
     * The anchor's URI is made relative to the project directory to find the file, and the span is
     * cut by UTF-16 offsets, which match Java String indexes.
     */
    static String text(TestProject project, SemanticModel.Anchor anchor) {
        var span = anchor.span();
        return project.text(project.directory.toUri().relativize(anchor.documentId()).getPath())
                .substring(span.startUtf16(), span.endUtf16());
    }

    @Test
    void completionAndSignatureHelp(@TempDir Path dir) {
        try (var project = project(dir)) {
            // An operation name being typed, in an open buffer.
            var typed = STAGING + "task('a', Duck";
            // The open buffer at version 1 adds an unfinished task whose operation name is being
            // typed at the very end.
            project.documents.open(project.uri(JOB), "groovy", 1, typed);
            var edited = project.snapshot(JOB);
            var operations = queries.complete(new QueryContext(edited, project.uri(JOB), typed.length()));
            assertEquals(List.of("DuckDbSqlExecutor"), operations.stream().map(QueryResults.CompletionProposal::label).toList());
            // The edit range covers only the typed prefix Duck, the last 4 characters, so
            // accepting the proposal replaces it in place.
            assertEquals(new TextSpan(typed.length() - 4, typed.length()), operations.getFirst().replace().span());
            // After closing the buffer, the next snapshot reads the file text again, without the
            // unfinished task.
            project.documents.close(project.uri(JOB));

            var snapshot = project.snapshot(JOB);
            // An empty line in a task body: only the inputs the task has not assigned yet.
            var fields = queries.complete(at(project, snapshot, "\n\n", 1));
            assertEquals(List.of("sqlParameterSets"), fields.stream().map(QueryResults.CompletionProposal::label).toList());
            // A dependsOn literal: every other task of the project, spelled as the :staging scope
            // resolves it; the declaring task itself is not offered.
            var tasks = queries.complete(at(project, snapshot, "['load']", 2));
            // The root task is offered as ':publish', while staging tasks use short names; check,
            // which holds this dependsOn, is absent.
            assertEquals(List.of(":publish", "load", "copy", "one"),
                    tasks.stream().map(QueryResults.CompletionProposal::label).toList());
            assertEquals(":staging:load", tasks.get(1).detail());
            // The detail carries the qualified id, while the replace range covers the name only,
            // without its quotes.
            assertEquals("load", text(project, tasks.get(1).replace()));
            // A defaults literal in settings.gretl, named from the root scope.
            var defaults = queries.complete(new QueryContext(snapshot, project.uri("settings.gretl"),
                    project.offset("settings.gretl", "':publish'", 5)));
            assertEquals(List.of(":publish"), defaults.stream().map(QueryResults.CompletionProposal::label).toList());
            // An apply from: path after '../': the folder and the fragment, not the job files,
            // settings or SQL; the listing was captured whole.
            var include = at(project, snapshot, "../", 3);
            var paths = queries.complete(include);
            // The listing is taken relative to the parent folder of the staging job.
            assertEquals(List.of("common.groovy", "staging/"),
                    paths.stream().map(QueryResults.CompletionProposal::label).toList());
            assertEquals(List.of("FILE", "FOLDER"), paths.stream().map(QueryResults.CompletionProposal::kind).toList());
            // The inserted text keeps the '../' prefix, so it replaces the whole path literal.
            assertEquals("../common.groovy", paths.getFirst().insertText());
            assertFalse(queries.completionIncomplete(include));

            // Signature help names the operation's inputs; the active one is the assignment at the cursor.
            var signature = queries.signatureHelp(at(project, snapshot, "sqlParameters = [n", 3)).orElseThrow();
            assertEquals("DuckDbSqlExecutor", signature.label());
            assertEquals(List.of("sqlFiles", "sqlParameters", "sqlParameterSets"),
                    signature.parameters().stream().map(QueryResults.ParameterInfo::name).toList());
            assertEquals(List.of(true, false, false),
                    signature.parameters().stream().map(QueryResults.ParameterInfo::required).toList());
            assertEquals(1, signature.activeParameter());
            // A blank line holds no assignment, so no parameter is active and the value is -1.
            assertEquals(-1, queries.signatureHelp(at(project, snapshot, "\n\n", 1)).orElseThrow().activeParameter());
            // Inside the inner invocation of an action, its operation is the signature.
            assertEquals("DuckDbSqlExecutor", queries.signatureHelp(at(project, snapshot, "ctx.run", 0)).map(
                    QueryResults.SignatureInfo::label).orElse(null));
        }
    }

    @Test
    void hoverDefinitionsAndReferences(@TempDir Path dir) {
        try (var project = project(dir)) {
            var snapshot = project.snapshot(JOB);
            // The first DuckDb in the staging job is the operation of task load.
            var operation = queries.hover(at(project, snapshot, "DuckDb", 2)).orElseThrow();
            assertEquals("DuckDbSqlExecutor", operation.title());
            assertEquals("DuckDbSqlExecutor", text(project, operation.anchor()));
            assertTrue(operation.documentation().startsWith("Executes SQL files in DuckDB"));
            // Hovering the declared name gives the qualified task id, the operation's
            // documentation and then the scope the task lives in.
            var task = queries.hover(at(project, snapshot, "'load'", 2)).orElseThrow();
            assertEquals(":staging:load", task.title());
            assertTrue(task.documentation().startsWith(operation.documentation() + "\nContext: :staging"),
                    task.documentation());

            // From the dependsOn literal to the declaration; from the apply from: path to the fragment.
            var declaration = new SemanticModel.Anchor(project.uri(JOB),
                    new TextSpan(project.offset(JOB, "'load'", 1), project.offset(JOB, "'load'", 5)));
            assertEquals(List.of(declaration), queries.definitions(at(project, snapshot, "['load']", 3)));
            // A fragment target is anchored at the start of common.groovy with an empty span.
            assertEquals(List.of(new SemanticModel.Anchor(project.uri("common.groovy"), new TextSpan(0, 0))),
                    queries.definitions(at(project, snapshot, "../", 1)));

            // References of the task from its declaration: the root job's qualified use, the
            // declaration, the dependsOn and the result lookup.
            var references = queries.references(at(project, snapshot, "'load'", 2), true);
            assertTrue(references.complete());
            assertEquals(List.of(":staging:load", "load", "load", "load"),
                    references.anchors().stream().map(a -> text(project, a)).toList());
            assertEquals(3, queries.references(at(project, snapshot, "'load'", 2), false).anchors().size());
        }
    }

    @Test
    void outlineLinksAndFolding(@TempDir Path dir) {
        try (var project = project(dir)) {
            var snapshot = project.snapshot(JOB);
            // The cursor is at the first task keyword, and the outline, links and folds below
            // cover the whole staging document.
            var context = at(project, snapshot, "task", 0);
            var outline = queries.documentSymbols(context);
            // The apply from line is not a symbol; the declarations appear in source order with
            // their kinds.
            assertEquals(List.of("load TASK", "check TASK", "copy ACTION", "one TASK"),
                    outline.stream().map(n -> n.name() + " " + n.kind()).toList());
            // The selection is the name only, while the range spans the whole declaration from
            // task( onward.
            assertEquals("load", text(project, outline.getFirst().selection()));
            assertTrue(text(project, outline.getFirst().range()).startsWith("task('load'"));
            // The action's child is its ctx.run block, named after the operation it invokes.
            var inner = outline.get(2).children();
            assertEquals(List.of("DuckDbSqlExecutor INNER_INVOCATION"),
                    inner.stream().map(n -> n.name() + " " + n.kind()).toList());

            var settings = queries.documentSymbols(new QueryContext(snapshot, project.uri("settings.gretl"), 0));
            assertEquals(List.of("include SETTING", "defaults SETTING"), settings.stream().map(n -> n.name() + " " + n.kind()).toList());
            // The include and each job resource file('x.sql'), resolved next to the job.
            var links = queries.documentLinks(context);
            assertEquals(project.uri("common.groovy"), links.getFirst().target());
            assertEquals("'../common.groovy'", text(project, links.getFirst().anchor()));
            // One link is the include and four are the file('x.sql') calls of load, check, copy
            // and one.
            assertEquals(5, links.size());
            assertTrue(links.stream().skip(1).allMatch(l -> l.target().equals(project.uri("staging/x.sql"))
                    && text(project, l.anchor()).equals("file('x.sql')")), links::toString);

            // Multi-line bodies (tasks, action, inner invocation) and the block comment fold; the
            // one-line task and the line comment do not.
            var folds = queries.foldingRanges(context);
            // The block comment comes first, then load, check, copy and the inner ctx.run body.
            assertEquals(List.of("comment", "region", "region", "region", "region"),
                    folds.stream().map(QueryResults.FoldingRegion::kind).toList());
            assertTrue(text(project, folds.getFirst().anchor()).startsWith("/*"));
            int oneLine = project.offset(JOB, "task('one'", 0);
            // Every fold ends before task 'one', so neither the one-line task nor its trailing
            // line comment folds.
            assertTrue(folds.stream().allMatch(f -> f.anchor().span().endUtf16() < oneLine));
        }
    }

    @Test
    void queryContextChecksItsPositionSourceAndApplication(@TempDir Path dir) {
        try (var project = project(dir)) {
            var snapshot = project.snapshot(JOB);
            var job = project.uri(JOB);
            // The text length is a valid cursor after the last character, and one more is
            // rejected.
            int end = STAGING.length();
            assertEquals(end, new QueryContext(snapshot, job, end).offsetUtf16());
            assertEquals("QUERY_POSITION", assertThrows(IllegalArgumentException.class,
                    () -> new QueryContext(snapshot, job, end + 1)).getMessage());
            // The staging folder holds no other.groovy, so the capture has no text for it.
            assertEquals("QUERY_SOURCE_NOT_CAPTURED", assertThrows(IllegalArgumentException.class,
                    () -> new QueryContext(snapshot, project.uri("staging/other.groovy"), 0)).getMessage());

            // The shared fragment is applied by the root job and by :staging.
            var common = project.uri("common.groovy");
            var shared = new QueryContext(snapshot, common, 0);
            // The fragment is applied twice, so no single application can be inferred without a
            // choice.
            assertNull(shared.application());
            assertTrue(shared.ambiguous());
            // The application ids of common.groovy are gathered from the include closure: one
            // owned by the root and one by :staging.
            var applications = snapshot.analysis().capture().project().includeClosure().applications().stream()
                    .map(IncludeModel.SourceApplication::id).filter(id -> id.sourceDocument().equals(common)).toList();
            assertEquals(2, applications.size());
            var staged = applications.stream().filter(id -> id.ownerScope().equals(":staging")).findFirst().orElseThrow();
            // Naming one application explicitly resolves the ambiguity for the fragment.
            var chosen = new QueryContext(snapshot, common, 0, staged);
            assertFalse(chosen.ambiguous());
            // The job's own application is inferred; an application of another document is refused.
            assertEquals(job, new QueryContext(snapshot, job, 0).application().sourceDocument());
            // The staged application's source is common.groovy, not the job, so the pairing is
            // refused.
            assertEquals("QUERY_CONTEXT_MISMATCH", assertThrows(IllegalArgumentException.class,
                    () -> new QueryContext(snapshot, job, 0, staged)).getMessage());
            // This copies the staged id but changes the owner scope to :other, which applies
            // nothing.
            var unknown = new IncludeModel.ApplicationId(staged.project(), staged.entryDocument(), ":other", common);
            assertEquals("QUERY_CONTEXT_UNKNOWN", assertThrows(IllegalArgumentException.class,
                    () -> new QueryContext(snapshot, common, 0, unknown)).getMessage());
        }
    }
}
